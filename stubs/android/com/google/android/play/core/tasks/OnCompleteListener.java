// Stand-in for Play core's task completion listener (not the real library).
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
