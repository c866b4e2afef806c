/*
 * Wraps one MediaPlayer for one URL and keeps a SeekBar and two time labels in step with it. The
 * first play call prepares asynchronously; onPrepared stores the duration, shows it, and starts at
 * the bar's position when the requested state is PLAY. An inner handler re-posts UPDATE each
 * second while playing to move the bar and current-time label, and reports STOP with
 * playerPosition to the outside handler when under a second remains. The bar listener maps bar
 * units to milliseconds and seeks when the touch ends. playerState, isPrepared and the two
 * progress fields are the state these paths share.
 */
package com.veldavio.family.widgets;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class MP3Player implements OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener {

	/**
	 * STOP, PLAY and PAUSE are playerState values; STOP and PLAY also go to procHandler as message
	 * codes, and UPDATE drives the inner refresh loop.
	 */
	public static final int STOP = 0;
	public static final int PLAY = 1;
	public static final int PAUSE = 2;
	public static final int UNINITED = -1;
	public static final int PREPARED = 5;
	public static final int UPDATE = 6;
	public MediaPlayer mediaPlayer;

	/**
	 * Set only in onPrepared; until then start, pause and seek calls are deferred or skipped.
	 */
	private boolean isPrepared = false;
	private boolean prepareForPlay = false;
	private boolean prepareForSeekBar = false;
	/**
	 * Start position in milliseconds, derived from the bar, that resuming playback seeks to.
	 */
	private int playerCurProgress = 0;
	/**
	 * Last bar progress in bar units, from 0 to seekBar.getMax().
	 */
	private int seekBarCurProgress = 0;
	private SeekBar seekBar;
	private Handler procHandler;
	/**
	 * Sent as msg.obj with each STOP and PLAY report so procHandler can tell which player sent it.
	 */
	private int playerPosition;
	private TextView tvCurTime;
	private TextView tvWholeTime;
	private int mediaDuration = 0;
	private String playUrl;
	private boolean checkEnd = true;
	
	/**
	 * Starts equal to UNINITED; play, pause, stop and the end check in UPDATE change it.
	 */
	private int playerState = -1;

	private static final String TAG = MP3Player.class.getSimpleName();

	/**
	 * Only sets the data source; preparation waits for the first play. Exceptions from the try
	 * block are logged and swallowed.
	 */
	public MP3Player(int playerPosition, SeekBar seekBar, String url,
			Handler handler, TextView tvCurTime, TextView tvWholeTime) {
		this.seekBar = seekBar;
		// The screens make a player at the first tap, so a bar moved before then still sets the start.
		this.seekBarCurProgress = seekBar.getProgress();
		this.playerPosition = playerPosition;
		this.procHandler = handler;
		this.tvCurTime = tvCurTime;
		this.tvWholeTime = tvWholeTime;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);

			seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());
			mediaPlayer.setDataSource(url);
		} catch (Exception e) {
			Log.e(TAG, "init mp3 player error:", e);
			e.printStackTrace();
		}
	}

	/**
	 * The state is set first because onPrepared starts playback only when it sees PLAY. When
	 * already prepared, a pending UPDATE is removed before a new one is sent so only one refresh
	 * loop runs.
	 */
	public void play() {
		playerState = PLAY;
		if (!isPrepared) {
			mediaPlayer.prepareAsync();
		} else {
			handler.removeMessages(UPDATE);
			handler.sendEmptyMessage(UPDATE);		
			mediaPlayer.start();
			mediaPlayer.seekTo(playerCurProgress);
		}
	}

	/**
	 * Unlike play(), this leaves playerState unchanged and reports PLAY to procHandler at once,
	 * even before preparation ends.
	 */
	public void play(TextView tvCurTime) {
		this.tvCurTime = tvCurTime;
		if (!isPrepared) {
			mediaPlayer.prepareAsync();
			prepareForPlay = true;
		} else {
			mediaPlayer.start();
			mediaPlayer.seekTo(playerCurProgress);
		}

		Message msg = new Message();
		msg.what = PLAY;
		msg.obj = playerPosition;
		procHandler.sendMessage(msg);
	}

	/**
	 * Uses synchronous prepare and does not touch isPrepared or the stored duration.
	 */
	public void playUrl(String videoUrl) {
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(videoUrl);
			mediaPlayer.prepare();// 准备
			Log.e("TEST", "time:" + mediaPlayer.getDuration());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		Log.e(TAG, "pause");
		playerState = PAUSE;
		// Before preparation only the state changes, which keeps onPrepared from auto-starting.
		if (isPrepared) {
			mediaPlayer.pause();
		}
	}

	/**
	 * STOP is reported before release; afterwards mediaPlayer is null and this object cannot play
	 * again.
	 */
	public void stop() {
		Log.e(TAG, "stop");
		Message msg = new Message();
		msg.what = STOP;
		msg.obj = playerPosition;
		procHandler.sendMessage(msg);
		
		playerState = STOP;
		
		if (mediaPlayer != null) {
			mediaPlayer.stop();// 停止播放
			mediaPlayer.release();// 释放资源
			mediaPlayer = null;
		}
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// This case refreshes bar and label once; e.g. bar max 100 at 30000 of 120000 ms gives
			// progress 25.
			case STOP: {
				Log.d(TAG, "Refresh progress..");
				int currentPosition = mediaPlayer.getCurrentPosition();
				if (mediaDuration > 0) {
					long pos = seekBar.getMax() * currentPosition
							/ mediaDuration;
					seekBar.setProgress((int) pos);
					tvCurTime.setText(millisToString(currentPosition, false));
				}
				break;
			}
			// Retries every 500 ms until prepared, then converts bar progress to milliseconds and
			// starts there.
			case PLAY:
				Log.e(TAG, "handler 2");
				if (isPrepared) {
					playerCurProgress = seekBarCurProgress
							* mediaPlayer.getDuration() / seekBar.getMax();
					Log.e(TAG, "handler player:" + playerCurProgress);
					mediaPlayer.start();
					mediaPlayer.seekTo(playerCurProgress);
				} else {
					handler.sendEmptyMessageDelayed(PLAY, 500);
				}
				break;
			case UPDATE:
				Log.e(TAG, "**** UPATE ****");
				// While the bar is pressed nothing is refreshed and no further UPDATE is posted,
				// so the loop ends until play runs again.
				if (playerState == PLAY && mediaPlayer.isPlaying()) {
					if(!seekBar.isPressed()){// 如果没有在触屏
						Log.e(TAG, "mediaPlayer getCurrentPosition:" + mediaPlayer.getCurrentPosition() + ", mediaDuration:"+mediaDuration);
						int currentPosition = mediaPlayer.getCurrentPosition();
						if (mediaDuration > 0) {
							long pos = seekBar.getMax() * currentPosition
									/ mediaDuration;
							seekBar.setProgress((int) pos);
							tvCurTime
									.setText(millisToString(currentPosition, false));
						}
						// Under a second left counts as the end: e.g. duration 180000 and position
						// 179400 leaves 600, so STOP is reported and the next play starts at 0.
						if (mediaDuration - currentPosition < 1000) {
							Message stopMsg = new Message();
							stopMsg.what = STOP;
							stopMsg.obj = playerPosition;
							procHandler.sendMessage(stopMsg);
							playerCurProgress = 0;
							playerState = STOP;
						} else {
							if (playerState == PLAY){
								handler.sendEmptyMessageDelayed(UPDATE, 1000);
							}
						}
						
						checkEnd = true;
					}
					
				}
				break;
			}
		}
	};

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("mediaPlayer", "onPrepared");
		Log.e("mediaPlayer", "time:" + mp.getDuration());
		
		// Read once here and used for every bar-to-time conversion afterwards.
		mediaDuration = mp.getDuration();
		tvWholeTime.setText(millisToString(mediaDuration, false));

		if(playerState == PLAY){
			handler.removeMessages(UPDATE);
			handler.sendEmptyMessage(UPDATE);
			
			// E.g. bar at 50 of 100 with a 200000 ms track seeks to 100000 ms.
			playerCurProgress = seekBarCurProgress
					* mediaDuration / seekBar.getMax();
			mediaPlayer.start();
			mediaPlayer.seekTo(playerCurProgress);
		}
		
		// Set only after any auto-start above.
		isPrepared = true;

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("mediaPlayer", "onCompletion");
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// The percentage is used directly as bar units, matching the bar's scale when its max is
		// 100.
		seekBar.setSecondaryProgress(percent);
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Recorded even before preparation so the first start uses it; the label shows the
			// target time only once the duration is known.
			seekBarCurProgress = progress;
			if (isPrepared) {
				playerCurProgress = (mediaDuration * progress / seekBar.getMax());
				tvCurTime.setText(millisToString(playerCurProgress, false));
			}
			Log.e(TAG, "onProgressChanged..");
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.e(TAG, "onStartTrackingTouch.., Thread:"
					+ Thread.currentThread().getName());
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.e(TAG, "onStopTrackingTouch:" + playerCurProgress
					+ ", Thread:" + Thread.currentThread().getName());
			if (playerState == PLAY && isPrepared) {
				
				// Dropping the bar at its maximum pauses, reports STOP and resets the start to 0;
				// otherwise it seeks only if playback is running.
				if (seekBarCurProgress == seekBar.getMax()) {
					mediaPlayer.pause();
					Message msg = new Message();
					msg.what = STOP;
					msg.obj = playerPosition;
					Log.e(TAG, "stop position：" + playerPosition);
					procHandler.sendMessage(msg);
					playerCurProgress = 0;
				} else {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.seekTo(playerCurProgress);
					}
				}

			}
		}
	}

	public void release() {
		// A queued update or start must not reach the released player.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.stop();// 停止播放
			mediaPlayer.release();// 释放资源
		}
	}

	/**
	 * Reflects the requested state, not the MediaPlayer, so it is true while preparation is still
	 * pending.
	 */
	public boolean isPlaying() {
		return playerState == PLAY;
	}

	private static final long HOUR = 1000 * 60 * 60;
	private static final long MINUTE = 1000 * 60;
	/**
	 * Works on the absolute value; text gives forms like 1h05min, 3min or 42s, otherwise mm:ss
	 * with hours dropped, e.g. 3725000 ms gives 02:05.
	 */
	private String millisToString(long millis, boolean text) {
		boolean negative = millis < 0;
		int hours;
		int minutes;
		int seconds;
		int millisecs;
		millis = Math.abs(millis);

		millisecs = (int) (millis % 1000);
		millis /= 1000;
		seconds = (int) (millis % 60);
		millis /= 60;
		minutes = (int) (millis % 60);
		millis /= 60;
		hours = (int) millis;

		// Built on each call; only format2digits is used, in the hour form.
		DecimalFormat format2digits = (DecimalFormat) DecimalFormat
				.getInstance(Locale.US);
		format2digits.applyPattern("00");
		DecimalFormat format3digits = (DecimalFormat) DecimalFormat
				.getInstance(Locale.US);
		format3digits.applyPattern("000");

		String time;
		if (text) {
			if (hours > 0) {
				time = (negative ? "-" : "") + hours + "h"
						+ format2digits.format(minutes) + "min";
			} else if (minutes > 0) {
				time = (negative ? "-" : "") + minutes + "min";
			} else {
				time = (negative ? "-" : "") + seconds + "s";
			}
		} else {
			time = "";
			if (minutes > 0) {
				time += minutes < 10 ? ("0" + minutes) : minutes;
			} else {
				time += "00";
			}
			time += ":";
			if (seconds > 0) {
				time += seconds < 10 ? ("0" + seconds) : seconds;
			} else {
				time += "00";
			}

		}
		return time;
	}
}
