/*
 * Robolectric tests of the contentsTable list screen, opened with contentType and vid extras: page
 * counting and number labels, paging by buttons and the media-next key, starting PlayerActivity
 * for a chosen cell, pages shown from memory once seen, topics that open their videos, and the
 * network error shown when a page request fails or gets no reply.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.ui.PlayerActivity;

import common.AsyncRequest;
import common.LoadableContainer;

import java.util.ArrayList;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

public class ContentsTableTest extends AppTestSupport {

	/**
	 * Builds the screen for one list type and vid and runs it through setup, so it is resumed when
	 * returned.
	 */
	public static contentsTable open(int type, int vid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), contentsTable.class)
				.putExtra("contentType", type).putExtra("vid", vid);
		return Robolectric.buildActivity(contentsTable.class, intent).setup().get();
	}

	@Test
	public void songPagesTurnWithLabelsAndPlayFromTheChosenItem() throws Exception {
		contentsTable songs = open(TuxiaobeiApplication.SONG, 0);
		// The songs list spans three pages: 15 cells on page 1 and a single cell on page 3.
		waitFor(() -> text(songs, R.id.textMaxNum).equals("3页"));
		GridView grid = shownGrid(songs, R.id.viewPage);
		assertEquals(15, grid.getAdapter().getCount());
		assertEquals("Twinkle Star 1", cellTitle(grid, 0));
		// The five number labels slide so the current page sits in the middle one: on page 1,
		// textNum3 to textNum5 read 1, 2, 3.
		assertEquals("1 2 3", text(songs, R.id.textNum3) + " " + text(songs, R.id.textNum4) + " " + text(songs, R.id.textNum5));

		songs.findViewById(R.id.btRight).performClick();
		assertEquals("Happy Frog 2", cellTitle(shownGrid(songs, R.id.viewPage), 0));
		assertEquals("2", text(songs, R.id.textCurNum));
		// On page 2 the window shifts by one: textNum1 and textNum5 are empty and 1, 2, 3 fill
		// textNum2 to textNum4.
		assertEquals("|1|2|3|", text(songs, R.id.textNum1) + "|" + text(songs, R.id.textNum2) + "|"
				+ text(songs, R.id.textNum3) + "|" + text(songs, R.id.textNum4) + "|" + text(songs, R.id.textNum5));

		// The media-next key turns a page just as btRight does.
		songs.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		GridView last = shownGrid(songs, R.id.viewPage);
		assertEquals(1, last.getAdapter().getCount());
		assertEquals("小毛驴", cellTitle(last, 0));
		// On the last page btRight does nothing and the label stays at 3.
		songs.findViewById(R.id.btRight).performClick();
		assertEquals("3", text(songs, R.id.textCurNum));

		songs.findViewById(R.id.btLeft).performClick();
		GridView second = shownGrid(songs, R.id.viewPage);
		assertEquals("2", text(songs, R.id.textCurNum));
		second.getChildAt(2).performClick();
		Intent play = shadowOf(songs).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		// The index is the cell's place on its own page, so the third cell of page 2 gives 2
		// rather than 17.
		assertEquals(2, play.getIntExtra("index", -1));

		// Songs were left on page 2; another list starts on its first page.
		contentsTable stories = open(TuxiaobeiApplication.STORY, 0);
		waitFor(() -> text(stories, R.id.textMaxNum).equals("2页"));
		// The songs screen, still open below, keeps its own page.
		songs.findViewById(R.id.btLeft).performClick();
		assertEquals("1", text(songs, R.id.textCurNum));
		stories.findViewById(R.id.btRight).performClick();
		assertEquals("2", text(stories, R.id.textCurNum));
	}

	@Test
	public void pageCountRoundsUpAndSeenPagesComeFromMemory() throws Exception {
		contentsTable stories = open(TuxiaobeiApplication.STORY, 0);
		waitFor(() -> text(stories, R.id.textMaxNum).equals("2页"));
		// With two pages the last slot, textNum5, is empty.
		assertEquals("1 2 ", text(stories, R.id.textNum3) + " " + text(stories, R.id.textNum4) + " " + text(stories, R.id.textNum5));
		shownGrid(stories, R.id.viewPage);
		// Seen story pages are kept in g_storyList under the page number as text.
		assertTrue(TuxiaobeiApplication.g_storyList.containsKey("1"));

		// Page requests now fail, yet the page seen before shows its items.
		StubServer.failOn = "pageNo=15";
		contentsTable again = open(TuxiaobeiApplication.STORY, 0);
		// The new screen shows page 1 straight away, with no wait, from the items kept before.
		assertEquals("Brave Rabbit 1", cellTitle(shownGrid(again, R.id.viewPage), 0));
	}

	@Test
	public void aTopicOpensItsVideos() throws Exception {
		contentsTable topics = open(TuxiaobeiApplication.SONGSER, 0);
		GridView grid = shownGrid(topics, R.id.viewPage);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Star And Boat Songs", cellTitle(grid, 0));
		// Clicking a topic asks for the topic detail type with the topic's id 901 as vid; the test
		// then opens that intent as a contentsTable.
		grid.getChildAt(0).performClick();
		Intent next = shadowOf(topics).getNextStartedActivity();
		assertEquals(TuxiaobeiApplication.SONGSERDETAIL, next.getIntExtra("contentType", 0));
		assertEquals(901, next.getIntExtra("vid", 0));

		contentsTable videos = Robolectric.buildActivity(contentsTable.class, next).setup().get();
		waitFor(() -> text(videos, R.id.textMaxNum).equals("2页"));
		assertEquals("Twinkle Star 1", cellTitle(shownGrid(videos, R.id.viewPage), 0));
	}

	@Test
	public void aPageWhoseRequestFailsShowsTheNetworkError() throws Exception {
		StubServer.failOn = "pageNo=15";
		contentsTable songs = open(TuxiaobeiApplication.SONG, 0);
		waitFor(() -> songs.findViewById(R.id.detail_network_err) != null
				&& songs.findViewById(R.id.detail_network_err).getVisibility() == View.VISIBLE);
		// While the error shows, the grid is hidden and the loading dialog, found by its loading
		// text, has been closed.
		assertEquals(View.GONE, songs.findViewById(R.id.listgridView).getVisibility());
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<View> texts = new ArrayList<View>();
		loading.getWindow().getDecorView().findViewsWithText(texts, songs.getString(R.string.data_loading), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, texts.size());
		assertFalse(loading.isShowing());

		// A container made in code, with no content view, switches as well.
		LoadableContainer made = new LoadableContainer(songs);
		made.showLoading();
		made.showContent();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aPageThatCannotReachTheServerShowsTheNetworkError() throws Exception {
		contentsTable songs = open(TuxiaobeiApplication.SONG, 0);
		shownGrid(songs, R.id.viewPage);
		// Nothing listens on port 9, so page 3, made on the turn to page 2, gets no reply.
		AsyncRequest.getInstance().setProxy("127.0.0.1", 9);
		try {
			songs.findViewById(R.id.btRight).performClick();
			ViewGroup pager = (ViewGroup) songs.findViewById(R.id.viewPage);
			// The pager then holds three page views, and the third shows its network error view.
			waitFor(() -> pager.getChildCount() == 3
					&& pager.getChildAt(2).findViewById(R.id.detail_network_err).getVisibility() == View.VISIBLE);
		} finally {
			// The proxy is removed in finally because AsyncRequest is one shared client; left in
			// place it would send later tests' requests to the dead port too.
			AsyncRequest.getInstance().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}
}
