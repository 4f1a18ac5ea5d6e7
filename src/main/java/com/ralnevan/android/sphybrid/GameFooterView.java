/*
 * Builds the bottom bar of the game screen: four custom image buttons that each open a URL from
 * AppConfig in the GameViewController, and an enter button that passes its click to the
 * controller's web view client. The constructor creates the buttons, loads their images, wires the
 * listeners and adds the custom buttons as children. layoutSubviews must then be called to give
 * each button its position. The enter button is not added as a child here and is reached through
 * getEnterButton and setEnterButtonEnabled.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton.State;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton.UnsupportedStateException;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Button Layout on this screen is as following:
 * |LEFT1||LEFT2|               |CENTER| |RIGHT1||RIGHT2|
 */
public class GameFooterView extends WGFAbsoluteLayout
{
    /**
     * Keys that tie each button to its rectangle in layoutSubviews.
     */
    private static String KEY_CUSTOM1 = "customButton1";
    private static String KEY_CUSTOM2 = "customButton2";
    private static String KEY_CUSTOM3= "customButton3";
    private static String KEY_CUSTOM4 = "customButton4";
    private static String KEY_ENTER  = "enterButton";
    
    /**
     * Height reported by getFooterHeight; the custom buttons' rectangles are 50 high, which fits
     * inside it.
     */
    private static int HEIGHT = 60;
    
    private WGFImageButton customButton1;
    private WGFImageButton customButton2;
    private WGFImageButton customButton3;
    private WGFImageButton customButton4;
    private WGFImageButton enterButton;

    protected GameViewController gameViewController;
    
    public GameFooterView(Context context, GameViewController vc) {
        super(context);
        gameViewController = vc;
        createView(context);
    }
    
    /**
     * All image loads share one try block, so a missing image or an unsupported state skips every
     * load after it, yet the buttons are still wired and added. Custom buttons use the same image
     * for Normal and Pressed, and the enter button has Normal and Disabled images.
     */
    protected void createView(Context context) {
        customButton1 = new WGFImageButton(context);
        customButton2 = new WGFImageButton(context);
        customButton3 = new WGFImageButton(context);
        customButton4 = new WGFImageButton(context);
        enterButton = new WGFImageButton(context);
        
        try {
            customButton1.loadImage("custom_button1.png", State.Normal);
            customButton2.loadImage("custom_button2.png",  State.Normal);
            customButton3.loadImage("custom_button3.png",  State.Normal);
            customButton4.loadImage("custom_button4.png", State.Normal);
            
            customButton1.loadImage("custom_button1.png", State.Pressed);
            customButton2.loadImage("custom_button2.png",  State.Pressed);
            customButton3.loadImage("custom_button3.png",  State.Pressed);
            customButton4.loadImage("custom_button4.png", State.Pressed);
            
            enterButton.loadImage("enter_button.png", State.Normal);
            enterButton.loadImage("enter_button_disable.png", State.Disabled);
            
        } catch (UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        
        setCustomEventHandlers();
        
        addView(customButton1);
        addView(customButton2);
        addView(customButton3);
        addView(customButton4);
        loadBackgroundImage("footer_base.png");
    }
    
    public int getFooterHeight() {
        return HEIGHT;
    }
    
    public void layoutSubviews(){
        
        // Top of the enter button in base coordinates: a bottom edge of 800, less the status bar
        // height, a 10 margin and 60. With a status bar of 25 this gives 800 - 25 - 10 - 60 = 705.
        final int enterButtonTop = 800 - ScreenUtils.getStatusBarHeight() - 10 - 60;
        
        // Rectangles are given in base coordinates and passed through
        // ScreenUtils.convertRectsToScreenSize below. The custom buttons are 90 wide with a 5 gap
        // inside each pair (0 to 90, 95 to 185, 295 to 385, 390 to 480). The enter button spans
        // 205 to 275, centred on 240.
        final HashMap<String,WGFViewRect> LAYOUT_RECTS = new HashMap<String,WGFViewRect>(){{
            put(KEY_CUSTOM1, new WGFViewRect(0, 0, 90,50));
            put(KEY_CUSTOM2, new WGFViewRect(95, 0,90, 50));
            put(KEY_CUSTOM3, new WGFViewRect(295, 0, 90, 50));
            put(KEY_CUSTOM4, new WGFViewRect(390, 0, 90, 50));
            
            // at the middle bottom
            put(KEY_ENTER, new WGFViewRect(205, enterButtonTop, 70, 70));
        }};
        
        HashMap<String,WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
        
        customButton1.setLayoutParams(rects.get(KEY_CUSTOM1).getLayoutParams());
        customButton2.setLayoutParams(rects.get(KEY_CUSTOM2).getLayoutParams());
        customButton3.setLayoutParams(rects.get(KEY_CUSTOM3).getLayoutParams());
        customButton4.setLayoutParams(rects.get(KEY_CUSTOM4).getLayoutParams());
        enterButton.setLayoutParams(rects.get(KEY_ENTER).getLayoutParams());
    }
    
    public WGFImageButton getEnterButton() {
        return enterButton;
    }
    
    private void setCustomEventHandlers(){
        // Custom button n opens entry n - 1 of AppConfig's customButtonURLs array in the
        // controller.
        customButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameViewController.loadURL(AppConfig.getCustomButtonURL(0));
            }
        });
        
        customButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameViewController.loadURL(AppConfig.getCustomButtonURL(1));
            }
        });

        customButton3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameViewController.loadURL(AppConfig.getCustomButtonURL(2));
            }
        });

        customButton4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameViewController.loadURL(AppConfig.getCustomButtonURL(3));
            }
        });
            
        // The enter button loads nothing itself and hands the click to the controller's web view
        // client.
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameViewController.getWebViewClient().dispatchEnterButtonEvent();
            }
        });
            
    }
    
    public void setEnterButtonEnabled(boolean enabled) {
        enterButton.setEnabled(enabled);
    }
    
    
    /**
     * Reads the file from the sphybrid/us/images asset folder, decodes it and sets it as this
     * view's background. If the asset cannot be opened, the error is printed and the background
     * stays as it was.
     */
    public void loadBackgroundImage(String filename){
        try{
            InputStream is = this.getContext().getResources().getAssets().open("sphybrid/us/images/" + filename);
            BitmapDrawable background = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
            setBackgroundDrawable(background);
        }catch(IOException e){
            e.printStackTrace();
        }
    }


    
}
