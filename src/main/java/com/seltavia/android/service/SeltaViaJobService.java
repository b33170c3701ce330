/*
 * Firebase JobDispatcher job that runs runTask on an AsyncTask and reports the job finished,
 * without asking for a reschedule, once that task completes.
 */
package com.seltavia.android.service;

import android.os.AsyncTask;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class SeltaViaJobService extends JobService {

    private AsyncTask syncTask;

    /**
     * Returning true tells the dispatcher the work goes on in the background until jobFinished is
     * called.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {

        syncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return runTask(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                // False means the job is not rescheduled.
                SeltaViaJobService.this.jobFinished(params, false);
            }


            protected Void runTask(Object[] params) {
                return null;
            }


        };

        syncTask.execute();

        return true;
    }

    /**
     * Interrupts the running task; returning true asks the dispatcher to retry the job later.
     */
    @Override
    public boolean onStopJob(JobParameters params) {

        if (syncTask != null) {
            syncTask.cancel(true);
        }

        return true;
    }
}
