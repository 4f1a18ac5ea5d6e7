/*
 * A balance button that paints its own face into an offscreen bitmap: a rounded gradient
 * background, a currency icon, a fixed "Mobacoin" caption and the balance number. initialize must
 * be called first; it creates the bitmap at the given size, draws "---" as a placeholder and asks
 * for the real balance through update. update fetches the balance through a callback and redraws
 * on success, and it runs again when the bank UI is dismissed and whenever BalanceUpdateNotifier
 * fires. drawBalance scales a layout designed for a box 148 units wide with a 3:1 ratio and carves
 * it with splitHorizontal and splitVertical.
 */
package com.ralnevan.android.us.widgets;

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
import com.ralnevan.android.Error;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.usbilling.Balance;
import com.ralnevan.android.usbilling.BalanceUpdateNotifier;
import com.ralnevan.android.util.Logger;

public class USBalanceButton extends BalanceButton {
	/**
	 * The offscreen surface every drawBalance call paints into and sets as the background.
	 */
	Bitmap bitmap;
	Rect bounds;
	/**
	 * Decoded on the first draw and reused by every later redraw, along with iconBounds.
	 */
	Bitmap icon = null;
	Rect iconBounds = null;

	public USBalanceButton(Context context) {
		super (context);
	}

	public USBalanceButton(Context context, AttributeSet attr) {
		super (context, attr);
	}

	public USBalanceButton(Context context, AttributeSet attr, int i ) {
		super (context, attr, i);
	}

	@Override
	public void initialize(int width, int height){
		Logger.verbose("USBalanceButton", "init");
		bounds = new Rect(0, 0, width, height);
		setFrame(bounds.left, bounds.top, bounds.right, bounds.bottom);
		// 229 of 255, about 90% opacity, the same alpha drawBalance gives the gradient.
		setAlpha(229);

		// Must exist before drawBalance runs; createBitmap rejects a width or height of zero or
		// less.
		this.bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);

