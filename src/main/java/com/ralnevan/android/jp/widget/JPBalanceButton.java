/*
 * Renders a balance button into an offscreen bitmap and uses that bitmap as the view's background.
 * The bitmap holds a gradient panel, a coin icon in the right column, and a caption above the
 * current amount on the left. initialize lays out regions scaled from a design 148 units wide,
 * draws everything, then calls update, which asks the native engine for the balance through
 * JNIProxy. When the answer differs from the amount drawn, the callback redraws by calling
 * initialize again at the same size. Clicking opens the bank UI.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.usbilling.Balance;
import com.ralnevan.android.util.ObjectRegistry;
import com.ralnevan.android.util.Logger;

import org.json.JSONObject;

public class JPBalanceButton extends BalanceButton {

    /**
     * Rendered image of the whole button; it becomes the background and is what getImage returns.
     * It is replaced on every initialize call.
     */
    Bitmap buffer;
    /**
     * Decoded on the first initialize and reused on redraws; iconRect is its full source
     * rectangle.
     */
    Bitmap icon = null;
    Rect iconRect = null;
    /**
     * Caption text; if it is null at draw time, initialize stores a fixed default here, so later
     * redraws keep that default.
     */
    String label;
    /**
     * Size given to the last initialize call; update's callback reads it to redraw at the same
     * size, so initialize must have run before a balance answer arrives.
     */
    Rect bounds;
    // the amount drawn: the engine's last answer
    String balance = "---";

    public JPBalanceButton(Context context) {
        super(context);
    }

    public JPBalanceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JPBalanceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Draws the balance button (background, coin icon, caption and amount)
     * into a bitmap of the given size and uses it as the background.
     */
    public void initialize(int width, int height) {
        bounds = new Rect(0, 0, width, height);
        
        this.setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
        this.setAlpha(229);

        buffer = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(buffer);

        // Sizes in design units for a button 148 wide; scale turns them all into pixels. A
        // Section's spacing is used as the font size for the caption and the subtitle. Cr becomes
        // the corner radius and w the stroke width.
        class Layout {
            public class Section {
                public float spacing = 0;
                public float width = 0;
                public float height = 0;
                public RectF inset = new RectF();
                
                public void scale(float rate){
                    inset.top *= rate;
                    inset.left *= rate;
                    inset.bottom *= rate;
                    inset.right *= rate;
                    spacing *= rate;
                    width *= rate;
                    height *= rate;
                }
            }

            public Section body = new Section();
            public float Cr;
            public Section badge = new Section();
            public Section caption = new Section();
            public Section subtitle = new Section();
            public int w;
        }

        Layout newLayout = new Layout();

        newLayout.body.width = 85;
        newLayout.body.height = 40;
        newLayout.body.inset.left = 5;
        newLayout.body.inset.bottom = 2;
        newLayout.body.inset.right = 3;
        newLayout.body.inset.top = 3;

        newLayout.badge.width = 42;
        newLayout.badge.height = 42;
        newLayout.badge.inset.top = 3;
        newLayout.badge.inset.right = 5;
        newLayout.badge.inset.bottom = 1;

        newLayout.caption.height = 15;
        newLayout.caption.inset.bottom = 3;
        newLayout.caption.spacing = 8;

        newLayout.subtitle.spacing = 11;

        newLayout.Cr = 6;
        newLayout.w = 2;


        Rect r1 = bounds;

        int h = r1.height(), w = r1.width();
        // Fits a centred 3:1 box inside the bounds. For 300x80, 80*3=240 is not above 300, so w
        // becomes 240 and the box is 240 by 80 at left 30, top 0. For 300x120, h becomes 100
        // instead.
        if (h * 3 > w) {
            h = w / 3;
        } else {
            w = h * 3;
        }
        Rect r2 = new Rect();
        r2.top = (r1.height() - h) / 2;
        r2.left = (r1.width() - w) / 2;
        r2.bottom = r2.top + h;
        r2.right = r2.left + w;

        // Pixels per design unit: a 240-wide box gives 240/148 ≈ 1.62, so the body width 85
        // becomes about 137.8.
        float ratio = r2.width() / 148f;
        newLayout.body.scale(ratio);
        newLayout.badge.scale(ratio);
        newLayout.caption.scale(ratio);
        newLayout.subtitle.scale(ratio);
        newLayout.Cr = newLayout.Cr * ratio;
        // Truncated to an int, so the stroke 2 becomes 3 at ratio 1.62 and becomes 0 at any ratio
        // below 0.5.
        newLayout.w = (int)(newLayout.w * ratio);

        // divide balance button's each body, icon, caption, and subtitle region
        Rect[] columns = splitHorizontal(r2, (int) Math.floor(newLayout.body.inset.left + newLayout.body.width + newLayout.body.inset.right));
        // At ratio 1.62 the left column is floor(8.1 + 137.8 + 4.9) = 150 px wide; r8, the rest on
        // the right, holds the badge.
        Rect r8 = columns[1];
        // r3 drops the body's right inset, r5 keeps the top inset plus the body height, and r6
        // then removes the left and top insets, leaving the area for the caption and the amount.
        Rect r3 = splitHorizontal(columns[0], (int) Math.floor(newLayout.body.inset.left + newLayout.body.width))[0];
        Rect r5 = splitVertical(r3, (int) Math.floor(newLayout.body.inset.top + newLayout.body.height))[0];
        Rect r6 = splitHorizontal(r5, (int) Math.floor(newLayout.body.inset.left))[1];
        r6 = splitVertical(r6, (int) Math.floor(newLayout.body.inset.top))[1];

        Rect r11 = splitHorizontal(r8, (int) Math.floor(newLayout.badge.width))[0];
        // The badge area is badge.width tall as well as wide and sits below badge.inset.top.
        Rect r12 = splitVertical(r11, (int) Math.floor(newLayout.badge.inset.top + newLayout.badge.width))[0];
        r12 = splitVertical(r12, (int) Math.floor(newLayout.badge.inset.top))[1];

        // The top row holds the caption plus its bottom inset; r22, everything below it, holds the
        // amount.
        Rect[] captionRows = splitVertical(r6, (int) Math.floor(newLayout.caption.height + newLayout.caption.inset.bottom));
        Rect r22 = captionRows[1];
        Rect r21 = splitVertical(captionRows[0], (int) Math.floor(newLayout.caption.height))[0];

        setTintColor(Color.BLACK);
        setTintColor(Color.RED);
        setTintColor(Color.BLUE);
        setTintColor(0xffff6600);
        setTintColor(0xffffcc00);

        float cornerRadius = newLayout.Cr;
        int strokeWidth = newLayout.w;

        cv.drawARGB(0, 0, 0, 0);

        // The gradient and stroke cover the full bounds, not just the centred 3:1 box, so extra
        // width or height still shows the panel.
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff2359af, 0xff1d3760});
        drawable.setCornerRadius(cornerRadius);
        drawable.setStroke(strokeWidth, 0xff000a15);
        drawable.setBounds(bounds);
        drawable.setAlpha(229);
        drawable.draw(cv);

        if (icon == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            icon = BitmapFactory.decodeResource(CurrentActivityHolder.getInstance().getActivity().getResources(), RalnevanPlatform.getInstance().getBalanceIconResourceId(), options);
            iconRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        // The whole icon is scaled into r12 with filtering and anti-aliasing.
        cv.drawBitmap(icon,
                        iconRect,
                        r12,
                        p);

        // font information
        float fontSize = newLayout.caption.spacing;
        String caption;
        if (label != null) {
            caption = label;
        } else {
            label = "コイン";
            caption = label;
        }

        Paint captionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        captionPaint.setColor(0xFFFFFFFF);
        captionPaint.setTextSize((int) fontSize);
        captionPaint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
        Paint.FontMetricsInt fontMetrics = captionPaint.getFontMetricsInt();
        // Subtracting fontMetrics.bottom raises the baseline so the lowest descender ends at r21's
        // bottom edge.
        cv.drawText(caption, r21.left, r21.bottom - fontMetrics.bottom, captionPaint);

        // font information
        fontSize = newLayout.subtitle.spacing;

        Paint amountPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        amountPaint.setColor(0xFFF7DA10);
        amountPaint.setTextSize((int) fontSize);
        amountPaint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
        fontMetrics = amountPaint.getFontMetricsInt();
        // fontMetrics.top is negative, so the baseline sits that far below r22's top and the
        // tallest glyphs start at that edge.
        cv.drawText(balance, r22.left, r22.top - fontMetrics.top, amountPaint);

        BitmapDrawable balanceDrawable = new BitmapDrawable(CurrentActivityHolder.getInstance().getActivity().getResources(), buffer);
        this.setBackgroundDrawable(balanceDrawable);

        // Runs after the background is set, so the view shows the last known amount, "---" at
        // first, until the answer arrives.
        update();

        // Resets the layout to WRAP_CONTENT; update's callback saves and restores the params
        // around its redraw so the parent's placement survives.
        this.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        this.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // When the bank UI is dismissed, the balance is requested again and redrawn if it
                // changed.
                Service.showBankUi(new Service.OnDialogComplete() {

                    public void onDismiss() {
                        JPBalanceButton.this.update();
                    }
                });
            }
        });

    }

    /**
     * Registers a callback in ObjectRegistry and sends a JSON request that carries the registry id
     * as a string and the method's enum ordinal. The amount is compared and drawn as the decimal
     * string of the integer, so 1200 becomes "1200".
     */
    public void update() {
        final Balance.BalanceCallback callback = new Balance.BalanceCallback() {
            public void onLoaded(int amount, String currency, String currencyIcon) {
                // A new amount is drawn anew where the button was placed; drawing asks again, and
                // the same answer ends it.
                if (!balance.equals(Integer.toString(amount))) {
                    balance = Integer.toString(amount);
                    ViewGroup.LayoutParams placed = getLayoutParams();
                    // initialize resets the layout params to WRAP_CONTENT and sends a new request;
                    // placed is put back right after it.
                    initialize(bounds.width(), bounds.height());
                    setLayoutParams(placed);
                }
            }

            public void onError(com.ralnevan.android.Error error) {
                // On error the drawn amount stays as it was.
                Logger.info("JPBalanceButton", "balance error:" + error);
            }
        };
        int requestId = ObjectRegistry.getInstance().add(callback);
        try {
            JSONObject request = new JSONObject();
            request.put("request_id", Integer.toString(requestId));
            request.put("namespace", "Bank.Jp.Balance");
            request.put("method", JNIProxy.SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal());
            Logger.verbose("JPBalanceButton", "sending social api request:" + request.toString());
            JNIProxy.sendSocialAPIRequest(request.toString());
        } catch (Exception e) {
            // A failure while building or sending the request is only logged, and the button keeps
            // its current amount.
            Logger.info("JPBalanceButton", "json serialize error:", e);
        }

    }

    public Bitmap getImage() {
        return buffer;
    }

    /**
     * These four helpers edit a Rect in place and keep its left or top edge fixed.
     */
    private static void setWidth(Rect rect, int width) {
        rect.right = rect.left + width;
    }

    private static void growRight(Rect rect, int difference) {
        rect.right += difference;
    }

    private static void setHeight(Rect rect, int height) {
        rect.bottom = rect.top + height;
    }

    private static void growBottom(Rect rect, int difference) {
        rect.bottom += difference;
    }

    private static Rect[] splitHorizontal(Rect at, int x) {
        // [0]: the part of width |x| (from the left, or from the right if x is negative), [1]: the rest
        Rect part1 = new Rect(at);
        Rect part2 = new Rect(at);
        // For a rect 0..100 wide and x = -30, part1 becomes 0..30 and part2 0..70, then part1
        // moves by 70 to 70..100. For x = 30, part1 is 0..30 and part2 is 30..100.
        if (x < 0) {
            setWidth(part1, -x);
            growRight(part2, x);
            part1.offset(part2.width(), 0);
        } else {
            setWidth(part1, x);
            part2.offset(x, 0);
            growRight(part2, -x);
        }
        return new Rect[]{part1, part2};
    }

    /**
     * Mirrors splitHorizontal on the vertical axis: [0] is the part of height |y|, taken from the
     * top, or from the bottom when y is negative; [1] is the rest.
     */
    private static Rect[] splitVertical(Rect at, int y) {
        Rect part1 = new Rect(at);
        Rect part2 = new Rect(at);
        if (y < 0) {
            setHeight(part1, -y);
            growBottom(part2, y);
            part1.offset(0, part2.height());
        } else {
            setHeight(part1, y);
            part2.offset(0, y);
            growBottom(part2, -y);
        }
        return new Rect[]{part1, part2};
    }

    private static void setTintColor(int color) {
        Paint p = new Paint();
        p.setColor(color);
        p.setAlpha(255 - 204);
    }
}
