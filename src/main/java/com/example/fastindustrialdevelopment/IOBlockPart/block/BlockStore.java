package com.example.fastindustrialdevelopment.IOBlockPart.block;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import e.c.g.e_2;

import java.util.ArrayList;
import java.util.List;

public final class BlockStore {

   /**
    * Both lists are static, so every BlockStore instance shares them.
    */
   public  static List<BlockConfig> items = new ArrayList<>();
   public static List<Refreshable> blocks = new ArrayList<>();
   private android.content.Context appContext;

    public List<Refreshable> getBlocks() {
        return new ArrayList<>(blocks);
    }
    /**
     * Loops over a copy, so a refresh that changes blocks does not break the loop. appContext
     * stays null here.
     */
    public BlockStore() {

        for (Refreshable refreshable:getBlocks()) {
            refreshable.refresh();
        }

    }

    /**
     * Shared with WorkspaceRestorer.saveTemp.
     */
    public static int tempIndex=0;
    public static int saveCount=0;
   public BlockStore(android.content.Context context) {
        this.appContext = context;
    }
    public void saveToTemp(android.content.Context context) {
        this.appContext = context;
        List<BlockConfig> items = BlockStore.items;
        e_2 gson = new e_2();
        StorageHelper.writeCacheFile(context,gson.q(items),"temp"+tempIndex+MainActivity.currentProjectName+ "_IOpart.fid");

        tempIndex++;
        saveCount++;

    }

    /**
     * An empty items list writes nothing, so the previous save file stays. appContext must already
     * be set by the context constructor or by saveToTemp.
     */
    public void saveToFile() {
        e_2 gson = new e_2();
        if (!items.isEmpty()) {
            String json = gson.q(items);
            StorageHelper.saveToMySave(appContext,json, MainActivity.currentProjectName+ "_IOpart.fid");
        }
    }

}