		drawBalance("---");
		update();
		setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				Service.showBankUi(new Service.OnDialogComplete() {				

					@Override
					public void onDismiss() {
						update();
					}
				});
			}
		});
		// Each call to initialize registers one more listener with the notifier.
		BalanceUpdateNotifier.getInstance().addListener(new UpdateListener(){
			@Override
			public void onUpdate() {
				update();
				}		
		});
	}

	@Override
	public void update() {
		// On error nothing is redrawn, so the last value or the "---" placeholder stays; currency
		// and icon URL are only logged.
		Balance.fetchBalance(new Balance.BalanceCallback(){
			@Override
			public void onLoaded(int balance, String currency, String currencyIconURL) {
				Logger.debug("USBalanceButton", "getBalance is successed! balance=" + balance + ", currency=" + currency + ", currencyIconURL=" + currencyIconURL);
				drawBalance(Integer.toString(balance));
			}

			@Override
			public void onError(Error error) {
				Logger.error("USBalanceButton", "getBalance error:" + error.toString());
			}
		});
	}

	@Override
	public Bitmap getImage() {
		return this.bitmap;
	}

	/**
	 * Lengths in the 148-unit design space; scaleBy converts them to pixels.
	 */
	final class BalanceLayout {
		public final class Box{
			public float spacing = 0.0f;
			public float width = 0.0f;
			public float height = 0.0f;
			public RectF padding = new RectF();
			
			/**
			 * Every length, padding included, is multiplied; a scale of 2 turns width 85 into 170
			 * and padding.left 5 into 10.
			 */
			public final void scaleBy(float scale)
			{
				this.spacing *= scale;
				this.width *= scale;
				this.height *= scale;
				this.padding.top *= scale;
				this.padding.left *= scale;
				this.padding.bottom *= scale;
				this.padding.right *= scale;
			}
		}
		
		public float cornerRadius;
		public int strokeWidth;
		
		public Box frame = new Box();
		public Box icon = new Box();
		public Box firstLabel = new Box();
		public Box secondLabel = new Box();
	}
	
	private void drawBalance(String balance) {
		Logger.debug("USBalanceButton", "draw button");
		Canvas c;

		c = new Canvas(bitmap);
	
		// -------------------------------------------------
		// layout geometry
		// -------------------------------------------------
		BalanceLayout layout = new BalanceLayout();
		// Base sizes for a layout 148 units wide.
		layout.frame.width = 85.0F;
		layout.frame.height = 40.0F;
		layout.frame.padding.left = 5.0F;
		layout.frame.padding.bottom = 2.0F;
		layout.frame.padding.right = 3.0F;
		layout.frame.padding.top = 3.0F;

		layout.icon.width = 42.0F;
		layout.icon.height = 42.0F;
		layout.icon.padding.top = 3.0F;
		layout.icon.padding.right = 5.0F;
		layout.icon.padding.bottom = 1.0F;

		layout.firstLabel.height = 15.0F;
		layout.firstLabel.padding.bottom = 3.0F;
		// The spacing fields are used later as the labels' font sizes, 8 and 11 units here.
		layout.firstLabel.spacing = 8.0F;

		layout.secondLabel.spacing = 11.0F;

		layout.cornerRadius = 6.0F;
		layout.strokeWidth = 2;

		// -------------------------------------------------
		// Scale the layout to the given bounds
		// -------------------------------------------------
		Rect bounds = this.bounds;
		int bh = bounds.height();
		int bw = bounds.width();
		int lh, lw;

		// Fit a 3:1 rectangle inside the bounds.
		if (bh * 3 > bw) {
			lh = bw / 3;
			lw = bw;
		} else {
			lh = bh;
			lw = bh * 3;
		}

		// Center the content rect inside the bounds.
		Rect frame = new Rect();
		// Centering 180x60 in 300x60 puts the box at left 60, top 0, right 240.
		frame.top = (bh - lh) / 2;
		frame.left = (bw - lw) / 2;

		frame.bottom = frame.top + lh;
		frame.right = frame.left + lw;

		float widthRatio = frame.width();
		// With a 180 px box the ratio is 180 / 148, about 1.216.
		widthRatio /= 148.0F;

		layout.frame.scaleBy(widthRatio);
		layout.icon.scaleBy(widthRatio);
		layout.firstLabel.scaleBy(widthRatio);
		layout.secondLabel.scaleBy(widthRatio);

		layout.cornerRadius *= widthRatio;
		// Compound assignment truncates back to int: 2 times 1.216 is 2.43, which stays 2.
		layout.strokeWidth *= widthRatio;

		// -------------------------------------------------
		// Layout the geometry
		// -------------------------------------------------
		Rect currentFrame = frame;  // The rect being split.

		/*
  Laying out the balance button:

    - splitting returns {first, second}

   > splitHorizontal: chop a width off the left (or the right for a negative offset).
   > splitVertical: same, but chop from the top (or the bottom).

[A] Split the content rect horizontally; the right part holds the icon.
 [B] Split off the frame insets.
 [C] Keep the inner inset for the labels.

[D] Split off the icon column.
 [E] Split the icon rect out of it.
 [F] Split the label area: the top is the _Mobacoin_ label, the rest the balance label.
  */

		// [A]: Split off the label frame including its padding
		Rect[] cfRects = splitHorizontal(currentFrame, (int)Math.floor(layout.frame.padding.left + layout.frame.width + layout.frame.padding.right));
		// At scale 1 the left 93 units (5 + 85 + 3) hold the labels; balanceRect, the right
		// remainder, holds the icon column.
		Rect balanceRect = cfRects[1];
		currentFrame = cfRects[0];

		// [B]: Split off the insets.
		cfRects = splitHorizontal(currentFrame, (int)Math.floor(layout.frame.padding.left + layout.frame.width));
		currentFrame = cfRects[0];
		cfRects = splitVertical(currentFrame, (int)Math.floor(layout.frame.padding.top + layout.frame.height));
		currentFrame = cfRects[0];
		cfRects = splitHorizontal(currentFrame, (int)Math.floor(layout.frame.padding.left));
		currentFrame = cfRects[1];
		cfRects = splitVertical(currentFrame, (int)Math.floor(layout.frame.padding.top));

		// [C]: The cleaned up frame
		frame = cfRects[1];

		// [D]: Split off the icon column.
		cfRects = splitHorizontal(balanceRect, (int)Math.floor(layout.icon.width));
		balanceRect = cfRects[0];
		
		// [E]: Split off the top padding and the icon.
		cfRects = splitVertical(balanceRect, (int)Math.floor(layout.icon.padding.top + layout.icon.width));
		// Gives iconRect rows 3 to 45, a 42-unit square; the height uses icon.width, which equals
		// icon.height here.
		cfRects = splitVertical(cfRects[0], (int)Math.floor(layout.icon.padding.top));
		Rect iconRect = cfRects[1];
		
		// [F] Split the top off for the _Mobacoin_ label; the rest is the balance label.
		cfRects = splitVertical(frame, (int)Math.floor(layout.firstLabel.height + layout.firstLabel.padding.bottom));
		Rect secondLabelRect = cfRects[1];
		Rect firstLabelRect = cfRects[0];
		// At scale 1 the caption gets the top 15 rows of the label area, and the balance gets
		// everything below the first 18.
		cfRects = splitVertical(firstLabelRect, (int)Math.floor(layout.firstLabel.height));
		firstLabelRect = cfRects[0];

		// -------------------------------------------------
		// Render active geometry
		// -------------------------------------------------
		drawColorSwatch( Color.BLACK );
		drawColorSwatch( Color.RED );
		drawColorSwatch( Color.BLUE );
		drawColorSwatch( Color.rgb( 0xff, 0x66, 0x00 ) );
		drawColorSwatch( Color.rgb( 0xff, 0xcc, 0x00 ) );

		String text;
		Rect rectangle;
		Paint paint;

		// ---
		// Background

		// [Button Background]
		rectangle = bounds;
		float cornerRadius = layout.cornerRadius;
		int strokeWidth = layout.strokeWidth;

		c.drawARGB(0, 0, 0, 0); // Clear

		int[] colors = new int[2];
		colors[0] = 0xff2359af;
		colors[1] = 0xff1d3760;
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		gd.setCornerRadius(cornerRadius);
		gd.setStroke(strokeWidth, 0xff000a15);
		gd.setBounds(rectangle);
		gd.setAlpha(229);
		gd.draw(c);

		// The flags are distinct bits, so adding them equals OR-ing them.
		paint = new Paint(Paint.FILTER_BITMAP_FLAG + Paint.DITHER_FLAG + Paint.ANTI_ALIAS_FLAG);

		// [iconRect]
		if (icon == null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			icon = BitmapFactory.decodeResource(CurrentActivityHolder.getInstance().getActivity().getResources(), 
					RalnevanPlatform.getInstance().getUsBalanceIconResourceId(),
					options);
			// iconBounds covers the whole source image, so drawBitmap scales it into iconRect.
			iconBounds = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		}
		
		c.drawBitmap(icon, iconBounds, iconRect, paint);

		// Mobacoin
		int fontSize = (int)layout.firstLabel.spacing;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG + Paint.SUBPIXEL_TEXT_FLAG) ;
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("DroidSansJapanese", Typeface.NORMAL));
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();

		text = "Mobacoin";
		// The baseline goes at the rect bottom minus the font's bottom extent, so descenders stay
		// inside the rect.
		c.drawText(text, firstLabelRect.left, firstLabelRect.bottom
				- metrics.bottom, paint);

		// Balance value
		fontSize = (int)layout.secondLabel.spacing;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG + Paint.SUBPIXEL_TEXT_FLAG) ;
		paint.setColor(0xfff7da10);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.create("DroidSans-Bold", Typeface.BOLD));
		metrics = paint.getFontMetricsInt();
		// metrics.top is negative, so this baseline puts the tallest glyphs at the rect's top.
		c.drawText(balance, secondLabelRect.left, secondLabelRect.top
				- metrics.top, paint);
		
		// Add the surface to the view.
		setBackgroundDrawable(new BitmapDrawable (CurrentActivityHolder.getInstance().getActivity().getResources(), bitmap));
	}

	private static void setWidth(Rect rect, int width)
	{
		rect.right = rect.left + width;
	}
	
	private static void growWidth(Rect rect, int width)
	{
		rect.right += width;
	}
	
	private static void setHeight(Rect rect, int height)
	{
		rect.bottom = rect.top + height;
	}
	
	private static void growHeight(Rect rect, int height)
	{
		rect.bottom += height;
	}
	
	/**
	 * Returns {first, second} without changing rect. A positive offset makes first the left offset
	 * pixels and second the rest. A negative one makes first the rightmost -offset pixels: 0..100
	 * with -30 gives first 70..100 and second 0..70.
	 */
	private static Rect[] splitHorizontal(Rect rect, int offset)
	{
		Rect copy = new Rect(rect);
		Rect first = new Rect(rect);
		Rect second = copy;
		
		if (offset < 0) {
			setWidth(first, -offset);
			growWidth(second, offset);
			first.offset(second.width(), 0);
		} else {
			setWidth(first, offset);
			second.offset(offset, 0);
			growWidth(second, -offset);
		}
		
		return new Rect[] { first, second };
	}
	
	/**
	 * The same as splitHorizontal along y: a positive offset takes first from the top, a negative
	 * one from the bottom.
	 */
	private static Rect[] splitVertical(Rect rect, int offset)
	{
		Rect copy = new Rect(rect);
		Rect first = new Rect(rect);
		Rect second = copy;
		
		if (offset < 0) {
			setHeight(first, -offset);
			growHeight(second, offset);
			first.offset(0, second.height());
		} else {
			setHeight(first, offset);
			second.offset(0, offset);
			growHeight(second, -offset);
		}
		
		return new Rect[] { first, second };
	}

	private static void drawColorSwatch(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setAlpha(0x33);
	}

	/**
	 * Implemented by the listener that initialize registers with BalanceUpdateNotifier.
	 */
	public interface UpdateListener {
		void onUpdate();
	}
}
