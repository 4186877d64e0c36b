// Stand-in for Firebase Storage's FileDownloadTask (not served by the registry): copies a file out
// of the FirebaseStorage stand-in's folder into a local file.
package com.google.firebase.storage;

import java.io.File;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    private final StorageReference reference;
    private final File destinationFile;

    FileDownloadTask(StorageReference reference, File destinationFile) {
        this.reference = reference;
        this.destinationFile = destinationFile;
    }

    @Override
    TaskSnapshot transfer() throws Exception {
        if (destinationFile == null) throw new IllegalArgumentException("No destination file");
        return copy(reference.file(), destinationFile);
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
