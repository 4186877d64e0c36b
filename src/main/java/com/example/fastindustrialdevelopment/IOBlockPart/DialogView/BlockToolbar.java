/*
 * Draws a three-part toolbar for a selected block and turns a touch on it into an action name
 * passed to a StateRestorer. Each constructor ties it to one of three surfaces and sets exactly
 * one of runMode, baseMode or buildMode. That flag decides which surface fields are touched, which
 * middle icon is drawn and whether the middle part means "rotate" or "viewCode". onMotionEvent
 * marks the surface busy, waits, clears the surface's dialog and touch fields, and reports the
 * action. drawBlock draws the bar at the same bounds the touch test uses and then applies that
 * surface's zoom to the canvas.
 */
package com.example.fastindustrialdevelopment.IOBlockPart.DialogView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;

import com.example.fastindustrialdevelopment.Build2D.Build2DSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.grafcetstudio.R;

import app.callbacks.StateRestorer;
import app.callbacks.TouchListener;

public class BlockToolbar implements TouchListener {
   /**
    * Public handle set to this instance, so a surface can forward touch events through it.
    */
   public TouchListener touchListener;

   private final Context context;
   private final StateRestorer callback;
   private RectF bounds;
   private  Paint paint;
   /**
    * The width is split into three equal hit zones of 100 each; both sizes are fixed and shared by
    * drawing and hit testing.
    */
   private float width = 300;
   private float height = 100;
   /**
    * Top-left corner, set 100 past the scale point on each axis; e.g. a scale point of (50, 80)
    * puts the bar at (150, 180)-(450, 280).
    */
   private float left;
   private float top;
   private boolean runMode;
   private boolean baseMode;
   private boolean buildMode;
   private Build2DSurface buildSurface;
   private BaseSurface baseSurface;
   private RunSurface runSurface;

   /**
    * Build-surface variant: only buildSurface is set, and the other two surface fields stay null,
    * which the mode checks rely on.
    */
   public BlockToolbar(StateRestorer callback, Build2DSurface surface, float scalePointX, float scalePointY) {
      context = surface.getContext();


      this.callback = callback;
      touchListener = this;
      initPaint();
      new Path();

      this.buildSurface = surface;

      this.left = scalePointX + 100;
      this.top = scalePointY + 100;

      this.runMode = false;
      this.baseMode = false;
      this.buildMode = true;
   }

   /**
    * Base-surface variant; only baseSurface is set.
    */
   public BlockToolbar(StateRestorer callback, BaseSurface surface, float scalePointX, float scalePointY) {
      context = surface.getContext();


      this.callback = callback;
      touchListener = this;
      initPaint();
      new Path();

      this.baseSurface = surface;

      this.left = scalePointX + 100;
      this.top = scalePointY + 100;

      this.runMode = false;
      this.baseMode = true;
      this.buildMode = false;
   }

   /**
    * Run-surface variant; only runSurface is set, and the middle zone reports "rotate".
    */
   public BlockToolbar(StateRestorer callback, RunSurface surface, float scalePointX, float scalePointY) {
      context = surface.getContext();


      this.callback = callback;
      touchListener = this;
      initPaint();
      new Path();

      this.runSurface = surface;

      this.left = scalePointX + 100;
      this.top = scalePointY + 100;

      this.runMode = true;
      this.baseMode = false;
      this.buildMode = false;
   }


