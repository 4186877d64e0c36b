// Stand-in for Cloud Firestore's CollectionReference (not served by the registry): one collection
// of the in-process FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CollectionReference extends Query {

    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    CollectionReference(FirebaseFirestore firestore, String collectionPath) {
        super(firestore, collectionPath, new LinkedHashMap<String, Object>());
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, collectionPath, documentPath);
    }

    /** Stores the fields under a new generated 20-character id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        StringBuilder id = new StringBuilder();
        synchronized (firestore) {
            Map<String, Map<String, Object>> documents = firestore.documents(collectionPath);
            do {
                id.setLength(0);
                for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            } while (documents.containsKey(id.toString()));
            documents.put(id.toString(), new HashMap<>(data));
        }
        // This task is already complete; in Firestore it completes only once the server accepts
        // the write.
        return Tasks.forResult(document(id.toString()));
    }
}
