/*
 * Collects an email address to finish registration, with a news opt-in checkbox, an OK button and
 * links to the terms and privacy pages. loadView creates every widget, sets their text, pre-fills
 * the address from the device's first com.google account when one can be read, wires the click
 * handlers, and finally calls layoutViews, which sizes those widgets. Pressing OK copies the
 * address and the opt-in flag into the RegistrationRecord and validates the address. A valid
 * address is then registered; on success the navigation host is hidden and the returned username
 * goes to the listener.
 */
package com.ralnevan.android.us.screens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevan.android.util.Logger;
import com.ralnevan.android.usbilling.AnalyticsHelper;
import com.ralnevan.android.usbilling.Localization;
import com.ralnevan.android.usbilling.RegistrationRecord;
import com.ralnevan.android.us.style.StyleRegistry;
import com.ralnevan.android.us.widgets.DisaggregatedCredentialsHeaderView;
import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.selvolix.gamejs.ui.UiUtils;
import com.selvolix.gamejs.ui.widgets.UILayout;

import java.util.ArrayList;

/**
 * Every widget field stays null until loadView runs, and both layoutViews and the click handlers
 * use these fields, so layoutViews must not run before loadView.
 */
public final class DisaggregatedEmailConfirmationScreen extends ScreenBase {
    
    private static String logTag = "DisaggregatedEmailConfirmation";
    
    /**
     * rootLayout has no children of its own; the text widgets are siblings of it on the root view,
     * so its frame does not move them.
     */
    private UILayout rootLayout;
    private TextView titleText;
    private TextView messageText;
    private EditText emailInput;
    private CheckBox newsCheckbox;
    private Button okButton;
    /**
     * footerLayout holds termsButton, privacyButton and andText, so the rects layoutViews gives
     * those three are in footer coordinates, not screen coordinates.
     */
    private GradientView footerLayout;
    private Button termsButton;
    private Button privacyButton;
    private TextView agreementText;
    private TextView andText;
    private TextView ageText;
    
    /**
     * Receives the username that registration returns; it is called only from the register success
     * callback.
     */
    LoginRegistrationScreen.UsernameListener listener;
    /**
     * Holds the registration state: the OK handler clears its errors, stores the opt-in flag and
     * email, validates, then registers through it.
     */
    private RegistrationRecord validator;
    
    public DisaggregatedEmailConfirmationScreen(Activity activity, LoginRegistrationScreen.UsernameListener l, RegistrationRecord rr) {
        super(activity);
        this.listener = l;
        this.validator = rr;
    }
    
