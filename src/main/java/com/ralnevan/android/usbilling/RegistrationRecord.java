/*
 * Collects a new account's gamertag, password, email and opt-in choice, checks them locally, then
 * asks the server whether the gamertag and email are free, and finally creates the account. Both
 * validateNameAndPassword and register clear the shared errors list and fill it from the local
 * validators. If anything fails they report at once; otherwise they chain asynchronous
 * users/validate requests whose handlers add to that same list. register sends the create-user
 * request only when the list is still empty after the gamertag and email checks. On success it
 * hands the response to SessionHandler to sign the user in, and every outcome reaches the caller
 * through ErrorsCallback or RegistrationCallback.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationRecord {

    /**
     * The gamertag to register with.
     */
    private String gamertag;

    /**
     * The password to register with.
     */
    private String password;

    /**
     * The email address to register with.
     */
    private String email;

    /**
     * True if the user opts in.
     */
    private boolean optIn;

    /**
     * Shared by one validation or registration pass: both entry points clear it first, and
     * validators and server handlers add to it. Callbacks receive this same list object, so later
     * additions show up in a list the caller already holds.
     */
    private ArrayList<ValidationError> errors = new ArrayList<ValidationError>();

    /** Set the gamertag. */
    public final void setGamertag(String gamertag) {
        this.gamertag = gamertag;
    }

    /** Set the password. */
    public final void setPassword(String password) {
        this.password = password;
    }

    /** Set the email. */
    public final void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns the live list, so a caller that changes it changes the record's state.
     */
    public final ArrayList<ValidationError> getErrors() {
        return this.errors;
    }

    public final void addError(ValidationError error) {
        this.errors.add(error);
    }

    public final void clearErrors() {
        errors.clear();
    }

    /** Set the opt in value. */
    public final void setOptIn(boolean newValue) {
        optIn = newValue;
    }

    /**
     * Validate the user name and password locally, then check with the server that the name is available.
     */
    public final void validateNameAndPassword(final ErrorsCallback callback) {
        // Drops results from any earlier pass so the emptiness test below reflects only this call.
        errors.clear();

        ValidationError error = validateGamertag();
        if (error != null) {
            addError(error);
        }
        error = validatePassword();
        if (error != null) {
            addError(error);
        }

        // Name and password errors are reported together, and any local failure skips the server
        // check, so an invalid name never causes a network request.
        if (errors.size() > 0) {
            callback.onErrors(errors);
            return;
        }

        // The server handler adds to the shared list and passes it on; an empty list means the
        // name is available and the password passed.
        checkGamertagAvailable(new ErrorsCallback () {
            @Override
            public void onErrors(ArrayList<ValidationError> errors) {
                callback.onErrors(errors);
            }
        });
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing RegistrationRecord. field tells
     * which input failed, and suggestions stays null unless a server check attaches alternatives.
     */
    public final class ValidationError {
        private String message;
        private String field;
        private ArrayList<String> suggestions;

        public ValidationError(String message) {
            this.message = message;
            this.suggestions = null;
        }

        public final String getMessage() {
            return message;
        }

        public final void setField(String field) {
            this.field = field;
        }

        public final ArrayList<String> getSuggestions() {
            return suggestions;
        }

        public final void setSuggestions(ArrayList<String> suggestions) {
            this.suggestions = suggestions;
        }
    }

    /**
     * Called once per check with the record's error list; an empty list means the check passed.
     */
    public interface ErrorsCallback {
        void onErrors(ArrayList<ValidationError> errors);
    }

    /**
     * register reports either the new user's id through onSuccess or a list of errors through
     * onErrors.
     */
    public interface RegistrationCallback {
        void onSuccess(String userId);
        void onErrors(ArrayList<ValidationError> errors);
    }

    private static final String TAG = "USRegistrationRecord";

    /**
     * Register the new user with the server using the provided information.
     */
    public final void register(final RegistrationCallback callback) {
        // Captured so the anonymous callbacks below can reach this record's error list.
        final RegistrationRecord record = this;

        // Final step of the chain, run after both server checks or directly after local failures.
        // It ignores its argument and reads the record's own list, which by then holds every local
        // and server error.
        ErrorsCallback nameAndPasswordCallback = new ErrorsCallback() {
            public void onErrors(ArrayList<ValidationError> errors) {
                // Any error gathered so far stops registration before the create-user request.
                if (record.getErrors().size() > 0) {
                    callback.onErrors(record.getErrors());
                } else {

                    Map<String, String> params = new HashMap<String, String>();

                    Map<String, String> userParams = new HashMap<String, String>();
                    // put params required to create user.
                    userParams.put("user[gamertag]", gamertag);
                    userParams.put("user[email]", email);
                    userParams.put("user[password]", password);
                    // The record keeps a single password, so the same value fills the confirmation
                    // field.
                    userParams.put("user[password_confirmation]", password);
                    userParams.put("user[age_restricted]", "0");
                    userParams.put("user[motto]", "");
                    userParams.put("user[birth_date]", "1906-4-0");
                    // Opt-in is sent as "1" or "0".
                    userParams.put("user[opt_in]", optIn ? "1" : "0");

                    params.putAll(userParams);

                    // Creates the singleton if needed. The device fields added next share no keys
                    // with the user fields, so neither set overwrites the other.
                    SessionHandler.getInstance();
                    // put user, device info params.
                    params.putAll(SessionHandler.buildRequestParams());

                    USSocialPFRequest request = new USSocialPFRequest();
                    request.setMethod("POST")
                            .setPath("users")
                            .setParams(params)
                            .execute(new RequestCallback() {
                                @Override
                                public void onSuccess(JSONObject json) {
                                    // the response carries session tokens, so only the outcome is logged
                                    Logger.debug(TAG, "response: success=" + json.optBoolean("success"));
                                    try {
                                        // getBoolean throws when "success" is missing or not a
                                        // boolean, which sends control to the invalid-response
                                        // branch below.
                                        boolean success = json.getBoolean("success");
                                        // When "success" is false the server's message is the
                                        // caller's error.
                                        if (success) {
                                            // A successful create is handled as a login response,
                                            // so the new user's auth token is stored and the
                                            // session set up before onSuccess fires.
                                            SessionHandler.getInstance().handleLoginResponse(json, new SessionHandler.SessionCallback() {
                                                public void onSuccess(String userId) {
                                                    callback.onSuccess(userId);
                                                }
                                                // Session failures after a successful create reach
                                                // the caller as errors.
                                                public void onError(Error error) {
                                                    record.addError(new ValidationError(error.getDescription()));
                                                    callback.onErrors(record.getErrors());
                                                }
                                                public void onNoSession() {
                                                    // A missing session is reported as the generic
                                                    // invalid-response error.
                                                    record.addError(new ValidationError("Received an invalid server response."));
                                                    callback.onErrors(record.getErrors());
                                                }
                                            });
                                        } else {
                                            record.addError(new ValidationError(json.optString("error_msg")));
                                            callback.onErrors(record.getErrors());
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        record.addError(new ValidationError("Received an invalid server response."));
                                        callback.onErrors(record.getErrors());
                                    }
                                }

                                @Override
                                public void onError(Error error) {
                                    Logger.debug(TAG, "create user failed: " + error.toString());
                                    // A transport failure gets a fresh list holding only this
                                    // error, rather than being added to the record's list.
                                    ArrayList<ValidationError> errors = new ArrayList<ValidationError>();
                                    errors.add(new ValidationError(error.getDescription()));
                                    callback.onErrors(errors);
                                }
                            });
                }
            }
        };

        // Each register call starts from an empty list, dropping errors from any earlier call.
        errors.clear();

        // validate email address
        ValidationError error = validateEmail();
        // All three local validators run even after one fails, in the order email, gamertag,
        // password, so the caller sees every field's problem at once.
        if (error != null) {
            addError(error);
        }

        error = validateGamertag();
        if (error != null) {
            addError(error);
        }

        error = validatePassword();
        if (error != null) {
            addError(error);
        }

        // Local failures go straight to the final step, which reports them without any network
        // call.
        if (errors.size() > 0) {
            nameAndPasswordCallback.onErrors(errors);
            return;
        }

        // The server checks run in sequence. The email check starts only after the gamertag
        // response arrives and runs even if the gamertag was taken, so both conflicts can be
        // reported together.
        checkGamertagAvailable(new ErrorsCallback () {
            @Override
            public void onErrors(ArrayList<ValidationError> errors) {
                checkEmailAvailable(new ErrorsCallback () {
                    @Override
                    public void onErrors(ArrayList<ValidationError> errors) {
                        nameAndPasswordCallback.onErrors(errors);
                    }
                });

            }
        });
    }

    /**
     * Posts the gamertag to users/validate and adds an error to the record when "success" is
     * false; the callback receives the record's whole list either way.
     */
    private void checkGamertagAvailable(final ErrorsCallback callback) {
        final RegistrationRecord record = this;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("field", "gamertag");
        params.put("value", gamertag);

        USSocialPFRequest request = new USSocialPFRequest();
        request.setMethod("POST")
                .setPath("users/validate")
                .setParams(params)
                .execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger.debug(TAG, "response" + json.toString());
                        try {
                            boolean success = json.getBoolean("success");
                            // optInt gives 0 when "error" is absent, so no suggestions are
                            // attached in that case.
                            int errorCode = json.optInt("error");
                            String errorMessage = json.optString("error_msg");
                            logDebugMessages(json);

                            // Built before the outcome is known and added only when success is
                            // false.
                            ValidationError error = new ValidationError(errorMessage);

                            JSONArray suggestions = json.optJSONArray("suggestions");
                            ArrayList<String> suggestionList = new ArrayList<String>();
                            // Suggestions are attached only for error code 105 with a suggestions
                            // array present. Each entry is read with optString, so a non-string
                            // item becomes its string form.
                            if (errorCode == 105 && suggestions != null) {
                                for (int i = 0; i < suggestions.length(); i++) {
                                    Logger.verbose(TAG, "suggestions: " + suggestions.optString(i));
                                    suggestionList.add(suggestions.optString(i));
                                }
                                error.setSuggestions(suggestionList);
                            }

                            if (!success) {
                                record.addError(error);
                            }
                            // Also called on success, where an empty list means the name is free.
                            callback.onErrors(record.getErrors());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            record.addError(new ValidationError("Received an invalid server response."));
                            callback.onErrors(record.getErrors());
                        }
                    }

                    @Override
                    public void onError(Error error) {
                        Logger.error(TAG, "errror" + error.toString());
                        // A transport failure becomes a record error, so the chain still moves on
                        // to its next step.
                        record.addError(new ValidationError(error.getDescription()));
                        callback.onErrors(record.getErrors());
                    }

                    // debug_msg may be a single string or an array; other types are ignored.
                    private void logDebugMessages(JSONObject json) {
                        Object obj = json.opt("debug_msg");
                        if (obj != null) {
                            if (obj instanceof JSONArray) {
                                JSONArray debugMessages = (JSONArray) obj;
                                for (int i = 0; i < debugMessages.length(); i++) {
                                    Logger.verbose(TAG, "debug_msg: " + debugMessages.optString(i));
                                }
                            } else if (obj instanceof String) {
                                Logger.verbose(TAG, "debug_msg: " + obj);
                            }
                        }
                    }
                });
    }

    /**
     * Works like the gamertag check, but for the email field, and never attaches suggestions.
     */
    public final void checkEmailAvailable(final ErrorsCallback callback) {
        final RegistrationRecord record = this;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("field", "email");
        params.put("value", email);

        USSocialPFRequest request = new USSocialPFRequest();
        request.setMethod("POST")
                .setPath("users/validate")
                .setParams(params)
                .execute(new RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        Logger.debug(TAG, "response" + json.toString());
                        try {
                            boolean success = json.getBoolean("success");
                            String errorMessage = json.optString("error_msg");

                            if (!success) {
                                record.addError(new ValidationError(errorMessage));
                            }
                            callback.onErrors(record.getErrors());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            record.addError(new ValidationError("Received an invalid server response."));
                            callback.onErrors(record.getErrors());
                        }
                    }

                    @Override
                    public void onError(Error error) {
                        Logger.error(TAG, "errror" + error.toString());
                        record.addError(new ValidationError(error.getDescription()));
                        callback.onErrors(record.getErrors());
                    }
                });
    }

    /**
     * Returns null when the email passes, otherwise an error tagged with the email field.
     */
    public final ValidationError validateEmail() {
        ValidationError error = null;
        boolean isEmpty = email == null || email.equals("");

        if (isEmpty) {
            error = new ValidationError(Localization.localize("Please enter an email address."));
        } else if (!Pattern.compile(".+@.+\\.[a-z]+"). matcher(email).matches()) {
            error = new ValidationError(
                    Localization.localize("Please enter a valid email address."));
        }

        if (error != null) {
            error.setField("email");
        }
        return error;
    }

    private ValidationError validateGamertag() {

        ValidationError error = null;

        boolean isEmpty = gamertag == null || gamertag.equals("");
        if (isEmpty) {
            error = new ValidationError(Localization.localize("Please enter a Ralnevan name."));
        } else {
            // Length counts Java chars: 3 fails, 4 through 15 pass, and 16 fails.
            if (gamertag.length() < 4) {
                error = new ValidationError(
                        Localization.localize("Oops! Ralnevan name must be at least 4 characters."));
            } else if (gamertag.length() > 15) {
                error = new ValidationError(
                        Localization.localize(
                                "Oops! Ralnevan name can't be more than 15 characters."));
            }
        }

        if (error != null) {
            error.setField("gamername");
        }
        return error;
    }

    private ValidationError validatePassword() {
        ValidationError error = null;

        boolean isEmpty = password == null || password.equals("");

        if (isEmpty) {
            error = new ValidationError(Localization.localize("Please enter a password."));
        } else {
            // The space check comes first, so "a b" reports spaces rather than being too short.
            // Only the space character is tested, not tabs.
            if (password.contains(" ")) {
                error = new ValidationError(
                        Localization.localize("Password cannot contain spaces."));
            } else if (password.length() < 4) {
                error = new ValidationError(
                        Localization.localize("Password must be at least 4 characters."));
            } else if (password.length() > 25) {
                error = new ValidationError(
                        Localization.localize("Password can't be more than 25 characters."));
            }
        }

        if (error != null) {
            error.setField("password");
        }

        return error;
    }
}
