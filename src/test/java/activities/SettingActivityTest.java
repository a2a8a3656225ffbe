/*
 * Checks that choosing circular play in the settings screen moves the 'selected' image from the
 * in-turn button to the circle button. It also checks that the application reads that choice back
 * into g_playmode at the next start. Finally, a player opened afterwards answers the next key by
 * starting the same item again.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.ImageView;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.ui.PlayerActivity;
import com.allebex.txbtv.ui.PlayerActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SettingActivityTest extends AppTestSupport {

	/**
	 * Gives the resource id that the ImageView's drawable was created from, read through
	 * Robolectric's shadow; the assertions tell a selected image from an unselected one only by
	 * this id.
	 */
	static int shown(settingActivity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loopPlayIsStoredReadAtStartAndUsedByThePlayer() throws Exception {
		settingActivity setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		assertEquals(R.drawable.inturnplay_selected, shown(setting, R.id.radioButtoninTurn));
		assertEquals(R.drawable.cercleplay, shown(setting, R.id.radioButtonCircle));
		setting.findViewById(R.id.radioButtonCircle).performClick();
		assertEquals(R.drawable.inturnplay, shown(setting, R.id.radioButtoninTurn));
		assertEquals(R.drawable.cercleplay_selected, shown(setting, R.id.radioButtonCircle));

		// The next start reads the stored mode, and a new player repeats its item.
		TuxiaobeiApplication.g_playmode = 0;
		((TuxiaobeiApplication) RuntimeEnvironment.getApplication()).set_playMode();
		// set_playMode has to bring the value back from 0 to 1, so the click on the circle button
		// must have been stored where set_playMode reads it.
		assertEquals(1, TuxiaobeiApplication.g_playmode);
		setting = Robolectric.buildActivity(settingActivity.class).setup().get();
		assertEquals(R.drawable.cercleplay_selected, shown(setting, R.id.radioButtonCircle));

		ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// Every new MediaPlayer overwrites played[0], so after the key press it holds the shadow
		// of the player created last.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> played[0] = shadow);
		PlayerActivity player = PlayerActivityTest.playSong(4).get();
		PlayerActivityTest.press(player, KeyEvent.KEYCODE_MEDIA_NEXT);
		waitFor(() -> played[0] != null && played[0].getState() == ShadowMediaPlayer.State.STARTED);
		// playSong(4) opens the item with this address, so finding it started again after
		// KEYCODE_MEDIA_NEXT shows the player repeated the item instead of moving on.
		assertEquals(DataSource.toDataSource("http://app.kidsvideo.example/video/105.mp4"), played[0].getDataSource());
	}
}
