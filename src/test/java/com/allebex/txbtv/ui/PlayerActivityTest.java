/*
 * Drives PlayerActivity under Robolectric with key events, checking which address the shadow media
 * player is started on, the pause image, the stream volume and the history table. playSong opens
 * the first song page, clicks a grid cell and builds the player from the intent that click
 * recorded. The @Before create listener keeps the newest shadow player in the field player, which
 * assertPlaying polls until it is started on the expected address. The play mode is reset before
 * each test because it is a static shared between tests.
 */
package com.allebex.txbtv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import activities.ContentsTableTest;
import activities.contentsTable;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.utils.DBHelper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StubServer;

public class PlayerActivityTest extends AppTestSupport {
	private static final String MEDIA = "http://app.kidsvideo.example/video/";
	/**
	 * Null until the activity creates a MediaPlayer, then always the most recently created one,
	 * since the listener overwrites it on every creation.
	 */
	private ShadowMediaPlayer player;

	@Before
	public void watchPlayers() {
		// g_playmode is static, so a mode left by another test would otherwise carry over; with 0,
		// next and previous move through the list.
		TuxiaobeiApplication.g_playmode = 0;
		player = null;
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
	}

	/** The player as the first song page opens it for the item at position. */
	public static ActivityController<PlayerActivity> playSong(int position) throws Exception {
		contentsTable songs = ContentsTableTest.open(TuxiaobeiApplication.SONG, 0);
		GridView grid = shownGrid(songs, R.id.viewPage);
		// getView builds a fresh cell for the position, and the click makes contentsTable start
		// the player; Robolectric records that start instead of launching it.
		grid.getAdapter().getView(position, null, grid).performClick();
		Intent intent = shadowOf(songs).getNextStartedActivity();
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		controller.get().findViewById(R.id.videoview).requestFocus();
		return controller;
	}

	void assertPlaying(String address) throws Exception {
		// Only holds once the newest player has this source and is STARTED, so a player still set
		// to an earlier item keeps the wait going until the next one appears.
		waitFor(() -> player != null && player.getDataSource().equals(DataSource.toDataSource(address))
				&& player.getState() == ShadowMediaPlayer.State.STARTED);
	}

	public static void press(PlayerActivity activity, int keyCode) {
		// Sends a full press, down then up, whichever of the two events the activity reacts to.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static String historyTitles() {
		// Reads every row of the history table in cursor order and joins the titles, each followed
		// by '|', e.g. two rows give "A|B|".
		Cursor cursor = new DBHelper(org.robolectric.RuntimeEnvironment.getApplication()).query("history");
		StringBuilder titles = new StringBuilder();
		while (cursor.moveToNext()) {
			titles.append(cursor.getString(cursor.getColumnIndex("title"))).append('|');
		}
		return titles.toString();
	}

	@Test
	public void playsInOrderWrappingAtTheEndAndThroughTheCloud() throws Exception {
		PlayerActivity activity = playSong(14).get();
		assertPlaying(MEDIA + "115.mp4");
		assertEquals("Happy Frog 1|", historyTitles());

		// The item ends: in order, the list wraps to its first item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// The media info provider gives every item 10000 ms, so 11 s of idling runs past its end;
		// position 14 is the list's last item, and playback wraps to 101.
		assertPlaying(MEDIA + "101.mp4");

		// The next item is a cloud item: it plays the address the signed request returns.
		press(activity, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertPlaying("http://app.kidsvideo.example/cloud/tv102a.mp4");

		// DPAD_LEFT goes back one item: from the cloud item to 101.
		press(activity, KeyEvent.KEYCODE_DPAD_LEFT);
		assertPlaying(MEDIA + "101.mp4");
		assertEquals("Happy Frog 1|Twinkle Star 1|Twinkle Star 1|", historyTitles());
	}

	@Test
	public void loopModeRepeatsTheItemForNextAndPrevious() throws Exception {
		PlayerActivity activity = playSong(3).get();
		assertPlaying(MEDIA + "104.mp4");
		press(activity, KeyEvent.KEYCODE_MENU);
		// After MENU and DPAD_RIGHT, PREVIOUS restarts 104 instead of moving to 103, which is the
		// loop mode the test name refers to.
		press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertPlaying(MEDIA + "104.mp4");
		press(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertPlaying(MEDIA + "104.mp4");
		press(activity, KeyEvent.KEYCODE_MENU);
		// After another MENU, PREVIOUS moves back one item to 103.
		press(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertPlaying(MEDIA + "103.mp4");
	}

	@Test
	public void pauseShowsTheImageAndComingBackResumesTheItem() throws Exception {
		ActivityController<PlayerActivity> controller = playSong(0);
		PlayerActivity activity = controller.get();
		assertPlaying(MEDIA + "101.mp4");
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, activity.mPauseView.getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, activity.mPauseView.getVisibility());
		assertPlaying(MEDIA + "101.mp4");

		// Three seconds of idling moves the shadow player to at least 3000 ms; after stop, restart
		// and resume, playback must carry on from there rather than from 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		int position = player.getCurrentPositionRaw();
		controller.pause().stop().restart().resume();
		assertPlaying(MEDIA + "101.mp4");
		assertTrue(player.getCurrentPositionRaw() >= position);
		assertTrue(position >= 3000);

		// The item played after that starts at its beginning.
		ShadowMediaPlayer resumed = player;
		press(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		// The resumed player also plays 101 and would pass assertPlaying at once, so this waits
		// for PREVIOUS to create a new player.
		waitFor(() -> player != resumed);
		assertPlaying(MEDIA + "101.mp4");
		// The new player starts below the 3000 ms the resumed one had reached, i.e. at the item's
		// beginning.
		assertTrue(player.getCurrentPositionRaw() < 3000);
	}

	@Test
	public void volumeKeysSetTheVolume() throws Exception {
		PlayerActivity activity = playSong(0).get();
		AudioManager audio = (AudioManager) activity.getSystemService(PlayerActivity.AUDIO_SERVICE);
		// Starts at 5 so that one step up gives 6 and one step down returns to 5, away from the
		// bottom of the range.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void aCloudItemTheServiceRefusesPlaysNothing() throws Exception {
		// With a different key, the stub computes a sign that doesn't match the request and
		// answers code 10001. Position 1 is a cloud item, so it never gets a player.
		StubServer.secret = "ANOTHER_KEY";
		try {
			playSong(1);
			// Idles for 1.5 s because there is no change to wait for; player must still be null
			// afterwards.
			settle();
			assertNull(player);
		} finally {
			// secret is static and read by every later signed request, so it is restored even when
			// an assertion fails.
			StubServer.secret = "LETV_SECRET_KEY";
		}
	}

	@Test
	public void historyKeepsTheLatestFifteen() throws Exception {
		PlayerActivity activity = playSong(0).get();
		for (int i = 1; i <= 16; i++) {
			Video video = new Video();
			video.setTitle("Item " + i);
			video.setVideoURL(MEDIA + i + ".mp4");
			activity.insertDB(video);
		}
		String titles = historyTitles();
		// Seventeen rows were written (the opened item plus 16 inserts), and only the newest 15
		// remain, Item 2 to Item 16, so the two oldest were dropped.
		assertEquals(15, titles.split("\\|").length);
		assertTrue(titles, titles.startsWith("Item 2|") && titles.endsWith("Item 16|"));
	}
}
