/*
 * Stand-in for the statistics SDK, which no package registry serves: it keeps the calls the app
 * makes and sends nothing anywhere.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
	public static void initialize(Context context, String appId, String appKey, String channel) {
	}

	public static void recordPageStart(Context context, String pageName) {
	}

	public static void recordPageEnd() {
	}
}
