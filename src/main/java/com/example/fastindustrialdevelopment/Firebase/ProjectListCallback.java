/*
 * Receives loaded project documents, their matching document ids, and a success flag.
 */
package com.example.fastindustrialdevelopment.Firebase;

import java.util.List;
import java.util.Map;

public interface ProjectListCallback {
    void onProjectsLoaded(List<Map<String, Object>> projects, List<String> projectIds, boolean success);
}
