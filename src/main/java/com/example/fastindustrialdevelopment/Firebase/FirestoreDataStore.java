package com.example.fastindustrialdevelopment.Firebase;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.ResultCallback;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.google.firebase.firestore.a0;
import com.google.firebase.firestore.b0;
import com.google.firebase.firestore.n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirestoreDataStore {

    private final n firestore;
    private final String userId;
    private final String userName;

    private int listIndex = 0;

    public List<String> groupNames = new ArrayList<String>();
    private List<Map<String, Object>> emptyList = new ArrayList<Map<String, Object>>();
    public List<String> projectNames = new ArrayList<String>();
    public int projectIndex = 0;

    public FirestoreDataStore(Context context) {
        firestore = n.f();
        userId = StorageHelper.readDatabaseFile(context, "data4.encrypted").trim();
        EquationParser equationParser = new EquationParser();
        String storedName = StorageHelper.readDatabaseFile(context, "data5.encrypted").trim();
        equationParser.normalize(storedName);
        userName = storedName;
    }

    public void reportExpiredLicense(final SuccessCallback callback) {
        com.google.firebase.firestore.c_2 collection = firestore.a("LICENSE_EXPIRED");
        Map<String, Object> payload = new HashMap<>();
        payload.put("user", userId);
        payload.put("time", System.currentTimeMillis());
        payload.put("name", userName);
        collection.r(userId).n(payload)
                .h(new e.c.a.b.i.g_2<Void>() {
                    @Override
                    public void d(Void v) {
                        try { callback.onSuccessResult(true); } catch (Exception ignored) {}
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        try { callback.onSuccessResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    public void deleteGroup(String collection, int index, final BooleanCallback callback) {
        firestore.a(collection).r(groupNames.get(index)).c()
                .h(new e.c.a.b.i.g_2<Void>() {
                    @Override
                    public void d(Void v) {
                        try { callback.onResult(true); } catch (Exception ignored) {}
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        try { callback.onResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    public void deleteDocumentsSequentially(final String collection, final List<String> ids, final BooleanCallback callback) {
        firestore.a(collection).r(ids.get(listIndex)).c()
                .h(new e.c.a.b.i.g_2<Void>() {
                    @Override
                    public void d(Void v) {
                        if (listIndex < ids.size() - 1) {
                            listIndex++;
                            try { deleteDocumentsSequentially(collection, ids, callback); } catch (Exception ignored) {}
                        } else {
                            listIndex = 0;
                            try { callback.onResult(true); } catch (Exception ignored) {}
                        }
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        listIndex = 0;
                        callback.onResult(false);
                    }
                });
    }

    public void deleteProject(String projectCollection, int index, final BooleanCallback callback) {
        firestore.a(projectCollection + "Projets").r(projectNames.get(index)).c()
                .h(new e.c.a.b.i.g_2<Void>() {
                    @Override
                    public void d(Void v) {
                        try { callback.onResult(true); } catch (Exception ignored) {}
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        try { callback.onResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    public void deleteProjectsSequentially(final String projectCollection, final List<String> ids, final BooleanCallback callback) {
        firestore.a(projectCollection + "Projets").r(ids.get(projectIndex)).c()
                .h(new e.c.a.b.i.g_2<Void>() {
                    @Override
                    public void d(Void v) {
                        if (projectIndex < ids.size() - 1) {
                            projectIndex++;
                            try { deleteProjectsSequentially(projectCollection, ids, callback); } catch (Exception ignored) {}
                        } else {
                            projectIndex = 0;
                            try { callback.onResult(true); } catch (Exception ignored) {}
                        }
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        projectIndex = 0;
                        callback.onResult(false);
                    }
                });
    }

    public void fetchAppDataValue(String filePath, String key, final ResultCallback callback) {
        String[] parts = filePath.split("/");
        String fileName = parts[parts.length - 1];
        String baseName = fileName.substring(0, fileName.indexOf('.'));
        firestore.a("APP DATA")
                .r(FIDFirebaseMessagingService.deviceId + "_" + baseName)
                .e()
                .d(new e.c.a.b.i.e_2<com.google.firebase.firestore.i_2>() {
                    @Override
                    public void a(e.c.a.b.i.k_2<com.google.firebase.firestore.i_2> task) {
                        if (task.s()) {
                            Map<String, Object> data = task.o().d();
                            callback.onResult(data.get("value").toString(), true);
                        } else {
                            callback.onResult("0", false);
                        }
                    }
                });
    }

    public void fetchAppDataFlag(String filePath, String key, final ResultCallback callback) {
        String[] parts = filePath.split("/");
        String fileName = parts[parts.length - 1];
        String baseName = fileName.substring(0, fileName.indexOf('.'));
        firestore.a("APP DATA")
                .r(FIDFirebaseMessagingService.deviceId + "_" + baseName)
                .e()
                .d(new e.c.a.b.i.e_2<com.google.firebase.firestore.i_2>() {
                    @Override
                    public void a(e.c.a.b.i.k_2<com.google.firebase.firestore.i_2> task) {
                        if (task.s()) {
                            boolean exists = task.o().a();
                            ResultCallback resultCallback = callback;
                            if (exists) resultCallback.onResult("true", true);
                            else resultCallback.onResult("false", true);
                        } else {
                            callback.onResult("false", false);
                        }
                    }
                });
    }

    public void loadGroups(final String groupId, final GroupListCallback callback) {
        final List<Map<String, Object>> groupList = new ArrayList<>();
        final List<Long> timeList = new ArrayList<>();

        firestore.a(groupId)
                .n("groupID", groupId)
                .b()
                .d(new e.c.a.b.i.e_2<b0>() {
                    @Override
                    public void a(e.c.a.b.i.k_2<b0> task) {
                        if (task.s()) {
                            int index = 0;
                            for (a0 document : task.o()) {
                                Map<String, Object> data = document.d();
                                groupNames.add(index, document.f());
                                groupList.add(index, data);
                                long time;
                                try { time = Long.parseLong(data.get("time").toString()); } catch (Exception ignored) { time = (long) index; }
                                timeList.add(index, time);
                                index++;
                            }
                            try {
                                Object[] times = timeList.toArray();
                                Arrays.sort(times);
                                List<Map<String, Object>> sortedGroups = new ArrayList<>();
                                List<String> sortedNames = new ArrayList<>();
                                for (int j = 0; j < index; j++) {
                                    sortedGroups.add(j, groupList.get(timeList.indexOf(times[j])));
                                    sortedNames.add(j, groupNames.get(timeList.indexOf(times[j])));
                                }
                                groupNames = sortedNames;
                                callback.onGroupsLoaded(sortedGroups, sortedNames, true);
                            } catch (Exception ignored) {}
                        } else {
                            try { callback.onGroupsLoaded(groupList, groupNames, false); } catch (Exception ignored) {}
                        }
                    }
                });
    }

    public void loadProjects(final String projectCollection, final ProjectListCallback callback) {
        final List<Map<String, Object>> projectList = new ArrayList<>();
        final List<Long> timeList = new ArrayList<>();

        firestore.a(projectCollection + "Projets")
                .n("groupID", projectCollection)
                .b()
                .d(new e.c.a.b.i.e_2<b0>() {
                    @Override
                    public void a(e.c.a.b.i.k_2<b0> task) {
                        if (task.s()) {
                            int index = 0;
                            for (a0 document : task.o()) {
                                projectNames.add(index, document.f());
                                Map<String, Object> data = document.d();
                                projectList.add(index, data);
                                long time;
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
                                projectNames = sortedNames;
                                callback.onProjectsLoaded(sortedProjects, sortedNames, true);
                            } catch (Exception ignored) {}
                        } else {
                            try { callback.onProjectsLoaded(projectList, projectNames, false); } catch (Exception ignored) {}
                        }
                    }
                });
    }

    public void sendMessage(String groupId, String text, final SuccessCallback callback) {
        com.google.firebase.firestore.c_2 collection = firestore.a(groupId);
        Map<String, Object> payload = new HashMap<>();
        payload.put("groupID", groupId);
        payload.put("time", System.currentTimeMillis());
        payload.put("text", text);
        payload.put("from", userName);
        collection.p(payload)
                .h(new e.c.a.b.i.g_2<com.google.firebase.firestore.h_2>() {
                    @Override
                    public void d(com.google.firebase.firestore.h_2 ref) {
                        try { callback.onSuccessResult(true); } catch (Exception ignored) {}
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        try { callback.onSuccessResult(false); } catch (Exception ignored) {}
                    }
                });
    }

    public void saveProject(String projectCollection, String projectName, List<BlockConfig> ioParts, List<BlockConfig> runParts, List<BlockConfig> build2DParts, final SaveCallback callback) {
        final com.google.firebase.firestore.c_2 collection = firestore.a(projectCollection + "Projets");
        final Map<String, Object> payload = new HashMap<>();

        e.c.g.e_2 gson = new e.c.g.e_2();
        payload.put("groupID", projectCollection);
        payload.put("time", System.currentTimeMillis());
        payload.put("from", userName);
        payload.put("projetName", projectName);
        payload.put("IOPart_ProjetState", gson.q(ioParts));
        payload.put("RunPart_ProjetState", gson.q(runParts));
        payload.put("Build2DPart_ProjetState", gson.q(build2DParts));

        collection.p(payload)
                .h(new e.c.a.b.i.g_2<com.google.firebase.firestore.h_2>() {
                    @Override
                    public void d(com.google.firebase.firestore.h_2 ref) {
                        try { callback.onSaved(true); } catch (Exception ignored) {}
                    }
                })
                .f(new e.c.a.b.i.f_2() {
                    @Override
                    public void c(Exception e) {
                        try { callback.onSaved(false); } catch (Exception ignored) {}
                    }
                });
    }
}
