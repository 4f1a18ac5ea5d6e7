/*
 * Drives the game's pages on a Phone after a logged-in, agreed session. Each test starts from the
 * top page that setUp reaches, then issues page, tap, js, wait and key commands through
 * GameSessionTest.run. It asserts on the screen text, the web view's shadow (last URL, reload
 * count), cookies, the audio pool and the views in the game's frame. StandIns must be running
 * before logIn and stopped after the phone closes.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android;

import static com.ralnevan.ww.a768.Plumberry_Acres_Android.GameSessionTest.TOP;
import static com.ralnevan.ww.a768.Plumberry_Acres_Android.GameSessionTest.logIn;
import static com.ralnevan.ww.a768.Plumberry_Acres_Android.GameSessionTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.SoundPool;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.sphybrid.GameViewController;
import com.ralnevan.android.sphybrid.widgets.WGFAbsoluteLayout;
import com.ralnevan.android.sphybrid.widgets.WGFWebView;
import com.ralnevan.android.usbilling.ServiceHostActivity;
import com.ralnevan.ww.a768.Plumberry_Acres_Android.util.AudioPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import launcher.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import standin.StandIns;

/** The game's pages after the session: sounds, page commands, header and footer, renewal, back key (jobs 4-7). */
@RunWith(RobolectricTestRunner.class)
public class GamePagesTest {
	private final Phone phone = new Phone();
	private GameViewController game;

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		StandIns.platform.signIn.register("farmer", "plums", "farmer@games.example");
		// logIn and "tap Yes" reuse GameSessionTest's flow, so every test here begins on
		// MainActivity showing the top page with a session cookie set.
		logIn(phone);
		run(phone, "tap Yes");
		game = ((MainActivity) phone.top().get()).getGameViewController();
	}

	@After
	public void tearDown() {
		phone.close();
		StandIns.stop();
	}

	private boolean shows(String text) {
		return phone.screenText().contains(text);
	}

	private boolean played(int raw) throws Exception {
		// Reads AudioPlayer's private soundPool by reflection so Robolectric's SoundPool shadow
		// can report which raw resources were played. Renaming the field throws
		// NoSuchFieldException in every test that calls this.
		Field pool = AudioPlayer.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		return shadowOf((SoundPool) pool.get(((MainActivity) phone.top().get()).getAudioPlayer())).wasResourcePlayed(raw);
	}

	@Test
	public void pagesAndTheBridgePlayTheirSoundsAndMusic() throws Exception {
		assertEquals("bgm_001", phone.music());
		assertFalse(played(R.raw.se_001));
		run(phone, "page /_nouen_my_info");
		assertTrue(played(R.raw.se_001));
		run(phone, "page /_nouen_event_reward");
		assertEquals("bgm_002", phone.music());
		run(phone, "pause");
		// Pausing stops the music ("none"), and resuming brings back bgm_002, the last page's
		// track, not the top page's bgm_001.
		assertEquals("none", phone.music());
		run(phone, "resume");
		assertEquals("bgm_002", phone.music());
		run(phone, "js sphybrid_android.plow", "js sphybrid_android.sow", "js sphybrid_android.harvest",
				"js sphybrid_android.water", "js sphybrid_android.trap");
		// Only checks that each of the five sounds was played, not which bridge call played which.
		for (int raw : new int[] {R.raw.se_002, R.raw.se_003, R.raw.se_004, R.raw.se_005, R.raw.se_006}) {
			assertTrue(played(raw));
		}
	}

	@Test
	public void pageCommandsProgressAndEnterButton() throws Exception {
		View progress = null;
		for (int i = 0; i < game.getFrameView().getChildCount(); i++) {
			View child = game.getFrameView().getChildAt(i);
			// The last frame child that is a ViewGroup whose first child is a ProgressBar wins. If
			// there is none, progress stays null and the next assertion throws.
			progress = child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar ? child : progress;
		}
		assertEquals(View.INVISIBLE, progress.getVisibility());
		game.getWebViewClient().onPageStarted(game.getWebView(), TOP, null);
		assertEquals(View.VISIBLE, progress.getVisibility());
		game.getWebViewClient().onPageFinished(game.getWebView(), TOP);
		assertEquals(View.INVISIBLE, progress.getVisibility());
		// the finished page's set-up script gives the page the app's version name as a string
		List<String> scripts = new ArrayList<>();
		// The anonymous web view records each loadUrl instead of loading, so the set-up scripts
		// can be inspected as strings.
		game.getWebViewClient().setupElements(new WGFWebView(phone.top().get()) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		assertTrue(scripts.get(0), scripts.get(0).contains("getAppVersion = function(){ return \"1.0\"; }"));

		// With no enter-button address set, the tap reaches the page as a touchend script. After
		// enter_button_load_url, the same tap loads _nouen_my instead.
		run(phone, "tap 160,434");
		assertTrue(shadowOf(game.getWebView()).getLastLoadedUrl().contains("touchend"));
		run(phone, "page sphybrid:///enter_button_load_url#url=_nouen_my", "tap 160,434");
		assertTrue(shows("My farm"));
		assertFalse(shadowOf(game.getWebView()).getLastLoadedUrl().contains("touchend"));

		run(phone, "page sphybrid:///load_gameserver#url=_nouen_event_faq");
		assertTrue(shows("Festival FAQ"));
		String session = CookieManager.getInstance().getCookie(TOP);
		run(phone, "page sphybrid:///reauthorize#url=x");
		// reauthorize must replace the session cookie and then load the top page.
		assertNotEquals(session, CookieManager.getInstance().getCookie(TOP));
		assertTrue(shows("[web " + TOP + "]"));

		run(phone, "page sphybrid:///show_balance_button");
		View button = game.getFrameView().getChildAt(game.getFrameView().getChildCount() - 1);
		assertTrue(button instanceof BalanceButton);
		// 320 * 0.38 = 121.6 truncates to 121, so the button's left edge must be 320 - 121 = 199.
		assertEquals(320 - (int) (320 * 0.38), ((WGFAbsoluteLayout.LayoutParams) button.getLayoutParams()).left);
		run(phone, "page sphybrid:///show_bank_ui");
		assertEquals(ServiceHostActivity.class, phone.top().get().getClass());
	}

	@Test
	public void unknownCommandMailAndLoadError() throws Exception {
		run(phone, "page sphybrid:///no_such_command");
		assertTrue(ShadowLog.getLogsForTag("WGFWebViewClient").get(0).msg.contains("sphybrid:///no_such_command"));
		run(phone, "page mailto:help@games.example");
		// A mailto: address is not shown as a page; the web view is reloaded exactly once.
		assertEquals(1, shadowOf(game.getWebView()).getReloadInvocations());
		run(phone, "page /_nouen_missing");
		// A missing page lands on the bundled error.html asset.
		assertTrue(shows("[web file:///android_asset/sphybrid/us/webview/error.html]"));
		assertTrue(shows("Connection Error"));
	}

	@Test
	public void headerAndFooterButtons() throws Exception {
		run(phone, "tap 30,450");
		assertTrue(shows("Farmer 10001."));
		run(phone, "tap 90,450");
		assertTrue(shows("Seeds, tools"));
		run(phone, "tap 300,17");
		assertTrue(shows("Good morning"));
		run(phone, "tap 20,17");
		assertTrue(shows("Seeds, tools"));
		run(phone, "tap 70,17");
		// This header tap reloads the current page once rather than leaving it.
		assertEquals(1, shadowOf(game.getWebView()).getReloadInvocations());
		assertTrue(shows("Seeds, tools"));
	}

	@Test
	public void pageAfterFiftyMinutesRenewsTheSessionFirst() throws Exception {
		String session = CookieManager.getInstance().getCookie(TOP);
		// 3000001 ms is one millisecond past fifty minutes, so the next page must first renew the
		// session behind a "reauthorizing..." dialog.
		run(phone, "wait 3000001", "page /_nouen_my_info");
		assertEquals("reauthorizing...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertNotEquals(session, CookieManager.getInstance().getCookie(TOP));
		assertTrue(shows("Farmer 10001."));

		// With the servers stopped, the same renewal fails and the connection error replaces the
		// page.
		StandIns.stop();
		run(phone, "wait 3000001", "page /_nouen_top");
		assertTrue(shows("Unable to connect to service."));
	}

	@Test
	public void backKeyGoesBackThenAsksToQuit() throws Exception {
		run(phone, "page /_nouen_my_info", "back");
		assertTrue(shows("Good morning"));
		run(phone, "back");
		assertTrue(shows("Would you like to quit?"));
		// "No" dismisses the quit prompt without finishing; back asks again, and "Yes" finishes
		// the app.
		run(phone, "tap No", "back", "tap Yes");
		assertTrue(phone.finished());
	}
}
