package com.allebex.txbtv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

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

	public static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** The grid of the page that the pager shows, once its items have arrived. */
	public static GridView shownGrid(Activity activity, int pagerId) throws Exception {
		final ViewPager pager = (ViewPager) activity.findViewById(pagerId);
		final GridView[] grid = new GridView[1];
		waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View page = pager.getChildAt(i);
				if (page.getLeft() - pager.getPaddingLeft() == pager.getCurrentItem() * pager.getWidth()) {
					grid[0] = (GridView) page.findViewById(R.id.listgridView);
				}
			}
			return grid[0] != null && grid[0].getVisibility() == View.VISIBLE && grid[0].getChildCount() > 0;
		});
		return grid[0];
	}

	public static String cellTitle(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.cellTitle)).getText().toString();
	}
}
