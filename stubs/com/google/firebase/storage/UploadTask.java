/*
 * Local stand-in for Firebase Storage's UploadTask (not the vendor's code). The write runs on a
 * background thread through Google Play services' Tasks; listeners are the gms tasks listener
 * types and are called on the main thread, as Task calls them.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UploadTask {

    private static final Executor WRITER = Executors.newSingleThreadExecutor();

    private final Task<TaskSnapshot> task;

    UploadTask(final File file, final byte[] bytes) {
        task = Tasks.call(WRITER, new Callable<TaskSnapshot>() {
            @Override
            public TaskSnapshot call() throws IOException {
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create " + parent);
                }
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                return new TaskSnapshot(file);
            }
        });
    }

    public Task<TaskSnapshot> addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        return task.addOnSuccessListener(listener);
    }

    public Task<TaskSnapshot> addOnFailureListener(OnFailureListener listener) {
        return task.addOnFailureListener(listener);
    }

    public static class TaskSnapshot {

        private final File file;

        TaskSnapshot(File file) {
            this.file = file;
        }

        /** A file: URI of the stored object. */
        public Uri getDownloadUrl() {
            return Uri.fromFile(file);
        }
    }
}
