/*
 * Holds run-part state shared through static fields: the cache-file counters also used by
 * RunPartLoader, a list of Refreshable components, and the pending BlockConfig entries. saveToTemp
 * writes the pending entries to the next numbered cache file. saveRunPart writes them to the
 * project's own save.
 */
package com.example.fastindustrialdevelopment.SimulationPart.registry;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class RunState {
    private Context context;
    /**
     * tempIndex names the next cache file and advances here and in RunPartLoader.
     */
    public static int tempIndex = 0, saveCount = 0;
    public static List<Refreshable> components = new ArrayList<>();
    public List<Refreshable> getComponents() {
        return new ArrayList<>(components);
    }
    public static List<BlockConfig> pendingBlocks = new ArrayList<>();
    /**
     * Refreshes every registered component, iterating a copy so a refresh that changes the static
     * list can't disturb the loop.
     */
    public RunState(){
        for (Refreshable component: getComponents()){
            component.refresh();
        }
    }
    public RunState(Context context){
        this.context = context;
    }
    public void saveToTemp(Context context) {
        this.context = context;
        StorageHelper.writeCacheFile(context, new Gson().toJson(pendingBlocks), "temp" + tempIndex + MainActivity.currentProjectName + "_RunPart" + ".fid");
        tempIndex++;
        saveCount++;
    }
    public void saveRunPart() {
        Gson gson = new Gson();
        // Returns before writing when nothing is pending, so this method never replaces a save
        // with an empty list.
        if (pendingBlocks.isEmpty()) return;
        String json = gson.toJson(pendingBlocks);
        StorageHelper.saveToMySave(context, json, MainActivity.currentProjectName + "_RunPart" + ".fid");
    }
}
