/*
 * Rebuilds the 2D workspace from a JSON list of BlockConfig entries while a progress dialog is
 * shown. load parses the temp cache file for the current saveCounter. reload, which run calls,
 * picks a source from BrowserActivity.origin and copies it to a new temp cache file before
 * parsing. applyBlocks then resets the surface, applies the workspace offset and zoom, and
 * recreates a Vertice4Block for each entry.
 */
package com.example.fastindustrialdevelopment.Build2D.workspace;

import android.app.ProgressDialog;
import android.content.Context;

import com.example.fastindustrialdevelopment.Build2D.Build2DSurface;
import com.example.fastindustrialdevelopment.Build2D.vertice4.Vertice4Block;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockConfig;
import com.example.fastindustrialdevelopment.SimulationPart.synoptic.SpinWaiter;
import com.example.fastindustrialdevelopment.Util.BrowserActivity;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WorkspaceLoader extends Thread
{

    private final ProgressDialog progressDialog;
    private Context context;
    private Build2DSurface surface;
    public static String blankSeparator =" ";
    private Gson json=new Gson();
    List<BlockConfig> loadedBlocks = new ArrayList<>();

    public WorkspaceLoader(Context c, Build2DSurface build2DSurface)
    {
        surface=build2DSurface;
        context=c;
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.Restorationprocess));
        progressDialog.show();
    }



    private ArrayList<BlockConfig> readTempFile()
    {
        Type typ = new com.google.gson.reflect.TypeToken<ArrayList<BlockConfig>>() {}.getType();
        // The file is named with the current saveCounter value, without incrementing it.
        return json.fromJson(StorageHelper.readCacheFile(context,"temp"+ BlockRegistry.saveCounter + MainActivity.currentProjectName +"_Build2DPart.fid"), typ);
    }


    private ArrayList<BlockConfig> readSavedFile()
    {
        Type typ = new com.google.gson.reflect.TypeToken<ArrayList<BlockConfig>>() {}.getType();
        String t;
        // A null origin makes equals throw.
        if( BrowserActivity.origin.equals("From whatsapp"))
        {
            t= StorageHelper.readDocumentFile( context,MainActivity.currentProjectName+"_Build2DPart.fid");
        }
        else if( BrowserActivity.origin.equals("From group"))
        {
            t=blankSeparator;
        }
        else
        {
            t= StorageHelper.readMySaveFile( context,MainActivity.currentProjectName+"_Build2DPart.fid");
        }
        // The loaded text is first copied into the temp cache file, which advances both counters.
        writeTempFile(t);
        return json.fromJson(t, typ);
    }

    private void applyBlocks()
    {
        surface.onDestroyed();

        // Offset and zoom are set in a first pass so they are in place before any block exists. If
        // several configuration entries exist, the last one wins.
        for (BlockConfig data : getBlocks())
        {
            if (data.getBlockName().equals("workspaceConfiguration"))
            {
                surface.offsetX=(int)data.getPosX();
                surface.offsetY=(int)data.getPosY();
                surface.zoom=data.getBias();

            }
        }

        for (BlockConfig data : getBlocks())
        {
            if(data.getBlockName().equals("Vertice4View"))
            {
                // The constructor registers the block, and the fields below are assigned
                // afterwards. The model therefore holds the saved values only after the next
                // refresh.
                Vertice4Block block=new Vertice4Block(surface);
                block.positionX=data.getPosX();
                block.positionY=data.getPosY();

                // weight and threshold map back to width and height, mirroring
                // Vertice4Block.refresh.
                block.width=data.getWeight();
                block.height=data.getThreshold();
            }

        }
        surface.onDataChanged();
    }



    private void writeTempFile(String content)
    {
        StorageHelper.writeCacheFile(context,content,"temp" + BlockRegistry.saveCounter + MainActivity.currentProjectName +"_Build2DPart.fid");
        BlockRegistry.saveCounter++;
        BlockRegistry.loadCounter++;
    }

    public void load()
    {
        // Any failure is swallowed, and the dialog is dismissed either way.
        try
        {
            surface.resetState();
            loadedBlocks= readTempFile();
            applyBlocks();
        }
        catch (Exception ignored){}

        if(progressDialog!=null)
        {
            progressDialog.dismiss();
        }
    }


    public ArrayList<BlockConfig> getBlocks()
    {
        // A copy is returned so callers cannot change loadedBlocks.
        return new ArrayList<BlockConfig>(loadedBlocks);
    }

    public void reload()
    {
        // Unlike load, any exception here propagates to the caller.
        surface.resetState();
        loadedBlocks= readSavedFile();
        applyBlocks();
    }



    @Override
    public void run()
    {
        try
        {
            reload();
        }
        catch (Exception ignored){}
        // The dialog stays up for at least one more second after the reload.
        new SpinWaiter().busyWaitMillis(1000L);
        if(progressDialog!=null)
        {
            progressDialog.dismiss();
        }
        // No Runnable target was given, so Thread.run does nothing here.
        super.run();
    }
}
