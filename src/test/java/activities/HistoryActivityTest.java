/*
 * Robolectric tests of historyActivity: items played in PlayerActivity appear as history cells in
 * the order played, a chosen cell starts playback from its index, and rebuilding a page's view
 * leaves no loading dialog showing.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.widget.GridView;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.ui.PlayerActivity;
import com.allebex.txbtv.ui.PlayerActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class HistoryActivityTest extends AppTestSupport {

	@Test
	public void theItemsPlayedShowAndPlayFromTheChosenOne() throws Exception {
		PlayerActivity player = PlayerActivityTest.playSong(2).get();
		// Playing song index 2 and pressing right for the next song records two history items.
		PlayerActivityTest.press(player, KeyEvent.KEYCODE_DPAD_RIGHT);

		historyActivity history = Robolectric.buildActivity(historyActivity.class).setup().get();
		GridView grid = shownGrid(history, R.id.viewPageHistory);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Twinkle Star 3", cellTitle(grid, 0));
		assertEquals("Twinkle Star 4", cellTitle(grid, 1));
		grid.getChildAt(1).performClick();
		Intent play = shadowOf(history).getNextStartedActivity();
		assertEquals(1, play.getIntExtra("index", -1));

		ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// The create listener captures the shadow of the player the new PlayerActivity makes, so
		// the test can wait for it to reach STARTED and then check its data source.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> played[0] = shadow);
		Robolectric.buildActivity(PlayerActivity.class, play).setup();
		waitFor(() -> played[0] != null && played[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(DataSource.toDataSource("http://app.kidsvideo.example/video/104.mp4"), played[0].getDataSource());
	}

	@Test
	public void aPageWhoseViewIsBuiltAgainEndsItsLoading() throws Exception {
		historyActivity history = Robolectric.buildActivity(historyActivity.class).setup().get();
		FragmentManager fragments = history.getSupportFragmentManager();
		waitFor(() -> fragments.findFragmentById(R.id.viewPageHistory) != null);
		Fragment page = fragments.findFragmentById(R.id.viewPageHistory);
		// Detaching and attaching the page fragment destroys its view and builds it again.
		fragments.beginTransaction().detach(page).commit();
		fragments.executePendingTransactions();
		fragments.beginTransaction().attach(page).commit();
		fragments.executePendingTransactions();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
