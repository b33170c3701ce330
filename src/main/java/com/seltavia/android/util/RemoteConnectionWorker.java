package com.seltavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.seltavia.android.service.AppService;

/**
 * Brings the AppService (and with it the chat connection) back up
 */
public class RemoteConnectionWorker extends Worker {

    public RemoteConnectionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ContextCompat.startForegroundService(getApplicationContext(),
                new Intent(getApplicationContext(), AppService.class));
        return Result.success();
    }
}
