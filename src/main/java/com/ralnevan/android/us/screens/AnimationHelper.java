/*
 * Slides a GradientView from its current frame to a new rectangle with a matrix tween, then
 * reports the end to an optional listener. The view's frame is set to the target straight away,
 * and the tween starts from a translation of old position minus new position. The motion eases in
 * and out, draws on top while it runs and keeps its final transform afterwards.
 */
package com.ralnevan.android.us.screens;

import android.graphics.Matrix;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.ralnevan.android.us.widgets.GradientView;
import com.ralnevan.android.us.widgets.ScreenRect;
import com.ralnevan.android.util.Logger;
import com.selvolix.gamejs.ui.widgets.MatrixTweenAnimation;

public final class AnimationHelper {
    private static String tag = "AnimationHelper";

    public static interface AnimationEndListener {
        void onEnd();
    }

    public static void animate(final GradientView movingView, ScreenRect newRect, int duration, final AnimationEndListener listener) {
        Float[] oldPos = movingView.getFrame().toFloatArray();
        Float[] newPos = newRect.toFloatArray();

        Logger.debug(tag, " oldRect " + movingView.getFrame().toString());
        Logger.debug(tag, " newRect " + newRect.toString());

        Matrix matrix = new Matrix();
        matrix.postScale(1.0f, 1.0f);
        // The offset comes from the first two entries of each array. For example, old (100, 50)
        // and new (20, 10) give a translation of (80, 40). Applied to a view already at the new
        // frame, that draws it where it used to be.
        float x = oldPos[0] - newPos[0];
        float y = oldPos[1] - newPos[1];
        matrix.postTranslate(x, y);
        Logger.debug(tag, " postTranslate " + x + ":" + y);

        MatrixTweenAnimation animation = new MatrixTweenAnimation(matrix, new Matrix());
        animation.setDuration(duration);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setZAdjustment(Animation.ZORDER_TOP);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener may be null, in which case the end of the animation goes
                // unreported.
                if (listener != null) {
                    listener.onEnd();
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        movingView.startAnimation(animation);
        movingView.setOriginAndSize(newRect.left, newRect.top, newRect.width, newRect.height);
    }
}
