package standin;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Starts and stops the stand-in servers on this machine (README): the platform's app and bank hosts
 * (HTTPS on 443, named by the JVM hosts file) and the game server (HTTP, at the gameServer setting).
 */
public final class StandIns {
	public static PlatformServer platform;
	public static GameServer game;

	private static FileLock ports;

	/**
	 * Takes this machine's stand-in ports for the caller: another build running tests at the same
	 * time waits here until they are free.
	 */
	public static synchronized void start() throws Exception {
		stop();
		ports = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "standin-ports.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
		platform = new PlatformServer();
		game = new GameServer(platform);
		platform.start(443);
		game.start(18080);
	}

	public static synchronized void stop() {
		if (game != null) {
			game.stop();
			game = null;
		}
		if (platform != null) {
			platform.stop();
			platform = null;
		}
		if (ports != null) {
			try {
				ports.channel().close();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			ports = null;
		}
	}
}
