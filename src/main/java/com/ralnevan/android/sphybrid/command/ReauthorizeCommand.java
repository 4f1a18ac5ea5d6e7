/*
 * Re-creates the login session when the page asks for it, showing a non-cancelable progress dialog
 * meanwhile. On success it cancels every pending purchase transaction and reloads the game's top
 * page. On failure it shows the error description in a short toast and leaves the page as it is.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.Map;

public class ReauthorizeCommand implements Command {

    @Override
    public void execute(final WebGameFrameworkActivity activity, final Map<String, String> params) {
        String redirectURL = params.get("url");
        Log.d("ReauthorizeCommand", "redirectURL = " + redirectURL);

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage("reauthorizing...");
        dialog.show();

        activity.getLoginSessionHandler().createSession(new LoginSessionHandler.OnCreateSessionComplete() {

            @Override
            public void onSuccess() {
                dialog.dismiss();
                // Runs before the reload, though the cancels themselves finish asynchronously.
                PurchaseItemCommand.cancelAllPendingTransaction();
                activity.getGameViewController().loadGameTop();
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                dialog.dismiss();
                Toast.makeText(activity, error.getDescription(), Toast.LENGTH_SHORT).show();
            }

        });
    }

}
