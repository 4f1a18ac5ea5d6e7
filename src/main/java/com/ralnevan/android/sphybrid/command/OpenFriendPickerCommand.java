/*
 * Opens the social service's friend picker, passing the fixed value 10 and a listener. The
 * listener's picked, invite-sent and dismiss callbacks do nothing, so no result returns to the
 * page or the activity.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.ArrayList;
import java.util.Map;

public class OpenFriendPickerCommand implements Command {

    @Override
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {

        Service.openFriendPicker(10, new Service.OnFriendPickerComplete() {

            @Override
            public void onPicked(ArrayList<String> pickedUserIds) {
            }

            @Override
            public void onInviteSent(ArrayList<String> userIds) {
            }

            @Override
            public void onDismiss() {
            }

        });
    }

}
