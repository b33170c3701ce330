/*
 * Stand-in for com.firebase.jobdispatcher.JobService (Firebase JobDispatcher).
 * firebase-jobdispatcher is not served by any Maven registry, so the app builds against this.
 * The job system here is the service's own start: each startService runs one job (tag in the
 * "tag" extra, its extras in the "extras" bundle); jobFinished or stopping the service ends it.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {

    // Running jobs, each with the start id that runs it
    private final Map<JobParameters, Integer> runningJobs = new HashMap<>();

    // Returns true while the job still runs (it calls jobFinished when done)
    public abstract boolean onStartJob(JobParameters job);

    // The job is stopped before it finished; returns true if it should be retried
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent.getStringExtra("tag");
        final Bundle extras = intent.getBundleExtra("extras");
        JobParameters job = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
        runningJobs.put(job, startId);
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    // There is no scheduler behind this stand-in, so needsReschedule has no one to go to
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Integer startId = runningJobs.remove(job);
        if (startId != null) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters job : runningJobs.keySet()) {
            onStopJob(job);
        }
        runningJobs.clear();
        super.onDestroy();
    }

    // Jobs arrive through startService; there is nothing to bind to
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
