/*
 * Wraps Firestore reads and writes for the current user: licence-expiry reports, group messages,
 * saved projects and per-device app data. The constructor reads the user id and name from
 * data4.encrypted and data5.encrypted, so it carries whatever an earlier sign-in stored.
 * loadGroups and loadProjects fill the public groupNames and projectNames lists in ascending time
 * order, and deleteGroup and deleteProject pick documents by index in those lists, so a load has
 * to come first. The two sequential deletes walk an id list one document at a time using the
 * instance counters listIndex and projectIndex, so one instance should run only one walk of each
 * kind at a time.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.ResultCallback;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreDataStore {

    private final FirebaseFirestore firestore;
    private final String userId;
    private final String userName;

    /**
     * Position in the id list of the running deleteDocumentsSequentially walk; reset to 0 when the
     * walk ends or fails.
     */
    private int listIndex = 0;

    /**
     * Document ids from the last loadGroups, in the same sorted order as the list passed to the
     * callback; deleteGroup indexes into it.
     */
    public List<String> groupNames = new ArrayList<String>();
    private List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>();
    public List<String> projectNames = new ArrayList<String>();
    /**
     * Position in the id list of the running deleteProjectsSequentially walk; reset to 0 when that
     * walk ends or fails.
     */
    public int projectIndex = 0;

    public FirestoreDataStore(Context context) {
        firestore = FirebaseFirestore.getInstance();
        // The stored user id becomes the LICENSE_EXPIRED document id, so it is trimmed before use.
        userId = StorageHelper.readDatabaseFile(context, "data4.encrypted").trim();
        EquationParser equationParser = new EquationParser();
        String storedName = StorageHelper.readDatabaseFile(context, "data5.encrypted").trim();
        equationParser.normalize(storedName);
        userName = storedName;
    }

    /**
     * Writes a report of user id, name and current time into LICENSE_EXPIRED under the user's id;
     * set() replaces any earlier report from the same user, so there is at most one per user.
     */
    public void reportExpiredLicense(final SuccessCallback callback) {
        com.google.firebase.firestore.CollectionReference collection = firestore.collection("LICENSE_EXPIRED");
        Map<String, Object> payload = new HashMap<>();
        payload.put("user", userId);
        payload.put("time", System.currentTimeMillis());
        payload.put("name", userName);
        collection.document(userId).set(payload)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // Exceptions thrown by the caller's callback are swallowed so they do not
                        // escape the Firestore listener.
                        try { callback.onSuccessResult(true); } catch (Exception ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try { callback.onSuccessResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    /**
     * Deletes the document whose id sits at index in groupNames; the index must be valid for the
     * last loadGroups result, or get throws before any request is sent.
     */
    public void deleteGroup(String collection, int index, final BooleanCallback callback) {
        firestore.collection(collection).document(groupNames.get(index)).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        try { callback.onResult(true); } catch (Exception ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try { callback.onResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    /**
     * Deletes ids strictly one after another, starting each delete only after the previous one
     * succeeds. Example with [a, b, c]: a is deleted and listIndex becomes 1, b is deleted and it
     * becomes 2, c is deleted, then listIndex returns to 0 and the callback gets true.
     */
    public void deleteDocumentsSequentially(final String collection, final List<String> ids, final BooleanCallback callback) {
        if (ids.isEmpty()) { callback.onResult(true); return; } // nothing to delete
        // Relies on listIndex being 0 at the start of a walk, which the reset at each end
        // guarantees.
        firestore.collection(collection).document(ids.get(listIndex)).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        // More ids remain while listIndex is below the last position, ids.size() -
                        // 1.
                        if (listIndex < ids.size() - 1) {
                            listIndex++;
                            try { deleteDocumentsSequentially(collection, ids, callback); } catch (Exception ignored) {}
                        } else {
                            listIndex = 0;
                            try { callback.onResult(true); } catch (Exception ignored) {}
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // The first failure stops the walk, leaving later ids in place, and resets
                        // the index so the next call starts from the first id.
                        listIndex = 0;
                        callback.onResult(false);
                    }
                });
    }

    public void deleteProject(String projectCollection, int index, final BooleanCallback callback) {
        // Projects live in a collection named projectCollection plus the suffix "Projets"; the
        // document id comes from projectNames, filled by loadProjects.
        firestore.collection(projectCollection + "Projets").document(projectNames.get(index)).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        try { callback.onResult(true); } catch (Exception ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try { callback.onResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    /**
     * Same one-at-a-time walk as deleteDocumentsSequentially, but in the Projets collection and
     * tracked by projectIndex.
     */
    public void deleteProjectsSequentially(final String projectCollection, final List<String> ids, final BooleanCallback callback) {
        if (ids.isEmpty()) { callback.onResult(true); return; } // nothing to delete
        firestore.collection(projectCollection + "Projets").document(ids.get(projectIndex)).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        if (projectIndex < ids.size() - 1) {
                            projectIndex++;
                            try { deleteProjectsSequentially(projectCollection, ids, callback); } catch (Exception ignored) {}
                        } else {
                            projectIndex = 0;
                            try { callback.onResult(true); } catch (Exception ignored) {}
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        projectIndex = 0;
                        callback.onResult(false);
                    }
                });
    }

    /**
     * Reads the "value" field of the APP DATA document named deviceId, underscore, then the file's
     * base name: the last path segment up to its first dot, so "dir/count.txt" with deviceId "u1"
     * reads "u1_count". The file name needs a dot, otherwise substring throws
     * StringIndexOutOfBoundsException.
     */
    public void fetchAppDataValue(String filePath, String key, final ResultCallback callback) {
        String[] parts = filePath.split("/");
        String fileName = parts[parts.length - 1];
        String baseName = fileName.substring(0, fileName.indexOf('.'));
        firestore.collection("APP DATA")
                .document(FIDFirebaseMessagingService.deviceId + "_" + baseName)
                .get()
                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            Map<String, Object> data = task.getResult().getData();
                            // A missing document counts as a successful read of "0"; a failed read
                            // also reports "0", but with false.
                            if (data == null) { callback.onResult("0", true); return; }
                            callback.onResult(data.get("value").toString(), true);
                        } else {
                            callback.onResult("0", false);
                        }
                    }
                });
    }

    /**
     * Same document lookup as fetchAppDataValue, but it only reports existence, as the string
     * "true" or "false"; the boolean argument is false only when the read itself failed.
     */
    public void fetchAppDataFlag(String filePath, String key, final ResultCallback callback) {
        String[] parts = filePath.split("/");
        String fileName = parts[parts.length - 1];
        String baseName = fileName.substring(0, fileName.indexOf('.'));
        firestore.collection("APP DATA")
                .document(FIDFirebaseMessagingService.deviceId + "_" + baseName)
                .get()
                .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<com.google.firebase.firestore.DocumentSnapshot> task) {
                        if (task.isSuccessful()) {
                            boolean exists = task.getResult().exists();
                            ResultCallback resultCallback = callback;
                            if (exists) resultCallback.onResult("true", true);
                            else resultCallback.onResult("false", true);
                        } else {
                            callback.onResult("false", false);
                        }
                    }
                });
    }

    /**
     * Queries the collection named groupId for documents whose groupID field equals groupId, then
     * hands them to the callback ordered by ascending time.
     */
    public void loadGroups(final String groupId, final GroupListCallback callback) {
        final List<Map<String, Object>> groupList = new ArrayList<>();
        final List<Long> timeList = new ArrayList<>();

        firestore.collection(groupId)
                .whereEqualTo("groupID", groupId)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int index = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Map<String, Object> data = document.getData();
                                // Ids are inserted at positions 0 to n-1 of groupNames so they
                                // line up with groupList and timeList, even if entries from an
                                // earlier load still sit after them until the list is replaced
                                // below.
                                groupNames.add(index, document.getId());
                                groupList.add(index, data);
                                long time;
                                // A missing or non-numeric time falls back to the document's
                                // position, so the third document gets 2.
                                try { time = Long.parseLong(data.get("time").toString()); } catch (Exception ignored) { time = (long) index; }
                                timeList.add(index, time);
                                index++;
                            }
                            try {
                                // Times are sorted ascending and each sorted time is mapped back
                                // through timeList.indexOf to its document; times [30, 10, 20]
                                // sort to [10, 20, 30], giving the order doc1, doc2, doc0.
                                Object[] times = timeList.toArray();
                                Arrays.sort(times);
                                List<Map<String, Object>> sortedGroups = new ArrayList<>();
                                List<String> sortedNames = new ArrayList<>();
                                for (int j = 0; j < index; j++) {
                                    sortedGroups.add(j, groupList.get(timeList.indexOf(times[j])));
                                    sortedNames.add(j, groupNames.get(timeList.indexOf(times[j])));
                                }
                                // Replacing groupNames with the sorted ids keeps later deleteGroup
                                // indexes matching the order the caller received.
                                groupNames = sortedNames;
                                callback.onGroupsLoaded(sortedGroups, sortedNames, true);
                            } catch (Exception ignored) {}
                        } else {
                            // On a failed query the callback gets the empty list and the current
                            // groupNames, with false.
                            try { callback.onGroupsLoaded(groupList, groupNames, false); } catch (Exception ignored) {}
                        }
                    }
                });
    }

    /**
     * Same load-and-sort as loadGroups, run against the Projets collection and filling
     * projectNames.
     */
    public void loadProjects(final String projectCollection, final ProjectListCallback callback) {
        final List<Map<String, Object>> projectList = new ArrayList<>();
        final List<Long> timeList = new ArrayList<>();

        firestore.collection(projectCollection + "Projets")
                .whereEqualTo("groupID", projectCollection)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int index = 0;
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                projectNames.add(index, document.getId());
                                Map<String, Object> data = document.getData();
                                projectList.add(index, data);
                                long time;
                                // As in loadGroups, a missing or unreadable time falls back to the
                                // document's position, so the order of such documents follows the
                                // query result.
                                try { time = Long.parseLong(data.get("time").toString()); } catch (Exception ignored) { time = (long) index; }
                                timeList.add(index, time);
                                index++;
                            }
                            try {
                                Object[] times = timeList.toArray();
                                Arrays.sort(times);
                                List<Map<String, Object>> sortedProjects = new ArrayList<>();
                                List<String> sortedNames = new ArrayList<>();
                                for (int j = 0; j < index; j++) {
                                    sortedProjects.add(j, projectList.get(timeList.indexOf(times[j])));
                                    sortedNames.add(j, projectNames.get(timeList.indexOf(times[j])));
                                }
                                // Replacing projectNames with the sorted ids keeps deleteProject
                                // indexes matching the list given to the callback.
                                projectNames = sortedNames;
                                callback.onProjectsLoaded(sortedProjects, sortedNames, true);
                            } catch (Exception ignored) {}
                        } else {
                            // On a failed query the callback gets the empty list and the current
                            // projectNames, with false.
                            try { callback.onProjectsLoaded(projectList, projectNames, false); } catch (Exception ignored) {}
                        }
                    }
                });
    }

    public void sendMessage(String groupId, String text, final SuccessCallback callback) {
        com.google.firebase.firestore.CollectionReference collection = firestore.collection(groupId);
        Map<String, Object> payload = new HashMap<>();
        payload.put("groupID", groupId);
        // This time field is the key loadGroups sorts by, so newer messages come later.
        payload.put("time", System.currentTimeMillis());
        payload.put("text", text);
        payload.put("from", userName);
        collection.add(payload)
                .addOnSuccessListener(new OnSuccessListener<com.google.firebase.firestore.DocumentReference>() {
                    @Override
                    public void onSuccess(com.google.firebase.firestore.DocumentReference ref) {
                        try { callback.onSuccessResult(true); } catch (Exception ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try { callback.onSuccessResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    public void saveProject(String projectCollection, String projectName, List<BlockConfig> ioParts, List<BlockConfig> runParts, List<BlockConfig> build2DParts, final SaveCallback callback) {
        final com.google.firebase.firestore.CollectionReference collection = firestore.collection(projectCollection + "Projets");
        final Map<String, Object> payload = new HashMap<>();

        com.google.gson.Gson gson = new com.google.gson.Gson();
        payload.put("groupID", projectCollection);
        // The time field is the sort key used by loadProjects.
        payload.put("time", System.currentTimeMillis());
        payload.put("from", userName);
        payload.put("projetName", projectName);
        payload.put("IOPart_ProjetState", gson.toJson(ioParts));
        payload.put("RunPart_ProjetState", gson.toJson(runParts));
        payload.put("Build2DPart_ProjetState", gson.toJson(build2DParts));

        collection.add(payload)
                .addOnSuccessListener(new OnSuccessListener<com.google.firebase.firestore.DocumentReference>() {
                    @Override
                    public void onSuccess(com.google.firebase.firestore.DocumentReference ref) {
                        try { callback.onSaved(true); } catch (Exception ignored) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        try { callback.onSaved(false); } catch (Exception ignored) {}
                    }
                });
    }
}
