/*
 * Home screen of the app. Six buttons open contentsTable, each with its own content type, and
 * search, history and settings open their own activities. Buttons that lead to network content
 * check connectivity first and show an alert instead when it is missing. While the screen is in
 * front, a broadcast receiver redraws the wifi icon on wifi state changes; it is registered in
 * onResume and removed in onPause. onCreate also starts an update check and configures analytics,
 * whose page and session tracking is bracketed by onResume and onPause.
 */
package activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.utils.netTools;

import common.CheckUpdate;

public class homeActivity extends Activity implements View.OnClickListener {
	private ImageButton m_imgBtSong;
	private ImageButton m_imgBtStory;
	private ImageButton m_imgBtPoetry;
	
	private ImageButton m_imgBtSongTopics;
	private ImageButton m_imgBtStoryTopics;
	private ImageButton m_imgBtPoetryTopics;
	
	private ImageButton m_history;
	private ImageButton m_setting;
	private ImageButton m_search;
	
	private ImageView wifi_image;
	public IntentFilter wifiIntentFilter;
	/**
	 * Registered only between onResume and onPause, so wifi_image changes only while this screen
	 * is in front.
	 */
	private BroadcastReceiver wifiIntentReceiver = new BroadcastReceiver() {  
        @Override  
		public
        void onReceive(Context context, Intent intent)  
        {  
            // Every state sets the same drawable and level.
            int status = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLING);  
  
            // A missing state extra reads as DISABLING. The state only picks a branch; the level
            // comes from the current connection.
            WifiManager wifi_service =(WifiManager)getSystemService(WIFI_SERVICE);
            WifiInfo wifiinfo= wifi_service.getConnectionInfo();
            
            // RSSI is a negative dBm reading, so -60 becomes level 60, which is then passed to
            // setImageLevel.
            int level = Math.abs(wifiinfo.getRssi());
            
            Log.e("wifi level", "wifi+"+level);
            
            switch(status)
            {
            case WifiManager.WIFI_STATE_DISABLED:
                wifi_image.setImageResource(R.drawable.wifi_sel);
                wifi_image.setImageLevel(level);
                
                break;
            case WifiManager.WIFI_STATE_DISABLING:
            	wifi_image.setImageResource(R.drawable.wifi_sel);
            	wifi_image.setImageLevel(level);
                break;
            case WifiManager.WIFI_STATE_ENABLED:
            	wifi_image.setImageResource(R.drawable.wifi_sel);
            	wifi_image.setImageLevel(level);
                break;
            case WifiManager.WIFI_STATE_ENABLING:
            	wifi_image.setImageResource(R.drawable.wifi_sel);
            	wifi_image.setImageLevel(level);
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
            	wifi_image.setImageResource(R.drawable.wifi_sel);
            	wifi_image.setImageLevel(level);
                break;
            default:
                break;
            }  
        }  
    };  
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_home_activity);
		
		m_imgBtSong = (ImageButton) this.findViewById(R.id.hItemSong);
		m_imgBtSong.setOnClickListener(this);
		
		m_imgBtStory = (ImageButton) this.findViewById(R.id.hItemStory);
		m_imgBtStory.setOnClickListener(this);
		
		m_imgBtPoetry = (ImageButton) this.findViewById(R.id.hItemPoetry);
		m_imgBtPoetry.setOnClickListener(this);
		
		m_imgBtSongTopics = (ImageButton) this.findViewById(R.id.hItemSongs);
		m_imgBtSongTopics.setOnClickListener(this);
		
		m_imgBtStoryTopics = (ImageButton) this.findViewById(R.id.hItemStorys);
		m_imgBtStoryTopics.setOnClickListener(this);
		
		m_imgBtPoetryTopics = (ImageButton) this.findViewById(R.id.hItemPoetrys);
		m_imgBtPoetryTopics.setOnClickListener(this);
		
		m_search = (ImageButton)this.findViewById(R.id.hItemSearch);
		m_search.setOnClickListener(this);
		
		m_history = (ImageButton)this.findViewById(R.id.hItemHistory);
		m_history.setOnClickListener(this);
		
		wifi_image = (ImageView)this.findViewById(R.id.wifi);
		
		m_setting = (ImageButton)this.findViewById(R.id.hItemSet);
		m_setting.setOnClickListener(this);
		
		// Only builds the filter; the receiver is attached in onResume.
		initwifi();
		
	    // Starts the update check once each time the home screen is created.
	    CheckUpdate checkUpdate = new CheckUpdate(this);  
	    checkUpdate.checkUpdate();      
	    
	    analytics();
		
	}
	
	/**
	 * Runs once from onCreate. Session timing itself comes from the onResume and onPause calls.
	 */
	private void analytics() {
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this);
		
	}
	
	private void initwifi(){
		wifiIntentFilter = new IntentFilter();  
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);  
	}
	
	/**
	 * Every content category opens the same contentsTable screen. Only the contentType extra
	 * differs, and no vid is sent.
	 */
	private void startNewActivity(int type) {
		Intent intent = new Intent();
		intent.setClass(homeActivity.this,contentsTable.class);
		intent.putExtra("contentType", type);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		// Content, topic and search buttons need the network, so they stop here with an alert when
		// none is available. History and settings open without the check.
		if(v.getId() == m_imgBtSong.getId() || v.getId() == m_imgBtStory.getId() || v.getId() == m_imgBtPoetry.getId() ||
				v.getId() == m_imgBtStoryTopics.getId() || v.getId() == m_imgBtSongTopics.getId() || v.getId() == m_imgBtPoetryTopics.getId() ||
				v.getId() == m_search.getId()){
			boolean status = netTools.isNetworkAvailable(homeActivity.this);
			if(!status) {
				networkError();
				return;
				}
		}

		if(v.getId() == m_imgBtSong.getId()) {
			startNewActivity(TuxiaobeiApplication.SONG);
		}
		else if(v.getId() == m_imgBtStory.getId()) {
			startNewActivity(TuxiaobeiApplication.STORY);
		}
		else if(v.getId() == m_imgBtPoetry.getId()) {
			startNewActivity(TuxiaobeiApplication.POETRY);
		}
		else if(v.getId() == m_imgBtSongTopics.getId()) {
			startNewActivity(TuxiaobeiApplication.SONGSER);
		}
		else if(v.getId() == m_imgBtStoryTopics.getId()) {
			startNewActivity(TuxiaobeiApplication.STORYSER);
		}
		else if(v.getId() == m_imgBtPoetryTopics.getId()) {
			startNewActivity(TuxiaobeiApplication.POETRYSER);
		}
		else if(v.getId() == m_search.getId()) {
			Intent intent = new Intent();
			intent.setClass(homeActivity.this,searchActivity.class);
			startActivity(intent);
		}
		else if(v.getId() == m_history.getId()) {
			Intent intent = new Intent();
			intent.setClass(homeActivity.this,historyActivity.class);
			startActivity(intent);
		}
		
		else if(v.getId() == m_setting.getId()) {
			Intent intent = new Intent();
			intent.setClass(homeActivity.this,settingActivity.class);
			startActivity(intent);
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
        // Paired with the unregister in onPause. The two must stay balanced, because unregistering
        // a receiver that is not registered throws.
        registerReceiver(wifiIntentReceiver, wifiIntentFilter);
        // Page timing for both analytics SDKs begins here and ends in onPause.
        MiStatInterface.recordPageStart(this,"MainActivity");
        MobclickAgent.onResume(this);
	}  
	
	  @Override  
	    protected void onPause() {  
	        super.onPause();  
	        unregisterReceiver(wifiIntentReceiver);
	        MiStatInterface.recordPageEnd();
			MobclickAgent.onPause(this);
	    } 
	
	   /**
	    * Shows a dialog whose only button just closes it. The click that triggered it is dropped.
	    */
	   private void networkError() { 
		new AlertDialog.Builder(this) 
				.setTitle("网络异常") 
				.setMessage("网络出现异常，请检查").setPositiveButton("确定", null) 
				.show(); }
	
}
