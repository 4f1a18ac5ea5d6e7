/*
 * Hosts the game's WebView and runs the launch sequence. With a valid app config, onCreate
 * initializes the Ralnevan SDK, registers a platform listener, asks for the login status and
 * builds the view controller and session handler; with an invalid one it only shows an exit
 * dialog. The game only starts once the SDK splash has completed and a login has finished: a login
 * that arrives before the splash is parked and replayed by onSplashComplete, and a required login
 * shows the login dialog a second after the splash. When the game session is created, the SDK
 * splash is hidden and the game top page is shown. Lifecycle calls and back presses go to the SDK
 * first.
 */
package com.ralnevan.android.sphybrid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TimingLogger;
import android.view.Window;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.utils.ScreenUtils;
import com.ralnevan.android.util.ObjectRegistry;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.R;

public class WebGameFrameworkActivity extends Activity {

    private static final String TAG = "WebGameFrameworkActivity";

    /**
     * Set by onLoginRequired; it makes onSplashComplete schedule the login dialog and
     * onLoginComplete show the progress view again.
     */
    private boolean isShowLoginDialogPending = false;
    // a login that completed before the splash did (a stored session): its game session waits for it
    private String pendingLoginUserId;
    /**
     * Stays null until onSplashComplete, and the listener uses that to know whether to defer a
     * login.
     */
    private GameSplashScreen gameSplash;
    private TimingLogger timingLogger;

    protected GameViewController gameViewController;
    protected LoginSessionHandler loginSessionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Splits are added along the launch path, and WGFWebViewClient dumps them after the first
        // page finishes.
        timingLogger = new TimingLogger("RALNEVAN_TIMING", "appLaunchingLogger");

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // On invalid config the controller and session handler stay null, which is why onPause and
        // onDestroy check them for null.
        if (!AppConfig.hasAppConfigured(this)) {
            showInvalidConfigDialog();
        } else {
            AppConfig.init(this);
            ScreenUtils.init(this);
            CookieSyncManager.createInstance(this);

            Ralnevan.registerResources(R.layout.ralnevan_splash_us,
                    R.drawable.ralnevan_close,
                    R.drawable.ralnevan_coin_blue,
                    R.drawable.ralnevan_coin_white);

            Ralnevan.initialize(
                    Ralnevan.Region.US, AppConfig.getServerType(),
                    AppConfig.getConsumerKey(),
                    AppConfig.getConsumerSecret(),
                    AppConfig.getAppID(), this);

            final WebGameFrameworkActivity activity = this;
            Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {

                @Override
                public void onLoginComplete(String userId) {
                    getTimingLogger().addSplit("onLoginComplete");
                    if (gameSplash == null) {
                        pendingLoginUserId = userId;
                        return;
                    }
                    activity.onLoginComplete(userId);
                }

                @Override
                public void onLoginRequired() {
                    isShowLoginDialogPending = true;
                }

                @Override
                public void onLoginError(com.ralnevan.android.Error error) {
                    activity.onLoginError(error);
                }

                @Override
                public void onLoginCancel() {
                    WebGameFrameworkActivity.this.finish();
                }

                @Override
                public void onSplashComplete() {
                    activity.onSplashComplete();
                }

            });
            getTimingLogger().addSplit("calling checkLoginStatus");
            // Results arrive through the listener registered just above, so the check comes after
            // that registration.
            Ralnevan.checkLoginStatus();

