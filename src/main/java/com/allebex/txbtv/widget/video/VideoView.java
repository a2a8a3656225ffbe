/*
 * Plays one item per MediaPlayer: setVideoPath releases any previous player, builds a new one
 * wired to this view's internal listeners and prepares it asynchronously. The internal listeners
 * record readiness and then forward to the listeners callers set, while the surface callback
 * attaches or detaches the display as the surface comes and goes, so a path set before the surface
 * exists still gets a picture. Position, duration and playing state read as zero or false until
 * the item is prepared, and key presses go to the attached ExMediaController before the view's own
 * handling.
 */
package com.allebex.txbtv.widget.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.allebex.txbtv.utils.netTools;

import java.io.IOException;

/**
 * Surface that plays one item at a time through a MediaPlayer. start() and seekTo() called before
 * the item is prepared are kept and done once it is.
 */
public class VideoView extends SurfaceView {

	public interface VideoViewControl {
		void showPause();
		void hidePause();
	}

	public interface OnNetworkListener {
		void onNetworkUnavailable();
	}

	private MediaPlayer mPlayer;
	private SurfaceHolder mHolder;
	private boolean mPrepared;
	private boolean mStartWhenPrepared;
	/**
	 * Pending seek position in milliseconds; 0 means none, so a seek to 0 requested before
	 * preparing is simply not done.
	 */
	private int mSeekWhenPrepared;

	private ExMediaController mMediaController;
	private VideoViewControl mControl;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnNetworkListener mOnNetworkListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(mSurfaceCallback);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(mSurfaceCallback);
	}

	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			mHolder = holder;
			if (mPlayer != null) {
				mPlayer.setDisplay(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mHolder = null;
			if (mPlayer != null) {
				mPlayer.setDisplay(null);
			}
		}
	};

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// The caller's listener runs before the pending seek and start are applied.
			mPrepared = true;
			if (mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(mp);
			}
			// Example: seekTo(30000) and start() before preparing leave 30000 and the start flag;
			// here the player seeks to 30000, the pending value is cleared and playback begins.
			if (mSeekWhenPrepared > 0) {
				mp.seekTo(mSeekWhenPrepared);
			}
			mSeekWhenPrepared = 0;
			if (mStartWhenPrepared) {
				mStartWhenPrepared = false;
				mp.start();
			}
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			return handleError(mp, what, extra);
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(mp);
			}
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mBufferingListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	private boolean handleError(MediaPlayer mp, int what, int extra) {
		// Clearing both flags makes isPlaying, position and duration report idle values and drops
		// any start still waiting.
		mPrepared = false;
		mStartWhenPrepared = false;
		// The network listener hears of an error only when no connection is active, and it runs
		// before the caller's error listener.
		if (!netTools.isNetworkAvailable(getContext()) && mOnNetworkListener != null) {
			mOnNetworkListener.onNetworkUnavailable();
		}
		if (mOnErrorListener != null) {
			return mOnErrorListener.onError(mp, what, extra);
		}
		// Handled: returning false would make the player report a completion.
		return true;
	}

	public void setMediaController(ExMediaController controller) {
		mMediaController = controller;
		if (controller != null) {
			controller.setVideoView(this);
		}
	}

	public void setVideoViewControl(VideoViewControl control) {
		mControl = control;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnNetworkListener(OnNetworkListener l) {
		mOnNetworkListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setVideoPath(String path) {
		// release() also clears pending start and seek, so start() or seekTo() must come after
		// this call to take effect.
		release();
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(mPreparedListener);
		mPlayer.setOnErrorListener(mErrorListener);
		mPlayer.setOnCompletionListener(mCompletionListener);
		mPlayer.setOnBufferingUpdateListener(mBufferingListener);
		try {
			mPlayer.setDataSource(path);
			// With no surface yet, the display is attached later in surfaceCreated.
			if (mHolder != null) {
				mPlayer.setDisplay(mHolder);
			}
			mPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			e.printStackTrace();
			// A failing data source goes through the same path as a player error, so callers see
			// it on their error listener.
			handleError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void start() {
		if (mControl != null) {
			mControl.hidePause();
		}
		// Before preparing, or with no player at all, the start is only remembered.
		if (mPrepared) {
			mPlayer.start();
		} else {
			mStartWhenPrepared = true;
		}
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mPlayer.seekTo(msec);
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public void pause(boolean showPauseImage) {
		// A start still waiting for the prepare is dropped too.
		mStartWhenPrepared = false;
		if (isPlaying()) {
			mPlayer.pause();
		}
		if (showPauseImage && mControl != null) {
			mControl.showPause();
		}
	}

	public boolean isPlaying() {
		// mPrepared is checked first because release() nulls mPlayer and clears mPrepared
		// together, so a released or missing player is never touched.
		return mPrepared && mPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	public void stopPlayback() {
		// An item still preparing is released without calling stop().
		if (mPrepared) {
			mPlayer.stop();
		}
		release();
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (mMediaController != null && mMediaController.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
