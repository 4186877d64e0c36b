/*
 * Receives loaded group documents, their matching document ids, and a success flag.
 */
package com.example.fastindustrialdevelopment.Firebase;

import java.util.List;
import java.util.Map;

public interface GroupListCallback {
    void onGroupsLoaded(List<Map<String, Object>> groups, List<String> groupIds, boolean success);
}
