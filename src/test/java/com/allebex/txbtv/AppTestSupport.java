package com.allebex.txbtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/** Starts the stand-in services once, and waits for the app's replies on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
	private static boolean serverStarted;

	@Before
	public void startServices() throws Exception {
		if (!serverStarted) {
			StubServer.start(80);
			serverStarted = true;
		}
		StubServer.failOn = null;
		TuxiaobeiApplication.g_songList.clear();
		TuxiaobeiApplication.g_storyList.clear();
		TuxiaobeiApplication.g_poetryList.clear();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
	}

	/** Idles the main looper for a while, for replies that should change nothing. */
	public static void settle() throws Exception {
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Idles the main looper until the condition holds, at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
