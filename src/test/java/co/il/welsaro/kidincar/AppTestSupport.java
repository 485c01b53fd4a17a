/*
 * Gives each test a new AppServer on a free port, backed by a new temporary folder, so a test can
 * read serverData to see what the app sent. The server is stopped after every test.
 */
package co.il.welsaro.kidincar;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.concurrent.Callable;

import server.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test shares: the server stand-in on this machine with Constants.SERVER_URL pointed at
 * it, and the device's media playing any sound.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	protected AppServer server;
	protected File serverData;

	@Before
	public void startServer() throws Exception {
		serverData = temp.newFolder("server");
		server = new AppServer(0, serverData);
		Constants.SERVER_URL = server.url();
		// Every media source gets a 1000 ms duration and no preparation delay, so sounds start at
		// once and end one second later in looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, as the app's server callbacks arrive there. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			// Fails with timed out once ten seconds pass with the condition still false. A
			// condition that already holds returns without any idling.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static String read(File file) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