   /**
    * One fill paint, used for the rounded bar and passed to every bitmap draw.
    */
   private void initPaint() {
      this.paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.parseColor("#2255fd"));
      paint.setAntiAlias(true);

   }

   @Override
   public void onMotionEvent(MotionEvent event) {

      // Coordinates are compared directly with left and top, so the event and the drawn bar must
      // share one coordinate space.
      float x = event.getX();
      float y = event.getY();

      float scaleLength = width / 3;

      float right = left + width;
      float bottom = top + height;

      Bundle results;

      // Marks the active surface busy before the hit test; every branch below clears the flag
      // again.
      if (baseMode) {
         baseSurface.blockDragged = true;
      } else {
         if (runMode) {
            runSurface.panning = true;
         } else {

            if (buildMode) {
               buildSurface.moving = true;
            }
         }
      }

      // Zones are half-open: [left, left+100) is manage, [left+100, left+200) the middle action,
      // [left+200, left+300) delete, each over [top, top+100). E.g. with left 150, x 360 lands in
      // the right zone and reports "delete"; x 450 equals right and gives "No Action Event".
      if (x >= left + width - scaleLength && x < right && y >= top && y < bottom) {
         // Busy-waits about 250 ms on the calling thread before releasing the surface; each of the
         // four branches repeats this wait.
         long initTime = System.currentTimeMillis();
         long currTime = 0;
         while (currTime - initTime < 250) {

            currTime = System.currentTimeMillis();
         }
         // After the wait the surface's busy flag is cleared and its dialog and touch-target
         // references are set to null.
         if (baseMode) {
            baseSurface.blockDragged = false;
            baseSurface.dialogView = null;
            baseSurface.screenBlock = null;
         } else {
            if (runMode) {
               runSurface.panning = false;
               runSurface.dialogPanel = null;
               runSurface.touchAction = null;
            } else {
               if (buildMode) {
                  buildSurface.moving = false;
                  buildSurface.dialog = null;
                  buildSurface.touchTarget = null;
               }
            }
         }
         results = new Bundle();
         results.putString("action", "delete");
      } else {
         if (x >= left && x < left + scaleLength && y >= top && y < bottom) {
            long initTime = System.currentTimeMillis();
            long currTime = 0;
            while (currTime - initTime < 250) {

               currTime = System.currentTimeMillis();
            }
            if (baseMode) {
               baseSurface.blockDragged = false;
               baseSurface.dialogView = null;
               baseSurface.screenBlock = null;
            } else {
               if (runMode) {
                  runSurface.panning = false;
                  runSurface.dialogPanel = null;
                  runSurface.touchAction = null;
               } else {
                  if (buildMode) {
                     buildSurface.moving = false;
                     buildSurface.dialog = null;
                     buildSurface.touchTarget = null;
                  }
               }
            }
            results = new Bundle();
            results.putString("action", "manage");
         } else {
            if (x >= left + scaleLength && x < left + width - scaleLength && y >= top && y < bottom) {
               long initTime = System.currentTimeMillis();
               long currTime = 0;
               while (currTime - initTime < 250) {

                  currTime = System.currentTimeMillis();
               }
               if (baseMode) {
                  baseSurface.blockDragged = false;
                  baseSurface.dialogView = null;
                  baseSurface.screenBlock = null;
               } else {
                  if (runMode) {
                     runSurface.panning = false;
                     runSurface.dialogPanel = null;
                     runSurface.touchAction = null;
                  } else {
                     if (buildMode) {
                        buildSurface.moving = false;
                        buildSurface.dialog = null;
                        buildSurface.touchTarget = null;
                     }
                  }
               }
               // Only run mode maps the middle zone to rotate; base and build modes both report
               // "viewCode", though build mode draws no middle icon.
               if (runMode) {
                  results = new Bundle();
                  results.putString("action", "rotate");
               } else {
                  results = new Bundle();
                  results.putString("action", "viewCode");
               }
            } else {
               // A touch outside the bar still releases the surface in the same way and reports
               // "No Action Event".
               long initTime = System.currentTimeMillis();
               long currTime = 0;
               while (currTime - initTime < 250) {

                  currTime = System.currentTimeMillis();
               }
               if (baseMode) {
                  baseSurface.blockDragged = false;
                  baseSurface.dialogView = null;
                  baseSurface.screenBlock = null;
               } else {
                  if (runMode) {
                     runSurface.panning = false;
                     runSurface.dialogPanel = null;
                     runSurface.touchAction = null;
                  } else {
                     if (buildMode) {
                        buildSurface.moving = false;
                        buildSurface.dialog = null;
                        buildSurface.touchTarget = null;
                     }
                  }
               }
               results = new Bundle();
               results.putString("action", "No Action Event");
            }
         }
      }

      // Every branch assigns results, so each event sends exactly one non-null bundle.
      this.callback.onRestore(results);


   }

   /**
    * Draws at fixed bounds matching the hit zones: settings icon at left+10, middle icon at
    * left+90, delete icon at left+190. Bitmaps are decoded and scaled on each call.
    */
   public void drawBlock(Canvas canvas) {
      canvas.restore();

      bounds = new RectF(left, top, left + width, top + height);
      canvas.drawRoundRect(bounds, 50, 50, paint);

      canvas.drawBitmap(Bitmap.createScaledBitmap(
              BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_settings_googblue_24dp), 90,
              90, true), left + 10, top + 5, paint);

      if (runMode) {
         canvas.drawBitmap(Bitmap.createScaledBitmap(
                 BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_rotate), 100,
                 100, true), left + 90, top, paint);
      } else {
         // Base mode shows the view icon; build mode leaves the middle zone empty.
         if (!buildMode) {
            canvas.drawBitmap(Bitmap.createScaledBitmap(
                    BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_view), 100,
                    100, true), left + 90, top, paint);
         }
      }

      canvas.drawBitmap(Bitmap.createScaledBitmap(
              BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_delete), 100,
              100, true), left + 190, top, paint);

      // The zoom is applied after drawing, so it affects only later drawing on this canvas.
      if (baseMode) {
         canvas.scale(baseSurface.zoomScale, baseSurface.zoomScale);
      } else {
         if (runMode) {
            canvas.scale(runSurface.zoom, runSurface.zoom);
         } else {

            if (buildMode) {
               canvas.scale(buildSurface.zoom, buildSurface.zoom);
            }
         }
      }
   }
}
