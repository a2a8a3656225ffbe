/*
 * Turns close-system-dialogs broadcasts into a home-key callback for whatever HomeKeyControl was
 * set last.
 */
package com.allebex.txbtv.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS and tells its HomeKeyControl when the home key caused it.
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
	private static final String SYSTEM_REASON = "reason";
	private static final String SYSTEM_HOME_KEY = "homekey";
	private HomeKeyControl mHomeKeyControl;

	public interface HomeKeyControl {
		void homeKeyAction();
	}

	public void setHomeKeyAction(HomeKeyControl control) {
		mHomeKeyControl = control;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing or different reason extra is ignored, as is any broadcast that arrives before
		// setHomeKeyAction has given a control.
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
				&& SYSTEM_HOME_KEY.equals(intent.getStringExtra(SYSTEM_REASON)) && mHomeKeyControl != null) {
			mHomeKeyControl.homeKeyAction();
		}
	}
}
