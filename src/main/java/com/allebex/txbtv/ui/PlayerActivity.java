/*
 * Full-screen player for a list of Video items passed in the Intent. onCreate reads the list, the
 * start index and the play mode. Every onResume calls init, which builds a new controller, wires
 * the listeners and plays mCurrentIndex. play either sets a direct URL, or for _leEnable items
 * first fetches a signed play URL asynchronously and starts from its decoded address. Completion
 * and the next/prev buttons move the index according to the PlayMode. onPause saves the position,
 * which the next start seeks to once. Direct plays also add a row to a history table capped at 15
 * rows.
 */
package com.allebex.txbtv.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.socialize.net.utils.Base64;
import com.allebex.txbtv.BaseActivity;
import com.allebex.txbtv.Constants;
import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;
import com.allebex.txbtv.mode.Video;
import com.allebex.txbtv.utils.DBHelper;
import com.allebex.txbtv.utils.HomeKeyEventBroadCastReceiver;
import com.allebex.txbtv.widget.video.ExMediaController;
import com.allebex.txbtv.widget.video.PlayMode;
import com.allebex.txbtv.widget.video.VideoView;

import common.AsyncRequest;
import common.MD5;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * showPause and hidePause are callbacks from VideoView; homeKeyAction has an empty body.
 */
public class PlayerActivity extends BaseActivity implements VideoView.VideoViewControl,HomeKeyEventBroadCastReceiver.HomeKeyControl {

