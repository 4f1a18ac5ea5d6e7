/*
 * Builds a login and sign-up form: a gradient root holding a header container with a logo, a
 * title, username and password fields, and three buttons. loadView creates and wires the widgets.
 * layoutViews places them against the navigator's frame and reads the widgets and container that
 * loadView creates, so loadView must run first. Log In sends the typed credentials to
 * SessionHandler; on success it hides the navigator's host and passes the returned encrypted
 * player id to the UsernameListener. Sign Me Up checks the name and password through a
 * RegistrationRecord, then pushes either NameTakenScreen or DisaggregatedEmailConfirmationScreen.
 * The first field focus or the first Forgot Password tap slides the container to contentRect, and
 * containerMoved records that this has happened.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.Error;
import com.ralnevan.android.usbilling.AnalyticsHelper;
import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.usbilling.RegistrationRecord;
import com.ralnevan.android.usbilling.SessionHandler;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.us.widgets.DisaggregatedCredentialsHeaderView;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.UiUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class LoginRegistrationScreen extends ScreenBase {
	/**
	 * From the login path the listener receives the encrypted player id from SessionHandler, not
	 * the typed username.
	 */
	public interface UsernameListener {
		public abstract void onUsernameChosen(String username);
	}

	private DisaggregatedCredentialsHeaderView container;
	/**
	 * Target rect for the slide animation. layoutViews computes it, so it is null until
	 * layoutViews has run.
	 */
	private ScreenRect contentRect;
	TextView titleView;
	UsernameListener callback;
	EditText usernameField;
	EditText passwordField;
	Button loginButton;
	Button signUpButton;
	Button forgotPasswordButton;
	ImageView logoView;
	/**
	 * Holds the typed gamertag and password. The same object is passed to
	 * DisaggregatedEmailConfirmationScreen, and setUsername updates it.
	 */
	RegistrationRecord validator;
	/**
	 * Becomes true as soon as the slide animation starts. It is never reset, so the container
	 * slides at most once for each screen instance.
	 */
	private boolean containerMoved;
	static String logTag = "LoginAndRegistrationStepOneScreen";

	public LoginRegistrationScreen(Activity activity, UsernameListener listener) {
		super(activity);
		this.callback = listener;
		this.containerMoved = false;
	}

	@Override
	public final void onWillPush() {
		layoutViews();
	}

	@Override
	public final void onDidPush() {
		AnalyticsHelper.reportStartupFlow("ReachedLoginSignup");
	}

	@Override
	public final void layoutViews() {
		int shortSide = UiUtils.getShortSide();
		int longSide = UiUtils.getLongSide();
		int statusBarHeight = UiUtils.getStatusBarHeight(this.activity);
		Logger.info(logTag, "status bar height" + statusBarHeight);
		// Scale factors against a 480x800 reference; for example, a 720x1280 display gives xrat
		// 1.5 and yrat 1.6.
		double xrat = shortSide / 480.0;
		double yrat = longSide / 800.0;
		ScreenRect navFrame = getNavigator().getView().getFrame();
		getView().applyFrame(navFrame);
		// With xrat 1.5 and a 50 px status bar, the first inset is 360*1.5 - 50 = 490. The other
		// insets scale with xrat or yrat.
		ScreenRect aboveContentRect = navFrame.getContentRect().inset(360 * xrat - statusBarHeight, 14*yrat, 4*xrat, 14*yrat);
		// Raises the top edge by the status bar height as well, on top of the status-bar term
		// inside the first inset.
		aboveContentRect.top -= statusBarHeight;
		// The slide target uses a small first inset and a large third inset, unlike
		// aboveContentRect, so the container moves within the same content area.
		this.contentRect = navFrame.getContentRect().inset(14*xrat, 14*yrat, 350*xrat, 14*yrat);
		Logger.info(logTag, "display metrics="+shortSide+":"+longSide);
		Logger.info(logTag, "display ratio compared to 480x800 = " + xrat + ":" + yrat);
		Logger.info(logTag, "mainRect=" + navFrame.toString());
		// Widget positions below are fixed reference units, not multiplied by xrat/yrat, so they
		// rely on ScreenRect.applyLayouts to do any scaling.
		final int widgetX = 14;
		final int widgetWidth = 424;
		Logger.info(logTag, "WIDGET WIDTH=" + widgetWidth);
		final int halfWidth = 205;
		// 14 + 205 + 14 = 233, so the right-hand column starts 14 units after the left button
		// ends. Its right edge, 233 + 205 = 438, matches the full-width widgets' edge, 14 + 424.
		final int secondButtonX = widgetX + halfWidth + 14;
		// Rows run at y 30, 117, 195, 280 and 350. The Forgot Password button and the logo share
		// the last row, one in each column.
		ScreenRect.applyLayouts(new HashMap<View, ScreenRect>() {
			{
				put(LoginRegistrationScreen.this.titleView, new ScreenRect(widgetX, 30, widgetWidth, 80) );
				put(LoginRegistrationScreen.this.usernameField, new ScreenRect(widgetX, 117, widgetWidth, 60) );
				put(LoginRegistrationScreen.this.passwordField, new ScreenRect(widgetX, 195, widgetWidth, 60) );
				put(LoginRegistrationScreen.this.loginButton, new ScreenRect(widgetX, 280, halfWidth, 60) );
				put(LoginRegistrationScreen.this.signUpButton, new ScreenRect(secondButtonX, 280, halfWidth, 60) );
				put(LoginRegistrationScreen.this.forgotPasswordButton, new ScreenRect(widgetX, 350, halfWidth, 60) );
				put(LoginRegistrationScreen.this.logoView, new ScreenRect(secondButtonX, 350, halfWidth, 60) );
			}
		});

		// Container frame must be applied after its children get their rects so layoutImage sees
		// both.
		this.container.applyFrame(aboveContentRect);
		this.container.layoutImage();
	}
	@Override
	public final void loadView() {
		Logger.info(logTag, "loadView called");
		// Fills the inherited displayMetrics, which sizes the root view just below.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
		Logger.info(logTag, "screenMetrics " + this.displayMetrics.widthPixels + ":" + this.displayMetrics.heightPixels);
		setView(new GradientView(getContext()));

		getView().setSizeAndLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);

		// container
		this.container = new DisaggregatedCredentialsHeaderView(getContext());
		
		// logo
		this.logoView = new ImageView(getContext());
		container.addView(this.logoView);

		// view title
		this.titleView = new TextView(getContext());
		container.addView(this.titleView);
		
		// username field
		this.usernameField = new EditText(getContext());
		container.addView(this.usernameField);
		
		// password field
		this.passwordField = new EditText(getContext());
		container.addView(this.passwordField);
		
		// login button
		this.loginButton = new Button(getContext());
		container.addView(this.loginButton);
		
		// sign up button
		this.signUpButton = new Button(getContext());
		container.addView(this.signUpButton);
		
		// forget password button
		this.forgotPasswordButton = new Button(getContext());
		container.addView(this.forgotPasswordButton);
		
		// The validator is created only here, so sign-up and setUsername both depend on loadView
		// having run.
		this.validator = new RegistrationRecord();
		
		// set text
		titleView.setText(Localization.localize("Enter a username to PLAY!"));
		loginButton.setText(Localization.localize("Log In"));
		signUpButton.setText(Localization.localize("Sign Me Up"));
		usernameField.setHint(Localization.localize("Username (new, existing or Plus+)"));
		passwordField.setHint(Localization.localize("Password (min. 4 characters)"));
		forgotPasswordButton.setText(Localization.localize("Forgot Password?"));
		
		// register listeners
		loginButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// The keyboard is hidden before the modal dialog appears over the form.
            	hideKeyboard();
            	// Non-cancelable, so each of the login's replies dismisses it.
            	final ProgressDialog loginDialog = new ProgressDialog(getContext()); 
            	loginDialog.setTitle("Logging in to Playnet");
            	loginDialog.setMessage("Please wait...");
            	loginDialog.setCancelable(false);
            	loginDialog.show();
            	// The raw field text goes to the login call as it stands; nothing here trims it or
            	// checks for empty text.
            	String gamertag = LoginRegistrationScreen.this.usernameField.getText().toString();
            	String password = LoginRegistrationScreen.this.passwordField.getText().toString();
            	SessionHandler.getInstance().login(gamertag, password, new SessionHandler.SessionCallback() {
            		@Override
            		public void onSuccess(String encryptedPlayerId) {
            			loginDialog.dismiss();
            			// The host is hidden before the listener is notified, so the listener runs
            			// with the credential UI already out of view.
            			getNavigator().getHost().hide();
            			LoginRegistrationScreen.this.callback.onUsernameChosen(encryptedPlayerId);
            		}
            		
            		@Override
            		public void onError(Error error) {
            			Logger.info(logTag, "Login Error " + error.getCode() + ":" + error.getDescription());
            			loginDialog.dismiss();
            			// On error, the form stays up with its text intact, so the user can
            			// correct it and try again.
            			Toast.makeText(getContext(), error.getDescription(), Toast.LENGTH_LONG).show();
            		}

					@Override
					public void onNoSession() {
						// A no-session reply only closes the dialog; no message is shown.
						loginDialog.dismiss();
					}
				});
            }
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	hideKeyboard();
            	final ProgressDialog dialog = new ProgressDialog(getContext());
            	dialog.setMessage(Localization.localize("Checking availability..."));
            	dialog.setCancelable(false);
            	dialog.show();
            	// The current field text is copied into the shared validator before validation, so
            	// the confirmation screen pushed below sees these values.
            	validator.setGamertag(LoginRegistrationScreen.this.usernameField.getText().toString());
            	validator.setPassword(LoginRegistrationScreen.this.passwordField.getText().toString());
				validator.validateNameAndPassword(new RegistrationRecord.ErrorsCallback() {
					@Override
					public void onErrors(ArrayList<RegistrationRecord.ValidationError> errors) {
						dialog.dismiss();
						// An empty error list means the name and password passed, which leads to
						// the else branch.
						if (errors.size() > 0) {
							// Only the first error is checked for suggestions. When it has them,
							// NameTakenScreen is pushed and no toast appears for any error.
							if (errors.get(0).getSuggestions() != null) {
								getNavigator().push(new NameTakenScreen(LoginRegistrationScreen.this.activity, errors.get(0).getSuggestions(), LoginRegistrationScreen.this));
							} else {
								for (RegistrationRecord.ValidationError error : errors) {
									Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
								}
							}
						} else {
							Logger.info(logTag, "success validation");
			                // The same callback and validator are handed on, so the confirmation
			                // screen finishes the flow with the values checked here.
			                getNavigator().push(new DisaggregatedEmailConfirmationScreen(LoginRegistrationScreen.this.activity, LoginRegistrationScreen.this.callback, LoginRegistrationScreen.this.validator));
						}
					}
				});
            }
		});
		
		this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// The end listener builds and pushes ForgotPasswordScreen. A successful send shows
				// a toast and pops the navigator's top screen; an error shows its description and
				// stays put.
				AnimationHelper.AnimationEndListener listener = new AnimationHelper.AnimationEndListener() {
					@Override
					public void onEnd() {
						ForgotPasswordScreen forgotPasswordDialog = new ForgotPasswordScreen(activity, new ForgotPasswordScreen.ForgotPasswordListener(){

							@Override
							public void onSuccess() {
								Toast.makeText(activity, Localization.localize("Email sent!"), Toast.LENGTH_LONG).show();
								LoginRegistrationScreen.this.getNavigator().pop();
							}

							@Override
							public void onError(Error error) {
								Toast.makeText(activity, error.getDescription(), Toast.LENGTH_LONG).show();
								Logger.error(logTag, "forgot password onError" + error.toString());
							}
							
						});
						LoginRegistrationScreen.this.getNavigator().push(forgotPasswordDialog);
					}
				};
				
				// Once the container has moved to contentRect, the next screen is
				// pushed at once instead of after the 300 ms animation.
				if (LoginRegistrationScreen.this.containerMoved) {
					if (listener != null) listener.onEnd();
				} else {
					AnimationHelper.animate(LoginRegistrationScreen.this.container, contentRect, 300, listener);
					// The flag is set when the animation starts, not when it ends.
					LoginRegistrationScreen.this.containerMoved = true;
				}
			}
		});

		this.usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// With a null end listener, the moved branch does nothing, so focusing a field
				// only triggers the first slide.
				AnimationHelper.AnimationEndListener listener = null;
				
				if (LoginRegistrationScreen.this.containerMoved) {
					if (listener != null) listener.onEnd();
				} else {
					AnimationHelper.animate(LoginRegistrationScreen.this.container, contentRect, 300, listener);
					LoginRegistrationScreen.this.containerMoved = true;
				}
			}
		});
		
		this.passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				AnimationHelper.AnimationEndListener listener = null;
				
				if (LoginRegistrationScreen.this.containerMoved) {
					if (listener != null) listener.onEnd();
				} else {
					AnimationHelper.animate(LoginRegistrationScreen.this.container, contentRect, 300, listener);
					LoginRegistrationScreen.this.containerMoved = true;
				}
			}
		});
		
		// On IOException the stack trace is printed and the logo stays empty; the rest of the form
		// is still built.
		try {
			// get image from assets
			InputStream stream = activity.getResources().getAssets().open("ralnevan/us/images/mobagelogotm.png");
			Bitmap image = BitmapFactory.decodeStream(stream);
			stream.close();
			logoView.setImageBitmap(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The shared style registry styles the two text boxes and the two main buttons; the Forgot
		// Password button gets its own link-like look below.
		StyleRegistry.getCommonStyle().getTextBox().applyTo(this.usernameField);
		StyleRegistry.getCommonStyle().getTextBox().applyTo(this.passwordField);
		StyleRegistry.getCommonStyle().getStandardButton().applyTo(this.loginButton);
		StyleRegistry.getCommonStyle().getStandardButton().applyTo(this.signUpButton);
		
		titleView.setTextColor(0xffffffff);
		titleView.setTextSize(UiUtils.scaleToScreen(22.0f));
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		// BOTTOM and LEFT use separate bits, so adding them gives the same value as OR-ing them.
		titleView.setGravity(Gravity.BOTTOM + Gravity.LEFT);
		titleView.setShadowLayer(3.0f, 0f, -2.0f, 0xff000000);
		
		// The username field asks for plain text without suggestions, and the password field masks
		// its input.
		usernameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		forgotPasswordButton.setBackgroundColor(Color.TRANSPARENT);
		forgotPasswordButton.setTextColor(0xff4f89d5);
		forgotPasswordButton.setTextSize(UiUtils.scaleToScreen(13.0f));
		forgotPasswordButton.setGravity(Gravity.CENTER_VERTICAL + Gravity.LEFT);
		forgotPasswordButton.setMaxLines(1);
		Logger.info(logTag, "pixelsForFontSize 15" + UiUtils.scaleToScreen(15.0f));
		
		// The container joins the root only after all its children exist and are styled.
		getView().addView(this.container);
	}
	
	/**
	 * The root view's window token is used, so this works whichever field has focus.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}
	
	/**
	 * Called with a suggested name. It overwrites the field and the validator's gamertag but keeps
	 * the password set at sign-up, and it pushes the confirmation screen without validating again.
	 */
	public final void setUsername(String username) {
		this.usernameField.setText(username);
		this.validator.setGamertag(username);
		this.getNavigator().push(new DisaggregatedEmailConfirmationScreen(this.activity, this.callback, this.validator));
	}
}
