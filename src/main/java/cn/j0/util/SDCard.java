/*
 * Process-wide singleton that reports external storage state and can track mount changes through a
 * broadcast receiver. isAvailable re-reads the state on every call, so it is always current. The
 * receiver started by startWatchingExternalStorage refreshes the same flags when media is mounted
 * or removed. Watching must be stopped with stopWatchingExternalStorage, and both use the context
 * stored in the singleton.
 */
package cn.j0.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * sdcard util
 */
public class SDCard {

    private static SDCard sdCard;
    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWritable = false;

    private Context activity;
    private BroadcastReceiver mExternalStorageReceiver;

    private SDCard() {
    }

    public static SDCard getInstance(Context context) {
        // Once the instance exists, this early return skips the assignment below, so the stored
        // context stays the one from the first call.
        if (null != sdCard) {
            return sdCard;
        }
        synchronized (SDCard.class) {
            if (null == sdCard) {
                sdCard = new SDCard();
            }
        }
        sdCard.activity = context;
        return sdCard;
    }

    public String path() {
        // Returns the root path even when storage is unmounted; check isAvailable first.
        return new StringBuilder()
                .append(Environment.getExternalStorageDirectory().getAbsolutePath()).toString();
    }

    public boolean isAvailable() {
        updateExternalStorageState();
        // True only when the state is MEDIA_MOUNTED; read-only media counts as unavailable.
        return mExternalStorageAvailable && mExternalStorageWritable;
    }

    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageWritable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWritable = false;
        } else {
            mExternalStorageWritable = false;
            mExternalStorageAvailable = false;
        }
    }

    public void startWatchingExternalStorage() {
        mExternalStorageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // Media broadcasts carry a file URI, so without a data scheme the filter would not match
        // them.
        filter.addDataScheme("file");
        activity.registerReceiver(mExternalStorageReceiver, filter);
        updateExternalStorageState();
    }

    public void stopWatchingExternalStorage() {
        // Must follow startWatchingExternalStorage on this instance; before that the receiver
        // field is null.
        activity.unregisterReceiver(mExternalStorageReceiver);
    }
}
