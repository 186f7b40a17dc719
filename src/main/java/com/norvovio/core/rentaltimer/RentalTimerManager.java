package com.norvovio.core.rentaltimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.rentaltimer.alarm.AlarmSettings;
import com.norvovio.core.rentaltimer.ui.TimerListener;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.SpotTimerTask;

/**
 * Keeps rental timer state mirrored in PrefsStore, schedules the expiry alarm with AlarmManager
 * and ticks the listener every 333 ms. Public methods and the tick task all lock this instance.
 */
public final class RentalTimerManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    
	private final Context context;
    private TimerListener listener = null;
    private RentalTimerTask tickTask = null;
    
    
    // Elements that need to be stored
    private AlarmSettings settings;
    private boolean running;
    private long startTime;
    private boolean stopped;

    private boolean mInitCalled = false;

    /**
     * State is loaded from PrefsStore so a running timer survives a process restart;
     * manageAtStartup re-arms its alarm.
     */
    private RentalTimerManager(Context appContext) {
    	context = appContext;
    	
        settings = PrefsStore.getRentalTimerSettings();
        running = PrefsStore.isRentalRunning();
        startTime = PrefsStore.getRentalStartTime();
        stopped = PrefsStore.isRentalUserNotified();
    }
    
    public static RentalTimerManager create(Context context) {
        RentalTimerManager timerManager = new RentalTimerManager(context.getApplicationContext());
        // need to register in order to be able to listen for updates from 
        // outside, e.g. when settings are changed via preference activity
        PrefsStore.getPreferences().registerOnSharedPreferenceChangeListener(timerManager);
        
        return timerManager;
    }
    
    // 
    // public API
    // 
    
    /**
     * Starts the rental timer.
     * 
     * <p><b>Note:</b> The timer will be started even if
     * {@link #hasExpired} returns {@code true}
     * 
     * @return The start time in milliseconds.
     */
    public synchronized long start() {

        long startMillis; 
        
        // registerListener also creates tickTask while running, so a call here with a task present
        // keeps the original startTime and returns it.
        if (tickTask == null) {
            tickTask = new RentalTimerTask();
            startMillis = startTime = System.currentTimeMillis();
            startRentalTimer(startTime);
            running = true;
            stopped = false;
            
            // First tick at once, then every 333 ms, about three per second.
            RentalTimerScheduler.schedule(tickTask, 0, 333);
        } else {
            Logger.logWarning("RentalTimer.start() called but task is running!");
            startMillis = startTime;  
        }
        
        return startMillis;
    }
    
    /**
     * Stops the rental timer, cancels the scheduled alarm and clears the timer state.
     */
    public synchronized void stop() {
        stopInternal(true);
    }
    
    /**
     * Stops the rental timer, cancelling the scheduled alarm only if requested.
     * <p><b>Note: </b>Internal use ONLY.
     */
    public synchronized void stopTimer(boolean cancelAlarm) {
        stopInternal(cancelAlarm);
    }
    
    /**
     * Ticks from this manager are cancelled before state is cleared; the shared scheduler timer is
     * dropped last, and only if idle.
     */
    private void stopInternal(boolean cancelAlarm) {
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        
        // cancelAlarm is false only for auto-stop from the tick task, which leaves the scheduled
        // alarm to fire.
        resetTimer(cancelAlarm);

        RentalTimerScheduler.cancel();
    }

    /**
     * Only meant for internal use.
     */
    public synchronized void manageAtStartup() {

        Logger.logWarning("RentalTimer", "manageTimerAtStartup IN, mInitCalled: " + mInitCalled
                + " mRunning: " + running
                + " isAlarms: " + settings.isAlarmsEnabled()
                + " hasExpired: " + hasExpired()
                + " auto-stop: " + settings.isAutoStop());

        // Runs once per manager; later calls only log.
        if (!mInitCalled) {
            mInitCalled = true;

            if (running) {

                Logger.logWarning("RentalTimer", "manageTimerAtStartup mRunning is true ");

                // Re-schedules the alarm from the stored start and rewrites it; e.g. started 10
                // min ago with a 30 min duration, the alarm stays at start + 30 min + 500 ms. No
                // tick task starts here; ticks resume on registerListener.
                if (settings.isAlarmsEnabled() && !hasExpired()) {
                    Logger.logWarning("RentalTimer", "manageTimerAtStartup starting new timer with old startTime: " + startTime);
                    startRentalTimer(startTime);
                    
                    stopped = false;
                } else if (settings.isAlarmsEnabled() && settings.isAutoStop() && hasExpired()) {
                    Logger.logWarning("RentalTimer", "manageTimerAtStartup clearing old timer settings");
                    clearTimerSettings();
                }
                else {
                    Logger.logWarning("RentalTimer", "manageTimerAtStartup not doing anything ");
                }
            } else {
                Logger.logWarning("RentalTimer", "manageTimerAtStartup timer not running");
            }
        }
    }
    
    /**
     * Gets the current (mutable) {@link AlarmSettings}.
     * 
     */
    public synchronized AlarmSettings getSettings() {
        return settings;
    }

    /** 
     * Returns true if the timer is running. 
     */
    public synchronized boolean isRunning() {
       return running;
    }

    /**
     * Returns {@code true} if the timer has expired.
     */
    public synchronized boolean hasExpired() {
    	// a zero start time while not running means the timer was never started or has been cleared
        boolean notExpired = (startTime == 0 && !isRunning()) ||
                System.currentTimeMillis() - startTime < settings.getMilliseconds();
        
        // Example: duration 1,800,000 ms and a start 1,000,000 ms ago is not expired; a zero start
        // while running counts as expired.
        return !notExpired;
    }
    
    /**
     * The stored flag is written before the in-memory one.
     */
    public synchronized void markStopped() {
    	PrefsStore.setRentalUserNotified();
    	stopped = true;
    }
    
    /**
     * Returns {@code true} if auto-stop is *enabled* and it *should* be activated if 
     * {@link #hasExpired} returns {@code true}.
     */
    public synchronized boolean isAutoStopEnabled() {
        return settings.isAutoStop();
    }
    
    /**
     * Returns the milliseconds elapsed since this timer was started.
     */
    public synchronized long getElapsedTime() {
        // Not clamped: after clearing, startTime is 0 and this returns the current epoch time in
        // ms.
        long elapsedTime = System.currentTimeMillis() - startTime;
        return elapsedTime;
    }
    
    /**
     * Deletes the stored timer state.
     */
    private void clearTimerSettings() {
        PrefsStore.clearRentalState();
       
        running = false;
        startTime = 0;
        stopped = false;
    }
    
    private void cancelAlarm() {
        final Intent intent = new Intent(((CoreApplication) context.getApplicationContext())
        		.getAppHooks().getRentalTimerAlarmAction());
        // The same component as scheduleAlarm's intent, or the PendingIntent would not match.
        intent.setClass(context, RentalTimerAlarmReceiver.class);
        // Request code 3 and the same action as scheduleAlarm, so this PendingIntent matches the
        // scheduled one and cancel reaches it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, 
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);    
    }
    
    // 
    // Listener registration 
    // 
    
    public synchronized void registerListener(TimerListener l) {

        // Only one listener is kept; a new one replaces the old.
        if (listener != null) {
            Logger.logWarning("RentalTimer.registerListener called with new listener: " + l + " while old listener is not null: " + listener);
        }
        
        listener = l;
        // check if the timer is already running; in this case, start
        // a new update task
        if (running && tickTask == null) {
            tickTask = new RentalTimerTask();

            // delay the initial update slightly
            RentalTimerScheduler.schedule(tickTask, 200, 333);
        }
    }
    
    public synchronized void unregisterListener(TimerListener l) {
        // A listener other than the current one is ignored. Ticks stop, but the alarm and stored
        // state stay.
        if (l == listener) {
            listener = null;
            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
            }
        }
    }
    
    // 
    // Alarm scheduling
    // 
    
    private void startRentalTimer(long startTime) {
        Logger.logWarning("RentalTimer", "startRentalTimer IN are alarms on: " 
                + settings.isAlarmsEnabled());
        // E.g. start T and a 30 min duration give T + 1,800,000 ms; scheduleAlarm adds 500 ms
        // more.
        long alarmTime = startTime + settings.getMilliseconds();
        if (settings.isAlarmsEnabled()) {
        	scheduleAlarm(alarmTime, settings.isSounding(), settings.isVibrating()); 
        }

        // The start is stored even when alarms are off.
        PrefsStore.markRentalStarted(startTime);
    }

    private void resetTimer(boolean cancelAlarm) {
    	if (cancelAlarm) {
    		cancelAlarm(); 
    	}
        clearTimerSettings();
    }
   
    private void scheduleAlarm(long time, boolean sound, boolean vibrate) {
    	Logger.logWarning("RentalTimer", "scheduleAlarm IN, expiryTime: " + time + ", playSound: "
              + sound + ", vibrate: " + vibrate);

		final Intent intent = new Intent(
			((CoreApplication) context.getApplicationContext()).getAppHooks().getRentalTimerAlarmAction());
        // Explicit: from API 26 a manifest receiver gets no implicit broadcast.
        intent.setClass(context, RentalTimerAlarmReceiver.class);
        intent.putExtra("RENTAL_TIMER_EXPIRED", Boolean.TRUE);
        intent.putExtra("rt_sound", sound);
        intent.putExtra("rt_vibrate", vibrate);
        intent.putExtra("rt_expiry_time", time);

        // Schedule the alarm! 
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT puts the new extras on an existing matching PendingIntent, so
        // current sound and vibrate choices apply; FLAG_ONE_SHOT lets it be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, 
            intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Fire 500 ms after the expiry time
        am.set(AlarmManager.RTC_WAKEUP, time + 500, pendingIntent);
        Logger.logWarning("RentalTimer", "scheduleAlarm OUT");
    }
    
    // 
    // Responding to preference changes
    // 
    @Override
    synchronized public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

        // Only keys starting with RT_ are handled; other keys, and unlisted RT_ keys, are ignored.
        if (!key.startsWith("RT_")) {
            // not our preference changed
            return;
        }
        
        if (0 == key.compareTo("RT_NOTIFICATIONS")) {
            // Changes here update only the in-memory settings; an alarm already scheduled keeps
            // its time and flags.
            settings.setAlarmsEnabled(prefs.getBoolean(key, false));
        } else if (0 == key.compareTo("RT_VIBRATE")) {
            settings.setVibrate(prefs.getBoolean(key, false));
        } else if (0 == key.compareTo("RT_SOUND")) {
            settings.setSound(prefs.getBoolean(key, false));
        } else if (0 == key.compareTo("RT_AUTO_STOP_ON_EXPIRY")) {
            settings.setAutoStop(prefs.getBoolean(key, prefs.getBoolean(key, false)));
        } else if (0 == key.compareTo("RT_DURATION")) {
            // Default duration 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
            settings.setMilliseconds(prefs.getLong(key, 30 * 60 * 1000));
        } 
    }

    private class RentalTimerTask extends SpotTimerTask {

        /**
         * Latches: once true it stays true for this task, even if the duration is raised later.
         */
        private boolean expiryReached = false;

        @Override
        public void run() {
            synchronized(RentalTimerManager.this) {
                // Without a listener a tick does nothing, auto-stop included.
                if (listener != null) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    // in case the elapsed time is negative, protect it against that
                    elapsed = elapsed >= 0 ? elapsed : 0;
                    if (!expiryReached) {
                        expiryReached |= (elapsed >= settings.getMilliseconds());
                    }

                    listener.onTick(elapsed, expiryReached);
                    if (expiryReached && settings.isAutoStop()) {
                    	// report exactly the full duration before stopping
                    	listener.onTick(settings.getMilliseconds(), expiryReached);
                        // stopInternal(false) keeps the AlarmManager alarm so the expiry alarm
                        // still fires; it also clears tickTask, cancelling this task from inside
                        // its own run.
                        stopInternal(false);
                    }
                }
            }
        }
    }
}
