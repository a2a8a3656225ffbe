/*
 * Requires every subclass to implement three hooks, for view lookup, listener setup and
 * initialisation; nothing here calls them.
 */
package com.allebex.txbtv;

import android.app.Activity;
import android.content.Context;

/**
 *  Abstract class of the activity
 */
public abstract class BaseActivity extends Activity {
	protected abstract void findViewById();
	protected abstract void setListener();
	protected abstract void init();
	private Context mContext = BaseActivity.this;
}
