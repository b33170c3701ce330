package com.seltavia.android.connection.callbacks;

// Called when a task is done
public interface TaskCallback {
    void onTaskDone();
}
