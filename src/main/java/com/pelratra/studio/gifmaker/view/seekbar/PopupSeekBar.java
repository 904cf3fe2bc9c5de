/*
 * Text label that floats above a seek position. showAt places its bottom edge at a given point,
 * clamped to the screen width. When expanded, it draws a filled box with a downward pointer behind
 * its text; expand and collapse only set a flag that the next draw reads.
 */
package com.pelratra.studio.gifmaker.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class PopupSeekBar extends TextView {

	private Context context;
	private Paint paint;
	private boolean expanded;
	private int screenWidth;
	
	public PopupSeekBar(Context context) {
		this(context, null);
		this.context = context;
	}

	public PopupSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public PopupSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.initPaint();
	}
	
	private void drawPopupShape(Canvas canvas) {
		
		int h = this.getHeight();
		int w = this.getWidth();
		
		if (this.expanded) {
			this.setGravity(Gravity.CENTER);
			
			// For width 100 and height 80: pad 20 and pointer width 20, so the box spans heights 0
			// to 60 and the tip sits at (50, 80), with its base from x 40 to 60.
			int pad = h/4;
			int pointerWidth = w/5;
			
			// Bottom padding equal to the pointer height keeps the centred text inside the box.
			this.setPadding(0, 0, 0, pad);
			
			Point p0 = new Point(0, 0);
			Point p1 = new Point(w, 0);
			Point p2 = new Point(w, h - pad);
			Point p3 = new Point(w/2 + pointerWidth / 2, h - pad);
			Point p4 = new Point(w / 2, h);
			Point p5 = new Point(w / 2 - pointerWidth / 2, h - pad);
			Point p6 = new Point(0, h - pad);
			
			Path path = new Path();
			path.moveTo(p0.x, p0.y);
			path.lineTo(p1.x, p1.y);
			path.lineTo(p2.x, p2.y);
			path.lineTo(p3.x, p3.y);
			path.lineTo(p4.x, p4.y);
			path.lineTo(p5.x, p5.y);
			path.lineTo(p6.x, p6.y);
			canvas.drawPath(path, this.paint);
		} else {
			this.setGravity(Gravity.BOTTOM | Gravity.CENTER);
			this.setPadding(0, 0, 0, 0);
		}
	}
	
	private void initPaint() {
		
		this.expanded = false;
		
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStrokeWidth(4);
		this.paint.setStyle(Paint.Style.FILL);
		this.paint.setColor(0xFF41C7CD);
		this.paint.setAntiAlias(true);
		
		this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
		
		Typeface fontFace;
		// If the font asset cannot be loaded, the exception is dropped and the default typeface
		// stays.
		try {
			fontFace = Typeface.createFromAsset(this.context.getAssets(), "fonts/roboto.tff");
			this.setTypeface(fontFace);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Clamps x to 0 through screenWidth minus the label width so the label stays on screen, then
	 * lifts it by its own height so its bottom sits at y.
	 */
	public void showAt(int x, int y) {
		
		if (x < 0) {
			x = 0;
		} else if (x > screenWidth - this.getWidth()) {
			x = screenWidth - this.getWidth();
		}
		
		this.setX(x);
		this.setY(y - this.getHeight());
		this.setVisibility(View.VISIBLE);
	}
	
	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}
	
	public void expand() {
		this.expanded = true;
	}
	
	public void collapse() {
		this.expanded = false;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The shape is drawn first so the text lands on top of it.
		this.drawPopupShape(canvas);
		super.onDraw(canvas);
	}
}
