// Stand-in for the Play services Task: runs its work on a thread of its own and calls the listeners
// on the main thread, as ML Kit does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean done;
    private T result;
    private Exception error;

    public Task(Callable<T> work) {
        new Thread(() -> {
            try { result = work.call(); } catch (Exception e) { error = e; }
            main.post(() -> { done = true; deliver(); });
        }).start();
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        main.post(() -> { successListeners.add(l); deliver(); });
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        main.post(() -> { failureListeners.add(l); deliver(); });
        return this;
    }

    // Main thread only: every listener is called once, after the work is done.
    private void deliver() {
        if (!done) return;
        if (error == null) for (OnSuccessListener<? super T> l : successListeners) l.onSuccess(result);
        else for (OnFailureListener l : failureListeners) l.onFailure(error);
        successListeners.clear();
        failureListeners.clear();
    }
}
