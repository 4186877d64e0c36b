/*
 * Shared static store of the block models and the blocks that refresh them, serialized with Gson
 * to a numbered cache file or to the project save file.
 */
package com.example.fastindustrialdevelopment.Build2D.workspace;

import android.content.Context;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.IOBlockPart.block.Refreshable;
import com.example.fastindustrialdevelopment.Util.MainActivity;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class BlockRegistry
{

    public static List<BlockConfig> blocks = new ArrayList<>();

    public static List<Refreshable> listeners = new ArrayList<>();

    private Context context;

    /**
     * Number in the temp cache file name, raised after each write here and in
     * WorkspaceLoader.writeTempFile.
     */
    public static int saveCounter =0;
    public static int loadCounter =0;



    public List<Refreshable> getListeners() {
        // The loop iterates over a copy, so a refresh that changes listeners does not disturb it.
        return new ArrayList<Refreshable>(listeners);
    }

    public  BlockRegistry(Context ctx)
    {
        context=ctx;
    }

    /**
     * Has each listener push its current state into its model. context stays null for an instance
     * built this way.
     */
    public BlockRegistry()
    {
        for (Refreshable listener : getListeners())
        {
            listener.refresh();
        }
    }

    public void saveToFile(Context ctx)
    {
        context=ctx;
        Gson json=new Gson();
        // For saveCounter 3 and project "P", the name is "temp3P_Build2DPart.fid".
        StorageHelper.writeCacheFile(context,json.toJson(blocks),"temp"+ saveCounter + MainActivity.currentProjectName +"_Build2DPart.fid");
        saveCounter++;
        loadCounter++;
    }

    public void saveBlocks()
    {
        String s = new Gson().toJson(blocks);
        StorageHelper.saveToMySave(context,s, MainActivity.currentProjectName +"_Build2DPart.fid");
    }



}
