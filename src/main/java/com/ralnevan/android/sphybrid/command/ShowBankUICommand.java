/*
 * Opens the social service's bank UI when the page asks for it; the URL parameters are ignored and
 * closing the bank UI triggers nothing.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.Map;

public class ShowBankUICommand implements Command {

    @Override
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {

        Service.showBankUi(new Service.OnDialogComplete() {

            @Override
            public void onDismiss() {
            }
        });

    }

}
