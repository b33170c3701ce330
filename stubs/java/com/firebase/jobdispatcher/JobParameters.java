/*
 * Stand-in for com.firebase.jobdispatcher.JobParameters (Firebase JobDispatcher).
 * firebase-jobdispatcher is not served by any Maven registry, so the app builds against this.
 * Only what identifies a running job: its tag and its extras.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {

    String getTag();

    Bundle getExtras();
}
