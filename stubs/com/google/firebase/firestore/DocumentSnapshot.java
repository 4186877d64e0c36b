// Stand-in for Cloud Firestore's DocumentSnapshot (not served by the registry): a copy of one
// document of the in-process FirebaseFirestore stand-in, or of its absence.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** The document's fields, or null if the document does not exist. */
    public Map<String, Object> getData() {
        return data;
    }

    public boolean exists() {
        return data != null;
    }
}
