/*
 * Keeps the block items and refreshable views in static lists shared by every instance, and
 * serializes the items with Gson either to a numbered temporary cache file or to the project's
 * save file.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.block;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class BlockStore {

   public  static List<BlockConfig> items = new ArrayList<>();
   public static List<Refreshable> blocks = new ArrayList<>();
   private android.content.Context appContext;

    /**
     * Hands out a copy, so a refresh() call can change the shared list without breaking the loop
     * that walks it.
     */
    public List<Refreshable> getBlocks() {
        return new ArrayList<>(blocks);
    }
    public BlockStore() {

        for (Refreshable refreshable:getBlocks()) {
            refreshable.refresh();
        }

    }

    public static int tempIndex=0;
    public static int saveCount=0;
   public BlockStore(android.content.Context context) {
        this.appContext = context;
    }
    public void saveToTemp(android.content.Context context) {
        this.appContext = context;
        List<BlockConfig> items = BlockStore.items;
        Gson gson = new Gson();
        // With tempIndex 3 and project Pump the name is temp3Pump_IOpart.fid; the counter then
        // moves on, so the next snapshot gets a new name.
        StorageHelper.writeCacheFile(context,gson.toJson(items),"temp"+tempIndex+MainActivity.currentProjectName+ "_IOpart.fid");

        tempIndex++;
        saveCount++;

    }

    public void saveToFile() {
        Gson gson = new Gson();
        // An empty item list writes nothing. appContext comes from the context constructor or from
        // the last saveToTemp() call.
        if (!items.isEmpty()) {
            String json = gson.toJson(items);
            StorageHelper.saveToMySave(appContext,json, MainActivity.currentProjectName+ "_IOpart.fid");
        }
    }

}
