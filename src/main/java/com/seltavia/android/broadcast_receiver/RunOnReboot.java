package com.seltavia.android.broadcast_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.seltavia.android.util.AppUtils;

public class RunOnReboot extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		// The intent is not inspected. Any broadcast this receiver gets reschedules the worker.
		AppUtils.schedulePeriodicRemoteWorker();
    }
}
