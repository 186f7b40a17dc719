/*
 * Holds the state of station updates (updating, error, data and download timestamps, new-data
 * flag) behind synchronized methods and hands out State snapshots. Each setter clears the cached
 * mState so the next getCurrentState builds a fresh snapshot with copies of the Time values.
 * StationsManager calls setInitialTime after a city setup, setUpdating before a download, and then
 * either setLastUpdateTime or setUpdateError.
 */
package com.norvovio.core.stations.data;

import android.content.Context;
import android.text.format.Time;

public class UpdateStatus {
    /**
     * Static, so every instance and every State.isSameDay shares it; it holds the time of
     * whichever instance last set it.
     */
    private final static Time NOW = new Time();

    private final Time mDataTime;
    private long mDataTimestamp;
    private long mDownloadTimestamp;
    private boolean mHasData;
    private boolean mNewData;
    private Context mContext;

    private boolean mIsUpdating;
    private boolean mIsError;
    private State mState;


    public UpdateStatus(Context ctx) {
        super();
        mContext = ctx;
        mDataTime = new Time();
        mDataTime.set(0);
        mDataTimestamp = 0L;
        mIsError = false;
        NOW.setToNow();
    }

    public synchronized boolean isUpdating() {
        return mIsUpdating;
    }

    public synchronized boolean isUpdateError() {
        return mIsError;
    }

    public synchronized State getCurrentState() {
        // The snapshot is reused until the next setter; it gets copies of the Time values, so
        // later set calls leave it unchanged.
        if (mState == null) {
            mState = new State(mIsUpdating, mIsError, mDownloadTimestamp,
                    new Time(mDataTime), new Time(NOW), mNewData);
        }
        return mState;
    }

    public synchronized void setInitialTime(long timeInMillis, boolean hasData) {
        mState = null;
        mHasData = hasData;
        mDataTime.set(timeInMillis);
        mDataTimestamp = timeInMillis;
        // A 0 here is what StationsManager reads as no completed download, which triggers an
        // immediate update.
        mDownloadTimestamp = 0;
        NOW.setToNow();
    }

    public synchronized void setLastUpdateTime(long timeInMillis, long downloadTimeInMillis, boolean newData) {
        mState = null;
        mIsUpdating = false;
        mIsError = false;
        mDataTime.set(timeInMillis);
        mDataTimestamp = timeInMillis;
        mDownloadTimestamp = downloadTimeInMillis;
        mNewData = newData;
        // Once true, mHasData stays true: true | false remains true.
        mHasData = mHasData | newData;
        NOW.setToNow();
    }

    /**
     * Timestamps and NOW are left untouched, so the snapshot still shows the last successful data
     * time.
     */
    public synchronized void setUpdateError() {
        mState = null;
        mIsUpdating = false;
        mIsError = true;
    }

    public synchronized void setUpdating() {
        mState = null;
        mIsUpdating = true;
        mNewData = false;
        mIsError = false;
    }

    @Override
    public String toString() {
        return "UpdateStatus{" +
                "mDataTime=" + mDataTime +
                ", mDataTimestamp=" + mDataTimestamp +
                ", mDownloadTimestamp=" + mDownloadTimestamp +
                ", mHasData=" + mHasData +
                ", mNewData=" + mNewData +
                ", mContext=" + mContext +
                ", mIsUpdating=" + mIsUpdating +
                ", mIsError=" + mIsError +
                ", mState=" + mState +
                '}';
    }

    public static class State {
        public final boolean mUpdating;
        public final boolean mIsError;
        public final long mDownloadTimestamp;
        public final Time mDataTime;
        public final Time mThen;
        public final boolean mNewData;

        State(boolean updating, boolean isError, long downloadTimestamp, Time dataTime, Time then, boolean newData) {
            mUpdating = updating;
            mIsError = isError;
            mDownloadTimestamp = downloadTimestamp;
            mDataTime = dataTime;
            mThen = then;
            mNewData = newData;
        }

        /**
         * Compares only the month and day-of-month of the snapshot's data time with the shared
         * NOW, not with mThen.
         */
        public boolean isSameDay() {
            return mDataTime.monthDay == NOW.monthDay && mDataTime.month == NOW.month;
        }
    }

}
