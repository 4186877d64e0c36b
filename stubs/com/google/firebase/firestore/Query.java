// Stand-in for Cloud Firestore's Query (not served by the registry): equality filters over one
// collection of the in-process FirebaseFirestore stand-in.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Filters one collection of the in-process store by field equality. get() returns an
 * already-completed task listing matches in insertion order, unlike Firestore, which answers
 * asynchronously and orders by document ID.
 */
public class Query {

    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> document : firestore.documents(collectionPath).entrySet()) {
                boolean matches = true;
                for (Map.Entry<String, Object> filter : filters.entrySet()) {
                    Map<String, Object> fields = document.getValue();
                    if (!fields.containsKey(filter.getKey()) || !Objects.equals(fields.get(filter.getKey()), filter.getValue())) {
                        matches = false;
                    }
                }
                if (matches) found.add(new QueryDocumentSnapshot(document.getKey(), new HashMap<>(document.getValue())));
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