    @Override
    public final void layoutViews() {       	
        // The frame is read from the navigator's view, so this screen must already have a
        // navigator when this runs.
        ScreenRect viewRect = this.getNavigator().getView().getFrame();
        Logger.debug(logTag, "LoginScreen Rect=" + viewRect.toString());
        this.getView().applyFrame(viewRect);

        int w = UiUtils.getShortSide();
        int h = UiUtils.getLongSide();
        
        //set rootLayout and fit screen width and height
        viewRect.left = 0;
        viewRect.top = 0;
        // rootLayoutRect is copied from the full zero-origin frame before any inset, so the widget
        // slices below come from the whole frame and not from the inset background rect.
        ScreenRect rootLayoutRect = viewRect.copy();
        
        this.getView().applyFrame(viewRect);
        Logger.verbose(logTag, "totalWidth"+w);
        Logger.verbose(logTag, "mainRectHeight"+viewRect.height);
        // inset1 is one thirtieth of the short side (w = 720 gives 24) and inset2 is three eighths
        // of the frame height (1280 gives 480).
        double inset1 = w * 0.03333333333333333;
        double inset2 = viewRect.height * 0.375;
        Logger.verbose(logTag, "inset"+inset1 + " : " + inset2);
        ScreenRect backgroundViewRect = viewRect.copy().inset(inset1, inset1, inset2, inset1);
        Logger.verbose(logTag, "backgroundViewRect"+backgroundViewRect.toString());
        rootLayout.applyFrame(backgroundViewRect);

        // h/800 is integer division done before the multiply, so h = 1280 reserves 1 * 80 = 80 and
        // h = 1700 reserves 2 * 80 = 160. The returned slice is unused; the call is made only for
        // its effect on rootLayoutRect.
        rootLayoutRect.splitBottom(h/800*80);
        
        // content area
        ScreenRect contentRect = rootLayoutRect.splitBottom(h * 0.2725);
        // The content slice is narrowed twice: first by 13/240 of w in the second and fourth
        // arguments, then by 5/240 of w in the first and third (at w = 480 that is 26, then 10).
        ScreenRect contentAreaRect = contentRect.inset(0, w * 0.05416666666666667, 0, w * 0.05416666666666667).inset(w * (5.0 / 240), 0, w * (5.0 / 240), 0);

        // title label
        ScreenRect titleTextRect = contentAreaRect.splitBottom(h*0.05);
        // Title, message, input and checkbox are cut from contentAreaRect in that order, so
        // reordering these calls moves the widgets. At h = 800 they get 40, 32, 75 and 55 px,
        // before the 2 px and h * 0.00625 (5 px) trims.
        titleTextRect = titleTextRect.inset(0, 2, 0, 2);
        titleText.setLayoutParams(titleTextRect.toLayoutParams());

        // message label
        ScreenRect messageTextRect = contentAreaRect.splitBottom(h*0.04);
        messageTextRect = messageTextRect.inset(0, 2, 0, 2);
        messageText.setLayoutParams(messageTextRect.toLayoutParams());
        
        // input text field
        ScreenRect emailInputRect = contentAreaRect.splitBottom(h*0.09375);
        emailInputRect = emailInputRect.inset(h*0.00625, 0, h*0.00625, 0);
        emailInput.setLayoutParams(emailInputRect.toLayoutParams());
        
        ScreenRect marketingRect = contentAreaRect.splitBottom(h*0.06875);
        newsCheckbox.setLayoutParams(marketingRect.toLayoutParams());
        // This runs on every layout pass, so each call to layoutViews checks the box again,
        // whatever the user chose before.
        newsCheckbox.setChecked(true);
        
        // Ok button
        ScreenRect okButtonRect = rootLayoutRect.splitBottom(h*0.0825);
        // The width is 104/240 of the short side, and left centres the button: w = 720 gives width
        // 312 and left (720 - 312) / 2 = 204.
        okButtonRect.width = (int)(w * 0.43333333333333335);
        okButtonRect.left = (w - okButtonRect.width) / 2;
        okButton.setLayoutParams(okButtonRect.toLayoutParams());
        
        // footer
        rootLayoutRect.splitBottom(16 * (h / 800.0));
        // After a gap of 16/800 of h, three equal slices of h * 0.035 are taken for the agreement
        // line, the link row and the age line, in that order.
        ScreenRect agreementRect = rootLayoutRect.splitBottom(h*0.035);
        ScreenRect footerRect = rootLayoutRect.splitBottom(h*0.035);
        ScreenRect ageRect = rootLayoutRect.splitBottom(h*0.035);
        agreementText.setLayoutParams(agreementRect.toLayoutParams());
        ageText.setLayoutParams(ageRect.toLayoutParams());
        footerLayout.applyFrame(footerRect);
        
        agreementText.setGravity(Gravity.CENTER);
        andText.setGravity(Gravity.CENTER);
        ageText.setGravity(Gravity.CENTER);
        
        // The links sit at fixed fractions of w inside the footer: at w = 480, terms spans x 70 to
        // 210 and privacy spans 270 to 390. andText fills the whole footer and draws its centred
        // word between them.
        ScreenRect termsButtonRect = new ScreenRect(w * (35.0 / 240), 0, w * (70.0 / 240), footerRect.height);
        ScreenRect andTextRect = new ScreenRect(0, 0, footerRect.width, footerRect.height);
        ScreenRect privacyButtonRect = new ScreenRect(w * (135.0 / 240), 0, w * (60.0 / 240), footerRect.height);
        
        termsButton.setLayoutParams(termsButtonRect.toLayoutParams());
        andText.setLayoutParams(andTextRect.toLayoutParams());
        privacyButton.setLayoutParams(privacyButtonRect.toLayoutParams());
    }
    
