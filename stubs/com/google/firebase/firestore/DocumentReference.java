// Stand-in for Cloud Firestore's DocumentReference (not served by the registry): one document of
// the in-process FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** Replaces the document's fields (creating the document if needed). */
    public Task<Void> set(Map<String, Object> data) {
        synchronized (firestore) {
            firestore.documents(collectionPath).put(id, new HashMap<>(data));
        }
        return Tasks.forResult(null);
    }

    /** Deleting a document that does not exist succeeds, as in Firestore. */
    public Task<Void> delete() {
        synchronized (firestore) {
            firestore.documents(collectionPath).remove(id);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        Map<String, Object> fields;
        synchronized (firestore) {
            fields = firestore.documents(collectionPath).get(id);
            if (fields != null) fields = new HashMap<>(fields);
        }
        return Tasks.forResult(new DocumentSnapshot(id, fields));
    }
}
