/*
 * Builds a dark side panel holding a scrolling log text under a bar of four buttons, and slides
 * that panel sideways across the parent layout it was given. The constructor stores the width and
 * height, then buildLayout creates the panel, adds it to the parent and at once animates its x to
 * width. After that, slideOut animates the panel to x = 0 and slideIn back to x = width, each over
 * one second, and each replaces slideAnimator. The buttons and logText are public, so callers
 * attach click listeners and write log output directly.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.grafcetstudio.R;

public class SlidingMenuView extends RelativeLayout {

	/**
	 * Set once in the constructor, before buildLayout reads them; they size this view, the panel,
	 * the scroll view and the button bar, and width is also the x that slideIn returns the panel
	 * to.
	 */
	public int width = 0, height = 0;
	private RelativeLayout.LayoutParams baseParams, rightParams, hexParams, laoiParams, vcParams, panelParams;
	private RelativeLayout.LayoutParams scrollParams, textParams;
	public Button rightButton, hexFileButton, laoiFileButton, vcFileButton;
	/**
	 * Holds only the animator started last; every slide call builds a new one rather than reusing
	 * it.
	 */
	private ObjectAnimator slideAnimator = null;
	
	private RelativeLayout slidePanel; 
	
	private ScrollView initViews;

	private RelativeLayout parentLayout;
	private Context context;

	private Bitmap buffer;
	
	// Tools
	private Paint paint;
	public TextView logText;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The background drawable is painted before onDraw runs, so this fill covers it; the child
		// views are drawn afterwards and stay visible.
		canvas.drawColor(Color.rgb(44, 44, 44));
		super.onDraw(canvas);
	}

	@SuppressLint("ResourceAsColor")
	public SlidingMenuView(Context context, RelativeLayout parent, int width, int height) {
		super(context);
		this.context = context;
		parentLayout = parent;
		this.width = width; this.height = height; 
		buildLayout();
		setBackground(this.getResources().getDrawable(R.drawable.sharpemenu));
	}
	
	private void buildLayout() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		paint.setTextSize(30f);
		paint.setTypeface(android.graphics.Typeface.SANS_SERIF);
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
		baseParams = new RelativeLayout.LayoutParams(linearParams); 
		baseParams.leftMargin = 0;
		baseParams.topMargin = 0;
		this.setLayoutParams(baseParams);
		
		// Each button is a quarter of the width, for example 270 px when width is 1080.
		int buttonSize = (int) width / 4;
		
		slidePanel = new RelativeLayout(context);
		slidePanel.setBackground(this.getResources().getDrawable(R.drawable.log));
		// The panel is added to parentLayout, not to this view, so its "x" animations move it
		// in the parent's coordinates, independently of this view.
		parentLayout.addView(slidePanel);
		
		RelativeLayout initSlider = new RelativeLayout(context);
		panelParams = new RelativeLayout.LayoutParams(width,height); 
		slidePanel.setLayoutParams(panelParams);
		
		ObjectAnimator initAnimator = new ObjectAnimator();
		// Uses the default animator duration, so the freshly added panel slides from the parent's
		// left edge to x = width while the view is still being built.
		slideAnimator = ObjectAnimator.ofFloat(slidePanel,"x",width);
		slideAnimator.start();
		
		// Init text view
		textParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		logText = new TextView(context);
		logText.setBackgroundColor(Color.rgb(44, 44, 44));
	    logText.setTextColor(Color.WHITE);
	    logText.setTextSize(15);
	    // Fifty minimum lines keep the text taller than a typical panel, so the ScrollView has
	    // content to scroll even while the log is short.
	    logText.setMinLines(50);
		textParams.leftMargin = 0;
		// The 80 px offset equals the height of the button bar added below, so the first log lines
		// start under the bar.
		textParams.topMargin = baseParams.topMargin+80;
		logText.setLayoutParams(textParams);
			
		// Init scroll view
		initViews = new ScrollView(context);
		scrollParams = new RelativeLayout.LayoutParams(width, height); 
		initViews.setLayoutParams(scrollParams);
		// A ScrollView takes a single child, so the text view is wrapped in this LinearLayout.
		LinearLayout tempLayout = new LinearLayout(context);
		tempLayout.setOrientation(LinearLayout.HORIZONTAL);
		tempLayout.setGravity(Gravity.LEFT);
		tempLayout.addView(logText);
		initViews.addView(tempLayout);
		// The scroll view is added before the bar, and RelativeLayout draws later children on top,
		// so the 80 px bar overlays the top of the scrolling area.
		slidePanel.addView(initViews);
		
		// Init menu rel layout
        RelativeLayout tempRel = new RelativeLayout(context); 
		tempRel.setBackground(this.getResources().getDrawable(R.drawable.sharpemenu));
        tempRel.setLayoutParams(new RelativeLayout.LayoutParams(width, 80));
        slidePanel.addView(tempRel);
        
		rightButton = new Button(context);
		rightButton.setBackgroundResource(R.drawable.droright);
		rightParams = new RelativeLayout.LayoutParams(buttonSize, 80);
		rightParams.leftMargin = 10;
		rightParams.topMargin = baseParams.topMargin;
		rightButton.setLayoutParams(rightParams);
		tempRel.addView(rightButton);
		
		hexFileButton = new Button(context);
		hexFileButton.setBackgroundResource(R.drawable.custombutton);
		hexFileButton.setText("HexFile");
		hexParams = new RelativeLayout.LayoutParams(buttonSize, 80); 
		// Each left margin is the previous button's left margin plus its width, so the buttons sit
		// edge to edge; with width 1080 the margins are 10, 280, 550 and 820.
		hexParams.leftMargin = rightParams.leftMargin + rightParams.width;
		hexParams.topMargin = baseParams.topMargin;
		hexFileButton.setLayoutParams(hexParams);
		tempRel.addView(hexFileButton);
		
		laoiFileButton = new Button(context);
		laoiFileButton.setBackgroundResource(R.drawable.custombutton);
		laoiFileButton.setText("LAOIFile");
		laoiParams = new RelativeLayout.LayoutParams(buttonSize, 80);
		laoiParams.leftMargin = hexParams.leftMargin + hexParams.width;
		laoiParams.topMargin = baseParams.topMargin;
		laoiFileButton.setLayoutParams(laoiParams);
		tempRel.addView(laoiFileButton);
		
		vcFileButton = new Button(context);
		vcFileButton.setBackgroundResource(R.drawable.custombutton);
		vcFileButton.setText("VCFile");
		vcParams = new RelativeLayout.LayoutParams(buttonSize, 80);
		vcParams.leftMargin = laoiParams.leftMargin + laoiParams.width;
		vcParams.topMargin = baseParams.topMargin;
		vcFileButton.setLayoutParams(vcParams);
		tempRel.addView(vcFileButton);
	}
	
	// Override the onSizeChanged to create a Bitmap on measured.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new ARGB_8888 bitmap matching the new size replaces the previous one on every size
		// change.
		buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(buffer);
	}
	
	/**
	 * Moves the panel back to x = width over 1000 ms, the same position buildLayout sends it to.
	 */
	public void slideIn() {
		ObjectAnimator bar = new ObjectAnimator();
		slideAnimator = ObjectAnimator.ofFloat(slidePanel, "x", width);
		slideAnimator.setDuration(1000);
		slideAnimator.start();
	} 
	
	/**
	 * Brings the panel to x = 0, lining its left edge up with the parent's left edge, over 1000
	 * ms.
	 */
	public void slideOut() {
		ObjectAnimator bar = new ObjectAnimator();
		slideAnimator = ObjectAnimator.ofFloat(slidePanel,"x",0);
		slideAnimator.setDuration(1000);
		slideAnimator.start();
	} 
}
