/*
 * Carries calls between the Java SDK and the native engine as JSON strings. The engine calls
 * callJava with an integer "method" equal to a NativeToJavaFunctions ordinal, and callJava
 * branches on it; replies and button or dismiss events go back through callNative with a
 * NativeFunctions ordinal, so the constant order in these enums is the format both sides must
 * share. Listeners and one-shot callbacks are matched through ObjectRegistry by the string id they
 * carry, and the controllers installed by initialize back most branches. Caught errors are only
 * printed or logged; no failure message is sent back to native code.
 */
package com.ralnevan.android;

import android.os.Handler;
import android.util.Log;

import com.ralnevan.android.jp.AlertDialogProvider;
import com.ralnevan.android.jp.JPLoginController;
import com.ralnevan.android.jp.JPServerConfig;
import com.ralnevan.android.jp.JPWebDialogController;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.PurchaseObserver;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.usbilling.Balance;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.ObjectRegistry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Delegate class used by the JNI.
 */
public class JNIProxy {
    /**
     * Codes the engine sends to callJava, by ordinal: BEGIN takes 0, so INITIALIZE_JAVA is 1,
     * SHOW_CONFIRM_DIALOG is 10 and ON_RESUME_LOGIN is 17; inserting or moving a constant shifts
     * every later code.
     */
    public enum NativeToJavaFunctions {
    	BEGIN,
    	INITIALIZE_JAVA,
        ON_LOGIN_COMPLETE,
    	ON_LOGIN_REQUIRED,
    	ON_LOGIN_ERROR,
    	ON_LOGIN_CANCEL,
        ON_SPLASH_COMPLETE,
        ON_LOGOUT_SUCCESS,
        ON_LOGOUT_CANCEL,
        ON_SET_AUTH_TOKEN,
        SHOW_CONFIRM_DIALOG,
        SHOW_CONFIRM_YES_NO_DIALOG,
        ON_LOGOUT,
        LAUNCH_PORTAL_APP,
        OPEN_USER_PROFILE,
        CHECK_ORPHANED_RECEIPT,
        HANDLE_SSO_RESPONSE,
        ON_RESUME_LOGIN,
    	END
    }

    /**
     * Codes Java puts in "method" for callNative, by ordinal: ADD_PLATFORM_LISTENER is 4,
     * CONFIRM_DIALOG_ON_CLICK_OK 11, YES 12, NO 13, LAUNCH_PORTAL_APP_ON_DISMISS 26 and
     * OPEN_USER_PROFILE_ON_DISMISS 27.
     */
    public enum NativeFunctions {
    	BEGIN,
        GET_SDK_VERSION,
    	LOGIN_WITH_USERNAME_AND_PASSWORD,
        REQUEST_INITIALIZE,
        ADD_PLATFORM_LISTENER,
        REMOVE_PLATFORM_LISTENER,
        CHECK_LOGIN_STATUS,
        SHOW_LOGIN_DIALOG,
        SHOW_LOGOUT_DIALOG,
        LOGIN_DIALOG_ON_ERROR,
        LOGIN_DIALOG_ON_CANCEL,
        CONFIRM_DIALOG_ON_CLICK_OK,
        CONFIRM_DIALOG_ON_CLICK_YES,
        CONFIRM_DIALOG_ON_CLICK_NO,
        WEBVIEW_DIALOG_ON_NG_COMMAND,
        WEBVIEW_DIALOG_ON_ERROR,
        WEBVIEW_DIALOG_ON_DISMISS,
        GET_WEB_HOST,
        GET_WEB_URL,
        GET_SSL_WEB_URL,
        GET_IAB_API_URL,
        SET_HOST_CONFIG,
        ON_PAUSE,
        ON_RESUME,
        ON_STOP,
        ON_RESTART,
        LAUNCH_PORTAL_APP_ON_DISMISS,
        OPEN_USER_PROFILE_ON_DISMISS,
        IS_DEBUG_BUILD,
        SET_DEBUG_LOG_ENABLED,
        SET_VERBOSE_LOG_ENABLED,
    	END
    }
    
