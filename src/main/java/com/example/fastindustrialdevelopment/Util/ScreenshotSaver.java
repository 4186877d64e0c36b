/*
 * Captures a view's drawing cache into a Bitmap and writes it as PNG bytes to files under the
 * external "Grafcet Studio/image/screenshot/" folder. saveScreenshot and captureToFile name the
 * file after MainActivity.currentProjectName plus a suffix. The IOPart and RunPart variants write
 * to the ProjectProfit subfolder, keyed only by the given name, which matches the paths
 * ProjectImageAdapter reads. Errors after the capture are printed and swallowed, except in
 * captureToFile, which deletes the file and returns null.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ScreenshotSaver{

    public ScreenshotSaver(Context context){


    }

    //Capture bitmap from view of activity, dependent of the view
    public  void saveScreenshot(View view, String screenShotName)
    {

        // The view must already be laid out with a nonzero size, because this capture runs before
        // the try block and any exception here reaches the caller. createBitmap copies the cache,
        // so the bitmap stays valid after the cache is disabled.
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // For example, project "Tank" with suffix "Run" is written to ".../Grafcet
        // Studio/image/screenshot/TankRun.jpg".
        String bitmapFullPath = Environment.getExternalStorageDirectory().
                getAbsolutePath() +
                "/Grafcet Studio/image/screenshot/" +
                MainActivity.currentProjectName + screenShotName + ".jpg";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try{

            // The bytes are PNG even though the name ends in .jpg. Image decoders detect the
            // format from the content, and the quality value 100 has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            File f = new File(bitmapFullPath);

            // Commons IO creates any missing parent folders and overwrites an existing file at
            // this path.
            org.apache.commons.io.FileUtils.writeByteArrayToFile(f,bitmapData);
            bos.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    //Capture bitmap from view of activity, dependent of the view
    public  void saveIoPartScreenshot(View view, String screenShotName)
    {

        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // For example, "Tank" is written to ProjectProfit/TankIOPart.jpg, the path
        // ProjectImageAdapter uses for the IO thumbnail.
        String bitmapFullPath = Environment.getExternalStorageDirectory().
                getAbsolutePath() +
                "/Grafcet Studio/image/screenshot/ProjectProfit/" +
                screenShotName + "IOPart" + ".jpg";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try{

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            File f = new File(bitmapFullPath);

            org.apache.commons.io.FileUtils.writeByteArrayToFile(f,bitmapData);
            bos.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    //Capture bitmap from view of activity, dependent of the view
    public  void saveRunPartScreenshot(View view, String screenShotName)
    {

        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // For example, "Tank" is written to ProjectProfit/TankRunPart.jpg, which the adapter shows
        // as the run thumbnail.
        String bitmapFullPath = Environment.getExternalStorageDirectory().
                getAbsolutePath() +
                "/Grafcet Studio/image/screenshot/ProjectProfit/" +
                 screenShotName + "RunPart" + ".jpg";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try{

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            File f = new File(bitmapFullPath);

            org.apache.commons.io.FileUtils.writeByteArrayToFile(f,bitmapData);
            bos.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Returns the written file on success. On failure it deletes anything left at the path and
     * returns null, so callers must check for null.
     */
    public File captureToFile(View view, String screenShotName){
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        String bitmapFullPath = Environment.getExternalStorageDirectory().
                getAbsolutePath() +
                "/Grafcet Studio/image/screenshot/" +
                MainActivity.currentProjectName + screenShotName + ".jpg";

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        File f = new File(bitmapFullPath);
        try{
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            org.apache.commons.io.FileUtils.writeByteArrayToFile(f,bitmapData);
            bos.close();
        }
        catch (Exception e){
            e.printStackTrace();
            f.delete();
            return null;
        }
        return f;
    }


}
