/*
 * Robolectric tests of homeActivity, the launcher screen: app start-up and button images, the wifi
 * signal icon, which screens open with and without a network, and the update flow from the version
 * check through the download to the install intent. The update tests let the install step's
 * System.exit run into NoExit and always remove that security manager afterwards, so the tests
 * that follow run normally.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.allebex.txbtv.AppTestSupport;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.StubServer;

public class HomeActivityTest extends AppTestSupport {

	static homeActivity openHome() {
		return Robolectric.buildActivity(homeActivity.class).setup().get();
	}

	@Test
	public void startSetsUpTheAppAndShowsHomeWithTheWifiLevel() throws Exception {
		// The test application is the app's own Application class, and the image loader is already
		// initialized before any screen opens.
		assertTrue(RuntimeEnvironment.getApplication() instanceof TuxiaobeiApplication);
		assertTrue(ImageLoader.getInstance().isInited());
		// The launcher's screen, as the manifest's MAIN/LAUNCHER entry names it.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The cast to homeActivity fails if the launcher entry names any other Activity.
		homeActivity home = (homeActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		int[] buttons = { R.id.hItemSong, R.id.hItemStory, R.id.hItemPoetry, R.id.hItemSongs, R.id.hItemStorys,
				R.id.hItemPoetrys, R.id.hItemSearch, R.id.hItemHistory, R.id.hItemSet };
		for (int id : buttons) {
			assertNotNull(((ImageButton) home.findViewById(id)).getDrawable());
		}
		ImageView wifi = (ImageView) home.findViewById(R.id.wifi);
		// The icon's level is the signal strength without its sign: -50 gives 50, -90 gives 90,
		// and the weaker level shows a different image.
		assertEquals(50, wifiLevel(home, -50));
		Drawable strong = wifi.getDrawable().getCurrent();
		assertEquals(90, wifiLevel(home, -90));
		assertNotEquals(strong, wifi.getDrawable().getCurrent());
	}

	/**
	 * Sets the RSSI on the shadow WifiManager, sends the wifi-enabled broadcast and idles the main
	 * looper, so the broadcast has been handled before the icon level is read.
	 */
	static int wifiLevel(homeActivity home, int rssi) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setRssi(rssi);
		shadowOf((WifiManager) home.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		home.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ((ImageView) home.findViewById(R.id.wifi)).getDrawable().getLevel();
	}

	@Test
	public void withoutNetworkOnlyHistoryAndSettingsOpen() throws Exception {
		homeActivity home = openHome();
		home.findViewById(R.id.hItemSong).performClick();
		// With a network, the song button starts a screen with contentType 1.
		assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("contentType", 0));

		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is the case netTools.isNetworkAvailable reports as false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.hItemSong, R.id.hItemPoetrys, R.id.hItemSearch }) {
			// Resetting first makes sure the dialog checked is the one this click opened.
			ShadowAlertDialog.reset();
			home.findViewById(id).performClick();
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertNull(shadowOf(home).getNextStartedActivity());
		}
		home.findViewById(R.id.hItemHistory).performClick();
		assertEquals(historyActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.hItemSet).performClick();
		assertEquals(settingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	/** Stops the test JVM's exit, which the update's install step calls on purpose. */
	static class NoExit extends SecurityManager {
		/**
		 * Allowing every other permission keeps the test running once this manager is installed.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			// The status goes into the message so the test can check the exit was exit(0).
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		homeActivity home = openHome();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog offer = ShadowDialog.getLatestDialog();
		// Cancelling the first offer closes it, and a new home screen offers the update again.
		offer.findViewById(R.id.cancel).performClick();
		assertFalse(offer.isShowing());

		home = openHome();
		waitFor(() -> ShadowDialog.getLatestDialog() != offer);
		Dialog offerAgain = ShadowDialog.getLatestDialog();
		offerAgain.findViewById(R.id.ok).performClick();
		assertFalse(offerAgain.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		System.setSecurityManager(new NoExit());
		try {
			// The condition never holds, so the wait is left to end in the SecurityException
			// raised by the install step's exit(0).
			waitFor(() -> false);
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// The download reached 100, and the install intent points at the 4096-byte file it saved.
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.update_progress)).getProgress());
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(4096, new File(install.getData().getPath()).length());
	}

	@Test
	public void aCancelledOrFailedDownloadIsNotInstalled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The first pass cancels the download from the progress dialog; the second sets
		// StubServer.failOn to .apk so the download fails.
		for (String fail : new String[] { null, ".apk" }) {
			StubServer.failOn = fail;
			ShadowDialog.reset();
			homeActivity home = openHome();
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
			Dialog progress = ShadowDialog.getLatestDialog();
			if (fail == null) {
				progress.findViewById(R.id.cancel).performClick();
			}
			// NoExit is in place in case an install step is reached; the null check below shows no
			// install intent was started.
			System.setSecurityManager(new NoExit());
			try {
				waitFor(() -> !progress.isShowing());
				settle();
			} finally {
				System.setSecurityManager(null);
			}
			assertNull(shadowOf(home).getNextStartedActivity());
		}
	}

	@Test
	public void noUpdateDialogWhenNotNewerOrTheRequestFails() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// With the installed versionCode set to 2 the update check finds nothing newer, so no
		// dialog appears.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		openHome();
		settle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
		// Back at versionCode 1 the version request itself is made to fail, and again no dialog
		// shows.
		StubServer.failOn = "app-general-version";
		openHome();
		settle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}
}
