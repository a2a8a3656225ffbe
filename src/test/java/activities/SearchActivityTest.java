/*
 * Robolectric tests of searchActivity: a query fills a pager of result pages moved by media-next,
 * repeating a search restarts at page 1, a query with no matches empties the pager, an empty query
 * sends nothing, a chosen result starts PlayerActivity, and a result page shows the network error
 * or an empty grid.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.ui.PlayerActivity;

import common.AsyncRequest;

import java.util.ArrayList;

import list.searchList;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchActivityTest extends AppTestSupport {

	/**
	 * Opens the screen, types the query and presses the search button; results arrive later, so
	 * callers wait for the pager.
	 */
	static searchActivity search(String query) {
		searchActivity activity = Robolectric.buildActivity(searchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.searchInsert)).setText(query);
		activity.findViewById(R.id.SearchCommand).performClick();
		return activity;
	}

	@Test
	public void aQueryGivesPagesOfResultsThatPlay() throws Exception {
		searchActivity activity = search("e");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.searchViewPage);
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		KeyEvent next = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT);
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		// Pager positions start at 0, so two media-next presses from page 1 land on position 2,
		// the third and last page.
		assertEquals(2, pager.getCurrentItem());
		// The same search again starts on page 1, and media-next goes on to page 2.
		Object before = pager.getAdapter();
		activity.findViewById(R.id.SearchCommand).performClick();
		// A new adapter object marks the repeated search's result; one press then gives position
		// 1, so the pager went back to 0.
		waitFor(() -> pager.getAdapter() != before);
		activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, next);
		assertEquals(1, pager.getCurrentItem());
		// A search without matches clears the pages of the one before.
		((EditText) activity.findViewById(R.id.searchInsert)).setText("no such title");
		activity.findViewById(R.id.SearchCommand).performClick();
		waitFor(() -> pager.getAdapter().getCount() == 0);

		activity = search("小");
		GridView grid = shownGrid(activity, R.id.searchViewPage);
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("小星星", cellTitle(grid, 0));
		grid.getChildAt(1).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
		// The intent carries the results list as playList and the cell's position as index, and
		// item 1 of that list is the clicked title.
		assertEquals(1, play.getIntExtra("index", -1));
		assertEquals("小燕子", ((ArrayList<Video>) play.getSerializableExtra("playList")).get(1).getTitle());
	}

	@Test
	public void anEmptyQuerySendsNothing() throws Exception {
		searchActivity activity = search("");
		settle();
		// No adapter after settling shows that no search ran for the empty text.
		assertNull(((ViewPager) activity.findViewById(R.id.searchViewPage)).getAdapter());
	}

	@Test
	public void aResultPageThatCannotReachTheServerShowsTheNetworkError() throws Exception {
		searchActivity activity = search("e");
		shownGrid(activity, R.id.searchViewPage);
		// Nothing listens on port 9, so page 3, made on the turn to page 2, gets no reply.
		AsyncRequest.getInstance().setProxy("127.0.0.1", 9);
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
			ViewPager pager = (ViewPager) activity.findViewById(R.id.searchViewPage);
			// The pager then holds three page views, and the third shows its network error view.
			waitFor(() -> pager.getChildCount() == 3
					&& pager.getChildAt(2).findViewById(R.id.detail_network_err).getVisibility() == View.VISIBLE);
		} finally {
			// Removed in finally because the shared AsyncRequest client would otherwise keep
			// routing later tests to port 9.
			AsyncRequest.getInstance().getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	@Test
	public void aQueryIsSentWholeAndAPageWithoutMatchesEndsItsLoading() throws Exception {
		// Whole, "Fox & Hi" matches no title; cut at the "&", it would match six Fox titles.
		searchActivity activity = search("Fox & Hi");
		settle();
		assertNull(((ViewPager) activity.findViewById(R.id.searchViewPage)).getAdapter());
		// A result page fragment made directly for the same text still loads, so the page is
		// checked on a reply with no matches.
		searchList page = searchList.newInstance(0, activity, "Fox & Hi");
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		waitFor(() -> page.getView() != null && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		GridView grid = (GridView) page.getView().findViewById(R.id.listgridView);
		// The grid is shown with no cells rather than an error view.
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(0, grid.getAdapter().getCount());
	}
}
