package com.allebex.txbtv.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class Tools {
	private Context mContext;

	public Tools(Context context) {
		mContext = context;
	}

	/** The installed package's versionCode as text, empty when it is not installed. */
	public String getAppVersion(String packageName) {
		try {
			return String.valueOf(mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
