package launcher;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.JpUser;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Textdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.NativeEngine;
import standin.StandIns;

/**
 * The start command's device for the JP region (-Dlauncher.region=JP): the JP game, a host activity
 * and its native engine (standin.NativeEngine), starts the SDK, and its Java part listens to the
 * platform (printed as [game]). Then the user's commands as {@link Device} takes them, and the
 * game's own:
 * <ul>
 * <li>engine METHOD [JSON]: the engine calls JNIProxy.callJava (a NativeToJavaFunctions name and
 * its keys), or one of JNIProxy's static calls (loadUrlWebviewDialog URL, showWebviewDialog,
 * dismissWebviewDialog, checkLoginStatus, showLoginDialog);</li>
 * <li>app CALL: the game's Java calls Ralnevan.checkLoginStatus, showLoginDialog or
 * hideSplashScreen, puts the balance button (balance) on its screen, or asks for text data
 * (textdata) or a document (document);</li>
 * <li>hidden: the login dialog's web view, off the screen, loads what the SDK asked it to.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NativeEngine.Shadow.class, instrumentedPackages = "com.ralnevan.android")
public class JpDevice extends Device {
	private NativeEngine engine;

	@Override
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		StandIns.start();
		phone.launch(Activity.class);
		engine = NativeEngine.startGame(phone.top().get());
		Ralnevan.addPlatformListener(new Ralnevan.PlatformListener() {
			public void onLoginRequired() {
				System.out.println("[game] onLoginRequired");
			}

			public void onLoginCancel() {
				System.out.println("[game] onLoginCancel");
			}

			public void onLoginComplete(String userId) {
				System.out.println("[game] onLoginComplete " + userId);
			}

			public void onLoginError(Error error) {
				System.out.println("[game] onLoginError " + error);
			}

			public void onSplashComplete() {
				System.out.println("[game] onSplashComplete");
			}
		});
		phone.settle();
		play();
	}

	/** The game's own commands: engine, app, hidden. */
	@Override
	boolean command(String line) throws Exception {
		String[] parts = line.split("\\s+", 3);
		if (parts[0].equals("engine")) {
			engine(parts[1], parts.length > 2 ? parts[2] : "");
		} else if (parts[0].equals("app")) {
			app(parts[1]);
		} else if (parts[0].equals("hidden")) {
			phone.play(JpUser.loginView());
		} else {
			return false;
		}
		return true;
	}

	private void engine(String method, String arg) throws Exception {
		switch (method) {
			case "loadUrlWebviewDialog":
				JNIProxy.loadUrlWebviewDialog(arg);
				return;
			case "showWebviewDialog":
				JNIProxy.showWebviewDialog();
				return;
			case "dismissWebviewDialog":
				JNIProxy.dismissWebviewDialog();
				return;
			case "checkLoginStatus":
				JNIProxy.checkLoginStatus();
				return;
			case "showLoginDialog":
				JNIProxy.showLoginDialog();
				return;
			default:
		}
		JSONObject json = new JSONObject(arg.isEmpty() ? "{}" : arg);
		List<Object> keysAndValues = new ArrayList<>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			keysAndValues.add(key);
			keysAndValues.add(json.get(key));
		}
		engine.callJava(JNIProxy.NativeToJavaFunctions.valueOf(method), keysAndValues.toArray());
	}

	private void app(String call) {
		switch (call) {
			case "checkLoginStatus":
				Ralnevan.checkLoginStatus();
				break;
			case "showLoginDialog":
				Ralnevan.showLoginDialog();
				break;
			case "hideSplashScreen":
				Ralnevan.hideSplashScreen();
				break;
			case "balance":
				phone.top().get().addContentView(Service.getBalanceButton(240, 80), new FrameLayout.LayoutParams(240, 80));
				break;
			case "textdata":
				Textdata.getEntries("diary", new ArrayList<String>(), null);
				break;
			case "document":
				com.ralnevan.android.social.jp.Service.openDocument(com.ralnevan.android.social.jp.Service.DocumentType.AGREEMENT, null);
				break;
			default:
				System.out.println("[device] unknown app call: " + call);
		}
	}
}