    /**
     * Builds the widget tree, sets text and handlers, then calls layoutViews last because it sizes
     * the widgets created here.
     */
    @Override
    public final void loadView() {
        Logger.debug(logTag, "loadView called");
        
        // we always want to layout as if we were in portrait mode
        this.setView(new GradientView(getContext()));
        
        // The root view is sized short side by long side, matching the w and h that layoutViews
        // divides up.
        this.getView().setSizeAndLayout(UiUtils.getShortSide(), UiUtils.getLongSide());
        
        rootLayout = new DisaggregatedCredentialsHeaderView(getContext());
        this.getView().addView(rootLayout);
        
        titleText = new TextView(getContext());
        this.getView().addView(titleText);
        
        messageText = new TextView(getContext());
        this.getView().addView(messageText);
        
        emailInput = new EditText(getContext());
        this.getView().addView(emailInput);
        
        newsCheckbox = new CheckBox(getContext());
        this.getView().addView(newsCheckbox);
        
        okButton = new Button(getContext());
        this.getView().addView(okButton);
        
        // Only termsButton, privacyButton and andText go into footerLayout; every other widget is
        // added straight to the root view.
        footerLayout = new GradientView(getContext());
        this.getView().addView(footerLayout);
        
        termsButton = new Button(getContext());
        footerLayout.addView(termsButton);
        
        privacyButton = new Button(getContext());
        footerLayout.addView(privacyButton);
        
        agreementText = new TextView(getContext());
        this.getView().addView(agreementText);
        
        andText = new TextView(getContext());
        footerLayout.addView(andText);
        
        ageText = new TextView(getContext());
        this.getView().addView(ageText);

        // set the keys
        titleText.setText(Localization.localize("One last thing!"));
        messageText.setText(Localization.localize("Please confirm your email."));
        okButton.setText(Localization.localize("OK"));
        newsCheckbox.setText(" " + Localization.localize("Get Ralnevan news & updates"));
        termsButton.setText(Localization.localize("Terms of Service"));
        agreementText.setText(Localization.localize("By tapping \"OK\", you agree to our"));
        andText.setText(Localization.localize("and"));
        ageText.setText(Localization.localize("and that you are at least 14 years old."));
        privacyButton.setText(Localization.localize("Privacy Policy"));
        
        /**
         * Grab the email information
         */
        
        try {
            // The address is taken from the first account of type com.google. With no such account
            // the field stays empty and shows its hint; a SecurityException from the query is
            // printed and also leaves it empty.
            AccountManager accountManager = AccountManager.get(this.getContext());
            Account[] accounts = accountManager.getAccounts();
            
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.equals("com.google")) {
                    emailInput.setText(account.name);
                    break;
                }
            }
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
        // The email variation with no-suggestions keeps the keyboard from autocorrecting the
        // address.
        emailInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
        emailInput.setHint(Localization.localize("Enter email here"));
        okButton.setText(Localization.localize("OK"));
        // Each tap first resets the message text, its colour and the input style, so an earlier
        // error display does not stay. The validator's errors are cleared before the new values
        // are stored.
        okButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard using the root view's window token.
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                
                messageText.setTextColor(Color.WHITE);
                messageText.setText(Localization.localize("Please confirm your email."));
                StyleRegistry.getCommonStyle().getTextBox().applyTo(emailInput);
                validator.clearErrors();
                validator.setOptIn(newsCheckbox.isChecked());
                validator.setEmail(emailInput.getText().toString());
                // A non-null result from validateEmail means the address is invalid; no request is
                // sent, the message turns red and emailInput gets the error style.
                if (validator.validateEmail() != null) {
                    // invalid email
                    messageText.setTextColor(Color.RED);
                    messageText.setText(Localization.localize("Please enter a valid email"));
                    StyleRegistry.getCommonStyle().getTextBoxError().applyTo(emailInput);
                } else {
                    // The dialog cannot be cancelled, so it stays up until one of the two
                    // callbacks dismisses it.
                    final ProgressDialog dialog = new ProgressDialog(getContext());
                    dialog.setMessage(Localization.localize("Verifying..."));
                    dialog.setCancelable(false);
                    dialog.show();
                    validator.register(new RegistrationRecord.RegistrationCallback() {
                        @Override
                        public void onSuccess(final String username) {
                            dialog.dismiss();
                            // The navigation host is hidden first, then the listener gets the
                            // username that register returned.
                            getNavigator().getHost().hide();
                            listener.onUsernameChosen(username);
                        }
                        @Override
                        public void onErrors(final ArrayList<RegistrationRecord.ValidationError> errors) {
                            dialog.dismiss();
                            // Each error is shown as its own long toast. With an empty list the
                            // dialog closes and nothing is shown, leaving the screen ready for
                            // another try.
                            if (errors.size() > 0) {
                                for (RegistrationRecord.ValidationError ve : errors) {
                                    Toast.makeText(getContext(), ve.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                }
            }
        });
        termsButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is opened by pushing a WebPageScreen onto the nav controller of the
                // LoginScreenManager singleton.
                WebPageScreen wps = new WebPageScreen(activity, "http://www.service.example/terms");
                LoginScreenManager.getInstance().getNavController().push(wps);
            }
        });
        privacyButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebPageScreen wps = new WebPageScreen(activity, "http://www.service.example/privacy");
                LoginScreenManager.getInstance().getNavController().push(wps);
            }
        });
        // now style up things
        StyleRegistry.getCommonStyle().getTextBox().applyTo(emailInput);
        StyleRegistry.getCommonStyle().getStandardButton().applyTo(okButton);

        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(UiUtils.scaleToScreen(20));

        // make the link buttons look more like links
        termsButton.setBackgroundColor(0);
        privacyButton.setBackgroundColor(0);
        termsButton.setPadding(0,0,0,0);
        termsButton.setMaxLines(1);
        termsButton.setTextColor(0xFF85CEF0);
        termsButton.setTextSize(UiUtils.scaleToScreen(12));
        privacyButton.setPadding(0,0,0,0);
        privacyButton.setMaxLines(1);
        privacyButton.setTextColor(0xFF85CEF0);
        privacyButton.setTextSize(UiUtils.scaleToScreen(12));
        newsCheckbox.setTextSize(UiUtils.scaleToScreen(12));
        
        agreementText.setTextSize(UiUtils.scaleToScreen(12));
        andText.setTextSize(UiUtils.scaleToScreen(12));
        ageText.setTextSize(UiUtils.scaleToScreen(12));
        this.layoutViews();
    }
    
    @Override
    public final void onWillHide() {
        Logger.debug(logTag, "willHide called");
    }
    
    @Override
    public final void onDidPush() {
        Logger.debug(logTag, "didPush called");
        // Reports this flow step each time the screen is pushed.
        AnalyticsHelper.reportStartupFlow("RegReachedEmailConfirmation");
    }
    
    @Override
    public final void onWillReshow() {
        Logger.debug(logTag, "willReshow called");
    }
}
