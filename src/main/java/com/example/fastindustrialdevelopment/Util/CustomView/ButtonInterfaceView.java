package com.example.fastindustrialdevelopment.Util.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.example.fastindustrialdevelopment.Util.MainActivity;

/**
 * Draws two rows of ten toggle buttons. Top row indices 0–9 are inputs, bottom row 10–19 are
 * outputs. A press toggles the state and notifies the listener.
 */
public class ButtonInterfaceView extends View {

    // Declaration of variables
    private final Paint textPaint;
    private ButtonListener listener = null;
    private int touchedIndex = -1;
    private Paint fillPaint;
    /**
     * The length must stay 10 columns × 2 rows. Indices 0–9 are inputs and 10–19 are outputs.
     */
    private boolean[] states = new boolean[20];
    private Bitmap bitmap;

    // Constructor of the class
    public ButtonInterfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Initialization of Paint object
        Path path = new Path();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeWidth(4f);

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2f);
        textPaint.setTextSize(16f);
        textPaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    // Function to find the index of the button that was touched
    private int findTouchedIndex(MotionEvent event) {
        int width = getWidth();
        // Example: width 1080 gives buttonWidth 108 and buttonHeight 98. The top row spans y
        // 20..118 and the bottom row y 138..236.
        int buttonWidth = width / 10;
        int buttonHeight = buttonWidth - 10;

        int index = 0;
        int indexOfOutputButtons = 10;

        // One pass per column. index and indexOfOutputButtons advance together, so column n maps
        // to n and n+10.
        for (int i = 0; i < buttonWidth * 10; i += buttonWidth) {
            int left = i;
            int top = 20;
            // buttonWidth - 10 equals buttonHeight, so the hit area matches the drawn square and
            // leaves a 10 px gap between columns.
            int right = left + buttonWidth - 10;
            int bottom = top + buttonHeight;

            if (isPointInside(left, top, right, bottom, event)) {
                onButtonArea(left, top, right, bottom);
                return index;
            }

            // Check if the touched point is inside the output button at the bottom
            top += 20 + buttonHeight;
            bottom = top + buttonHeight;

            if (isPointInside(left, top, right, bottom, event)) {
                onButtonArea(left, top, right, bottom);
                return indexOfOutputButtons;
            }

            index++;
            indexOfOutputButtons++;
        }

        return -1;
    }

    // Function to draw buttons on the canvas
    private void drawButtons(Canvas canvas) {
        // Drawing uses the screen width while hit-testing uses getWidth(). Touch areas line up
        // with the squares only while the two are equal.
        int width = MainActivity.screenWidth;
        int height = getHeight();
        int buttonWidth = width / 10;
        int buttonHeight = buttonWidth - 10;
        // Example: buttonWidth 108 gives a text padding of 108/2 - 16 = 38 px.
        int textPadding = buttonWidth / 2 - 16;
        int inputNumber = 0;
        int outputNumber = 10;
        int top, bottom;
        fillPaint.setColor(Color.WHITE);
        for (int i = 0; i < buttonWidth * 10; i += buttonWidth) {
            RectF rect;
            // Draw Inputs
            if (states[inputNumber]) fillPaint.setColor(Color.RED);
            else fillPaint.setColor(Color.WHITE);
            rect = new RectF(i, top = 20, i + buttonHeight, bottom = top + buttonHeight);
            canvas.drawRoundRect(rect, 5, 5, fillPaint);
            canvas.drawText("IN" + inputNumber, i + textPadding, bottom - textPadding, textPaint);
            // Draw Outputs
            if (states[outputNumber]) fillPaint.setColor(Color.RED);
            else fillPaint.setColor(Color.WHITE);
            rect = new RectF(i, top += 20 + buttonHeight, i + buttonHeight, bottom = top + buttonHeight);
            canvas.drawRoundRect(rect, 5, 5, fillPaint);
            canvas.drawText("OUT" + outputNumber, i + textPadding, bottom - textPadding, textPaint);
            inputNumber++;
            outputNumber++;
        }
    }

    private void onButtonArea(int left, int top, int right, int bottom) {
    }

    // Function to check if a point is inside a rectangle
    private boolean isPointInside(int left, int top, int right, int bottom, MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Left and top edges are inclusive, right and bottom exclusive, so adjacent areas never
        // both match.
        return x >= left && x < right && y >= top && y < bottom;
    }

    // Function to measure the size of the view
    private int measureSize(int measureSpec, int defaultSize) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // With no constraint from the parent, half the default is used. Example: a default of 1080
        // gives 540.
        if (mode == MeasureSpec.UNSPECIFIED) {
            return defaultSize / 2;
        } else {
            return size;
        }
    }

    // Function to draw on the canvas
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawButtons(canvas);
    }

    // Function to measure the view
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Example: screen width 1080 gives 216 + 50 = 266 px. That covers the bottom row, which
        // ends at y 236.
        int inputButtonSize = (screenWidth / 10) * 2; // Two rows of buttons
        inputButtonSize += 50; // Margin between input and output buttons

        int width = measureSize(widthMeasureSpec, screenWidth);
        measureSize(heightMeasureSpec, inputButtonSize);

        // The height is always inputButtonSize, whatever the parent's height spec says.
        setMeasuredDimension(width, inputButtonSize);
    }

    // Function to handle changes in view size
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
    }

    // Function to handle touch events
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles, so one tap flips a button once. DOWN and UP redraw; all other
        // actions return without invalidating.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchedIndex = findTouchedIndex(event);
                // If a button is touched, toggle its state
                if (touchedIndex != -1) {
                    if (states[touchedIndex]) {
                        states[touchedIndex] = false;
                    } else {
                        states[touchedIndex] = true;
                    }
                    // If the listener is set, call the state change method
                    if (listener != null) listener.onStatesChanged(states);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                // Other actions do not redraw the view
                return true;
        }
        invalidate();
        return true;
    }

    // Function to set the button listener
    public void setOnClickListener(ButtonListener listener) {
        this.listener = listener;
    }

}
