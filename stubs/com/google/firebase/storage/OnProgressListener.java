// Stand-in for Firebase Storage's OnProgressListener (not served by the registry): told the bytes
// copied so far by a transfer of the FirebaseStorage stand-in.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
