/*
 * Styles a Button, GradientView or TextView from one named JSON entry. Buttons get text properties
 * plus a state list: the normal background comes from normalGradient, or from gradient when that
 * is absent, and the pressed background from an optional highlightedGradient. A GradientView gets
 * one gradient background, and a plain TextView gets colour, size and font. Each gradient object
 * holds a colour array under its own gradient key, plus optional corners and an optional
 * outerLine.
 */
package com.ralnevan.android.us.style;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevan.android.us.widgets.GradientView;
import com.selvolix.gamejs.ui.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetStyle extends StyleElement {
    public WidgetStyle(String name, JSONObject json) {
        super(name, json);
    }
    
    public final void applyTo(View widget) {
        try {
            // Button is tested before TextView because a Button is also a TextView and would
            // otherwise get only text styling.
            if (widget instanceof Button) {
                Button button = (Button)widget;
                button.setTypeface(getTypeface(json.optString("textFont")));
                button.setTextSize(UiUtils.scaleToScreen(json.optInt("textSize")));
                button.setTextColor(UiUtils.parseColor(json.optString("textColor"))); 
                button.setGravity(Gravity.CENTER);
                
                StateListDrawable states = new StateListDrawable();
                
                JSONObject jgradient = json.optJSONObject("normalGradient");
                // getJSONObject throws when neither key exists, and the catch below then leaves
                // the button with only its text settings.
                if (jgradient == null) jgradient = json.getJSONObject("gradient");
                JSONArray jcolors = jgradient.getJSONArray("gradient");
                int[] colors = parseGradientColors(jcolors);
                GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
                // A number such as 6 or "6" gives one radius for all corners. Text that is not a
                // number, such as "6 6 0 0", makes optDouble return NaN and is then split per
                // corner.
                if (jgradient.has("corners")) {
                    double jradius = jgradient.optDouble("corners", Double.NaN);
                    if (Double.isNaN(jradius)) {
                        drawable.setCornerRadii(parseCornerRadii(jgradient.optString("corners")));
                    } else {
                        drawable.setCornerRadius(toFloat(jradius));
                    }
                }
                applyOuterLine(drawable, jgradient.optString("outerLine"));
                // Without a highlighted entry, only this not-pressed drawable is registered, and
                // nothing is added for the pressed state.
                states.addState(new int[] { -android.R.attr.state_pressed }, drawable);

                // highlighted state
                jgradient = json.optJSONObject("highlightedGradient");
                if (jgradient != null) {
                    jcolors = jgradient.getJSONArray("gradient");
                    colors = parseGradientColors(jcolors);
                    drawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
                    if (jgradient.has("corners")) {
                        // optDouble without a default also returns NaN for non-numeric text, so
                        // this behaves like the explicit default in the normal branch.
                        double jradius = jgradient.optDouble("corners");
                        if (Double.isNaN(jradius)) {
                            drawable.setCornerRadii(parseCornerRadii(jgradient.optString("corners")));
                        } else {
                            drawable.setCornerRadius(toFloat(jradius));
                        }
                    }
                    applyOuterLine(drawable, jgradient.optString("outerLine"));
                    states.addState(new int[] { android.R.attr.state_pressed }, drawable);
                }
                button.setBackgroundDrawable(states);

            } else if (widget instanceof GradientView) {
                GradientView gradientView = (GradientView)widget;
                // Here gradient is required, so a missing key throws and no background is set.
                JSONObject jgradient = json.getJSONObject("gradient");
                JSONArray jcolors = jgradient.getJSONArray("gradient");
                int[] colors = parseGradientColors(jcolors);
                GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, colors);
                // As in the Button branch, corners are applied only when the key is there.
                if (jgradient.has("corners")) {
                    double jradius = jgradient.optDouble("corners", Double.NaN);
                    if (Double.isNaN(jradius)) {
                        drawable.setCornerRadii(parseCornerRadii(jgradient.optString("corners")));
                    } else {
                        drawable.setCornerRadius(toFloat(jradius));
                    }
                }
                applyOuterLine(drawable, jgradient.optString("outerLine"));
                gradientView.setBackgroundDrawable(drawable);
                
            } else if (widget instanceof TextView) {
                TextView textView = (TextView)widget;
                String textColor = json.optString("textColor");
                // optString turns a number into text, so 14 becomes "14" and then 14.0f before
                // scaling. A missing key gives the empty string, which skips sizing.
                String textSize = json.optString("textSize");
                String textFont = json.optString("textFont");
                try {
                    textView.setTextColor(UiUtils.parseColor(textColor));
                    if (textSize != null && !textSize.equals(""))
                        textView.setTextSize(UiUtils.scaleToScreen(Float.parseFloat(textSize)));
                    if (textFont != null) 
                        textView.setTypeface(getTypeface(textFont));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    // Expands space-separated radii into the eight corner values (x and y per corner), repeating them as needed
    private static float[] parseCornerRadii(String corners) {
        // For example, "4 0" yields corners 4, 0, 4, 0 and the array 4,4,0,0,4,4,0,0.
        // GradientDrawable reads the pairs as top-left, top-right, bottom-right and bottom-left.
        float[] radii = new float[]{0,0,0,0,0,0,0,0};
        String[] cs = corners.split(" ");
        for (int i = 0; i < 4; i++) {
            float s = Float.parseFloat(cs[i%cs.length]);
            radii[2*i] = s;
            radii[2*i+1] = s;
        }
        return radii;
    }
}
