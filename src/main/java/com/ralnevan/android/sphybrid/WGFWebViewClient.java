package com.ralnevan.android.sphybrid;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.sphybrid.command.CommandExecutor;
import com.ralnevan.android.sphybrid.command.CommandExecutorImpl;
import com.ralnevan.android.sphybrid.command.JavaScriptInterface;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;
import com.ralnevan.android.sphybrid.command.ReauthorizeCommand;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;
import com.ralnevan.android.sphybrid.command.ShowBankUICommand;
import com.ralnevan.android.sphybrid.command.UnsupportedCommandException;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;

import org.json.JSONObject;

public class WGFWebViewClient extends WebViewClient {
    private static final String SCHEME_SPHYBRID = "sphybrid://";
    private static String TAG = "WGFWebViewClient";

    private JavaScriptInterface jsInterface;
    protected final WebGameFrameworkActivity activity;
    protected CommandExecutor commandExecutor;
    private String appVersion;
    /**
     * Makes the launch timing log dump happen only on the first finished page this client sees.
     */
    private boolean hasLaunchingLoggerDumped;
    /**
     * Set in onPageStarted, so dispatchEnterButtonEvent relies on a page having started first.
     */
    private WGFWebView webView;
    /**
     * Created on the first expired session and reused after that, with only its message reset.
     */
    private ProgressDialog dialog;

    public WGFWebViewClient(WebGameFrameworkActivity activity) {
        this.activity = activity;
        commandExecutor = new CommandExecutorImpl(activity);
        registerCommand(commandExecutor);
        hasLaunchingLoggerDumped = false;
        // Read once per client; if the package lookup fails, appVersion stays null and the page's
        // getAppVersion returns null.
        loadAppVersion();
    }

    protected void registerCommand(CommandExecutor commandExecutor) {
        commandExecutor.register("/reauthorize", new ReauthorizeCommand());
        commandExecutor.register("/purchase_item", new PurchaseItemCommand(new AsyncHttpClient()));
        commandExecutor.register("/show_bank_ui", new ShowBankUICommand());
        commandExecutor.register("/show_balance_button", new ShowBalanceButtonCommand());
    }

    protected WebGameFrameworkActivity getActivity() {
        return this.activity;
    }

    @Override
    public void onPageStarted(WebView view, final String url, Bitmap favicon) {
        webView = (WGFWebView) view;
        activity.getGameViewController().showProgressView();
        // if the session is expired, need renew it before loading url
        if (activity.getLoginSessionHandler().isSessionExpired()) {
            // Halts the page so it never loads on an expired session; on success loadURL restarts
            // it, which re-enters onPageStarted with a valid session.
            webView.stopLoading();
            if (dialog == null) {
                dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
            }
            dialog.setMessage("reauthorizing...");
            dialog.show();
            activity.getLoginSessionHandler().createSession(new LoginSessionHandler.OnCreateSessionComplete() {
                @Override
                public void onSuccess() {
                    dialog.dismiss();
                    activity.getGameViewController().loadURL(url);
                }

                @Override
                public void onError(com.ralnevan.android.Error error) {
                    activity.onLoginError(error);
                }
            });
        }

        // A new interface is made on every page start, even a stopped one, and the check methods
        // below set their callbacks on this one.
        jsInterface = activity.getGameViewController().newJavaScriptInterface();
        webView.addJavascriptInterface(jsInterface, "sphybrid_android");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.getGameViewController().hideProgressView();
        // setupElements runs first because the enter-button check reads
        // window.sphybrid.enterButton, which that script creates with enabled set to false.
        setupElements((WGFWebView) view);
        checkEnterButtonEnabled((WGFWebView) view);

        if (!hasLaunchingLoggerDumped) {
            activity.getTimingLogger().addSplit("onPageFinished");
            activity.getTimingLogger().dumpToLog();
            hasLaunchingLoggerDumped = true;
        }
    }

