/*
 * A LinearLayout that acts as a media control bar: once inflated, it looks up its buttons, seek
 * bar and time labels by id, wires them to an AlvavexMediaPlayer and keeps them in step with
 * playback. A handler loop re-posts a SHOW_PROGRESS message about once per playback second, and
 * each run calls setProgress to move the seek bar and refresh the time text. Dragging the seek bar
 * stops that loop, and releasing it restarts it. The host sets the player, the play/pause and
 * prev/next listeners and seek-button visibility. The rewind, fast-forward and default play/pause
 * handlers call the player directly, so a player should be set before they are clicked.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.utils.AlvavexMediaPlayer;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class AlvavexMediaControllerView extends LinearLayout {
	/**
	 * Backing buffer for mFormatter; stringForTime clears it before each format, so both are
	 * reused on every tick. They exist only after initControllerView.
	 */
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	private static final int SHOW_PROGRESS = 1;
	
	/**
	 * Holds the view only through a WeakReference, so queued delayed messages do not keep the view
	 * reachable; once the view is collected, handleMessage drops the message and the loop stops.
	 */
	private final ProgressHandler mHandler = new ProgressHandler(this);
	
	private static final class ProgressHandler extends Handler {
		WeakReference<AlvavexMediaControllerView> viewRef;

		public ProgressHandler(AlvavexMediaControllerView view) {
			viewRef = new WeakReference<AlvavexMediaControllerView>(view);
		}

		@Override
		public final void handleMessage(Message msg) {
			AlvavexMediaControllerView view = viewRef.get();
			if (view == null) {
				return;
			}

			int count = 0;
			switch (msg.what) {
			case SHOW_PROGRESS:
				count = view.setProgress();
				// While the user drags, the loop is not rescheduled; onStopTrackingTouch restarts
				// it with a fresh message.
				if (!view.mDragging) {
					msg = obtainMessage(SHOW_PROGRESS);
					// count is the playback position in ms, so the next tick lands near the next
					// whole second: at 12,340 ms the delay is 1000 - 340 = 660 ms. With no player
					// or while dragging, setProgress returns 0 and the delay is a full 1000 ms.
					sendMessageDelayed(msg, 1000 - (count % 1000));
				}
				break;
			}
		}
	}
	/** The mediaplayer which we want to manage **/
	private AlvavexMediaPlayer mPlayer;
	/**
	 * Contains the currently showing media info, like the progress time and the
	 * total time.
	 **/
	private ViewGroup mCurrentMediaInfo;
	private Button mPlayPauseButton;
	private Button mNextButton;
	private Button mPrevButton;
	private Button mFfwdButton;
	private Button mRewButton;
	private SeekBar mSeekBar;
	private TextView mEndTime, mCurrentTime;
	/**
	 * True between onStartTrackingTouch and onStopTrackingTouch; setProgress skips updates then,
	 * so the thumb is not moved under the user's finger.
	 */
	private boolean mDragging;
	/**
	 * Set once setPrevNextListeners runs, so initControllerView keeps the next/prev buttons
	 * visible instead of hiding them.
	 */
	private boolean mListenersSet;
	private View.OnClickListener mNextListener, mPrevListener;
	/**
	 * Default play/pause action, which toggles playback; setPlayPauseButtonListener replaces it.
	 */
	private OnClickListener mPlayPauseListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			doPauseResume();
		}
	};

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {

			long newposition = 0;
			if (mPlayer != null) {
				long duration = mPlayer.getDuration();
				// The bar's max is 1000, so progress is per-mille of the duration: with a 200,000
				// ms duration, progress 250 gives 50,000 ms. The long arithmetic avoids int
				// overflow on long media. Without a player, the label shows 0.
				newposition = (duration * progress) / 1000L;

				// setProgress also fires this callback, so only user moves may seek; otherwise
				// each tick would seek to where playback already is.
				if (fromuser) {
					mPlayer.seekTo((int) newposition);
				}
			}
			if (mCurrentTime != null) {
				mCurrentTime.setText(stringForTime((int) newposition));
			}

		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
			updatePausePlay();
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};
	private View.OnClickListener mRewListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int pos = mPlayer.getCurrentPosition();
			// Jumps 5 s back, then refreshes the bar at once instead of waiting for the next tick.
			mPlayer.seekTo(pos - 5000);
			setProgress();
		}
	};

	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int pos = mPlayer.getCurrentPosition();
			// Jumps 15 s forward, refreshing the bar right away.
			mPlayer.seekTo(pos + 15000);
			setProgress();
		}
	};
	
	/**
	 * Both default to false, so seek buttons and media info stay hidden unless changed;
	 * mShowMediaInfo is read only in initControllerView.
	 */
	private boolean mShowSeekingButtons = false;
	private boolean mShowMediaInfo = false;

	public AlvavexMediaControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views exist only after inflation, so all lookups and listener wiring happen here.
		initControllerView();
	}

	/**
	 * Set the {@link AlvavexMediaPlayer} controlled by this view.
	 * 
	 * @param player the player to control
	 */
	public void setMediaPlayer(AlvavexMediaPlayer player) {
		mPlayer = player;
		updatePausePlay();
	}

	/**
	 * Force the {@link AlvavexMediaControllerView} to immediately update its
	 * state.
	 */
	public void forceUpdate() {
		updatePausePlay();
		setProgress();
	}

	protected void initControllerView() {
		/* the CurrentMediaInfo Layout */
		mCurrentMediaInfo = (ViewGroup) findViewById(R.id.mediaController_CurrentItemInfo);
		// Each child is optional; a layout can leave any of them out, and the null checks skip it.
		if (mCurrentMediaInfo != null)
			mCurrentMediaInfo.setVisibility(mShowMediaInfo ? View.VISIBLE
					: View.GONE);

		/* the Play/Pause Button Layout */
		mPlayPauseButton = (Button) findViewById(R.id.mediaController_playPause_button);
		if (mPlayPauseButton != null) {
			mPlayPauseButton.requestFocus();
			mPlayPauseButton.setOnClickListener(mPlayPauseListener);
		}

		/* the FastForward Button Layout */
		mFfwdButton = (Button) findViewById(R.id.mediaController_fastForward_button);
		if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mFfwdListener);
			mFfwdButton.setVisibility(mShowSeekingButtons ? View.VISIBLE
					: View.GONE);
			// Without a player yet, the enabled state stays as is; updatePausePlay sets it later
			// if the seek buttons are shown.
			if (mPlayer != null) {
				mFfwdButton.setEnabled(mPlayer.canSeekForward());
			}
		}

		/* the Rewind Button Layout */
		mRewButton = (Button) findViewById(R.id.mediaController_rewind_button);
		if (mRewButton != null) {
			mRewButton.setOnClickListener(mRewListener);
			mRewButton.setVisibility(mShowSeekingButtons ? View.VISIBLE
					: View.GONE);
			if (mPlayer != null) {
				mRewButton.setEnabled(mPlayer.canSeekBackward());
			}
		}

		/* the Next Button Layout */
		mNextButton = (Button) findViewById(R.id.mediaController_next_button);
		// Next/prev stay hidden until a caller supplies listeners through setPrevNextListeners.
		if (mNextButton != null && !mListenersSet) {
			mNextButton.setVisibility(View.GONE);
		}

		/* the Previous Button Layout */
		mPrevButton = (Button) findViewById(R.id.mediaController_previous_button);
		if (mPrevButton != null && !mListenersSet) {
			mPrevButton.setVisibility(View.GONE);
		}
		
		/* the SeekBar Layout */
		mSeekBar = (SeekBar) findViewById(R.id.mediaController_seekBar);
		if (mSeekBar != null) {
			mSeekBar.setOnSeekBarChangeListener(mSeekListener);
			// A max of 1000 gives per-mille resolution, which onProgressChanged and setProgress
			// both rely on.
			mSeekBar.setMax(1000);
		}

		/* the EndTime TextView Layout */
		mEndTime = (TextView) findViewById(R.id.mediaController_totalTime);
		/* the CurrentTime TextView Layout */
		mCurrentTime = (TextView) findViewById(R.id.mediaController_elapsedTime);

		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		// Starts the progress loop; it keeps ticking every second even before a player is set.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);

		// Applies any prev/next listeners set before inflation; a null listener leaves its button
		// disabled.
		installPrevNextListeners();
	}

	/**
	 * Splits ms into h/m/s: 3,725,000 ms gives 1:02:05, and 65,000 ms gives 01:05. The Formatter
	 * appends to mFormatBuilder, so the builder is emptied first.
	 */
	private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

	/**
	 * Set the current time of the currently playing media item 
	 * 
	 * @return the current time
	 */
	private int setProgress() {
		// Returning 0 makes the handler wait a full second before the next tick.
		if (mPlayer == null || mDragging) {
			return 0;
		}
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		if (mSeekBar != null) {
			// A duration of zero or less leaves the thumb where it is and also avoids dividing by
			// zero.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				mSeekBar.setProgress((int) pos);
			}
			int percent = mPlayer.getBufferPercentage();
			// Buffer percentage 0–100 is scaled to the bar's 0–1000 range.
			mSeekBar.setSecondaryProgress(percent * 10);
		}

		if (mEndTime != null)
			mEndTime.setText(stringForTime(duration));
		if (mCurrentTime != null)
			mCurrentTime.setText(stringForTime(position));

		return position;
	}

	/**
	 * Toggle the play and pause button
	 */
	private void updatePausePlay() {
		if (mPlayPauseButton == null || mPlayer == null) {
			return;
		}

		if (mPlayer.isPlaying()) {
			mPlayPauseButton.setBackgroundResource(R.drawable.ic_media_pause);
		} else {
			mPlayPauseButton.setBackgroundResource(R.drawable.ic_media_play);

		}
		if (mShowSeekingButtons) {
			if (mFfwdButton != null && mRewButton != null) {
				mFfwdButton.setEnabled(mPlayer.canSeekForward());
				mRewButton.setEnabled(mPlayer.canSeekBackward());
			}
		}
	}
	
	/**
	 * Start playing if the mediaplayer is currently paused  
	 * Pause the player if it is currently playing
	 */
	public void doPauseResume() {
		// Needs a non-null player; the button icon is refreshed afterwards to match the new state.
		if (mPlayer.isPlaying())
			mPlayer.pause();
		else
			mPlayer.start();
		updatePausePlay();
	}

	/**
	 * Install listeners for the next and previous buttons
	 */
	private void installPrevNextListeners() {
		if (mNextButton != null) {
			mNextButton.setOnClickListener(mNextListener);
			// A null listener disables the button rather than leaving it clickable with no action.
			mNextButton.setEnabled(mNextListener != null);
		}

		if (mPrevButton != null) {
			mPrevButton.setOnClickListener(mPrevListener);
			mPrevButton.setEnabled(mPrevListener != null);
		}
	}

	private void installPlayListeners() {
		if (mPlayPauseButton != null) {
			mPlayPauseButton.setOnClickListener(mPlayPauseListener);
			mPlayPauseButton.setEnabled(mPlayPauseListener != null);
		}
	}
	
	/**
	 * Set the next and previous click listeners for the buttons
	 * 
	 * @param next the listener for the next button
	 * @param prev the listener for the prev button
	 */
	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		// May run before or after inflation; if before, the buttons are still null and
		// initControllerView installs the stored listeners and keeps the buttons visible.
		mNextListener = next;
		mPrevListener = prev;
		mListenersSet = true;

		installPrevNextListeners();

		if (mNextButton != null) {
			mNextButton.setVisibility(View.VISIBLE);
		}
		if (mPrevButton != null) {
			mPrevButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the play/pause button click-listener for the button
	 * 
	 * @param listener the listener for the play/pause button
	 */
	public void setPlayPauseButtonListener(View.OnClickListener listener) {
		// Replaces the default toggle; a null listener disables the button. If called before
		// inflation, initControllerView installs this listener instead of the default.
		mPlayPauseListener = listener;

		installPlayListeners();

		if (mPlayPauseButton != null) {
			mPlayPauseButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets whether the mediacontroller should also display the seek buttons
	 * 
	 * @param showSeeking
	 *            the value to show the seek buttons
	 */
	public void setShowSeekingButtons(boolean showSeeking) {
		// Returns early when the value is unchanged, so repeated calls do not touch the views.
		if (mShowSeekingButtons == showSeeking) {
			return;
		}
		mShowSeekingButtons = showSeeking;
		if (mFfwdButton != null) {
			mFfwdButton.setVisibility(mShowSeekingButtons ? View.VISIBLE
					: View.GONE);
			if (mPlayer != null)
				mFfwdButton.setEnabled(mPlayer.canSeekForward());
		}

		if (mRewButton != null) {
			mRewButton.setVisibility(mShowSeekingButtons ? View.VISIBLE
					: View.GONE);
			if (mPlayer != null) 
				mRewButton.setEnabled(mPlayer.canSeekBackward());
		}
	}

}
