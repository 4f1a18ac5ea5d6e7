package com.ralnevan.android.us;

import android.view.View;
import android.view.ViewGroup;

import launcher.Phone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import standin.StandIns;

// scratch (helper "us"): to be deleted
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchUsTest {
	private final Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	static void dump(View v, String ind) {
		String extra = "";
		if (v instanceof android.widget.TextView) extra = " '" + ((android.widget.TextView) v).getText() + "'";
		System.out.println(ind + v.getClass().getSimpleName() + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "] vis=" + v.getVisibility()
				+ " meas=" + v.getMeasuredWidth() + "x" + v.getMeasuredHeight() + " lp=" + (v.getLayoutParams() == null ? null : v.getLayoutParams().getClass().getSimpleName()) + extra
				+ (v.getAnimation() != null ? " anim" : "") + " tx=" + v.getTranslationX());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
		}
	}

	@Test
	public void scratch() throws Exception {
		StandIns.start();
		String script = System.getProperty("scratch.script", "");
		phone.launch();
		for (String line : script.split(";")) {
			if (!line.trim().isEmpty()) { phone.command(line.trim()); phone.settle(); }
		}
		dump(phone.top().get().getWindow().getDecorView(), "");
		phone.writePicture("/tmp/us-scratch.png");
		View host = com.ralnevan.android.us.screens.LoginScreenManager.getInstance().getView();
		probe("host", host);
		ViewGroup nav = (ViewGroup) ((ViewGroup) host).getChildAt(0);
		probe("nav", nav);
		ViewGroup scr = (ViewGroup) nav.getChildAt(0);
		probe("screen", scr);
		probe("container", scr.getChildAt(0));
		System.out.println("anim " + scr.getAnimation() + " hasStarted=" + (scr.getAnimation()==null?null:scr.getAnimation().hasStarted()+" ended="+scr.getAnimation().hasEnded()));
	}

	static void probe(String name, View v) {
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		int n = 0;
		for (int x = 0; x < 320; x += 4) for (int y = 0; y < 470; y += 4) if ((b.getPixel(x, y) >>> 24) != 0) n++;
		System.out.println("probe " + name + " painted=" + n);
	}
}