    /**
     * Same ordinal scheme as the other tables: BEGIN is 0, so ON_TOKEN_UPDATED is 1 and
     * DELETE_USER_SESSION is 9.
     */
    public enum JPLoginFunctions {
    	BEGIN,
        ON_TOKEN_UPDATED,
        ON_LOGIN_REQUIRED,
    	ON_LOGIN_COMPLETE,
    	ON_LOGIN_CANCEL,
    	ON_ALREADY_LOGGED_IN,
    	PARSE_CREDENTIALS_INFO,
    	PARSE_APP_INFO,
    	SET_USER_ID,
    	DELETE_USER_SESSION,
    	END
    }

    /**
     * Ordinals again start after BEGIN: COMMON_APPDATA_GET_ENTRIES is 1,
     * BANK_DEBIT_CREATE_TRANSACTION 24 and BANK_JP_BALANCE_GET_BALANCE 32.
     */
    public enum SocialAPIs {
        BEGIN,
        COMMON_APPDATA_GET_ENTRIES,
        COMMON_APPDATA_UPDATE_ENTRIES,
        COMMON_APPDATA_DELETE_ENTRIES,
        COMMON_AUTH_AUTHORIZE_TOKEN,
        COMMON_BLACKLIST_CHECK_BLACKLIST,
        COMMON_CONFIG_GET_SERVER_ENVIRONMENT,
        COMMON_PEOPLE_GET_USER,
        COMMON_PEOPLE_GET_CURRENT_USER,
        COMMON_PEOPLE_GET_USERS,
        COMMON_PEOPLE_GET_FRIENDS,
        COMMON_PEOPLE_GET_FRIENDS_WITH_GAME,
        COMMON_PROFANITY_CHECK_PROFANITY,
        COMMON_SERVICE_OPEN_USER_PROFILE,
        COMMON_SERVICE_OPEN_FRIEND_PICKER,
        COMMON_SERVICE_SHOW_BANK_UI,
        COMMON_SERVICE_SHOW_BALANCE_DIALOG,
        COMMON_SERVICE_LAUNCH_PORTAL_APP,
        JP_AVATAR_GET_AVATAR,
        JP_SERVICE_OPEN_DOCUMENT,
        JP_TEXTDATA_GET_ENTRIES,
        JP_TEXTDATA_CREATE_ENTRY,
        JP_TEXTDATA_UPDATE_ENTRY,
        JP_TEXTDATA_DELETE_ENTRY,
        BANK_DEBIT_CREATE_TRANSACTION,
        BANK_DEBIT_CONTINUE_TRANSACTION,
        BANK_DEBIT_CANCEL_TRANSACTION,
        BANK_DEBIT_GET_TRANSACTION,
        BANK_DEBIT_GET_PENDING_TRANSACTIONS,
        BANK_DEBIT_OPEN_TRANSACTION,
        BANK_DEBIT_CLOSE_TRANSACTION,
        BANK_INVENTORY_GET_ITEM,
        BANK_JP_BALANCE_GET_BALANCE,
        END
    }

    /**
     * Created when the class loads; every other member is static, so the object holds no state and
     * only triggers the constructor's log line.
     */
    private static JNIProxy instance = new JNIProxy();
    
    public static JNIProxy getInstance(){
        return instance;
    }

    private JNIProxy(){
        Logger.verbose("JNIProxy", "constructor of JNIProxy called");
    }
    
    // JNI (Native) methods
    public static native String callNative(String param);
    public static native String callNativeJPLogin(String param);
    public static native void sendSocialAPIRequest(String param);
    public static native void tick();


