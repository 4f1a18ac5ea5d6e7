package launcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import standin.StandIns;

/**
 * The start command's device: starts the stand-in servers, launches the app on a {@link Phone} and
 * takes the user's commands, one a line, from standard input or the file -Dlauncher.script names
 * (README): screen, tap TEXT, type FIELD = TEXT, back, wait MS, shot FILE, page URL, js NAME.METHOD,
 * pause, resume, restart, quit. It prints the app's log and each new screen, and at the end writes
 * the window's picture to -Dlauncher.picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	final Phone phone = new Phone();

	@After
	public void tearDown() {
		StandIns.stop();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		StandIns.start();
		phone.launch();
		play();
	}

	/** Does what LINE says when it is one of the device's own commands, which come before the phone's; else false. */
	boolean command(String line) throws Exception {
		return false;
	}

	/** Takes the user's commands until quit or the script's end; then writes the window's picture and closes the app. */
	void play() throws Exception {
		String script = System.getProperty("launcher.script", "");
		BufferedReader in = !script.isEmpty()
				? new BufferedReader(new FileReader(script))
				: new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (!phone.finished() && (line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			if (!command(line) && !phone.command(line)) {
				break;
			}
			phone.settle();
		}
		phone.writePicture(System.getProperty("launcher.picture", "target/screen.png"));
		phone.close();
	}
}
