/*
 * Keeps group data in Firebase Storage under Group/<groupId>/data/, where a group has an info.txt
 * text file and a <groupName>.jpg image, and keeps APK files under APK/. Every operation is
 * asynchronous: it starts a Storage task and reports through listener callbacks. Some operations
 * start a second task from the first one's success: info upload then image upload, info delete
 * then image delete, info read then image download. The tempFile and extras fields are instance
 * state that the download methods reuse rather than pass between them.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.FileProgressListener;
import com.example.fastindustrialdevelopment.Util.WorkGroup.AddGroupActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class GroupStorage {
    /**
     * Root reference of the default Firebase Storage bucket; every path below is built from it
     * with child().
     */
    private StorageReference storageRef = FirebaseStorage.getInstance().getReference();

    private String groupName;
    private String groupPassword;
    private String description;
    /**
     * Local download target, replaced by a new temporary file each time downloadApk,
     * downloadGroupImage or readGroupInfo runs; the success listeners read it after their task
     * ends.
     */
    private File tempFile;
    /**
     * Created once per instance and reused, so keys written by one readGroupInfo call stay until a
     * later call overwrites them.
     */
    private Bundle extras;
    private final Context context;

    public GroupStorage(Context context) {
        this.context = context;
        extras = new Bundle();
    }

    /**
     * Uploads the local image fileName to Group/<AddGroupActivity.groupId>/data/<fileName>.jpg, so
     * the static groupId must be set first. Success is silent; failure shows a connection message
     * dialog.
     */
    public void uploadGroupImage(String fileName) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        UploadTask uploadTask;
        StorageReference imageFileRef = storageRef.child("Group/" + AddGroupActivity.groupId + "/data/" + fileName + ".jpg");
        uploadTask = imageFileRef.putFile(Uri.fromFile(AddGroupActivity.getGroupImageFile(context, fileName)));
        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {}
        });

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                new DialogHelper(context).showMessage("Failled", "Please, check your connection and try again");
            }
        });
    }

    /**
     * Uploads the local data6.encrypted file as the current group's info.txt. On success it reads
     * that same file's first line and uploads the image of that name.
     */
    public void downloadGroupInfo(CompletionCallback callback) {
        ProgressDialog progressDialog = new ProgressDialog(context); // create progress dialog
        UploadTask uploadTask = storageRef.child("Group/" + AddGroupActivity.groupId + "/data/info.txt").putFile(Uri.fromFile(StorageHelper.getDatabaseFile(context, "data6.encrypted"))); // upload the local group info file to Firebase Storage

        uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() { // add success listener
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                try {
                    List<String> values = org.apache.commons.io.FileUtils.readLines(StorageHelper.getDatabaseFile(context, "data6.encrypted"));
                    uploadGroupImage(values.get(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs even when reading the file failed and does not wait for the image upload
                // started above; if the info upload fails, only the dialog appears and the
                // callback is not called.
                callback.onComplete();
            }
        });

        uploadTask.addOnFailureListener(new OnFailureListener() { // add failure listener
            @Override
            public void onFailure(@NonNull Exception exception) {
                new DialogHelper(context).showMessage("Failled", "Please, check your connection and try again");
            }
        });
    }

    /**
     * Deletes info.txt first and removes <groupName>.jpg only after that succeeds. If info.txt
     * cannot be deleted, onFailure is reported and the image is left in place. Once info.txt is
     * gone, onSuccess is reported whether the image delete succeeds or fails.
     */
    public void deleteGroup(String groupName, String groupId, SimpleCallback callback) {
        StorageReference groupInfo = storageRef.child("Group/" + groupId + "/data/" + "info" + ".txt");
        groupInfo.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(@NonNull Void unused) {
                StorageReference groupDelete = storageRef.child("Group/" + groupId + "/data/" + groupName + ".jpg");
                groupDelete.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(@NonNull Void unused) {
                        callback.onSuccess();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        callback.onSuccess();
                    }
                });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                callback.onFailure();
            }
        });


    }

    /**
     * Downloads APK/<apkName> into a fresh temp file. It forwards percentage progress to the
     * listener, then the file with a success flag.
     */
    public void downloadApk(String apkName, FileProgressListener listener) {

        StorageReference apkRef = storageRef.child("APK/" + apkName);

        try {
            tempFile = File.createTempFile("MyApkTemp", "apk");
        } catch (IOException ignored) {}

        FileDownloadTask downloadTask = apkRef.getFile(tempFile);

        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                listener.onFileComplete(tempFile, true);
            }
        });
        downloadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                listener.onFileComplete(tempFile, false);
            }
        });
        downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull FileDownloadTask.TaskSnapshot taskSnapshot) {
                // For example, 512 of 2048 bytes gives 100.0 * 512 / 2048 = 25.0; the 100.0
                // literal keeps this from being integer division.
                double progress = (100.0 * taskSnapshot.getBytesTransferred()) / taskSnapshot.getTotalByteCount();
                listener.onProgress(progress);
            }
        });
    }

    /**
     * Downloads Group/<groupId>/data/<groupName>.jpg, taking both from bundle, copies it into the
     * local group image folder and returns the same bundle. The result flag is false after both
     * success and failure.
     */
    public void downloadGroupImage(BundleResultCallback callback, Bundle bundle) {
        StorageReference groupImage = storageRef.child("Group/" + bundle.getString("groupId") + "/data/" + bundle.getString("groupName") + ".jpg");
        try {
            tempFile = File.createTempFile("tempFile", "jpg");
        } catch (IOException ignored) {}

        FileDownloadTask downloadTask = groupImage.getFile(tempFile);
        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                try {
                    File baseDir = AddGroupActivity.getGroupImageFile(context, "").getParentFile(); // the GroupsProfit folder
                    File destFile = new File(baseDir, bundle.getString("groupName") + ".jpg");
                    // With base /a/GroupsProfit, a groupName of ../x resolves to /a/x.jpg, which
                    // fails the check, so nothing is copied.
                    if (isInsideDirectory(baseDir, destFile)) {
                        org.apache.commons.io.FileUtils.copyFile(tempFile, destFile);
                    }
                } catch (IOException ignored) {}
                // Called even when the copy failed or was skipped.
                callback.onBundleResult( false, bundle);
            }
        });

        downloadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                callback.onBundleResult(false, bundle);
            }
        });
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator stops a sibling path such as /a/GroupsProfitOld/x.jpg from matching
     * /a/GroupsProfit. Throws IOException if a path cannot be resolved.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Downloads info.txt of group groupID, parses it into extras, then hands extras to
     * downloadGroupImage, whose callback delivers the final result. A failed info download reports
     * true with extras as any earlier call left it.
     */
    public void readGroupInfo(BundleResultCallback callback, String groupID) {
        StorageReference storageRef1 = storageRef.child("Group/" + groupID + "/data/" + "info" + ".txt");
        try {
            tempFile = File.createTempFile("tempFile", "txt");
        } catch (IOException ignored) {}
        FileDownloadTask downloadTask = storageRef1.getFile(tempFile);
        downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                try {
                    List<String> values = org.apache.commons.io.FileUtils.readLines(tempFile);
                    groupName = values.get(0).trim();
                    groupPassword = values.get(2).trim();
                    description = values.get(3).trim();
                    extras.putString("groupId", groupID);
                    extras.putString("groupName", groupName);
                    extras.putString("groupPassword", groupPassword);
                    extras.putString("description", description);
                    downloadGroupImage(callback, extras);
                } catch (IOException ignored) {}
            }
        });
        downloadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                callback.onBundleResult(true, extras);
            }
        });
    }

}
