/*
 * Sets up shared state when the app process starts. onCreate configures the ImageLoader singleton,
 * then loads the stored play mode into the static g_playmode, then starts the statistics SDK.
 * These statics are shared by every component in the process, and PlayerActivity reads g_playmode
 * when it is created. The category codes and the three video maps are plain statics with no logic
 * in this class.
 */
package com.allebex.txbtv;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.utils.DBHelper;
import com.allebex.txbtv.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TuxiaobeiApplication extends Application {
	/**
	 * Nine category codes, 1 to 9, in three groups of three: the base kinds, their SER forms and
	 * their SERDETAIL forms.
	 */
	public static final int SONG = 1;
	public static final int STORY =2;
	public static final int POETRY = 3;
	public static final int SONGSER = 4;   	
	public static final int STORYSER = 5;    	
	public static final int POETRYSER = 6;
	public static final int SONGSERDETAIL = 7;   	
	public static final int STORYSERDETAIL = 8;    	
	public static final int POETRYSERDETAIL = 9;    	
	
	public static final String  MY_XIAOMI_ID = "YOUR_XIAOMI_APP_ID";
	public static final String  MY_XIAOMI_KEY = "YOUR_XIAOMI_APP_KEY";
	public static final String  MY_XIAOMI_CHANNEL = "xiaomi_tv_store";

	public static Map<String, ArrayList<Video>> g_songList = new HashMap<String, ArrayList<Video>>();
	public static Map<String, ArrayList<Video>> g_storyList = new HashMap<String, ArrayList<Video>>();
	public static Map<String, ArrayList<Video>> g_poetryList = new HashMap<String, ArrayList<Video>>();
	/**
	 * Stored play mode reduced to 0 or 1, and left at 0 when no row is stored.
	 */
	public static int g_playmode = 0;
	public static final boolean DEVELOPER_MODE = false;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {	
		super.onCreate();
		
		initImageLoader(getApplicationContext());
		
		set_playMode();
		
		MiStatInterface.initialize(this,MY_XIAOMI_ID, MY_XIAOMI_KEY, MY_XIAOMI_CHANNEL);
	}


	
	/**
	 * Reads the playmode column from the first row only. Any non-zero value becomes 1, so a stored
	 * 2 also gives 1. On an empty cursor g_playmode keeps its current value. The cursor is closed
	 * before the helper.
	 */
	public void set_playMode(){
		DBHelper dbHelper = new DBHelper(getApplicationContext());
		Cursor cursor = dbHelper.queryPlayMode("playmode");
		if(cursor.getCount() >0 && cursor.moveToFirst()){
			int index = cursor.getColumnIndex("playmode");
			int value = cursor.getInt(index);
			if(value == 0){
				g_playmode  = 0;
			}else{
				g_playmode = 1;
			}
		}
		cursor.close();
		dbHelper.close();
	}
	

	
	/**
	 * Must run before any other ImageLoader.getInstance() use, so onCreate calls it first. Worker
	 * threads run at priority 3 (NORM_PRIORITY 5 minus 2). The disk cache cap is 50 * 1024 * 1024
	 * = 52,428,800 bytes. Files are named by an MD5 of the URI, and LIFO order serves the newest
	 * request first.
	 */
	public static void initImageLoader(Context context) {
		File cacheDir = FileHelper.getInstance(context).getCacheDir();
		DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheOnDisc(true).build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().defaultDisplayImageOptions(displayOptions)
				.build();
		ImageLoader.getInstance().init(config);
	}

}
