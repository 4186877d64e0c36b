// Stand-in for Firebase Storage (not served by the registry): a folder on this machine that
// uploads copy into and downloads copy out of. The folder is the system property
// "firebase.storage.root" if set, else <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File rootDirectory() {
        String root = System.getProperty("firebase.storage.root");
        if (root == null) root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath();
        return new File(root);
    }
}
