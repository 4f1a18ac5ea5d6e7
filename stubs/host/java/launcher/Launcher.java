package launcher;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command's entry point (README). The device's part, not the app's: it runs {@link Device}
 * in Robolectric, the Android host, which launches the app through its manifest's launcher intent
 * and then takes the user's commands from standard input (or from the file named by
 * -Dlauncher.script).
 */
public class Launcher {
	public static void main(String[] args) {
		// -Dlauncher.region=JP: the JP game and its native engine start the SDK instead (JpDevice).
		Result result = new JUnitCore().run("JP".equals(System.getProperty("launcher.region")) ? JpDevice.class : Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("launcher: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