    public void dispatchEnterButtonEvent() {
        // Sends a synthetic touchend event to the page's enter-button element so that listeners
        // the page added to it run; it does nothing if window.sphybrid is absent.
        webView.invokeJS("(function(){ "
                + "if(window.sphybrid && window.sphybrid.enterButton) { "
                + "  var touchEvent = document.createEvent(\"MouseEvents\"); "
                + "  touchEvent.initEvent(\"touchend\", true, true); "
                + "  window.sphybrid.enterButton.dispatchEvent(touchEvent); " + "}})();");
    }

    public void checkEnterButtonEnabled(WGFWebView webView) {
        // The callback is installed before the script runs so that the reply from sendMessage has
        // a receiver.
        jsInterface.setCallback(new JavaScriptInterface.Callback() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "response:" + response);
                // Only the exact reply "true" enables the button; "false", "undefined" or anything
                // else disables it.
                final boolean enabled = response.equals("true");
                // JavaScript interface calls arrive on a WebView background thread, so the view
                // change is posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        getActivity().getGameViewController().setEnterButtonEnabled(enabled);
                    }
                });
            }
        });
        webView.invokeJS("if(sphybrid_android) sphybrid_android.sendMessage("
                + "(function () { if (window.sphybrid && window.sphybrid.enterButton) { "
                + " return window.sphybrid.enterButton.enabled; } else { "
                + " return false; } })());");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        if (url != null && url.startsWith(SCHEME_SPHYBRID)) {
            try {
                // The result is true even for an unsupported command, so the WebView never tries
                // to load a sphybrid URL itself.
                commandExecutor.execute(url);

            } catch (UnsupportedCommandException e) {
                Log.i(TAG, "Unsupported sphybrid command: " + url);
            }
            result = true;
        } else if (url != null && url.startsWith("mailto:")) {
            // mailto links go to an email app through ACTION_SENDTO; the page is reloaded and the
            // load is reported as handled.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            getActivity().startActivity(intent);
            view.reload();
            result = true;
        } else {
            // All other URLs keep the default WebView behaviour.
            result = super.shouldOverrideUrlLoading(view, url);
        }
        return result;
    }

    public JavaScriptInterface getJavaScriptInterface() {
        return jsInterface;
    }

    public void setupElements(WGFWebView webView) {
        webView.invokeJS("window.sphybrid = {};"
                + "window.sphybrid.callbackRegistry = [];"
                + "window.sphybrid.enterButton = document.createElement('div');"
                + "window.sphybrid.enterButton.enabled = false;"
                + "window.sphybrid.enterButton._hasLoadURLInvoked = false;"
                + "window.sphybrid.showBankUI = function(){ "
                + "location.href=\"sphybrid:///show_bank_ui\"; "
                + "};"
                + "window.sphybrid.reauthorize = function(redirectURL){ "+
                  "location.href=\"sphybrid:///reauthorize" + "#url=\" + encodeURIComponent(redirectURL); " +
                "};"
                + "window.sphybrid.getAppVersion = function(){ return "
                + (appVersion == null ? null : JSONObject.quote(appVersion)) + "; "
                + "};"
                + "window.sphybrid.enterButton.loadURL = function(url){ "
                + " window.sphybrid.enterButton._hasLoadURLInvoked = true; "
                + " location.href=\"sphybrid:///enter_button_load_url"
                + "#url=\" + encodeURIComponent(url); " + "};");

        // The frame size is fixed into the script as constants when the page finishes, not read
        // live; a 720x1280 frame makes getWindowWidth return 720.
        int windowWidth = activity.getGameViewController().getFrameView().getWidth();
        int windowHeight = activity.getGameViewController().getFrameView().getHeight();
        webView.invokeJS("window.sphybrid.getWindowWidth = function(){ return "
                + windowWidth + "; " + "};"
                + "window.sphybrid.getWindowHeight = function(){ return " + windowHeight + "; "
                + "};" + "window.sphybrid._hasShowBalanceButtonInvoked = false;"
                + "window.sphybrid.showBalanceButton = function(rect){ "
                + "if(rect instanceof Array && rect.length == 4){ " + "  location.href=\""
                + "sphybrid:///show_balance_button"
                + "#left=\" + rect[0] + \"&top=\" + rect[1] + \"&width=\" + rect[2] + \"&height=\" + rect[3]; "
                + "}else{" + "  console.log(\"error, invalid rect parameter\");" + "  }};");

        // Purchase flow: purchaseItem stores the callback at index registry.length (0, then 1,
        // ...) and sends that index as cbid. dispatchCompleteEvent(callbackId, errorCode,
        // description) fires onPurchaseComplete, whose listener calls the stored callback with an
        // error object, or with null when errorCode is falsy such as 0. Registry entries are never
        // removed, so the indexes stay unique.
        webView.invokeJS("(function(){"
                + "window.sphybrid.ErrorCodes = {};"
                + "window.sphybrid.ErrorCodes.PURCHASING_FAILED = "
                + PurchaseItemCommand.ERROR_CODE_PURCHASING_FAILED + ";"
                + "window.sphybrid.ErrorCodes.PURCHASING_CANCELED = "
                + PurchaseItemCommand.ERROR_CODE_PURCHASING_CANCELED + ";"
                + "window.sphybrid.purchaseCallback = document.createElement('div');"
                + "window.sphybrid.purchaseItem = function(itemId, qty, callback){ "
                + " var callbackId = window.sphybrid.callbackRegistry.length; "
                + " window.sphybrid.callbackRegistry[callbackId] = callback; "
                + " location.href=\"sphybrid:///purchase_item#item_id=\" + itemId + \"&qty=\" + qty + \"&cbid=\" + callbackId;"
                + "};"
                + "window.sphybrid.purchaseCallback.addEventListener('onPurchaseComplete', function(event) {"
                + "  window.sphybrid.callbackRegistry[event.callbackId].call(this, event.error);"
                + "}, false);"
                + "window.sphybrid.purchaseCallback.dispatchCompleteEvent = function(callbackId, errorCode, description){"
                + " var onCompleteEvent = document.createEvent(\"Event\"); "
                + "onCompleteEvent.initEvent(\"onPurchaseComplete\", true, true); "
                + "onCompleteEvent.callbackId = callbackId; "
                + "if(errorCode){ "
                + " onCompleteEvent.error = {}; "
                + " onCompleteEvent.error.errorCode = errorCode; "
                + " onCompleteEvent.error.description = description; "
                + "} else { " + " onCompleteEvent.error = null; " + "}"
                + "  window.sphybrid.purchaseCallback.dispatchEvent(onCompleteEvent);" + "}; "
                + "})();");

        // onSPHybridReady is dispatched last, after all the functions above exist, so page
        // listeners can call them right away.
        webView.invokeJS("(function(){" +
                "\tvar finishLoadEvent = document.createEvent(\"Event\");" +
                "\tfinishLoadEvent.initEvent(\"onSPHybridReady\", true, true);" +
                "\tdocument.dispatchEvent(finishLoadEvent);" +
                "})();");
    }

    /**
     * Uses the same callback-then-script round trip; the balance button is hidden unless the page
     * reports the flag as "true".
     */
    public void checkHasShowBalanceButtonInvoked(WGFWebView webView) {
        jsInterface.setCallback(new JavaScriptInterface.Callback() {
            @Override
            public void onComplete(String response) {
                Log.d(TAG, "response:" + response);
                final boolean hasInvoked = response.equals("true");
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (!hasInvoked) {
                            activity.getGameViewController().hideBalanceButton();
                        }
                    }
                });
            }
        });
        webView.invokeJS("if(sphybrid_android) sphybrid_android.sendMessage("
                + "(function () { if (window.sphybrid && window.sphybrid._hasShowBalanceButtonInvoked) { "
                + " return window.sphybrid._hasShowBalanceButtonInvoked; } else { "
                + " return false; } })());");
    }

    /**
     * If the package lookup fails, the stack trace is printed and appVersion stays null.
     */
    private void loadAppVersion() {
        try {
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
