/*
 * Shrinks a photo file to fit a 612 by 816 box while keeping its aspect ratio, turns it upright
 * using its EXIF orientation tag, and writes it to a second path as JPEG at quality 80.
 * scaleAndSave runs the whole chain: it reads only the image bounds, asks computeSampleSize for a
 * decode factor, decodes the reduced bitmap, draws it scaled onto a canvas of the target size,
 * then rotates and saves it. Errors from decoding, EXIF reading or writing are printed and
 * swallowed, so callers get no result signal.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class is responsible to resize a photo and save it as JPEG.
 */


public class ImageResizer {

    /**
     * Picks the decode sample factor from the bounds in options. It takes the smaller of the
     * rounded height and width ratios, then raises it one step at a time until the sampled pixel
     * count is at most twice the requested area. For a 4000x3000 source and a 612x459 request,
     * both ratios round to 7, and 12,000,000 / 49 is about 244,898, which is under the cap of
     * 561,816, so 7 is returned.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
                                         int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        //base on ratio chose the right sample size
        if (height > reqHeight || width > reqWidth) {

            final int heightSampleSize = Math.round((float) height / (float) reqHeight);
            final int widthSampleSize = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightSampleSize < widthSampleSize ? heightSampleSize : widthSampleSize;
        }

        //adjust the inSampleSize, if the out memory is still large
        float totalPixels = width * height;

       float totalReqPixelsCap = reqWidth * reqHeight * 2;

        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    public static void scaleAndSave(Context context, String from, String destination) {

        //initialize the bitmap by setting sample size
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap temp = null;
        // This is a bounds-only pass: decodeFile fills outWidth and outHeight without allocating
        // pixels, so bitmap here is null.
        options.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(from, options);

        final int nH = 816;
        final int nW = 612;
        int dH = 0;
        int dW = 0;

        final int picH = options.outHeight;
        final int picW = options.outWidth;

        float ratio = picW / (float) picH;

        //calculate scale ratio
        if (picH > nH || picW > nW) {

            // 0.75 is the box's own width to height ratio, so narrower pictures are fitted by
            // height and wider ones by width; a 4000x3000 picture becomes 612x459.
            if (ratio < 0.75f) {
                dW = (int) (nH / (float) picH * picW);
                dH = nH;
            } else if (ratio > 0.75f) {
                dW = nW;
                dH = (int) (nW / (float) picW * picH);
            } else {
                dW = nW;
                dH = nH;
            }
        } else {
            //small enough, keep the original size
            dW = picW;
            dH = picH;
        }

        // options still holds the full-size bounds from the first pass, and computeSampleSize
        // reads them.
        int sizeChoice = computeSampleSize(options, dW, dH);

        //set new scaling options
        options.inSampleSize = sizeChoice;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        //decode the source
        try {
            temp = BitmapFactory.decodeFile(from, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return;
        }


        Bitmap resized = null;

        //canvas method
        //set the actual scale ratio

        try {
            resized = Bitmap.createBitmap(dW, dH, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

       // After the second decode, options.outWidth and outHeight hold the decoded size, which the
       // decoder may round down from inSampleSize to a power of two, so the scale is measured
       // against what was actually decoded.
       float rX = (float) dW / options.outWidth;
        float rY = (float) dH / options.outHeight;

        //matrix canvas
        float mX = (float) dW / 2.0f;
        float mY = (float) dH / 2.0f;

        Matrix matrix = new Matrix();
        matrix.setScale(rX, rY, mX, mY);
        Canvas canvas = new Canvas(resized);
        canvas.setMatrix(matrix);
        // The bitmap is drawn centred on the canvas centre and scaled about that same point, which
        // stretches it to fill exactly dW by dH.
        canvas.drawBitmap(temp, mX - (temp.getWidth() / 2), mY - (temp.getHeight() / 2),
                new Paint(Paint.FILTER_BITMAP_FLAG));

        //-----check whether the bitmap needs rotating ----//
        try {
            ExifInterface exif = new ExifInterface(from);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix1 = new Matrix();
            final String exifMsg = "EXIF";

            // EXIF values 6, 3 and 8 map to 90, 180 and 270 degree turns; any other value leaves
            // matrix1 as identity, so the copy below is not rotated.
            if (orientation == 6) {
                matrix1.postRotate(90);

                String s = "Exif: " + orientation;
                Log.d(exifMsg, s);
            } else if (orientation == 3) {
                matrix1.postRotate(180);

                String s = "Exif: " + orientation;
                Log.d(exifMsg, s);
            } else if (orientation == 8) {
                matrix1.postRotate(270);

                String s = "Exif: " + orientation;
                Log.d(exifMsg, s);
            }

            resized = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), matrix1, true); // rotating bitmap
        } catch (IOException e) {
            e.printStackTrace();
        }

        //save the image
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(destination);
            resized.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
            fOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
