/*
 * Shows the user's coin balance and a horizontally paged set of coin packs built from the given
 * ItemInfo list. loadView creates the view tree and calls layoutViews, which sizes everything from
 * BankStyle ratios. buildCoinPacks then makes one view per pack, grouped coinPacksPerRow to a
 * group, and layoutCoinPacks places the groups at offsets from scrollPos. The arrow buttons move
 * targetPos by one group step, clamped to the range from minScrollPos to getMaxScrollPos, and
 * animate there through scrollTo; isMoving blocks new taps until the animation ends. A price tap
 * disables every buy button during a PurchaseManager purchase, and each of its four outcomes
 * re-enables them.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.android.Error;
import com.ralnevan.android.usbilling.Balance;
import com.ralnevan.android.usbilling.ItemInfo;
import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.usbilling.PurchaseManager;
import com.ralnevan.android.us.style.NamedStyleSheet;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.us.widgets.UIImageButton;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class BankScreen extends ScreenBase {
	private UILayout topArea;
	private UILayout balanceArea;
	private UILayout scrollArea;
	private UILayout bottomArea;

	/**
	 * Packs per group: layoutViews divides the inner width by it, and buildCoinPacks uses i modulo
	 * it both for the column and to decide when to start a new group.
	 */
	private int coinPacksPerRow = 3;
	private TextView myBalanceLabel;
	private TextView balanceNumLabel;
	private TextView balanceNameLabel;
	private Button customerSupportButton;

	private TextView bottomAreaLabel;
	private ImageView balanceCoinImage;
	private ArrayList<CoinPack> coinPacks;

	private UIImageButton leftArrowButton;
	private UIImageButton rightArrowButton;

	/**
	 * Gap between neighbouring groups, so one page step is coinPacksTotalWidth plus this value.
	 */
	private float coinPackMarginBig;
	private float coinPackMarginSmall;

	// one coin pack group
	private float coinPacksTotalWidth;

	/**
	 * Current horizontal offset of the groups in pixels. It starts at 1, so the first scrollTo(0)
	 * from layoutViews sees a change and sets it to 0.
	 */
	private int scrollPos = 1;
	private int minScrollPos = 0;
	private float coinPackWidth;
	private float coinPackHeight;

	// display position & offset
	private float coinPacksViewMargin;
	private float coinPackOffsetY;

	private ArrayList<GradientView> coinPackGroups;

	// if group is moving now
	private boolean isMoving;
	/**
	 * Destination of the latest arrow move; the arrow handlers add or subtract one page step from
	 * this value, not from scrollPos.
	 */
	private float targetPos;

	private ArrayList<ItemInfo> productList;
  /**
   * Taken from the long and short screen sides, so the layout is computed as landscape.
   * layoutViews subtracts the status bar height from screenHeight each time it runs.
   */
  private float screenWidth;
  private float screenHeight;


  public BankScreen(Activity activity, ArrayList<ItemInfo> productList) {
		super(activity);
		this.title = "Bank";
		this.productList = productList;
		this.screenWidth = UiUtils.getLongSide();
    this.screenHeight = UiUtils.getShortSide();
	}

	/**
	 * Needs every view from loadView to exist. It also computes coinPackWidth, coinPackHeight and
	 * coinPacksTotalWidth, which buildCoinPacks and the paging math read.
	 */
	@Override
	public final void layoutViews() {

		Logger.verbose(TAG, "statusBarHeight" + UiUtils.getStatusBarHeight(this.activity));
		// Reduces the stored height, so every later use of screenHeight excludes the status bar.
		this.screenHeight -= UiUtils.getStatusBarHeight(this.activity);
		float screenHeight = this.screenHeight;
		float screenWidth = this.screenWidth;
		NamedStyleSheet bankStyle = StyleRegistry.getNamedStyle("BankStyle");

		bankStyle.getNumber("topAreaXRatio");
		float topAreaY = screenHeight * bankStyle.getNumber("topAreaYRatio");
		float topAreaWidth = screenWidth * bankStyle.getNumber("topAreaWidthRatio");
		float topAreaHeight = screenHeight * bankStyle.getNumber("topAreaHeightRatio");

		// The pack area is inset by this margin on both sides, and its width is the screen width
		// minus both margins.
		float productViewMargin = screenWidth * bankStyle.getNumber("coinPacksViewMarginRatio");
		float productViewWith = screenWidth - productViewMargin * 2;
		float productViewHeight = screenHeight * bankStyle.getNumber("coinPacksViewHeightRatio");
		this.coinPacksViewMargin = productViewMargin;
		this.coinPackOffsetY = screenHeight * bankStyle.getNumber("coinPackOffsetYRatio");

		float arrowWidth = productViewMargin * bankStyle.getNumber("arrowWidthRatio");
		float arrowHeight = productViewHeight * bankStyle.getNumber("arrowHeightRatio");
		float arrowSideMargin = productViewMargin * bankStyle.getNumber("arrowSideMarginRatio");
		// Centres the arrows vertically on the pack area, which starts at coinPackOffsetY.
		float arrowY = this.coinPackOffsetY + productViewHeight / 2 - arrowHeight / 2;

		this.coinPackMarginBig = productViewMargin * bankStyle.getNumber("coinPackMarginBigRatio");
		this.coinPackMarginSmall = screenWidth * bankStyle.getNumber("coinPackMarginSmallRatio");
		// The inner width is split into coinPacksPerRow packs with small gaps between them. For
		// example, with an inner width of 900, a small gap of 30 and 3 per row, each pack is (900
		// - 60) / 3 = 280 wide, and the total width below comes back to 3 * 280 + 2 * 30 = 900.
		this.coinPackWidth = (productViewWith - (this.coinPacksPerRow - 1) * this.coinPackMarginSmall) / this.coinPacksPerRow;
		this.coinPackHeight = productViewHeight;
		this.coinPacksTotalWidth = this.coinPacksPerRow * this.coinPackWidth + (this.coinPacksPerRow - 1) * this.coinPackMarginSmall;

		float bottomAreaHeight = screenHeight * bankStyle.getNumber("bottomAreaHeightRatio");
		// Anchors the bottom area to the lower edge of the (status-bar-reduced) screen.
		float bottomAreaY = screenHeight - bottomAreaHeight;

		// top area
		this.topArea.applyFrame(new ScreenRect(0, topAreaY, topAreaWidth, topAreaHeight));

		// Vertical values scale with topAreaHeight and horizontal values with screenWidth. The
		// same holds for every child of the top area below.
		this.balanceArea.applyFrame(new ScreenRect(0, bankStyle.getNumber("balanceAreaYRatio") * topAreaHeight, screenWidth * bankStyle.getNumber("balanceAreaWidthRatio"), bankStyle.getNumber("balanceAreaHeightRatio") * topAreaHeight));

		this.balanceCoinImage.setLayoutParams(new ScreenRect(screenWidth * bankStyle.getNumber("balanceCoinXRatio"), bankStyle.getNumber("balanceCoinYRatio") * topAreaHeight, bankStyle.getNumber("balanceCoinWidthRatio") * topAreaHeight, bankStyle.getNumber("balanceCoinHeightRatio") * topAreaHeight)
		.toLayoutParams());
		this.myBalanceLabel.setLayoutParams(new ScreenRect(screenWidth * bankStyle.getNumber("myBalanceXRatio"), 0, screenWidth * bankStyle.getNumber("myBalanceWidthRatio"), bankStyle.getNumber("myBalanceHeightRatio") * topAreaHeight)
		.toLayoutParams());
		this.balanceNumLabel.setLayoutParams(new ScreenRect(screenWidth * bankStyle.getNumber("balanceNumXRatio"), bankStyle.getNumber("balanceNumYRatio") * topAreaHeight, screenWidth * bankStyle.getNumber("balanceNumWidthRatio"), bankStyle.getNumber("balanceNumHeightRatio") * topAreaHeight).toLayoutParams());
		this.balanceNameLabel.setLayoutParams(new ScreenRect(screenWidth * bankStyle.getNumber("balanceNameXRatio"), bankStyle.getNumber("balanceNameYRatio") * topAreaHeight, screenWidth * bankStyle.getNumber("balanceNameWidthRatio"), bankStyle.getNumber("balanceNameHeightRatio") * topAreaHeight).toLayoutParams());
		this.customerSupportButton.setLayoutParams(new ScreenRect(screenWidth * bankStyle.getNumber("supportButtonXRatio"), bankStyle.getNumber("supportButtonYRatio") * topAreaHeight, screenWidth * bankStyle.getNumber("supportButtonWidthRatio"), bankStyle.getNumber("supportButtonHeightRatio") * topAreaHeight).toLayoutParams());

		// The scroll area fills everything from the bottom of the top area to the bottom of the
		// screen.
		this.scrollArea.applyFrame(new ScreenRect(0, topAreaY + topAreaHeight, screenWidth, screenHeight - (topAreaY + topAreaHeight)));

		// Half the arrow width. It pads the arrow rectangle on every side, and the same amount is
		// then passed to inset.
		double roundPixel = arrowWidth / 2;
		Logger.debug(TAG, "arrowWidth =" + arrowWidth);
		ScreenRect arrowLeftRect = new ScreenRect(arrowSideMargin - roundPixel, arrowY - roundPixel, arrowWidth + roundPixel * 2, arrowHeight + roundPixel * 2).inset(roundPixel, roundPixel, roundPixel, roundPixel);
		// The image is made half as tall and its top is scaled by 1.1, which moves it down in
		// proportion to its y.
		arrowLeftRect.height *= 0.5;
		arrowLeftRect.top *= 1.1;
		this.leftArrowButton.setLayoutParams(arrowLeftRect.toLayoutParams());

		// Mirrors the left arrow from the right edge, using screenWidth minus the side margin
		// minus the arrow width.
		ScreenRect arrowRightRect = new ScreenRect(screenWidth - arrowSideMargin - arrowWidth - roundPixel, arrowY - roundPixel, arrowWidth + roundPixel * 2, arrowHeight + roundPixel * 2);
		Logger.debug(TAG, "rightArrowRect =" + arrowRightRect.toString());
		ScreenRect arrowRightImageRect = arrowRightRect.inset(roundPixel, roundPixel, roundPixel, roundPixel);
		arrowRightImageRect.height *= 0.5;
		arrowRightImageRect.top *= 1.1;
		Logger.debug(TAG, "rightArrowImageRect =" + arrowRightImageRect.toString());

		this.rightArrowButton.setLayoutParams(arrowRightImageRect.toLayoutParams());

		// Runs before buildCoinPacks when called from loadView. coinPacks is still null then, so
		// the max position is 0 and no groups are laid out yet.
		this.scrollTo(this.minScrollPos, false);

		Logger.debug(TAG, "bottomAreaY =" + bottomAreaY);
		this.bottomArea.applyFrame(new ScreenRect(0, bottomAreaY, screenWidth, bottomAreaHeight));
		this.bottomAreaLabel.setLayoutParams(new ScreenRect(0, 0, screenWidth, bottomAreaHeight).toLayoutParams());

	}

	@Override
	public final void loadView() {
		// Fills displayMetrics so that the root view can be sized to the full display in pixels.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		this.setView(new GradientView(this.getContext()));
		this.getView().setSizeAndLayout(this.displayMetrics.widthPixels, this.displayMetrics.heightPixels);

		// The scroll area is added to the root before the top area, the arrows and the groups.
		this.scrollArea = new GradientView(this.getContext());
		this.getView().addView(scrollArea);

		this.topArea = new GradientView(this.getContext());
		this.getView().addView(this.topArea);

		this.balanceArea = new GradientView(this.getContext());
		this.topArea.addView(this.balanceArea);

		this.myBalanceLabel = new TextView(this.getContext());
		this.balanceArea.addView(this.myBalanceLabel);

		this.balanceNumLabel = new TextView(this.getContext());
		this.balanceArea.addView(this.balanceNumLabel);

		this.balanceNameLabel = new TextView(this.getContext());
		this.balanceArea.addView(this.balanceNameLabel);

		this.balanceCoinImage = new ImageView(this.getContext());
		this.balanceCoinImage.setImageBitmap(this.loadImage("bank_coins_balance.png"));
		this.balanceArea.addView(this.balanceCoinImage);

		
		this.customerSupportButton = new Button(this.getContext());
		this.topArea.addView(this.customerSupportButton);

		this.leftArrowButton = new UIImageButton(this.getContext());
		this.leftArrowButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Logger.debug(TAG, "calling doMove: " + false);
				if (!BankScreen.this.isMoving) {
					// One page step is a full group plus the big gap, truncated to an int. For
					// example, with a total width of 900 and a big gap of 40, the step is 940;
					// from a targetPos of 940 the left arrow gives 0.
					int newPos = (int) (BankScreen.this.coinPacksTotalWidth + BankScreen.this.coinPackMarginBig);
					newPos *= -1;
					// clampPos keeps the result between minScrollPos and getMaxScrollPos, so at
					// the left edge newPos equals targetPos and the tap does nothing.
					newPos = BankScreen.this.clampPos(newPos + (int) BankScreen.this.targetPos);
					Logger.debug(TAG, "newTargetPos: " + newPos);
					if (BankScreen.this.targetPos != newPos) {
						BankScreen.this.targetPos = newPos;
						if (!BankScreen.this.isMoving) {
							// Set before scrolling; the animation end listener in layoutCoinPacks
							// clears it, and until then both arrow handlers ignore taps.
							BankScreen.this.isMoving = true;
							BankScreen.this.scrollTo((int) BankScreen.this.targetPos, true);
						}
					}
				}
			}});
		this.getView().addView(this.leftArrowButton);

		this.rightArrowButton = new UIImageButton(this.getContext());
		rightArrowButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Logger.debug(ContainerScreen.TAG, "right arrow onClick");
				Logger.debug(TAG, "calling doMove: " + true);
				if (!BankScreen.this.isMoving) {
					// Same step as the left arrow, but added. A clamp at getMaxScrollPos stops
					// further moves to the right.
					int newPos = (int) (BankScreen.this.coinPacksTotalWidth + BankScreen.this.coinPackMarginBig);
					newPos = BankScreen.this.clampPos(newPos + (int) BankScreen.this.targetPos);
					Logger.debug(TAG, "newTargetPos: " + newPos);
					if (BankScreen.this.targetPos != newPos) {
						BankScreen.this.targetPos = newPos;
						if (!BankScreen.this.isMoving) {
							BankScreen.this.isMoving = true;
							BankScreen.this.scrollTo((int) BankScreen.this.targetPos, true);
						}
					}
				}
			}});
		this.getView().addView(this.rightArrowButton);

		// Created here but attached to the root only after buildCoinPacks, so it is added after
		// the groups.
		this.bottomArea = new GradientView(this.getContext());
		this.bottomAreaLabel = new TextView(this.getContext());

		this.bottomArea.addView(this.bottomAreaLabel);

		this.myBalanceLabel.setText(Localization.localize("My Balance:"));
		this.balanceNameLabel.setText(Localization.localize("MobaCoin"));
		// Shows "0" until the asynchronous balance fetch started by updateBalance returns.
		this.balanceNumLabel.setText("0");
		this.customerSupportButton.setText(Localization.localize("Customer Support"));
		this.bottomAreaLabel.setText(Localization.localize("One currency to spend in all of your Ralnevan games."));
		
		this.customerSupportButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Pushes the support web screen onto this screen's navigator.
				BankScreen.this.getNavigator().push(new SupportWebScreen(BankScreen.this.activity));
				
			}});
		
		// The left arrow does nothing until you scroll once, so no need to
		// appear
		this.leftArrowButton.setVisibility(View.INVISIBLE);

		// Must precede buildCoinPacks, which sizes every pack from the dimensions computed here.
		layoutViews();

		buildCoinPacks();

		// Added after the groups have been added to the root.
		this.getView().addView(this.bottomArea);

		// Styles are applied after the frames are set. The setter calls that follow run later, so
		// they override any value the style set for the same property.
		NamedStyleSheet bankStyle = StyleRegistry.getNamedStyle("BankStyle");
		bankStyle.getStyle("balanceAreaView").applyTo(this.balanceArea);
		bankStyle.getStyle("customerSupportButton").applyTo(this.customerSupportButton);
		bankStyle.getStyle("balanceNumLabel").applyTo(this.balanceNumLabel);
		bankStyle.getStyle("balanceNameLabel").applyTo(this.balanceNameLabel);
		bankStyle.getStyle("bottomAreaLabel").applyTo(this.bottomAreaLabel);
		bankStyle.getStyle("myBalanceLabel").applyTo(this.myBalanceLabel);
		customerSupportButton.setMaxLines(1);
    customerSupportButton.setPadding(0, 0, 0, 0);
    customerSupportButton.setEllipsize(TextUtils.TruncateAt.END);
		bottomAreaLabel.setTextSize(UiUtils.scaleToScreen(12.0F));


		myBalanceLabel.setGravity(Gravity.LEFT);
		balanceNumLabel.setGravity(Gravity.LEFT);
		balanceNameLabel.setGravity(Gravity.LEFT);
		bottomAreaLabel.setGravity(Gravity.CENTER);

		// Vertical gradient drawn behind the coin pack area.
		GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {-15191216, -11302996});
    scrollArea.setBackgroundDrawable(shape);
    
		bottomArea.setBackgroundColor(0x00000000);
		// If an arrow image fails to load, the stack trace is printed and loading continues.
		try {
			this.leftArrowButton.setBackgroundImage("bank_arrow_left.png");
			this.rightArrowButton.setBackgroundImage("bank_arrow_right.png");
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The balance is fetched asynchronously. The groups are laid out here without animation
		// because the scrollTo call in layoutViews ran before any groups existed.
		this.updateBalance();
		this.layoutCoinPacks(false);

	}



	/**
	 * Turns each ItemInfo into a CoinPack, builds a view for each pack and collects them into
	 * groups, each added to the root view. The item's getPrice becomes the amount, and the button
	 * shows getDisplayOriginPrice when it is not null, otherwise getOriginPrice.
	 */
	private void buildCoinPacks() {
		NamedStyleSheet bankStyle = StyleRegistry.getNamedStyle("BankStyle");
		Iterator<ItemInfo> iter = this.productList.iterator();
		// fetch coinpacks
		ArrayList<CoinPack> coinPacks = new ArrayList<CoinPack>();

		while (iter.hasNext()) {
			ItemInfo item = iter.next();
		
			coinPacks.add(new CoinPack(item.getSku(), "Buy a", item.getName(), "MobaCoin", item.getPrice(), item.getOriginPrice(), item.getImageUrl(), item.getDisplayOriginPrice()));
		}
		
		this.coinPacks = coinPacks;
		// Replaced on each call; layoutCoinPacks positions each entry as one page.
		this.coinPackGroups = new ArrayList<GradientView>();

		GradientView eachRow = null;
		for (int i = 0, coinPacksLength = coinPacks.size(); i < coinPacksLength; i++) {
			CoinPack coinPack = coinPacks.get(i);
			GradientView item;
			TextView title;
			TextView desc;
			TextView currency;
			Button price;

			TextView amount;
			ImageView coinImage;

			// create item view frame
			item = new GradientView(this.getContext());

			// create item view detials objects
			title = new TextView(this.getContext());
			desc = new TextView(this.getContext());
			currency = new TextView(this.getContext());
			price = new Button(this.getContext());
			amount = new TextView(this.getContext());
			coinImage = new ImageView(this.getContext());

			// The amount must be an integer string; otherwise Integer.parseInt throws
			// NumberFormatException and building stops.
			int digits = countDigits(Integer.parseInt(coinPack.amount));
			float characterWidth = this.coinPackWidth * bankStyle.getNumber("coinPackAmountDigitWidthRatio");

			// The coin image width plus its margin; the amount text and the coin together are
			// centred as one block.
			float coinImageAreaWidth = this.coinPackHeight * bankStyle.getNumber("coinPackCoinWidthRatio") + this.coinPackWidth * bankStyle.getNumber("coinPackCoinMarginRatio");

			// The x of the amount text. For example, with a pack width of 280, a coin area of 60,
			// 3 digits and a digit width of 20, it is (280 + 60 - 60) / 2 = 140, directly after
			// the coin, which starts at (280 - 60 - 60) / 2 = 80.
			float middleWidth = (float) ((this.coinPackWidth + coinImageAreaWidth - digits * characterWidth) * 0.5);

			amount.setLayoutParams(new ScreenRect(middleWidth, this.coinPackHeight * bankStyle.getNumber("coinPackAmountYRatio"), this.coinPackWidth * bankStyle.getNumber("coinPackAmountWidthRatio"), this.coinPackHeight * bankStyle.getNumber("coinPackAmountHeightRatio")).toLayoutParams());

			// fill it
			title.setText(coinPack.title);
			desc.setText(coinPack.description);
			currency.setText(coinPack.currency);
			// The button shows discountPrice when present and falls back to price when it is null.
			if( coinPack.discountPrice == null){
			  price.setText(coinPack.price);
			} else {
        price.setText(coinPack.discountPrice);
			}
			amount.setText(coinPack.amount);
			coinImage.setImageBitmap(this.loadImage("gold_mobacoin.png"));

			// add up all the layouts
			item.addView(title);
			item.addView(desc);
			item.addView(currency);
			item.addView(price);
			item.addView(amount);
			item.addView(coinImage);

			// real positioning
			float smallGap = this.screenWidth * bankStyle.getNumber("coinPackMarginSmallRatio");
			// The column within the group; x is column * (gap + width). For example, the fifth
			// pack (i = 4) with 3 per row lands in column 1, at 310 for a width of 280 and a gap
			// of 30.
			float column = i % this.coinPacksPerRow;
			float columnStep = smallGap + this.coinPackWidth;
			item.applyFrame(new ScreenRect(columnStep * column, 0, this.coinPackWidth, this.coinPackHeight));
			// position inside the layout
			title.setLayoutParams(new ScreenRect(0, 0 + this.coinPackHeight * bankStyle.getNumber("coinPackHeader1YRatio"), this.coinPackWidth, this.coinPackHeight * bankStyle.getNumber("coinPackHeader1HeightRatio"))
			.toLayoutParams());
			title.setGravity(Gravity.CENTER);
			desc.setLayoutParams(new ScreenRect(0, 0 + this.coinPackHeight * bankStyle.getNumber("coinPackHeader2YRatio"), this.coinPackWidth, this.coinPackHeight * bankStyle.getNumber("coinPackHeader2HeightRatio")).toLayoutParams());
			desc.setGravity(Gravity.CENTER);
			currency.setLayoutParams(new ScreenRect(0, 0 + this.coinPackHeight * bankStyle.getNumber("coinPackHeader3YRatio"), this.coinPackWidth, this.coinPackHeight * bankStyle.getNumber("coinPackHeader3HeightRatio"))
			.toLayoutParams());
			currency.setGravity(Gravity.CENTER);
			// Uses the same centring as the amount, but subtracting the coin area, so the coin
			// ends where the amount begins.
			coinImage.setLayoutParams(new ScreenRect((float) ((this.coinPackWidth - coinImageAreaWidth - digits * characterWidth) * 0.5), this.coinPackHeight * bankStyle.getNumber("coinPackCoinYRatio"), this.coinPackHeight * bankStyle.getNumber("coinPackCoinWidthRatio"), this.coinPackHeight * bankStyle.getNumber("coinPackCoinHeightRatio")).toLayoutParams());
			float priceButtonWidth = this.coinPackWidth * bankStyle.getNumber("coinPackPriceButtonWidthRatio");
			price.setLayoutParams(new ScreenRect((this.coinPackWidth - priceButtonWidth) / 2, this.coinPackHeight * bankStyle.getNumber("coinPackPriceButtonYRatio"), priceButtonWidth, this.coinPackHeight * bankStyle.getNumber("coinPackPriceButtonHeightRatio")).toLayoutParams());
			bankStyle.getStyle("coinPackHeaderLabel").applyTo(title);
			bankStyle.getStyle("coinPackHeaderMidLabel").applyTo(desc);
			bankStyle.getStyle("coinPackHeaderLabel").applyTo(currency);
			bankStyle.getStyle("coinPackAmountLabel").applyTo(amount);
			bankStyle.getStyle("coinPackPriceButton").applyTo(price);
			bankStyle.getStyle("coinPackView").applyTo(item);
			price.setPadding(0, 0, 0, 0);
			amount.setGravity(Gravity.LEFT);
			price.setOnClickListener(new View.OnClickListener(){
			  // Captures this iteration's pack so that each button buys its own product.
			  private CoinPack pack = coinPack;

        @Override
        public void onClick(View arg0) {
					// disable buttons
					for (CoinPack cp : coinPacks) {
						cp.buyButton.setEnabled(false);
					}
					String productId = this.pack.productId;
					Logger.debug(ContainerScreen.TAG, "tapped productId " + productId);

					// Each of the four callbacks below re-enables all buy buttons.
					PurchaseManager.getExistingInstance().purchase(productId, new PurchaseManager.PurchaseListener(){

            @Override
            public void onSuccess() {
              Logger.debug(ContainerScreen.TAG, "invoke IAB onSuccess called");
              new AlertDialog.Builder(activity)
              .setTitle(Localization.localize("Purchase Succeeded"))
              .setMessage(Localization.localize("The purchase succeeded.  Your mobacoin balance has been updated!"))
              .setPositiveButton( Localization.localize("OK"), 
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                }
              })
              .show();
              
              // Re-fetches the balance so that the label reflects the purchase.
              updateBalance();
              
              // enable buttons
              for (CoinPack cp : coinPacks) {
                cp.buyButton.setEnabled(true);
              }
              
            }

            @Override
            public void onFailure() {
              Logger.debug(ContainerScreen.TAG, "invoke IAB onError called");
              new AlertDialog.Builder(activity)
              .setTitle(Localization.localize("Purchase Failed"))
              .setMessage(Localization.localize("The purchase failed.  Please try again later."))
              .setPositiveButton( Localization.localize("OK"), 
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                }
              })
              .show();
              
              // enable buttons
              for (CoinPack cp : coinPacks) {
                cp.buyButton.setEnabled(true);
              }
              
            }
            
            @Override
            public void onCancel(){
              // A cancel only re-enables the buttons, without showing a dialog.
              for (CoinPack cp : coinPacks) {
                cp.buyButton.setEnabled(true);
              }
            }

            @Override
            public void onError() {
              
              // Re-enables the buttons and shows a dialog saying the balance will be updated
              // shortly.
              for (CoinPack cp : coinPacks) {
                cp.buyButton.setEnabled(true);
              }
              
              new AlertDialog.Builder(activity)
              .setTitle(Localization.localize("Purchase Succeeded"))
              .setMessage(Localization.localize("We will update your mobacoin balance shortly!"))
              .setPositiveButton( Localization.localize("OK"), 
                  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int arg1) {
                }
              })
              .show();
            }});

				}});
			// Stored so that the purchase listeners can toggle every pack's button.
			coinPack.buyButton = price;

			// A new group starts at each multiple of coinPacksPerRow. For example, 7 packs with 3
			// per row give groups of 3, 3 and 1.
			if (eachRow == null || i % this.coinPacksPerRow == 0) {
				eachRow = new GradientView(this.getContext());
				eachRow.setBackgroundColor(0x33FFFFFF);
				this.getView().addView(eachRow);
				coinPackGroups.add(eachRow);
			}
			if (eachRow != null) {
				eachRow.addView(item);
			}
		}

	}

	/**
	 * Counts the decimal digits of the absolute value: 0 gives 1, -450 gives 3 and 12345 gives 5.
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that value gives 1.
	 */
	private static int countDigits(int integer) {
		double result = 1;
		double number = Math.abs(integer);
		number = Math.floor(number);
		while (number >= 10) {
			result++;
			number = Math.floor(number / 10);
		}
		return (int) result;
	}

	/**
	 * True when at least one pack width of travel remains in the given direction. For example,
	 * with a max of 940 and scrollPos at 940, the right direction is false and the left direction
	 * is true.
	 */
	private boolean isScrollable(boolean isRight) {
		int distance;
		if (isRight) {
			distance = (this.getMaxScrollPos() - this.scrollPos);
		} else {
			distance = (this.scrollPos - this.minScrollPos);
		}
		if (Math.abs(distance) < this.coinPackWidth) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The furthest offset, computed from the number of group boundaries (rows) and small gaps
	 * (extraItems). For 6 packs with 3 per row, a width of 280, a small gap of 30, a big gap of 40
	 * and a total width of 900, it is 40 + 1680 + 120 - 900 = 940, one page. It is 0 while
	 * coinPacks is null. For an empty list the result is negative, and clampPos then returns
	 * minScrollPos.
	 */
	private int getMaxScrollPos() {
		int result = 0;
		if (this.coinPacks != null) {
			// Integer division runs before Math.floor, so for an empty list (-1) / 3 truncates to
			// 0.
			double rows = Math.floor((this.coinPacks.size() - 1) / this.coinPacksPerRow);
			double extraItems = this.coinPacks.size() - 1 - rows;
			double maxPos = rows * this.coinPackMarginBig + this.coinPacks.size() * this.coinPackWidth + extraItems * this.coinPackMarginSmall - this.coinPacksTotalWidth;
			Logger.debug(TAG, "getMaxCoinPackPoss result: " + maxPos);
			result = (int) maxPos;
		}

		return result;
	}

	/**
	 * The lower bound is applied last, so when the max is below minScrollPos the result is
	 * minScrollPos.
	 */
	private int clampPos(int newPos) {
		return Math.max(this.minScrollPos, Math.min(newPos, this.getMaxScrollPos()));
	}

	/**
	 * Places every group one page step apart, starting at -scrollPos. It does nothing until
	 * buildCoinPacks has created the groups.
	 */
	private void layoutCoinPacks(final boolean animate) {
		if (this.coinPackGroups != null) {
			// Groups start at minus the scroll offset and move right by one page step each.
			float xLocalPos = -this.scrollPos;
			for (GradientView cp : this.coinPackGroups) {
				final ScreenRect newFrame = new ScreenRect(this.coinPacksViewMargin + xLocalPos, this.coinPackOffsetY, this.coinPacksTotalWidth, this.coinPackHeight);
				Logger.debug(TAG, "coinPackGroupView rect" + newFrame.toString());
				if (animate) {
					// Animates over 500 ms. Each group's animation end refreshes the arrow
					// visibility from the new scrollPos and clears isMoving.
					AnimationHelper.animate(cp, newFrame, 500, new AnimationHelper.AnimationEndListener(){

            @Override
            public void onEnd() {
              if (BankScreen.this.isScrollable(false)) {
                BankScreen.this.leftArrowButton.setVisibility( View.VISIBLE);
              } else {
                BankScreen.this.leftArrowButton.setVisibility(View.INVISIBLE);
              }
              if (BankScreen.this.isScrollable(true)) {
                BankScreen.this.rightArrowButton.setVisibility(View.VISIBLE);
              } else {
                BankScreen.this.rightArrowButton.setVisibility( View.INVISIBLE);
              }
              BankScreen.this.isMoving = false;
              
            }});
				} else {
					cp.applyFrame(newFrame);
				}

				// groups away from the center fade out
				float centerX = this.coinPacksTotalWidth / 2;
				double positionX = xLocalPos + 0.5 * this.coinPackWidth;
				double delta = Math.abs(centerX - positionX);
				double threshold = centerX - 0.5 * this.coinPackWidth;
				double alpha = 1;
				if (delta > threshold) {
					alpha = Math.max(0.3, 1 - (delta - threshold) / (threshold / 2));
				}
				// Scales alpha by 256, so full opacity gives 256 and 0.3 gives 76.
				cp.setOpacity((int) (alpha * 256.0));

				xLocalPos += this.coinPacksTotalWidth + this.coinPackMarginBig;

			}
		}
	}

	/**
	 * Clamps the position and lays out again only when the clamped position differs from
	 * scrollPos; otherwise nothing happens.
	 */
	private void scrollTo(int newPos, boolean animate) {

		newPos = this.clampPos(newPos);
		Logger.debug(TAG, "putPosInBounds result: " + newPos);

		if (newPos != this.scrollPos) {
			this.scrollPos = newPos;
			this.layoutCoinPacks(animate);
		}
	}

	/**
	 * Fetches the balance asynchronously. A successful load replaces the number label, and an
	 * error leaves the previous value shown.
	 */
	public final void updateBalance() {
		Logger.debug(TAG,"updateBalance");
	  Balance.fetchBalance(new Balance.BalanceCallback() {
	    
	    @Override
	    public void onLoaded(int balance, String currencyName, String currencyImageUrl) {
          Logger.debug(ContainerScreen.TAG, "GetBalance success");
          BankScreen.this.balanceNumLabel.setText(String.valueOf(balance));
      
	    }
	    
	    @Override
	    public void onError(Error error) {
            
	    }
	  });
	}

	/**
	 * The texts for one pack plus its buy button, which buildCoinPacks assigns after creating the
	 * pack view.
	 */
	public final class CoinPack {
		public String productId;
		public String title;
		public String description;
		public String currency;
		public String amount;
		public String price;
		
		public String originalPrice;
		public String discountPrice;
		
		public Button buyButton;

		public CoinPack(String productId, String title, String description, String currency, String amount, String price,String originalPrice, String discountPrice) {
			super();
			this.productId = productId;
			this.title = title;
			this.description = description;
			this.currency = currency;
			this.amount = amount;
			this.price = price;
			this.originalPrice = originalPrice;
			this.discountPrice = discountPrice;
		}
	}

}
