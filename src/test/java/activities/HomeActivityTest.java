package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTestSupport {

	@Test
	public void startSetsUpTheAppAndShowsHome() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TuxiaobeiApplication);
		assertTrue(ImageLoader.getInstance().isInited());
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
		int[] buttons = { R.id.hItemSong, R.id.hItemStory, R.id.hItemPoetry, R.id.hItemSongs, R.id.hItemStorys,
				R.id.hItemPoetrys, R.id.hItemSearch, R.id.hItemHistory, R.id.hItemSet };
		for (int id : buttons) {
			assertNotNull(((ImageButton) home.findViewById(id)).getDrawable());
		}
		ImageView wifi = (ImageView) home.findViewById(R.id.wifi);
		assertNotNull(wifi.getDrawable());
	}
}
