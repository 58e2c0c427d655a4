/*
 * Stand-in for com.google.android.gms.tasks.TaskCompletionSource (Google Play services): how the location and
 * instance-id stand-ins finish the Task they hand out.
 */
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {

    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        // A second result is ignored in this stub; Play services throws instead.
        task.complete(result, null);
    }

    public void setException(Exception e) {
        task.complete(null, e);
    }
}
