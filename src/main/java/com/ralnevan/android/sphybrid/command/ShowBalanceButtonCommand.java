/*
 * Places the native balance button over the game at the rectangle given by the page's left, top,
 * width and height parameters.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

public class ShowBalanceButtonCommand implements Command {

    @Override
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
        Log.d("ShowBalanceButton", "input" + params.toString());
        // Integer.parseInt throws NumberFormatException when a value is missing or not an integer,
        // e.g. left=12.5, and the button is then not shown.
        int left = Integer.parseInt(params.get("left"));
        int top = Integer.parseInt(params.get("top"));
        int width = Integer.parseInt(params.get("width"));
        int height = Integer.parseInt(params.get("height"));

        activity.getGameViewController().showBalanceButton(new WGFViewRect(left, top, width, height));
    }

}