            gameViewController = createGameViewController();
            loginSessionHandler = createLoginSessionHandler();
        }
    }

    protected GameViewController createGameViewController() {
        return new GameViewController(this);
    }

    protected LoginSessionHandler createLoginSessionHandler() {
        return new LoginSessionHandler(new AsyncHttpClient(), this);
    }

    public void onSplashComplete() {
        Log.i(TAG, "onSplashComplete");
        // The splash is created before the parked login is replayed, because onLoginComplete uses
        // its progress view.
        gameSplash = new GameSplashScreen(this, R.layout.game_splash);
        gameSplash.showProgressView();
        if (pendingLoginUserId != null) {
            onLoginComplete(pendingLoginUserId);
        }
        if (isShowLoginDialogPending) {
            // Wait for 1 second then start login dialog
            Handler handler = new Handler();
            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    gameSplash.hideProgressView();
                    Ralnevan.showLoginDialog();
                }
            };
            // The login dialog opens after a 1000 ms delay, and that runnable also hides the
            // splash progress view.
            handler.postDelayed(mRunnable, 1000);
        }
    }

    public void onLoginComplete(String userId) {
        Log.i(TAG, "onLoginComplete " + userId);
        // gameSplash is non-null here, since this runs only once the splash has completed.
        if (isShowLoginDialogPending) {
            gameSplash.showProgressView();
        }
        loginSessionHandler.createSession(new LoginSessionHandler.OnCreateSessionComplete() {
            @Override
            public void onSuccess() {
                gameSplash.hideProgressView();
                getTimingLogger().addSplit("createSession onSuccess");
                Ralnevan.hideSplashScreen();
                // Starts the game only after the game session exists, right after the SDK splash
                // is hidden.
                getGameViewController().loadGameTop().show();
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                gameSplash.hideProgressView();
                Log.e(TAG, "onLoginError " + error.getDescription());
                WebGameFrameworkActivity.this.onLoginError(error);
            }
        });

    }

    public void onLoginError(com.ralnevan.android.Error error) {
        Log.i(TAG, "onLoginError ");
        String msg;
        // Both bounds are exclusive: codes 101 to 199 show the server's description, so code 150
        // shows its own text, while 100, 200 or any other code shows the generic network message.
        if (error.getCode() > 100 && error.getCode() < 200) {
            msg = error.getDescription();
        } else {
            msg = "Unable to connect to service. Please check your network connection settings.";
        }
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                finish();
                            }
                        })
                .show();
    }

    public GameViewController getGameViewController() {
        return gameViewController;
    }

    public LoginSessionHandler getLoginSessionHandler() {
        return loginSessionHandler;
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause called");
        super.onPause();
        Ralnevan.onPause();
        if (loginSessionHandler != null) {
            // Cancels in-flight session requests and stops the web load so that no work continues
            // while the activity is paused.
            loginSessionHandler.cancelRequests();
        }
        if (getGameViewController() != null) {
            getGameViewController().getWebView().stopLoading();
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume called");
        super.onResume();
        Ralnevan.onResume();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop called");
        super.onStop();
        Ralnevan.onStop();
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "onRestart called");
        super.onRestart();
        Ralnevan.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is torn down before the SDK's onDestroy runs.
        if (gameViewController != null) {
            gameViewController.onDestroy();
        }
        Ralnevan.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bank (Service.showBankUi, request 11000) hands back the registry index of its listener.
        if (requestCode == 11000) {
            ((Service.OnDialogComplete) ObjectRegistry.getInstance().remove(String.valueOf(data.getIntExtra("callbackIndex", 0)))).onDismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The SDK gets the first chance at the back press, then the web history, and only then the
        // quit confirmation.
        if (Ralnevan.onBackPressed()) {
            // Ralnevan handles the back button
        } else if (gameViewController.getWebView().canGoBack()) {
            gameViewController.getWebView().goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Goodbye")
                    .setMessage("Would you like to quit?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    finish();
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    // nothing
                                }
                            })
                    .show();
        }
    }

    public TimingLogger getTimingLogger() {
        return timingLogger;
    }

    private void showInvalidConfigDialog() {
        new AlertDialog.Builder(this)
                .setMessage("App Configuration is invalid. Please check string.xml")
                .setCancelable(false)
                .setPositiveButton("Exit",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int id) {
                                finish();
                            }
                        })
                .show();
    }
}
