/*
 * Returns one shared folder for cached images, created on first use: under the external storage
 * root when that is mounted, otherwise the app's internal cache.
 */
package com.allebex.txbtv.utils;

import android.content.Context;
import android.os.Environment;

import com.allebex.txbtv.Constants;

import java.io.File;

public class FileHelper {
	private static FileHelper mInstance;
	private Context mContext;

	private FileHelper(Context context) {
		// Only the application context is kept, so the static instance does not hold on to the
		// Activity that first asked for it.
		mContext = context.getApplicationContext();
	}

	public static synchronized FileHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new FileHelper(context);
		}
		return mInstance;
	}

	/** The image cache folder: on external storage when mounted, else the app's own cache. */
	public File getCacheDir() {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = new File(Environment.getExternalStorageDirectory(), Constants.CACHE_DIRECTORY);
		} else {
			dir = mContext.getCacheDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
