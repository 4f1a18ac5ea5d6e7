package standin;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Starts and stops the stand-in servers on this machine (README): the platform's app and bank hosts
 * (HTTPS on 443, named by the JVM hosts file), the game server (HTTP, at the gameServer setting) and
 * the JP platform's web host and IAB API (HTTP on 80, the names NativeEngine answers).
 */
public final class StandIns {
	public static PlatformServer platform;
	public static GameServer game;
	public static JpServer jp;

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
		jp = new JpServer();
		jp.start(80);
	}

	/**
	 * The platform's hosts stop answering, as when the network is down, or answer again with what
	 * they held.
	 */
	public static synchronized void platformReachable(boolean reachable) throws Exception {
		if (reachable) {
			platform.start(443);
		} else {
			platform.stop();
		}
	}

	/** The game server stops answering while the platform's hosts still answer. */
	public static synchronized void gameDown() {
		game.stop();
	}

	/** True while a stand-in is answering, or answered less than MILLIS ago (the app may not have the answer yet). */
	public static boolean busy(long millis) {
		return Server.busy.get() > 0 || System.nanoTime() - Server.lastAnswer < millis * 1_000_000L;
	}

	/** When the last answer went out (System.nanoTime), from any stand-in. */
	public static long lastAnswer() {
		return Server.lastAnswer;
	}

	public static synchronized void stop() {
		if (jp != null) {
			jp.stop();
			jp = null;
		}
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
