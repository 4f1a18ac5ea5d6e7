package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.ralnevan.android.sphybrid.LoginSessionHandler;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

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
	private int toastsSeen;
	private String lastMusic = "none";
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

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
		speaker(pkg);
		start(main);
		settle();
	}

	/** Starts an activity by its class, as the JP game's host activity is started (NativeEngine). */
	public void launch(Class<? extends Activity> cls) throws Exception {
		PlayBilling.install(RuntimeEnvironment.getApplication());
		start(new Intent(RuntimeEnvironment.getApplication(), cls));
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

	/**
	 * The phone's speaker: the host plays the app's raw media (res/raw; each a day long, as the host's
	 * looping of short media slows long waits down), and the music playing is printed when it changes.
	 */
	private void speaker(String pkg) throws Exception {
		for (Field raw : Class.forName(pkg + ".R$raw").getFields()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + raw.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		}
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** The names of the raw media playing now. */
	public String music() {
		StringBuilder names = new StringBuilder();
		for (ShadowMediaPlayer player : players) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				names.append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(player.getSourceResId())).append(' ');
			}
		}
		return names.length() == 0 ? "none" : names.toString().trim();
	}

	/** A finger's tap at the screen's point X,Y. */
	private static void touch(Activity activity, String[] xy) {
		View decor = activity.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		float x = Float.parseFloat(xy[0]);
		float y = Float.parseFloat(xy[1]);
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * The app's dates read the host's clock (java.util.Date), which waiting does not move: the time
	 * waited is taken off the game session's start instead, as if the phone's clock had moved on.
	 */
	private void ageSession(long millis) throws Exception {
		if (!stack.isEmpty() && stack.get(0).get() instanceof WebGameFrameworkActivity) {
			LoginSessionHandler handler = ((WebGameFrameworkActivity) stack.get(0).get()).getLoginSessionHandler();
			Field created = LoginSessionHandler.class.getDeclaredField("lastCreateDate");
			created.setAccessible(true);
			if (handler != null && created.get(handler) != null) {
				created.set(handler, new Date(((Date) created.get(handler)).getTime() - millis));
			}
		}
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
				if (arg.matches("\\d+,\\d+")) {
					touch(activity, arg.split(","));
					break;
				}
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
					edit.requestFocus();
					((EditText) edit).setText(field.length > 1 ? field[1] : "");
				} else {
					System.out.println("[device] no field: " + field[0]);
				}
				break;
			case "back":
				Dialog dialog = topDialog();
				if (dialog != null) {
					// the back key reaches the dialog's dispatchKeyEvent, down then up
					dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				} else {
					activity.onBackPressed();
				}
				break;
			case "wait":
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
				ageSession(Long.parseLong(arg));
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
		// Eighty frames at the least (eight seconds of the phone's clock); longer while the stand-ins or
		// the app's HTTP clients are at work, or were in the last two seconds or twenty frames (a slow
		// machine, or one that stalled the app's threads), up to half a minute.
		long end = System.nanoTime() + 30_000_000_000L;
		long answer = standin.StandIns.lastAnswer();
		for (int i = 0, quiet = 0; (i < 80 || ((quiet < 20 || standin.StandIns.busy(2000)) && System.nanoTime() < end)) && !stack.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
			browser.playLoads(webViews());
			followActivities();
			followServices();
			orient();
			draw();
			boolean working = standin.StandIns.busy(0) || standin.StandIns.lastAnswer() != answer || requesting();
			answer = standin.StandIns.lastAnswer();
			quiet = working ? 0 : quiet + 1;
		}
		if (stack.isEmpty()) {
			System.out.println("[device] the app has finished");
			return;
		}
		if (!music().equals(lastMusic)) {
			lastMusic = music();
			System.out.println("[speaker] music: " + lastMusic);
		}
		String screen = screenText();
		if (!screen.equals(lastScreen)) {
			System.out.println("[screen]\n" + screen + "[/screen]");
			lastScreen = screen;
		}
		List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("[toast] " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text"));
		}
	}

	/**
	 * Whether one of the app's HTTP clients is still at work (connecting, sending, reading or
	 * handing the answer to the main thread).
	 */
	private static boolean requesting() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("org.apache.http.impl.client.") || frame.getClassName().startsWith("com.loopj.android.http.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The display turns to landscape while the activity on top asks for it (the bank's host does):
	 * that activity is made again in landscape, as none of the app's activities handles the change
	 * itself. Otherwise it is back in portrait, as the phone is held, where the activities below
	 * were made.
	 */
	private void orient() {
		boolean land = !stack.isEmpty() && top().get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		if (land != (RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
			System.out.println("[device] the display turns to " + (land ? "landscape" : "portrait"));
			// Only the turn to landscape remakes an activity; turning back to portrait gives no
			// activity a configuration change, whereas Android would remake the one then on top.
			if (land) {
				top().configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
			}
		}
	}

	/** Starts the app's own services that the app asked to start, as the system does. */
	private void followServices() throws Exception {
		Intent intent;
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Only the app's own services are started, each on a new instance with flags 0 and
			// start id 1; Android creates a running service once and counts its start ids up.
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
			// An activity of another package is only printed, not started, where a phone would
			// open that app; one started activity is taken per settle frame.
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
				if (!parent.get().isFinishing()) {
					// as the system does, an activity that finished on the result is not resumed
					parent.resume();
				}
			}
		}
	}

	/** A web view loads its page even off the screen (a check the app runs hidden): plays its loads. */
	public void play(WebView view) throws Exception {
		browser.playLoads(java.util.Collections.singletonList(view));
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
			// a dialog shown again is listed again
			if (dialog.isShowing() && !roots.contains(dialog.getWindow().getDecorView())) {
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

	/** The last visible view (topmost) whose text, hint or description (a field: or label drawn before it) is the given label. */
	public View find(String label, boolean fieldsOnly) {
		List<View> views = new ArrayList<>();
		for (View root : roots()) {
			collect(root, View.class, views);
		}
		View found = null;
		boolean labelled = false;
		for (View view : views) {
			if (fieldsOnly && !(view instanceof EditText)) {
				// A field without a hint is named by the label drawn just before it.
				labelled = label.equalsIgnoreCase(labelOf(view));
				continue;
			}
			if (label.equalsIgnoreCase(labelOf(view)) || labelled) {
				found = view;
			}
			labelled = false;
		}
		return found;
	}

	private static String labelOf(View view) {
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			return edit.getHint() != null ? edit.getHint().toString() : String.valueOf(view.getTag());
		}
		if (view instanceof TextView) {
			// A label on several lines ("Back To\nGame") is read as one line.
			return ((TextView) view).getText().toString().replaceAll("\\s*\n\\s*", " ");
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
				out.append("  [web ").append(browser.pageOf((WebView) view)).append("]\n");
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
			// Each activity gets onPause, onStop and onDestroy, top first; a process ended by
			// Android runs none of these callbacks.
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		requestCodes.clear();
		orient();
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
		// The display gives each frame its time, on which the views' animations run.
		Object frame = ReflectionHelpers.getField(decor, "mAttachInfo");
		if (frame != null) {
			ReflectionHelpers.setField(frame, "mDrawingTime", SystemClock.uptimeMillis());
		}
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
