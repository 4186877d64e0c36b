// Stand-in for Firebase Storage's UploadTask (not served by the registry): copies a local file
// (file:// Uri) into the FirebaseStorage stand-in's folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    private final StorageReference reference;
    private final Uri uri;

    UploadTask(StorageReference reference, Uri uri) {
        this.reference = reference;
        this.uri = uri;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        if (!"file".equals(uri.getScheme())) throw new IllegalArgumentException("Only file:// Uris can be uploaded: " + uri);
        return copy(new File(uri.getPath()), reference.file());
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }

    public static class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }
}