	private ExMediaController mMediaController;
	private VideoView mVideoView;
	private ViewGroup mMediaControllerAnchor;
	private AudioManager audioManager;
	private ArrayList<Video> mPlaylist;
	private int mCurrentIndex;
	/**
	 * Computed once in onCreate. When true, next and previous call playAgain instead of moving the
	 * index.
	 */
	private boolean mIsPlaylistEmpty;
	HomeKeyEventBroadCastReceiver mHomeReceiver;
	private boolean mIsPlayingBeforePause;
	private PlayMode mCurrentMode;
	private LinearLayout mViewLoading;
	public LinearLayout mViewSwitchLoading;
	/**
	 * Playback position in milliseconds taken in onPause. Both start paths seek to it once, then
	 * reset it to 0.
	 */
	private int time;
	/**
	 * Static, so it is shared by all instances and rewritten from g_playmode by each onCreate.
	 */
	private static PlayMode DEFAULT_MODE = PlayMode.ORDER;
	public ImageView mPauseView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.layout_player_activity);
		
		findViewById();
		setListener();
		
		Log.e("playMode", "value" + TuxiaobeiApplication.g_playmode);
		if(TuxiaobeiApplication.g_playmode == 0){
			DEFAULT_MODE = PlayMode.ORDER;
		}else{
			DEFAULT_MODE = PlayMode.LOOP;
		}
		mCurrentMode = DEFAULT_MODE;
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		mPlaylist = (ArrayList<Video>) getIntent().getSerializableExtra("playList");
		Log.e("playList", "playList" + mPlaylist.size());
		// A missing extra gives 0, and a negative value is clamped to 0.
		mCurrentIndex = getIntent().getIntExtra("index", 0);
		if (mCurrentIndex < 0) {
			mCurrentIndex = 0;
		}
		mIsPlaylistEmpty = mPlaylist == null || mPlaylist.size() == 0;
		mHomeReceiver = new HomeKeyEventBroadCastReceiver();
		// Registered here and unregistered in onDestroy, so it spans the activity's whole life.
		registerReceiver(mHomeReceiver,  new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		mHomeReceiver.setHomeKeyAction(this);
		
	}
	
	@Override
	protected void onResume(){
		Log.e("come back", "come back");
		super.onResume();
		// Runs on every resume, including the first, so playback restarts at mCurrentIndex and
		// seeks to the position saved in onPause.
		this.init();
	}
	

	@Override
	protected void findViewById() {
		mMediaControllerAnchor = (ViewGroup) findViewById(R.id.media_controller_anchor);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mViewLoading = (LinearLayout) findViewById(R.id.view_loading);
		mPauseView = (ImageView) findViewById(R.id.view_pause);
		mPauseView.setVisibility(View.GONE);
		mViewSwitchLoading = (LinearLayout) findViewById(R.id.view_aloading);
	}

	@Override
	protected void setListener() {
	}
	
	@Override
	protected void init() {
		// A new controller is built on each init call and replaces the one from any earlier
		// resume.
		mMediaController = new ExMediaController(this);
		mMediaController.setAnchorView(mMediaControllerAnchor);
		mMediaController.setOnExtraControllListener(new ExMediaController.OnExtraControllListener() {

			@Override
			public void onPrev() {
				// Only the previous path shows the switch-loading view here; playNextInPlaylist
				// shows it itself.
				mViewSwitchLoading.setVisibility(View.VISIBLE);
				playPrevInPlaylist();
			}

			@Override
			public void onNext() {
				playNextInPlaylist();

			}

			@Override
			public void onModeChanged(PlayMode currentMode) {
				mCurrentMode = currentMode;
			}

			@Override
			public void onCollectRequested() {

			}
			
		});
		
		mVideoView.setMediaController(mMediaController);
		mVideoView.setVideoViewControl(this);
		// Once the video is prepared, the controller anchor is shown and the loading view hidden.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mMediaControllerAnchor.setVisibility(View.VISIBLE);
				mViewLoading.setVisibility(View.GONE);
			}
		});
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener and skip to the next item.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}

		});
		mVideoView.setOnNetworkListener(new VideoView.OnNetworkListener() {

			@Override
			public void onNetworkUnavailable() {

			}
		});
		// At the natural end of a video, ORDER moves to the next item and LOOP replays the same
		// one.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				playNextInPlaylist();
			}
		});
		mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
		// This is the start index on the first resume and the last played index after that.
		Video currentVideo = mPlaylist.get(mCurrentIndex);
		this.play(currentVideo);
	}
	
	private void playPrevInPlaylist() {
		if (!mIsPlaylistEmpty) {
			mCurrentIndex = getPrevIndex(mCurrentIndex, mPlaylist.size(), mCurrentMode);
			Video currentVideo = mPlaylist.get(mCurrentIndex);
			this.play(currentVideo);
		} else {
			this.playAgain();
		}
	}
	
	public void insertDB(Video video){
		ContentValues values = new ContentValues();
		values.put("title", video.getTitle());
		values.put("imageURL", video.getThumbnail());
		values.put("videoURL", video.getVideoURL());
		DBHelper dbHelper = new DBHelper(getApplicationContext());
        Cursor cursor = dbHelper.query("history");
        // Stored as a millisecond timestamp in String form.
        values.put("time", String.valueOf(System.currentTimeMillis()));
        // Under 15 rows the entry is inserted. Otherwise the first row is deleted by its _id
        // before this entry is inserted.
        if(cursor.getCount() < 15){
	        dbHelper.insert(values);
        }else{  
        	// History is full: drop the first entry
        	cursor.moveToFirst();
        	// Which row counts as first depends on the row order DBHelper.query returns.
        	int index = cursor.getColumnIndex("_id");
        	String _id = cursor.getString(index);
        	dbHelper.delById("history", _id);
        	dbHelper.insert(values);
        }
        Log.e("dbnum", "dbnum" + cursor.getCount());
        cursor.close();
        dbHelper.close();
	}

	
	private void play(Video video) {
		if (mVideoView != null) {
			// Stops the video that is still playing before a new source is set.
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();	// Stop last played video
			}
			// _leEnable items need a signed request to get their address. They start later, in the
			// async success callback, and that path writes no history row.
			if (video.getLeEnable()){
				String videoUrl = genRequestUrl(video.getTVLeCode());
				this.asyncRequestLetv(videoUrl);
			}else{
				String videoUrl = video.getVideoURL();
				Log.e("url", videoUrl);
				// The same order as the async path: beforeStart, set the path, seek once if a
				// position is saved, start, then take focus.
				mMediaController.beforeStart();
				mVideoView.setVideoPath(videoUrl);
				// time is the position in milliseconds captured in onPause, used once. A value of 0
				// starts from the beginning.
				if(time > 0){
					mVideoView.seekTo(time);
					time = 0;
				}
				mVideoView.start();
				mVideoView.setFocusable(true);
				this.insertDB(video);
			}
		}
	}
	
	
	
	/**
	 * Reused by genRequestUrl across calls and emptied with setLength(0) instead of being
	 * reallocated.
	 */
	StringBuilder digestStringBuilder;
	
	StringBuilder urlStringBuilder;
	
	/**
	 * Generate a signed request string
	 */
	private String genRequestUrl(String lecode) {
		// Time stamp
		long time = System.currentTimeMillis() / 1000;

		// Generated unencrypted string
		if (digestStringBuilder == null) {
			digestStringBuilder = new StringBuilder("");
		} else {
			digestStringBuilder.setLength(0);
		}
		// The local time is in seconds and shadows the field of the same name, so the saved resume
		// position is not touched. The ts and video values here must match those in the URL,
		// because the MD5 of this text becomes the sign parameter.
		digestStringBuilder.append("ts").append(time)
				.append("userLETV_USER_IDvideo").append(lecode)
				.append("vtypemp4LETV_SECRET_KEY");

		if (urlStringBuilder == null) {
			urlStringBuilder = new StringBuilder("");
		} else {
			urlStringBuilder.setLength(0);
		}
		urlStringBuilder.append("http://api.letvcloud.com/getplayurl.php?ts=").append(time)
				.append("&user=LETV_USER_ID&video=").append(lecode)
				.append("&vtype=mp4&sign=").append(MD5.stringToMD5(digestStringBuilder.toString()));

		return urlStringBuilder.toString();
	}
	
	private void asyncRequestLetv(String requestUrl) {
		AsyncRequest.getInstance().get(requestUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Playback starts only when the HTTP status equals RESPONSE_STATUS_CODE and
					// the JSON code is 0. Any other case, or a missing key that throws
					// JSONException, leaves the video unstarted.
					if (statusCode == Constants.RESPONSE_STATUS_CODE) {
						int code = response.getInt("code");
						if (code == 0) {
							String url = response.getJSONObject("data").getJSONObject("video_list").getJSONObject("video_2").getString("main_url");
							if (url != null && url.length() != 0) {
								// main_url is Base64 text. The decoded bytes become the stream
								// address, read with the platform default charset.
								String videoUrl_real = new String(Base64.decodeBase64(url));
								// mMediaController is created in init, so a response that arrives
								// before init has run does nothing.
								if (mMediaController != null) {
									mMediaController.beforeStart();
									Log.e("leshi url", videoUrl_real);
									mVideoView.setVideoPath(videoUrl_real);
									if(time > 0){
										mVideoView.seekTo(time);
										time = 0;
									}
									mVideoView.start();
									mVideoView.setFocusable(true);
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Replays mCurrentIndex without moving it, and does nothing when mPlaylist is null.
	 */
	private void playAgain() {
		if (mPlaylist != null) {
			Video currentVideo = mPlaylist.get(mCurrentIndex);
			this.play(currentVideo);
		}
	}
	
	private void playNextInPlaylist() {
		if (!mIsPlaylistEmpty) {
			mViewSwitchLoading.setVisibility(View.VISIBLE);  
			mCurrentIndex = getNextIndex(mCurrentIndex, mPlaylist.size(), mCurrentMode);
			Video currentVideo = mPlaylist.get(mCurrentIndex);
			this.play(currentVideo);
		} else {
			mViewSwitchLoading.setVisibility(View.VISIBLE); 
			this.playAgain();
		}
	}
	
	@SuppressWarnings("unused")
	private boolean playIndex(int index) {
		mCurrentIndex = index;
		Video video = mPlaylist.get(mCurrentIndex);
		this.play(video);
		return true;
	}

	/**
	 * ORDER steps back, stopping at 0. LOOP returns the current index, so "previous" replays the
	 * same item.
	 */
	private int getPrevIndex(int currentIndex, int total, PlayMode mode) {
		int prevIndex = 0;
		switch (mode) {
		case ORDER:
			// With currentIndex 3 this gives 2. With 1 or 0 it gives 0, because 0 is not greater
			// than 0.
			if (currentIndex - 1 > 0) {
				prevIndex = currentIndex - 1;
			} else {
				prevIndex = 0;
			}
			break;
		case LOOP:
			prevIndex = currentIndex;
			break;
		}
		return prevIndex;
	}

	/**
	 * ORDER wraps around with modulo: with total 5, index 4 gives (4 + 1) % 5 = 0 and index 2
	 * gives 3. LOOP keeps the current index. total is non-zero here because the caller checks
	 * mIsPlaylistEmpty first.
	 */
	private int getNextIndex(int currentIndex, int total, PlayMode mode) {
		int nextIndex = 0;
		switch (mode) {
		case LOOP:
			nextIndex = currentIndex;
			break;
		case ORDER:
			nextIndex = (currentIndex + 1) % total;
			break;
		}
		return nextIndex;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Volume keys change the music stream directly, show the system volume UI, play a feedback
		// sound and are consumed. Every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved so that the init call in the next onResume resumes playback from this position.
		time = mVideoView.getCurrentPosition();
		if (mVideoView != null) {
			mIsPlayingBeforePause = mVideoView.isPlaying();
			mVideoView.pause(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mHomeReceiver);
		if (mVideoView != null) {
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
		}
	}

	@Override
	public void showPause() {
		mPauseView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hidePause() {
		mPauseView.setVisibility(View.GONE);
		// Also hides the switch-loading view that next and previous show.
		mViewSwitchLoading.setVisibility(View.GONE); 
	}

	@Override
	public void homeKeyAction() {
	}

}
