package com.ralnevan.android.usbilling;

/**
 * Item fields held as strings, each defaulting to an empty string rather than null. Setters store
 * whatever they are given, including null.
 */
public final class ItemInfo
{
  /**
   * Description and currency have setters but no getters, so callers cannot read them back.
   */
  private String sku="";
  private String name="";
  private String description="";
  private String price="";
  private String currency="";
  private String originPrice="";
  private String imageUrl="";
  private String displayOriginPrice="";

  /** 
   * @retrieve sku under item info
   *
   * @return the value of sku.
   */
   public String getSku() {
     return sku;
   }

  /** 
   * @set sku under item info
   * 
   * @param sku the value of sku.
   */
   public void setSku(String sku) {
     this.sku = sku;
   }
  /** 
   * @retrieve name under item info
   *
   * @return the value of name.
   */
   public String getName() {
     return name;
   }

  /** 
   * @set name under item info
   * 
   * @param name the value of name.
   */
   public void setName(String name) {
     this.name = name;
   }
  /** 
   * @retrieve price under item info
   *
   * @return the value of price.
   */
   public String getPrice() {
     return price;
   }

  /** 
   * @set price under item info
   * 
   * @param price the value of price.
   */
   public void setPrice(String price) {
     this.price = price;
   }

  /** 
   * @set description under item info
   * 
   * @param description the value of description.
   */
   public void setDescription(String description) {
     this.description = description;
   }

  /** 
   * @set currency under item info
   * 
   * @param currency the value of currency.
   */
   public void setCurrency(String currency) {
     this.currency = currency;
   }
  /** 
   * @retrieve originPrice under item info
   *
   * @return the value of originPrice.
   */
   public String getOriginPrice() {
     return originPrice;
   }

  /** 
   * @set originPrice under item info
   * 
   * @param originPrice the value of originPrice.
   */
   public void setOriginPrice(String originPrice) {
     this.originPrice = originPrice;
   }
  /** 
   * @retrieve imageUrl under item info
   *
   * @return the value of imageUrl.
   */
   public String getImageUrl() {
     return imageUrl;
   }

  /** 
   * @set imageUrl under item info
   * 
   * @param imageUrl the value of imageUrl.
   */
   public void setImageUrl(String imageUrl) {
     this.imageUrl = imageUrl;
   }
  /** 
   * @retrieve display origin price under item info
   *
   * @return the value of display origin price
   */
   public String getDisplayOriginPrice() {
     return displayOriginPrice;
   }

  /** 
   * @set display origin price under item info
   * 
   * @param displayOriginPrice the value of display origin price
   */
   public void setDisplayOriginPrice(String displayOriginPrice) {
     this.displayOriginPrice = displayOriginPrice;
   }
}
