/*
 * Plays the rental timer alarm as a started service. Each start intent carries sound and vibrate
 * flags, and play loops the default alarm ringtone on the alarm stream, vibrates in a repeating
 * pattern, or both. Every play call posts a self-stop message to a handler 30 seconds later, so
 * the alarm ends on its own. stopSelf leads to onDestroy, which stops playback, removes pending
 * stop messages and releases the wake lock taken in onCreate. play, stop and the handler share the
 * playing flag, the media player and the vibrator.
 */
package com.norvovio.core.rentaltimer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;

import com.norvovio.core.util.Logger;
import com.norvovio.core.util.WakeLockHelper;


public class RentalTimerAlarmService extends Service {
    
    /**
     * Set at the end of play when either sound or vibration was requested; stop tears down the
     * player and the vibrator only while this is true.
     */
    private boolean playing = false;

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;

    /**
     * Wait 500 ms, then vibrate 500 ms; repeat index 0 in play loops the whole pattern until
     * cancel.
     */
    private static final long[] vibratePattern = { 500, 500 };

    private static final int ALARM_EXEC_TIMEOUT = 30000;
    private static final int STOP_AT_TIMEOUT = 666;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the service, the main
     * thread, so the timeout runs there.
     */
    private Handler stopHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOP_AT_TIMEOUT:
                    Logger.logWarning("RentalTimerAlarmService", 
                            "alarm auto-stopper: alarm timeout reached");
                    // Stopping the service triggers onDestroy, which does the actual cleanup
                    // through stop().
                    stopSelf();
                    break;

                default:
                    break;
            }
        }
    };

    private void scheduleStop() {
        Logger.logWarning("RentalTimerAlarmService", "scheduleStop IN");

        // The message fires ALARM_EXEC_TIMEOUT ms, 30 seconds, after this call; unscheduleStop
        // removes it.
        stopHandler.sendMessageDelayed(stopHandler.obtainMessage(STOP_AT_TIMEOUT),
                ALARM_EXEC_TIMEOUT);
    }

    private void unscheduleStop() {
        Logger.logWarning("RentalTimerAlarmService", "unscheduleStop IN");
        // Removes every pending STOP_AT_TIMEOUT message, not only the latest one.
        stopHandler.removeMessages(STOP_AT_TIMEOUT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is only needed if the client wants to bind to the service
        return null;
    }

    @Override
    public void onCreate() {
        Logger.logWarning("RentalTimerAlarmService", "onCreate IN");

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Acquire a wake lock in order to give enough time for the code to run
        WakeLockHelper.acquireWakeLock(this);

        Logger.logWarning("RentalTimerAlarmService", "onCreate OUT");
    }

    @Override
    public void onDestroy() {
        Logger.logWarning("RentalTimerAlarmService", "onDestroy IN");

        // stop() runs inside try, so an exception from the media player or the vibrator still
        // reaches the wake lock release in finally.
        try {
            stop();
        } catch (Exception e) {
            // ignore
        } 
        finally {
            Logger.logWarning("RentalTimerAlarmService", "onDestroy releasing wakeLock");
            WakeLockHelper.releaseWakeLock();
        }

        Logger.logWarning("RentalTimerAlarmService", "onDestroy OUT");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Logger.logWarning("RentalTimerAlarmService", "onStart IN, intent: " + intent);

        // A null intent carries no sound or vibrate flags, so the service stops itself instead of
        // playing.
        if (intent == null) {
            stopSelf();
        } else {
            play(intent);
            Logger.logWarning("RentalTimerAlarmService", "onStart OUT");
        }
    }

    private void play(Intent intent) {
        Logger.logWarning("RentalTimerAlarmService", "play IN, intent: " + intent);

        // Any failure is logged and swallowed, and finally still schedules the self-stop, so the
        // timeout is set even when setup fails.
        try {
            final Bundle extras = intent.getExtras();
            Logger.logWarning("RentalTimerAlarmService", "start intent extras: " + extras);
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Logger.logWarning("RentalTimerAlarmService", "extras contains " + key + "="
                            + extras.get(key));
                }
            }

            final boolean playSound = intent.getBooleanExtra("rt_sound", false);
            final boolean vibrate = intent.getBooleanExtra("rt_vibrate", false);

            Logger.logWarning("RentalTimerAlarmService", "start playSound: " + playSound + " vibrate: " + vibrate);

            if (playSound) {
                final AudioManager audioManager = (AudioManager) 
                      getSystemService(Context.AUDIO_SERVICE);
                // A zero alarm-stream volume counts as silent and skips the player entirely;
                // vibration is decided separately below.
                final boolean silentMode = (audioManager.getStreamVolume(
                      AudioManager.STREAM_ALARM) == 0);

                if (!silentMode) {
                    Uri ringtone = RingtoneManager.getDefaultUri(
                          RingtoneManager.TYPE_ALARM);

                    // Releases a player left by an earlier start of this service instance before a
                    // new one replaces it.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new MediaPlayer();

                    try {
                        Logger.logWarning("RentalTimerAlarmService", "play setting mMediaPlayer data source");
                        mediaPlayer.setDataSource(this, ringtone);
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mediaPlayer.setLooping(true);
                        mediaPlayer.prepare();
                        Logger.logWarning("RentalTimerAlarmService", "play setting mMediaPlayer.start()");
                        mediaPlayer.start();
                    } catch (Exception e) {
                        Logger.logWarning("RentalTimerAlarmService", "play IO Exception", e);
                        // The failed player is released and cleared, so stop() skips it later.
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            }

            if (vibrate) {
                // Vibration repeats until cancel(). When vibrate is false, any vibration from an
                // earlier start is cancelled.
                vibrator.vibrate(vibratePattern, 0);
            } else {
                vibrator.cancel();
            }
            
            // For example, playSound true in silent mode still sets playing to true with no player
            // created; stop() handles this because it checks mediaPlayer for null.
            playing = vibrate || playSound;
        } catch (Exception e) {
            Logger.logWarning("RentalTimerAlarmService", "play, failed during alarm execution", e);
        } finally {
            scheduleStop();
        }

        Logger.logWarning("RentalTimerAlarmService", "play OUT");
    }

    /**
     * Calling this a second time finds playing false and only removes pending timeout messages
     * again.
     */
    public void stop() {
        Logger.logWarning("RentalTimerAlarmService", "stop IN, mPlaying: " + playing);

        if (playing) {
            playing = false;
            
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            vibrator.cancel();
        }
        
        unscheduleStop();

        Logger.logWarning("RentalTimerAlarmService", "stop OUT");
    }
}
