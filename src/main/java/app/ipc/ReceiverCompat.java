/*
 * Registers a broadcast receiver with RECEIVER_EXPORTED where the platform has the receiver-flag
 * overload, and falls back to the two-argument call elsewhere.
 */
package app.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverCompat extends ContextCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // PlatformVersion decides which registerReceiver overload is reachable.
        if (PlatformVersion.supportsReceiverFlags()) {
            return context.registerReceiver(receiver, filter, PlatformVersion.supportsReceiverFlags() ? Context.RECEIVER_EXPORTED : 0);
        }
        return context.registerReceiver(receiver, filter);
    }
}
