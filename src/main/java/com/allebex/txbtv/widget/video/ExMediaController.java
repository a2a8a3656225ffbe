/*
 * setAnchorView puts a progress bar into the anchor, and while that bar is attached a main-thread
 * runnable copies the VideoView's duration and position into it every second.
 * VideoView.setMediaController links the two, and VideoView offers each key press here first;
 * handled keys return true, others fall back to the view's own handling. The current play mode
 * lives here and is reported through the listener whenever it changes.
 */
package com.allebex.txbtv.widget.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.allebex.txbtv.R;
import com.allebex.txbtv.TuxiaobeiApplication;

/**
 * Control bar of the player: shows the progress of the playing item and turns the remote's keys
 * into play/pause, previous, next and play mode changes.
 */
public class ExMediaController {

	public interface OnExtraControllListener {
		void onPrev();
		void onNext();
		void onModeChanged(PlayMode mode);
		void onCollectRequested();
	}

	private static final int PROGRESS_INTERVAL = 1000;

	private Context mContext;
	private VideoView mVideoView;
	private SeekBar mSeekBar;
	private PlayMode mMode;
	private OnExtraControllListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private Runnable mProgressRunnable = new Runnable() {

		@Override
		public void run() {
			if (mVideoView != null && mSeekBar != null && mVideoView.isPlaying()) {
				mSeekBar.setMax(mVideoView.getDuration());
				mSeekBar.setProgress(mVideoView.getCurrentPosition());
			}
			// Reposts itself even while paused, so progress resumes without a restart; only
			// detaching the bar stops the chain.
			mHandler.postDelayed(this, PROGRESS_INTERVAL);
		}
	};

	public ExMediaController(Context context) {
		mContext = context;
		// Any stored value other than 0 starts the controller in LOOP.
		mMode = TuxiaobeiApplication.g_playmode == 0 ? PlayMode.ORDER : PlayMode.LOOP;
	}

	void setVideoView(VideoView videoView) {
		mVideoView = videoView;
	}

	public void setAnchorView(ViewGroup anchor) {
		// Any earlier bar or other child of the anchor is removed, so calling this twice still
		// leaves a single bar.
		anchor.removeAllViews();
		View bar = LayoutInflater.from(mContext).inflate(R.layout.mediacontroller, anchor, false);
		// The bar only shows progress: keep focus, and so the keys, on the VideoView.
		if (bar instanceof ViewGroup) {
			((ViewGroup) bar).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		}
		mSeekBar = (SeekBar) bar.findViewById(R.id.videoSeekBar);
		mSeekBar.setFocusable(false);
		bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {
				// Removing first keeps a reattached bar from running two update chains at once.
				mHandler.removeCallbacks(mProgressRunnable);
				mHandler.post(mProgressRunnable);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				mHandler.removeCallbacks(mProgressRunnable);
			}
		});
		anchor.addView(bar);
	}

	public void setOnExtraControllListener(OnExtraControllListener listener) {
		mListener = listener;
	}

	public void beforeStart() {
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (mVideoView != null) {
				if (mVideoView.isPlaying()) {
					mVideoView.pause(true);
				} else {
					mVideoView.start();
				}
			}
			// Consumed even without a VideoView, so the key never reaches the view's default
			// handling.
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			if (mListener != null) {
				mListener.onPrev();
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			if (mListener != null) {
				mListener.onNext();
			}
			return true;
		case KeyEvent.KEYCODE_MENU:
			// Each menu press flips the mode, ORDER to LOOP or LOOP to ORDER, and the listener
			// receives the new value.
			mMode = mMode == PlayMode.ORDER ? PlayMode.LOOP : PlayMode.ORDER;
			if (mListener != null) {
				mListener.onModeChanged(mMode);
			}
			return true;
		default:
			return false;
		}
	}
}
