/*
 * Shows a panel where the user types an email address and asks for a password reset. loadView
 * reads the display metrics, builds the panel and its children, wires the send button and calls
 * layoutViews, which scales the panel's margins from those metrics. Send posts the typed address
 * to users/reset_password and reports back to the ForgotPasswordListener. A response with success
 * true calls onSuccess, while a false flag, a response that cannot be parsed or a failed request
 * calls onError.
 */
package com.ralnevan.android.us.screens;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevan.android.util.Logger;
import com.ralnevan.android.usbilling.AnalyticsHelper;
import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.usbilling.RequestCallback;
import com.ralnevan.android.usbilling.USSocialPFRequest;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.us.widgets.DisaggregatedCredentialsHeaderView;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.selvolix.gamejs.ui.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public final class ForgotPasswordScreen extends ScreenBase {
    static String logTag = "MockForgotPasswordScreen";
    private DisaggregatedCredentialsHeaderView contentLayout;
    private TextView titleText;
    private EditText emailInput;
    private TextView emailLabel;
    private TextView descriptionText;
    private Button sendButton;

    /**
     * Receives every reset result from the request callback; nothing here dismisses or pops the
     * screen, so acting on the result is left to the listener.
     */
    ForgotPasswordListener listener;
    
    /**
     * onSuccess carries no data; onError gets either the server's error code and message or an
     * Error built here.
     */
    public interface ForgotPasswordListener {
        public void onSuccess();
        public void onError(com.ralnevan.android.Error e);
    }

    public ForgotPasswordScreen(Activity a, ForgotPasswordListener l) {
        super(a);
        this.listener = l;
    }

    @Override
    public final void layoutViews() {
        ScreenRect viewRect = this.getNavigator().getView().getFrame();
        Logger.debug(logTag, "LoginScreen Rect=" + viewRect.toString());
        this.getView().applyFrame(viewRect);        
        // The scale factors map a 480 x 800 layout onto the real display. For example, 1080 x 1920
        // gives scX 2.25 and scY 2.4, so OFFSET * scX is 31.5, OFFSET * scY is 33.6 and the 350
        // inset becomes 840. displayMetrics must already be filled in, which loadView does before
        // calling this.
        double scX = displayMetrics.widthPixels / 480.0;
        double scY = displayMetrics.heightPixels / 800.0;

        final int OFFSET = 14;

        // Main content area
        final ScreenRect contentRect = viewRect.copy()
                .inset(OFFSET * scY, OFFSET * scX, 350 * scY, OFFSET * scX);
        contentLayout.applyFrame(contentRect);

        // These child rects are fixed values, not multiplied by scX or scY, and they are relative
        // to contentLayout because every child is added to it. The double-brace initializer reads
        // the widget fields when layoutViews runs, so loadView must have created them first.
        HashMap<View, ScreenRect> rects = new HashMap<View, ScreenRect>() {{

            put(titleText, new ScreenRect(14.0, 80.0, 424.0, 40.0));
            put(descriptionText, new ScreenRect(14.0, 100.0, 416.0, 120.0));
            put(emailLabel, new ScreenRect(14.0, 185.0, 424.0, 60.0));
            put(emailInput, new ScreenRect(14.0, 250.0, 424.0, 60.0));
            put(sendButton, new ScreenRect(140.0, 330.0, 172.0, 60.0));
        }};

        ScreenRect.applyLayouts(rects);

    }

    @Override
    public final void loadView() {
        Logger.debug(logTag, "loadView called");

        // Fills the inherited displayMetrics that layoutViews scales by; this has to happen before
        // the layoutViews call at the end of this method.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Logger.debug(logTag, "screenMetrics " + displayMetrics.widthPixels + ":" + displayMetrics.heightPixels);

        // we always want to layout as if we were in portrait mode
        this.setView(new GradientView(getContext()));

        // The root view is sized to the full display in pixels, taken from those metrics.
        this.getView().setSizeAndLayout(displayMetrics.widthPixels, displayMetrics.heightPixels);

        contentLayout = new DisaggregatedCredentialsHeaderView(getContext());
        this.getView().addView(contentLayout);

        titleText = new TextView(getContext());
        contentLayout.addView(titleText);
        descriptionText = new TextView(getContext());
        contentLayout.addView(descriptionText);
        emailLabel = new TextView(getContext());
        contentLayout.addView(emailLabel);
        emailInput = new EditText(getContext());
        contentLayout.addView(emailInput);
        sendButton = new Button(getContext());
        contentLayout.addView(sendButton);

        titleText.setText("Forgot Your Password?");
        descriptionText.setText(Localization.localize("No problem! We'll send a password reset email to the address you used to create your Ralnevan or Plus+ account."));
        emailLabel.setText(Localization.localize("Email Address"));
        emailInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
        // Focus is requested here and again in onDidPush.
        emailInput.requestFocus();
        sendButton.setText("Send");

        // The address is not checked here, and there is no progress dialog or guard against
        // repeats, so every tap sends a new POST, even when the field is empty.
        sendButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Get the email and make a request to /users/reset_password
                String email = emailInput.getText().toString();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("email", email);

                // Make the request
                new USSocialPFRequest()
                        .setMethod("POST")
                        .setPath("users/reset_password")
                        .setParams(params)
                        .execute(new RequestCallback() {

                            @Override
                            public void onSuccess(final JSONObject response) {
                                // A response missing "success" throws JSONException, which the
                                // listener gets as an error.
                                boolean success = false;
                                try {
                                    success = response.getBoolean("success");
                                    if (!success) {
                                        // There was an error making the request
                                        int error = response.optInt("error");
                                        String errorMessage = response.optString("error_msg");
                                        listener.onError(new com.ralnevan.android.Error(error, errorMessage));
                                    } else {
                                        // success, call listener.onSuccess()
                                        listener.onSuccess();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    listener.onError(new com.ralnevan.android.Error(500, "error parsing json response"));
                                }

                            }

                            @Override
                            public void onError(final com.ralnevan.android.Error e) {
                                // Request failures are logged and passed to the listener
                                // unchanged.
                                Logger.error(logTag, "login request failure" + e.getCode() + e.getDescription());
                                listener.onError(e);
                            }
                        });
            }
        });

        // now style up things
        StyleRegistry.getCommonStyle().getTextBox().applyTo(emailInput);
        StyleRegistry.getCommonStyle().getStandardButton().applyTo(sendButton);

        titleText.setTextColor(Color.WHITE);
        descriptionText.setTextColor(Color.WHITE);
        emailLabel.setTextColor(Color.WHITE);

        titleText.setGravity(Gravity.TOP);
        descriptionText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        emailLabel.setGravity(Gravity.BOTTOM);

        titleText.setTextSize(UiUtils.scaleToScreen(20));
        descriptionText.setTextSize(UiUtils.scaleToScreen(14));
        emailLabel.setTextSize(UiUtils.scaleToScreen(16));
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        // Both gradient stops are the same colour, so the fill is uniform; the drawable also gives
        // a 10 px corner radius and a 2 px stroke.
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xE5011E4C, 0xE5011E4C});
        background.setCornerRadius(10);
        background.setStroke(2, 0xFF666666);
        contentLayout.setBackgroundDrawable(background);
        this.layoutViews();
    }

    @Override
    public final void onDidPush() {
        // Focuses the address field and reports this analytics step each time the screen is
        // pushed.
        emailInput.requestFocus();
        AnalyticsHelper.reportStartupFlow("LoginReachedForgotPassword");
    }

}
