package com.ralnevan.android.us.screens;

import android.app.Activity;

/**
 * Owns a single NavController whose host is this screen.
 */
public class NavHostScreen extends ContainerScreen {
   protected NavController navController;
   protected boolean visible;

   public NavHostScreen(Activity context) {
       super(context);
       navController = new NavController(context, this);
  
 }
   
   public final NavController getNavController() {
       return navController;
  
 }
   
   public void show() {
       if(!visible) {
           visible = true;
           // The host's own push: a host that puts its view on the window does it in onDidPush.
           onDidPush();
       
       }
   
 }
   /**
    * Hooks for hosts that react to being shown (show runs onDidPush); empty here.
    */
   public void onDidPush() {
   }

   public void onWillReshow() {
   }

   /**
    * Only clears the flag; the views are not touched.
    */
   public void hide() {
       visible = false;
   
 }


}