    // Java API Methods
    public static void initialize(int region, int serverMode, String consumerKey, String consumerSecret, String appId) {
        // region is compared to Ralnevan.Region ordinals: US 0, JP 1, CN 2. Only JP installs
        // controllers, so for other regions ConfirmDialogController.getInstance keeps throwing
        // SDKException.
        if (region == Ralnevan.Region.JP.ordinal()){
            // The integer server mode maps through ServerMode.fromInt: 0 is SANDBOX, 1 PRODUCTION,
            // 2 to 5 are RESERVED0 to RESERVED3 (each ordinal minus one), and any other value
            // becomes UNKNOWN after a warning.
            JPServerConfig serverConfig = new JPServerConfig();
            serverConfig.setServerMode(Ralnevan.ServerMode.fromInt(serverMode));
            ServerConfig.setInstance(serverConfig);
            // Play's purchase states go to the JP receipt sender, in place of the US observer.
            ResponseHandler.register(new PurchaseObserver(CurrentActivityHolder.getInstance().getActivity(), new Handler()) {
                // Billing support and purchase-request responses are ignored; only purchase state
                // changes are acted on.
                public void onBillingSupported(boolean supported) {
                }

                public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
                }

                public void onPurchaseStateChange(String signedData, String signature) {
                    // Signed data and signature go to PurchaseController unchanged.
                    PurchaseController.getInstance().onPurchaseStateChanged(signedData, signature);
                }
            });

            // One try covers all three controllers: if an earlier step throws SDKException, the
            // later controllers are not installed and the failure is only logged.
            try{
                JPLoginController loginController = new JPLoginController();
                loginController.setConsumerInfo(consumerKey, consumerSecret);
                // The splash layout id is the one stored by Ralnevan.registerResources through
                // RalnevanPlatform.setResourceIds.
                loginController.showSplashScreen(RalnevanPlatform.getInstance().getSplashLayoutId());
                // Installed only after consumer info is set and the splash is shown, so a failure
                // in either leaves no LoginController from this call.
                LoginController.setInstance(loginController);

                AlertDialogProvider confirmDialogController = new AlertDialogProvider();
                // This provider serves the SHOW_CONFIRM_DIALOG and SHOW_CONFIRM_YES_NO_DIALOG
                // branches of callJava.
                ConfirmDialogController.setInstance(confirmDialogController);
                
                JPWebDialogController webViewDialogController = new JPWebDialogController();
                // The close button drawable id likewise comes from registerResources.
                webViewDialogController.setCloseButtonResId(RalnevanPlatform.getInstance().getCloseButtonResourceId());
                WebDialogController.setInstance(webViewDialogController);
                
            }catch(SDKException e){
            	Logger.error("JNIProxy","initialize error:", e);
            }
            
        }else if (region == Ralnevan.Region.US.ordinal()){
            // no extra setup for the US region
        }
        // Reached for every region, and even after a logged controller failure.
        RalnevanPlatform.getInstance().markInitialized();
    }

    /**
     * Each wrapper below resolves its controller at call time; if none was installed, the
     * SDKException is printed and the verbose log line still runs.
     */
    public static void showLoginDialog(){
        try {
            LoginController.getInstance().showLoginDialog();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        Logger.verbose("JNIProxy", "show login called");
    }
    
	public static void checkLoginStatus() {
        try {
			LoginController.getInstance().checkLoginStatus();
		} catch (SDKException e) {
			e.printStackTrace();
		}
        Logger.verbose("JNIProxy", "check login status called");
    }

    /**
     * open gets the path as given; show and dismiss act on the same WebDialogController instance.
     */
    public static void loadUrlWebviewDialog(String path){
        try {
			WebDialogController.getInstance().open(path);
		} catch (SDKException e) {
			e.printStackTrace();
		}
        Logger.verbose("JNIProxy", "show webview dialog called");

    }
    public static void showWebviewDialog(){
        try {
			WebDialogController.getInstance().show();
		} catch (SDKException e) {
			e.printStackTrace();
		}
        Logger.verbose("JNIProxy", "show webview dialog called");
    }
    public static void dismissWebviewDialog(){
        try {
			WebDialogController.getInstance().dismiss();
		} catch (SDKException e) {
			e.printStackTrace();
		}
        Logger.verbose("JNIProxy", "dismiss webview dialog called");
    }

    /**
     * The engine's answer to sendSocialAPIRequest reaches the callback registered under its
     * "request_id": "error" (code, description), or the result ("transaction",
     * "transaction_ids", "item", "balance" with "currency" and "currency_icon").
     */
     public static void onCompleteSocialAPIRequest(String param){
        try {
            // Unparseable text or a missing "request_id" goes straight to the catch below, and no
            // callback is told.
            JSONObject reply = new JSONObject(param);
            // remove makes each callback one-shot: a second reply with the same id, or an unknown
            // id, yields null, which passes no instanceof test, so nothing is called.
            Object callback = ObjectRegistry.getInstance().remove(reply.getString("request_id"));
            // Presence of "error" alone picks the failure path; the result fields are read only
            // when it is absent.
            Error error = reply.has("error") ? Error.createFromJson(reply.getJSONObject("error")) : null;
            // Tests run in this order and the first match wins, so an object implementing both
            // transaction interfaces gets the with-dialog handling.
            if (callback instanceof Debit.OnProcessTransactionWithDialogComplete) {
                Debit.OnProcessTransactionWithDialogComplete complete = (Debit.OnProcessTransactionWithDialogComplete) callback;
                if (error != null) {
                    complete.onError(error);
                } else {
                    complete.onSuccess(Debit.Transaction.createFromJson(reply.getJSONObject("transaction")));
                }
            } else if (callback instanceof Debit.OnProcessTransactionComplete) {
                Debit.OnProcessTransactionComplete complete = (Debit.OnProcessTransactionComplete) callback;
                if (error != null) {
                    complete.onError(error);
                } else {
                    complete.onSuccess(Debit.Transaction.createFromJson(reply.getJSONObject("transaction")));
                }
            } else if (callback instanceof Debit.OnGetTransactionIdsComplete) {
                Debit.OnGetTransactionIdsComplete complete = (Debit.OnGetTransactionIdsComplete) callback;
                if (error != null) {
                    complete.onError(error);
                } else {
                    // Ids keep the array's order; an empty array gives an empty list.
                    ArrayList<String> ids = new ArrayList<String>();
                    // getJSONArray throws when "transaction_ids" is missing; the callback, already
                    // removed from the registry, is then never called.
                    JSONArray array = reply.getJSONArray("transaction_ids");
                    for (int i = 0; i < array.length(); i++) {
                        ids.add(array.getString(i));
                    }
                    complete.onSuccess(ids);
                }
            } else if (callback instanceof Inventory.OnGetItemComplete) {
                Inventory.OnGetItemComplete complete = (Inventory.OnGetItemComplete) callback;
                if (error != null) {
                    complete.onError(error);
                } else {
                    complete.onSuccess(ItemData.createFromJson(reply.getJSONObject("item")));
                }
            } else if (callback instanceof Balance.BalanceCallback) {
                Balance.BalanceCallback complete = (Balance.BalanceCallback) callback;
                if (error != null) {
                    complete.onError(error);
                } else {
                    // "balance" must be an int; "currency" and "currency_icon" fall back to an
                    // empty string when absent.
                    complete.onLoaded(reply.getInt("balance"), reply.optString("currency"), reply.optString("currency_icon"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
     }

    /**
     * Hands a platform listener's registry id to the engine (ADD_PLATFORM_LISTENER or
     * REMOVE_PLATFORM_LISTENER); its ON_LOGIN_* calls name the listener by it. Only the JP region
     * is driven by the engine.
     */
    static void sendListenerId(NativeFunctions method, String id) {
        // If ServerConfig.getInstance throws SDKException because no region is set yet, the id is
        // dropped with a verbose log and this method does not send it later.
        try {
            if (ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP) {
                JSONObject json = new JSONObject();
                // For ADD_PLATFORM_LISTENER this builds {"method":4,"request_id":id}; the string
                // callNative returns is ignored.
                json.put("method", method.ordinal());
                json.put("request_id", id);
                callNative(json.toString());
            }
        } catch (SDKException e) {
            Logger.verbose("JNIProxy", "no region yet: " + e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    	
    public static void callJava(String param) {
    	Logger.verbose("JNIProxy", "callJava called");
    	
    	// parse and handle the parameters here.
        try {
            // Example: {"method":3,"request_id":"7"} reaches the ON_LOGIN_REQUIRED branch and
            // calls onLoginRequired on the listener registered under "7".
            JSONObject jsonParam = new JSONObject(param);
            // A missing or non-integer "method" throws here and the whole message is dropped at
            // the outer catch.
            int methodCode = jsonParam.getInt("method");

            if(methodCode == NativeToJavaFunctions.INITIALIZE_JAVA.ordinal()){
                // Every key read here is required; if one is missing, JSONException fires before
                // initialize runs, so neither the controllers nor the market code are set.
                JNIProxy.initialize(jsonParam.getInt("region"), jsonParam.getInt("server_mode"), jsonParam.getString("consumer_key"), jsonParam.getString("consumer_secret"), jsonParam.getString("app_id"));
                // The market the game sells through ("amkt" for Google's): receipts are sent only there.
                RalnevanPlatform.getInstance().setMarketCode(Ralnevan.MarketCode.fromString(jsonParam.optString("market_code")));

            }else if(methodCode == NativeToJavaFunctions.ON_LOGIN_COMPLETE.ordinal()){
            	// get, not remove: platform listeners stay registered for later events. An id with
            	// no entry gives null and a NullPointerException leaves callJava, since only
            	// JSONException is caught; an entry of another type gives ClassCastException.
            	final Ralnevan.PlatformListener platformListener = (Ralnevan.PlatformListener) ObjectRegistry.getInstance().get((jsonParam.getString("request_id")));
            	platformListener.onLoginComplete(jsonParam.getString("user_id"));

            }else if(methodCode == NativeToJavaFunctions.ON_LOGIN_REQUIRED.ordinal()){
                final Ralnevan.PlatformListener platformListener = (Ralnevan.PlatformListener) ObjectRegistry.getInstance().get((jsonParam.getString("request_id")));
                platformListener.onLoginRequired();

            }else if(methodCode == NativeToJavaFunctions.ON_LOGIN_ERROR.ordinal()){
                final Ralnevan.PlatformListener platformListener = (Ralnevan.PlatformListener) ObjectRegistry.getInstance().get((jsonParam.getString("request_id")));
                // The error is built from the whole message, so "code" and "description" sit at
                // top level beside "method" and "request_id".
                platformListener.onLoginError(Error.createFromJson(jsonParam));

            }else if(methodCode == NativeToJavaFunctions.ON_LOGIN_CANCEL.ordinal()){
                final Ralnevan.PlatformListener platformListener = (Ralnevan.PlatformListener) ObjectRegistry.getInstance().get((jsonParam.getString("request_id")));
                platformListener.onLoginCancel();

            }else if(methodCode == NativeToJavaFunctions.ON_SPLASH_COMPLETE.ordinal()){
                final Ralnevan.PlatformListener platformListener = (Ralnevan.PlatformListener) ObjectRegistry.getInstance().get(jsonParam.getString("request_id"));
                platformListener.onSplashComplete();

            }else if(methodCode == NativeToJavaFunctions.ON_LOGOUT_SUCCESS.ordinal()){
                // Logout callbacks are removed, so whichever of success or cancel arrives first
                // consumes the callback.
                final Ralnevan.OnLogoutComplete platformListener = (Ralnevan.OnLogoutComplete) ObjectRegistry.getInstance().remove((jsonParam.getString("request_id")));
                platformListener.onSuccess();

            }else if(methodCode == NativeToJavaFunctions.ON_LOGOUT_CANCEL.ordinal()){
                final Ralnevan.OnLogoutComplete platformListener = (Ralnevan.OnLogoutComplete) ObjectRegistry.getInstance().remove((jsonParam.getString("request_id")));
                platformListener.onCancel();

            }else if(methodCode == NativeToJavaFunctions.ON_SET_AUTH_TOKEN.ordinal()){
                // All three token fields are required; expires_in is passed on as an int without
                // conversion.
                String oauth2Token = jsonParam.getString("token");
                String oauth2TokenSecret = jsonParam.getString("token_secret");
                int oauth2ExpiredIn = jsonParam.getInt("expires_in");
				// Inner try: a missing LoginController is printed here, while a missing token
				// field ends at the outer catch.
				try {
	                LoginController.getInstance().setAuthToken(oauth2Token, oauth2TokenSecret, oauth2ExpiredIn);
				} catch (SDKException e) {
					e.printStackTrace();
				}

            }else if(methodCode == NativeToJavaFunctions.SHOW_CONFIRM_DIALOG.ordinal()){
                final String title = jsonParam.getString("title");
                final String message = jsonParam.getString("message");
                final String okText = jsonParam.getString("ok_text");

                // The native delegate id travels with the listener and is echoed back on click.
                final String delegateId = jsonParam.getString("delegate");
            	try {
                    ConfirmDialogController.getInstance().showConfirmDialog(title, message, okText, new ConfirmDialogController.OkClickListener(){
                            // Cleared after the first click, so a second tap sends nothing and
                            // only logs a warning.
                            private String delegate = delegateId;
    					
                            @Override
                            public final void onClickOk() {
    						if (this.delegate == null) {
    							Logger.warn("JNIProxy", "Ignoring ConfirmDialog.onClick.  The delegate is null.  Are you double-tapped?");
    						} else {
    							// Builds {"method":11,"delegate":id} for
    							// CONFIRM_DIALOG_ON_CLICK_OK.
    							JSONObject json = new JSONObject();
                                try {
                                    json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_OK.ordinal());
                                    json.put("delegate", delegate);
    							} catch (JSONException e) {
    								e.printStackTrace();
    							}
    							callNative(json.toString());
    							this.delegate = null;
    						}
    					}	
    				});
                } catch (SDKException e) {
                        e.printStackTrace();
                }
                
            }else if(methodCode == NativeToJavaFunctions.SHOW_CONFIRM_YES_NO_DIALOG.ordinal()){
                final String title = jsonParam.getString("title");
                final String message = jsonParam.getString("message");
                final String yesText = jsonParam.getString("yes_text");
                final String noText = jsonParam.getString("no_text");
                final String delegateId = jsonParam.getString("delegate");
            	try {
                    ConfirmDialogController.getInstance().showYesNoDialog(title, message, yesText, noText, new ConfirmDialogController.YesNoClickListener(){
                           // Yes and No share this one field, so after either button fires, both
                           // are inert.
                           String delegate = delegateId;
    					
           				
   						@Override
    						public void onClickYes() {
   						if (this.delegate == null) {
   							Logger.warn("JNIProxy", "Ignoring ConfirmDialog.onClickYes.  The delegate is null.  Are you double-tapped?");
   						} else {
   							// Same message shape as the OK case, with method 12 here and 13 in
   							// onClickNo.
   							JSONObject json = new JSONObject();
   							try {
        							json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_YES.ordinal());
        							json.put("delegate", delegate);
   							} catch (JSONException e) {
   								e.printStackTrace();
   							}
   							callNative(json.toString());
   							this.delegate = null;
   						}
   					}
   					
   					@Override
   					public void onClickNo() {
   						if (this.delegate == null) {
   							Logger.warn("JNIProxy", "Ignoring ConfirmDialog.onClickNo.  The delegate is null.  Are you double-tapped?");
   						} else {
   							JSONObject json = new JSONObject();
   							try {
   								json.put("method", NativeFunctions.CONFIRM_DIALOG_ON_CLICK_NO.ordinal());
   								json.put("delegate", delegate);
   							} catch (JSONException e) {
   								e.printStackTrace();
   							}
   							callNative(json.toString());
   							this.delegate = null;
   						}
    					}
				});
                } catch (SDKException e) {
                        e.printStackTrace();
                }
                
            }else if(methodCode == NativeToJavaFunctions.ON_LOGOUT.ordinal()){
                try {
					LoginController.getInstance().logout();
				} catch (SDKException e) {
					e.printStackTrace();
				}

           } else if (methodCode == NativeToJavaFunctions.LAUNCH_PORTAL_APP
                   .ordinal()) {
               // Echoed back as "callback" with method 26, LAUNCH_PORTAL_APP_ON_DISMISS, when the
               // portal dialog is dismissed.
               final String callback = jsonParam.getString("callback");
               try {
                   RalnevanPlatform platform = RalnevanPlatform.getInstance();
                   // the dismiss listener is handed to the service
                   Service.launchPortalApp(new Service.OnDialogComplete() {
                       @Override
                       public final void onDismiss() {
                           JSONObject json = new JSONObject();
                           try {
                               json.put("method",
                                       NativeFunctions.LAUNCH_PORTAL_APP_ON_DISMISS
                                               .ordinal());
                               json.put("callback", callback);
                           } catch (JSONException e) {
                               e.printStackTrace();
                           }
                           callNative(json.toString());
                       }
                   });
                   platform.checkExtension();
		    	} catch (SDKException e) {
	                e.printStackTrace();
		    	}   
            } else if (methodCode == NativeToJavaFunctions.OPEN_USER_PROFILE
                    .ordinal()) {
                // A missing "user_id" throws JSONException and skips this branch.
                final String userId = jsonParam.getString("user_id");
                // Echoed back as "callback" with method 27, OPEN_USER_PROFILE_ON_DISMISS, on
                // dismiss.
                final String callback = jsonParam.getString("callback");
                try {
                    RalnevanPlatform platform = RalnevanPlatform.getInstance();
                    // the user id and the dismiss listener are handed to the service
                    Service.openUserProfile(userId, new Service.OnDialogComplete() {
                        @Override
                        public final void onDismiss() {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("method",
                                        NativeFunctions.OPEN_USER_PROFILE_ON_DISMISS
                                                .ordinal());
                                json.put("callback", callback);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            callNative(json.toString());
                        }
                    });
                    platform.verifyExtension();
		    	} catch (SDKException e) {
	                e.printStackTrace();
		    	}
            } else if (methodCode == NativeToJavaFunctions.CHECK_ORPHANED_RECEIPT.ordinal()) {
					// Takes no fields from the message.
					PurchaseController.getInstance().resendOrphanedPurchases();
            }else if(methodCode == NativeToJavaFunctions.HANDLE_SSO_RESPONSE.ordinal()){
                   try {
					// A missing "url" is a JSONException and ends at the outer catch, not at the
					// SDKException catch here.
					String url = jsonParam.getString("url");
					LoginController.getInstance().handleLoginRedirect(url);
					} catch (SDKException e) {
						e.printStackTrace();
					}
		    		
            }else if(methodCode == NativeToJavaFunctions.ON_RESUME_LOGIN.ordinal()){
                try {
					LoginController.getInstance().resumeLogin();
				} catch (SDKException e) {
					e.printStackTrace();
				}

            }else{
                // Unmatched codes, including BEGIN (0) and END (18), are logged with the raw
                // message.
                Log.e("JNIProxy", "unknown method:" + param);
            }

        } catch (JSONException e) {
            // Malformed JSON or any missing required field ends the current branch here after
            // printing the trace; steps already done in that branch stay done.
            e.printStackTrace();
        }
    }
}
