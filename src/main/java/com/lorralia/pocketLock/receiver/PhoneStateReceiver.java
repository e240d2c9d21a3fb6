/*
 * Forwards phone call state changes to the running lock service as an integer "callState" extra,
 * delivered through startService.
 */
package com.lorralia.pocketLock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lorralia.pocketLock.AppUtils;
import com.lorralia.pocketLock.LockService;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * If the service is already running, startService delivers the intent to that instance instead
     * of creating a second one.
     */
    private void sendCallState(final Context ctx, int callState) {
        Intent intent = new Intent(ctx.getApplicationContext(), LockService.class);
        intent.putExtra("callState", callState);
        ctx.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.log("Phone state broadcast received");
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);        
        // Nothing is sent while the service is stopped, so a call never starts it.
        if (AppUtils.isServiceRunning(context)) {
            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // Ringing and off-hook both map to 2 and idle maps to 1, so the service only
                // learns whether a call is active; any other state sends nothing.
                sendCallState(context, 2);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                sendCallState(context, 1);
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                sendCallState(context, 2);
            }
        }
    }
}
