package standin;

/**
 * Starts and stops the stand-in servers on this machine (README): the platform's app and bank hosts
 * (HTTPS on 443, named by the JVM hosts file) and the game server (HTTP, at the gameServer setting).
 */
public final class StandIns {
	public static PlatformServer platform;
	public static GameServer game;

	public static synchronized void start() throws Exception {
		stop();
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
	}
}
