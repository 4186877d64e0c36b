// Stand-in for Firebase Storage's StorageReference (not served by the registry): a path to a file
// under the FirebaseStorage stand-in's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(joined.toString());
    }

    /** Copies the local file of a file:// Uri to this path. */
    public UploadTask putFile(Uri uri) {
        UploadTask task = new UploadTask(this, uri);
        task.start();
        return task;
    }

    /** Copies the file at this path into destinationFile. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    public Task<Void> delete() {
        try {
            File file = file();
            if (!file.isFile() || !file.delete()) {
                throw new FileNotFoundException("Object does not exist at location: " + path);
            }
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    /** The local file of this path; object names "." and ".." are not allowed, as in Cloud Storage. */
    File file() {
        if (path.isEmpty()) throw new IllegalArgumentException("The root reference names no object");
        for (String segment : path.split("/")) {
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("Invalid object name: " + path);
            }
        }
        return new File(FirebaseStorage.rootDirectory(), path);
    }
}
