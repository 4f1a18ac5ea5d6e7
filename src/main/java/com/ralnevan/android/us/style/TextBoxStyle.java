/*
 * Styles a Button or an EditText from a TextBoxStyle entry. Buttons take font, size, text colour
 * and corner radius from the entry's nested style object, but use fixed blue gradients and strokes
 * for their normal and pressed backgrounds. Text boxes ignore the JSON and pick a grey or red
 * outline by the entry's name. Other widget types are left untouched.
 */
package com.ralnevan.android.us.style;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selvolix.gamejs.ui.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class TextBoxStyle extends StyleElement {
    public TextBoxStyle(String name, JSONObject json) {
        super(name, json);
    }
    public final void applyTo(View widget) {
        try {
            if (widget instanceof Button) {
                Button button = (Button)widget;
                // A missing style object throws here, before any property is set, and the catch
                // below only prints it.
                JSONObject jstyle = json.getJSONObject("style");
                button.setTypeface(getTypeface(jstyle.optString("textFont")));
                // optInt gives 0 when textSize is missing.
                button.setTextSize(UiUtils.scaleToScreen(jstyle.optInt("textSize")));
                JSONObject jgradient = jstyle.optJSONObject("gradient");
                button.setTextColor(UiUtils.parseColor(jstyle.optString("textColor"))); 
                
                button.setGravity(Gravity.CENTER);
                
                GradientDrawable normalDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xff5ab0e2, 0xff2b76bc});
                // Only the integer part of corners is read, so 6.5 becomes 6, and both button
                // states share this radius.
                float radius = toFloat(jgradient.optInt("corners"));
                normalDrawable.setCornerRadius(radius);
                normalDrawable.setStroke(2, 0x4484c3e9);
                
                GradientDrawable pressedDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xff3682c3, 0xff1c61a8});
                pressedDrawable.setCornerRadius(radius);
                pressedDrawable.setStroke(2, 0x2b003366);
                
                // The pressed drawable shows while the button is held down, and the normal one
                // shows otherwise.
                StateListDrawable states = new StateListDrawable();
                states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
                // The negated attribute matches any state that is not pressed.
                states.addState(new int[] { -android.R.attr.state_pressed }, normalDrawable);
                button.setBackgroundDrawable(states);

            } else if (widget instanceof EditText) {
                // The entry name, not its JSON, decides the outline: textBoxError gives a red
                // stroke and any other name a grey one. The gradient, radius 8, scaled text size
                // 12 and hint colour are the same in both cases.
                if (name.equals("textBoxError")) {
                    EditText edittext = (EditText)widget;
                    GradientDrawable normalDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xffffffff, 0xffcccccc});
                    float radius = 8;
                    normalDrawable.setCornerRadius(radius);
                    normalDrawable.setStroke(2, 0xffff0000);
                    edittext.setBackgroundDrawable(normalDrawable);
                    edittext.setTextSize(UiUtils.scaleToScreen(12.0f));
                    edittext.setHintTextColor(0xffcccccc);
                } else {
                    EditText edittext = (EditText)widget;
                    GradientDrawable normalDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {0xffffffff, 0xffcccccc});
                    float radius = 8;
                    normalDrawable.setCornerRadius(radius);
                    normalDrawable.setStroke(2, 0xff666666);
                    edittext.setBackgroundDrawable(normalDrawable);
                    edittext.setTextSize(UiUtils.scaleToScreen(12.0f));
                    edittext.setHintTextColor(0xffcccccc);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
