/*
 * Places the balance button in the bottom-right corner of the game frame, sized as a fixed share
 * of the frame. It writes the button rectangle into the command parameters and then hands off to
 * the base command.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android.command;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.ShowBalanceButtonCommand;

import java.util.Map;

public class ShowBalanceButton extends ShowBalanceButtonCommand {
    @Override
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
        final int windowWidth = activity.getGameViewController().getFrameView().getWidth();
        final int windowHeight = activity.getGameViewController().getFrameView().getHeight();
        
        // Casting truncates the scaled sizes. For a 1000x600 frame this gives width 380, height
        // 60, left 620 and top 540, so the button's right and bottom edges meet the frame edges.
        final int BUTTON_WIDTH = (int)(windowWidth * 0.38);
        final int BUTTON_HEIGHT = (int)(windowHeight * 0.10);
        final int BUTTON_LEFT = windowWidth - BUTTON_WIDTH;
        final int BUTTON_TOP = windowHeight - BUTTON_HEIGHT;
        
        // These entries overwrite any left, top, width or height the caller supplied, so the
        // params map must be mutable.
        params.put("left", String.valueOf(BUTTON_LEFT));
        params.put("top", String.valueOf(BUTTON_TOP));
        params.put("width", String.valueOf(BUTTON_WIDTH));
        params.put("height", String.valueOf(BUTTON_HEIGHT));
        
        super.execute(activity, params);
    }
}
