// Stand-in for Firebase Storage's StorageTask (not served by the registry): a gms Task for one
// file copy of the FirebaseStorage stand-in. The copy runs on the main thread after the caller
// has added its listeners; progress listeners get every snapshot, also those taken before they
// were added; success, failure and completion listeners are those of a TaskCompletionSource's task.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Wraps a TaskCompletionSource. start() posts transfer() to the main looper, and its outcome
 * settles the source task that every success, failure and completion listener and getter delegates
 * to. copy() takes a snapshot after each chunk, and progress() records each one so listeners added
 * later get them replayed. Unlike Firebase Storage, this stub offers no cancel, pause or resume.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT> {

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ResultT> snapshots = new ArrayList<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();

    /** Does the copy, reporting progress, and returns the last snapshot. */
    abstract ResultT transfer() throws Exception;

    abstract ResultT snapshot(long bytesTransferred, long totalByteCount);

    void start() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(transfer());
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
    }

    ResultT copy(File from, File to) throws Exception {
        // A missing source fails the task with FileNotFoundException here, whereas Firebase
        // Storage reports a StorageException with an object-not-found code.
        if (!from.isFile()) throw new java.io.FileNotFoundException("Object does not exist: " + from);
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        long total = from.length();
        long done = 0;
        ResultT last = snapshot(0, total);
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                last = snapshot(done, total);
                progress(last);
            }
        }
        return last;
    }

    private void progress(ResultT snapshot) {
        List<OnProgressListener<? super ResultT>> listeners;
        synchronized (this) {
            snapshots.add(snapshot);
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super ResultT> listener : listeners) listener.onProgress(snapshot);
    }

    public StorageTask<ResultT> addOnProgressListener(final OnProgressListener<? super ResultT> listener) {
        final List<ResultT> past;
        synchronized (this) {
            progressListeners.add(listener);
            past = new ArrayList<>(snapshots);
        }
        if (!past.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ResultT snapshot : past) listener.onProgress(snapshot);
                }
            });
        }
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity activity, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        source.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        source.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity activity, OnFailureListener listener) {
        source.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor executor, OnFailureListener listener) {
        source.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity activity, OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(activity, listener);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor executor, OnCompleteListener<ResultT> listener) {
        source.getTask().addOnCompleteListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return source.getTask().getException();
    }

    @Override
    public ResultT getResult() {
        return source.getTask().getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        return source.getTask().getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        // Always false in this stub, since nothing cancels the source task. In Firebase Storage it
        // becomes true after cancel().
        return source.getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return source.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return source.getTask().isSuccessful();
    }

    /** Bytes moved so far and in all, as the progress and success listeners see them. */
    public static class SnapshotBase {
        private final long bytesTransferred;
        private final long totalByteCount;

        SnapshotBase(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
