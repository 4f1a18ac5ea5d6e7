package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.PlayBilling;


/**
 * The phone's part, which Robolectric leaves to its user: it launches the app from its manifest's
 * launcher intent, runs the main looper and the display, plays the web engine (Browser), starts the
 * activities that the app starts and hands their results back, and does what the user does (tap,
 * type, back). The start command's Device and the tests drive the app through it.
 */
public class Phone {
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Browser browser = new Browser();
	private String lastScreen = "";

	/** Starts the app as the home screen does: the manifest's launcher intent. */
	public void launch() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty()) {
			throw new IllegalStateException("no launcher activity in the manifest");
		}
		main.setClassName(pkg, found.get(0).activityInfo.name);
		PlayBilling.install(RuntimeEnvironment.getApplication());
		start(main);
		settle();
	}

	private void start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty()) {
			top().pause().stop();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		controller.setup();
		System.out.println("[device] started " + cls.getSimpleName());
	}

	public ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public boolean command(String line) throws Exception {
		String[] parts = line.split("\\s+", 2);
		String arg = parts.length > 1 ? parts[1] : "";
		Activity activity = top().get();
		switch (parts[0]) {
			case "screen":
				lastScreen = "";
				break;
			case "tap":
				View target = find(arg, false);
				if (target == null) {
					System.out.println("[device] nothing to tap: " + arg);
				} else {
					target.performClick();
				}
				break;
			case "type":
				String[] field = arg.split("\\s*=\\s*", 2);
				View edit = find(field[0], true);
				if (edit instanceof EditText) {
					((EditText) edit).setText(field.length > 1 ? field[1] : "");
				} else {
					System.out.println("[device] no field: " + field[0]);
				}
				break;
			case "back":
				Dialog dialog = topDialog();
				if (dialog != null) {
					dialog.onBackPressed();
				} else {
					activity.onBackPressed();
				}
				break;
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
				break;
			case "shot":
				writePicture(arg.isEmpty() ? "target/screen.png" : arg);
				break;
			case "page":
				browser.navigate(webViews(), arg);
				break;
			case "js":
				browser.callBridge(webViews(), arg);
				break;
			case "pause":
				top().pause().stop();
				break;
			case "resume":
				top().restart().start().resume();
				break;
			case "restart":
				close();
				launch();
				break;
			case "quit":
				return false;
			default:
				System.out.println("[device] unknown command: " + parts[0]);
		}
		return true;
	}

	/**
	 * Lets the app run: the main looper and its delayed messages, replies from the servers, pages
	 * that the web views were told to load, activities started and finished. Then prints the
	 * screen when it changed.
	 */
	public void settle() throws Exception {
		for (int i = 0; i < 40 && !stack.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
			browser.playLoads(webViews());
			followActivities();
			followServices();
			draw();
		}
		if (stack.isEmpty()) {
			System.out.println("[device] the app has finished");
			return;
		}
		String screen = screenText();
		if (!screen.equals(lastScreen)) {
			System.out.println("[screen]\n" + screen + "[/screen]");
			lastScreen = screen;
		}
	}

	/** Starts the app's own services that the app asked to start, as the system does. */
	private void followServices() throws Exception {
		Intent intent;
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && pkg.equals(intent.getComponent().getPackageName())) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				System.out.println("[device] service " + cls.getSimpleName() + " started for " + intent.getAction());
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	private void followActivities() throws Exception {
		if (stack.isEmpty()) {
			return;
		}
		Activity activity = top().get();
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null) {
			ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
			shadowOf(activity).getNextStartedActivity();
			String pkg = activity.getPackageName();
			if (next.getComponent() != null && pkg.equals(next.getComponent().getPackageName())) {
				requestCodes.add(forResult != null && forResult.intent == next ? forResult.requestCode : -1);
				start(next);
			} else {
				System.out.println("[device] handed to another app: " + next);
			}
			return;
		}
		if (activity.isFinishing()) {
			ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
			done.pause().stop().destroy();
			System.out.println("[device] finished " + activity.getClass().getSimpleName());
			if (!stack.isEmpty()) {
				ActivityController<? extends Activity> parent = top();
				parent.restart().start();
				int requestCode = requestCodes.remove(requestCodes.size() - 1);
				if (requestCode >= 0) {
					shadowOf(parent.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
							shadowOf(activity).getResultIntent());
				}
				parent.resume();
			}
		}
	}

	public List<WebView> webViews() {
		List<WebView> found = new ArrayList<>();
		for (View root : roots()) {
			collect(root, WebView.class, found);
		}
		return found;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		if (stack.isEmpty()) {
			return roots;
		}
		roots.add(top().get().getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				roots.add(dialog.getWindow().getDecorView());
			}
		}
		return roots;
	}

	public Dialog topDialog() {
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				shown = dialog;
			}
		}
		return shown;
	}

	@SuppressWarnings("unchecked")
	private static <T> void collect(View view, Class<T> type, List<T> out) {
		if (!view.isShown()) {
			return;
		}
		if (type.isInstance(view)) {
			out.add((T) view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), type, out);
			}
		}
	}

	/** The last visible view (topmost) whose text, hint or description is the given label. */
	public View find(String label, boolean fieldsOnly) {
		List<View> views = new ArrayList<>();
		for (View root : roots()) {
			collect(root, View.class, views);
		}
		View found = null;
		for (View view : views) {
			if (fieldsOnly && !(view instanceof EditText)) {
				continue;
			}
			if (label.equalsIgnoreCase(labelOf(view))) {
				found = view;
			}
		}
		return found;
	}

	private static String labelOf(View view) {
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			return edit.getHint() != null ? edit.getHint().toString() : String.valueOf(view.getTag());
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		return view.getContentDescription() != null ? view.getContentDescription().toString() : null;
	}

	/** What a person sees: each visible text, field, button image and web page, in drawing order. */
	public String screenText() {
		StringBuilder out = new StringBuilder();
		List<View> views = new ArrayList<>();
		for (View root : roots()) {
			collect(root, View.class, views);
		}
		for (View view : views) {
			if (view instanceof EditText) {
				EditText edit = (EditText) view;
				out.append("  [field ").append(labelOf(view)).append("] ").append(edit.getText()).append('\n');
			} else if (view instanceof TextView) {
				String text = ((TextView) view).getText().toString();
				if (!text.trim().isEmpty()) {
					out.append("  ").append(view.isClickable() ? "[" + text + "]" : text).append('\n');
				}
			} else if (view instanceof WebView) {
				out.append("  [web ").append(shadowOf((WebView) view).getLastLoadedUrl()).append("]\n");
				out.append(browser.textOf((WebView) view));
			} else if (view instanceof ImageView && view.getContentDescription() != null) {
				out.append("  [").append(view.getContentDescription()).append("]\n");
			}
		}
		return out.toString();
	}

	public boolean finished() {
		return stack.isEmpty();
	}

	/** Closes every activity, as the system does when the process goes. */
	public void close() {
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		requestCodes.clear();
	}

	/** The window as drawn, with any dialog drawn over its middle. */
	public void writePicture(String file) throws Exception {
		Bitmap bitmap = draw();
		if (bitmap == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[device] picture written to " + file);
	}

	/** One frame of the display, as a phone draws it again and again: animations run on these. */
	private Bitmap draw() {
		if (stack.isEmpty()) {
			return null;
		}
		View decor = top().get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (View root : roots()) {
			if (root != decor) {
				canvas.save();
				canvas.translate((decor.getWidth() - root.getWidth()) / 2f, (decor.getHeight() - root.getHeight()) / 2f);
				root.draw(canvas);
				canvas.restore();
			}
		}
		return bitmap;
	}
}
