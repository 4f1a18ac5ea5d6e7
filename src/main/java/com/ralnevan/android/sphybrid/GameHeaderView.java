/*
 * Builds the top bar of the game screen, with back, reload, logo and home image buttons over a
 * vertical gradient, and drives the GameViewController's web view. The constructor creates the
 * buttons, loads their Normal and Pressed images, sets the listeners and adds all four as
 * children. layoutSubviews must then be called to place them.
 */
package com.ralnevan.android.sphybrid;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton.State;
import com.ralnevan.android.sphybrid.widgets.WGFImageButton.UnsupportedStateException;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.io.IOException;
import java.util.HashMap;

public class GameHeaderView extends WGFAbsoluteLayout
{
    private static String TAG = "DashboardHeaderView";
    private static String KEY_BACK  = "back";
    private static String KEY_RELOAD  = "reload";
    private static String KEY_HOME  = "home";
    private static String KEY_LOGO  = "logo";
    
    /**
     * Height reported by getHeaderHeight; it equals the 60-high button rectangles in
     * layoutSubviews.
     */
    private static int HEIGHT = 60;
    
    private final GameViewController gameViewController;
    
    private WGFImageButton backButton;
    private WGFImageButton reloadButton;
    private WGFImageButton logoButton;
    private WGFImageButton homeButton;
    
    public GameHeaderView(Context context, GameViewController vc) {
        super(context);
        gameViewController = vc;
        createView(context);
    }

    
    /**
     * Images load in one try block, so a failure skips the loads after it, while the buttons are
     * still wired and added. The gradient is applied last.
     */
    protected void createView(Context context){
        backButton = new WGFImageButton(context);
        reloadButton = new WGFImageButton(context);
        logoButton = new WGFImageButton(context);
        homeButton = new WGFImageButton(context);
        
        try {
            backButton.loadImage("icon-back.png", State.Normal);
            backButton.loadImage("icon-back_over.png", State.Pressed);
            
            reloadButton.loadImage("icon-reload.png", State.Normal);
            reloadButton.loadImage("icon-reload_over.png", State.Pressed);
            
            logoButton.loadImage("icon-ralnevan.png", State.Normal);
            logoButton.loadImage("icon-ralnevan_over.png", State.Pressed);

            homeButton.loadImage("icon-home.png", State.Normal);
            homeButton.loadImage("icon-home_over.png", State.Pressed);
            
        } catch (UnsupportedStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
      
        
        setOnClickListener();
        addView(backButton);
        addView(reloadButton);
        addView(logoButton);
        addView(homeButton);
        
        applyBackgroundGradient();

    }
    
    public int getHeaderHeight(){
        return HEIGHT;
    }
    
    /**
     * Back and reload call goBack and reload on the controller's web view, while home calls the
     * controller's loadGameTop.
     */
    private void setOnClickListener(){
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getGameViewController().getWebView().goBack();
            }
        });
        
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getGameViewController().getWebView().reload();
            }
        });
        
        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getGameViewController().loadGameTop();
            }
        });
    }
    
    /**
     * Used by the click listeners to reach the controller passed to the constructor.
     */
    public GameViewController getGameViewController(){
        return gameViewController;
    }
    
    /**
     * Rectangles are in base coordinates and converted by ScreenUtils.convertRectsToScreenSize.
     * Back sits at 10 to 70 and reload at 80 to 140 on the left, the 109-wide logo runs from 180
     * to 289, and home runs from 420 to 480 on the right, all 60 high from the top.
     */
    public void layoutSubviews(){
        Log.i(TAG, "layoutWidgets");
        final HashMap<String,WGFViewRect> LAYOUT_RECTS = new HashMap<String,WGFViewRect>(){{
            put(KEY_BACK, new WGFViewRect(10, 0, 60, 60));
            put(KEY_RELOAD, new WGFViewRect(80, 0, 60, 60));
            put(KEY_HOME, new WGFViewRect(420, 0,60, 60));
            
            put(KEY_LOGO, new WGFViewRect(180, 0, 109, 60));
        }};
        HashMap<String,WGFViewRect> rects = ScreenUtils.convertRectsToScreenSize(LAYOUT_RECTS);
       
        backButton.setLayoutParams(rects.get(KEY_BACK).getLayoutParams());
        reloadButton.setLayoutParams(rects.get(KEY_RELOAD).getLayoutParams());
        homeButton.setLayoutParams(rects.get(KEY_HOME).getLayoutParams());
        logoButton.setLayoutParams(rects.get(KEY_LOGO).getLayoutParams());
    }


    /**
     * Creates a gradient and applies it to this view.
     */
    private void applyBackgroundGradient() {
            // The first colour sits at the top edge and the second at the bottom, and the gradient
            // replaces any earlier background of this view.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[] { 0xFF005BC2, 0xFF002D61 });
            this.setBackgroundDrawable(gradient);
    }
}
