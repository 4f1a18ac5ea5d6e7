package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Displays the standard splash screen.
 */
public class GameSplashScreen {

	private final Activity activity;
	private View baseView;

	/**
	 * Creates the splash screen.
	 * @param a the activity context
	 * @param splashscreenId plain splash screen
	 */
	public GameSplashScreen(Activity a, int splashscreenId) {
		// The constructor inflates the layout and adds it to the activity at once, so it must run
		// on the UI thread.
		activity = a;
		
		// Set up the basic frame for the splash screen.
		loadView(splashscreenId);
	}


	public void loadView(int splashscreenId) {
		this.baseView = activity.getLayoutInflater().inflate(splashscreenId, null);

		// loadImage looks its view up inside baseView, so it must run after the inflate above.
		loadImage();
		
		activity.addContentView(baseView,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

		// Fade-in animation for the Splash screen. The animation has to be
		// started after it is added to the frame.
		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(500); // .5 seconds
		fadeInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		baseView.startAnimation(fadeInAnimation);

	}
	
	private void loadImage(){
		try{

			// The layout must contain a view with id gamesplashbg. Otherwise getIdentifier returns
			// 0, v is null, and setting the background throws.
			int splashBgID = activity.getResources().getIdentifier("gamesplashbg", "id", activity.getPackageName());
			View v = baseView.findViewById(splashBgID);
			
			// The splash image comes from assets under "ralnevan/". On IOException the splash
			// shows without this background.
			InputStream is = activity.getResources().getAssets().open("ralnevan/" + "game_splash.png");
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			BitmapDrawable background = new BitmapDrawable(bm);
			v.setBackgroundDrawable(background);
			
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Displays the progress area.
	 */
	public void showProgressView() {
		// The layout must contain a BootProgressArea view, or findViewById returns null and this
		// throws.
		int progressareaId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
		baseView.findViewById(progressareaId).setVisibility(View.VISIBLE);

	}
	
	/**
	 * Hides the progress area.
	 */
	public void hideProgressView() {
		int progressareaId = activity.getResources().getIdentifier("BootProgressArea", "id", activity.getPackageName());
		// INVISIBLE keeps the area's space in the layout, so hiding it does not shift other views.
		baseView.findViewById(progressareaId).setVisibility(View.INVISIBLE);
	}



}
