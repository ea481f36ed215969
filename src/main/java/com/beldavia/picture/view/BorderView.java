/*
 * Draws a dimmed, see-through overlay with a clear 4:3 frame in its middle and short green corner
 * marks around that frame. The constructor makes the surface transparent and lifts it above other
 * surfaces. Each time the surface is created, a new thread starts and calls drawBorder once, which
 * locks the canvas, shades it, cuts out the frame, draws the corner strokes and posts the result.
 */
package com.beldavia.picture.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

/**
 * 半透明遮罩View，中间挖空取景框并绘制四角边线
 *
 */
public class BorderView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	private SurfaceHolder surfaceHolder;
	/**
	 * Its CLEAR transfer mode erases whatever it covers to fully transparent pixels, so filling a
	 * rectangle with it cuts a hole in the shade instead of painting gray.
	 */
	private Paint borderPaint;
	private Paint linePaint;
	/**
	 * Both are set from the view in surfaceCreated, but drawBorder overwrites screenW from
	 * screenH, so only the view's height reaches the drawing.
	 */
	private int screenW, screenH;
	private Canvas canvas;
	Thread thread;

	public BorderView(Context context, AttributeSet attrs) {
		super(context);
		thread = new Thread(this);
		surfaceHolder = this.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		this.setZOrderOnTop(true);
		borderPaint = new Paint();
		borderPaint.setAntiAlias(true);// 设置画笔的锯齿效果
		borderPaint.setColor(Color.GRAY);
		borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		PorterDuffXfermode xfermode = new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR);
		borderPaint.setXfermode(xfermode);
		linePaint = new Paint();
		linePaint.setColor(Color.GREEN);
		linePaint.setStrokeWidth(3);
		this.setKeepScreenOn(true);
	}

	public BorderView(Context context) {
		super(context);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 获取屏幕宽高
		screenW = this.getWidth();
		screenH = this.getHeight();
		// A Thread starts only once: a new one draws each time the surface is created again.
		thread = new Thread(this);
		thread.start();// 启动线程 开始绘制
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * 绘制水平边框
	 */
	private void drawBorder() {
		try {
			canvas = surfaceHolder.lockCanvas();
			// Fills the whole surface with black at alpha 100 of 255, which is the dim layer
			// around the frame.
			canvas.drawARGB(100, 0, 0, 0);
			// The width is recomputed as four thirds of the height, so the frame is centered on
			// screenW / 2 of a 4:3 area rather than on the view's real center.
			screenW = screenH*4/3;
			// Worked example with screenH 600: screenW becomes 800 and the center is 400, so the
			// cleared rectangle spans left 100, top 100, right 700 and bottom 500, inset by one
			// sixth of the height on every side.
			canvas.drawRect(new RectF(screenW / 2 - screenH * 2 / 3 + screenH
					* 1 / 6, screenH * 1 / 6, screenW / 2 + screenH * 2 / 3
					- screenH * 1 / 6, screenH - screenH * 1 / 6), borderPaint);
			// 画左上角
			canvas.drawLine(screenW / 2 - screenH * 2 / 3 + screenH * 1 / 6,
					screenH * 1 / 6, screenW / 2 - screenH * 2 / 3 + screenH
							* 1 / 6, 50 + screenH * 1 / 6, linePaint);
			// Each corner gets two 50-pixel strokes pointing into the frame, one vertical and one
			// horizontal; with the numbers above, the top-left pair runs from (100,100) to
			// (100,150) and to (150,100).
			canvas.drawLine(screenW / 2 - screenH * 2 / 3 + screenH * 1 / 6,
					screenH * 1 / 6, screenW / 2 - screenH * 2 / 3 + screenH
							* 1 / 6 + 50, screenH * 1 / 6, linePaint);
			// 画右上角
			canvas.drawLine(screenW / 2 + screenH * 2 / 3 - screenH * 1 / 6,
					screenH * 1 / 6, screenW / 2 + screenH * 2 / 3 - screenH
							* 1 / 6, 50 + screenH * 1 / 6, linePaint);
			canvas.drawLine(screenW / 2 + screenH * 2 / 3 - screenH * 1 / 6,
					screenH * 1 / 6, screenW / 2 + screenH * 2 / 3 - screenH
							* 1 / 6 - 50, screenH * 1 / 6, linePaint);
			// 画左下角
			canvas.drawLine(screenW / 2 - screenH * 2 / 3 + screenH * 1 / 6,
					screenH - screenH * 1 / 6, screenW / 2 - screenH * 2 / 3
							+ screenH * 1 / 6, screenH - screenH * 1 / 6 - 50,
					linePaint);
			canvas.drawLine(screenW / 2 - screenH * 2 / 3 + screenH * 1 / 6,
					screenH - screenH * 1 / 6, screenW / 2 - screenH * 2 / 3
							+ screenH * 1 / 6 + 50, screenH - screenH * 1 / 6,
					linePaint);
			// 画右下角
			canvas.drawLine(screenW / 2 + screenH * 2 / 3 - screenH * 1 / 6,
					screenH - screenH * 1 / 6, screenW / 2 + screenH * 2 / 3
							- screenH * 1 / 6, screenH - screenH * 1 / 6 - 50,
					linePaint);
			canvas.drawLine(screenW / 2 + screenH * 2 / 3 - screenH * 1 / 6,
					screenH - screenH * 1 / 6, screenW / 2 + screenH * 2 / 3
							- screenH * 1 / 6 - 50, screenH - screenH * 1 / 6,
					linePaint);
		} catch (Exception e) {
		} finally {
			if (canvas != null) {
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void run() {

		drawBorder();

	}

	@Override
	public void startAnimation(Animation animation) {
		super.startAnimation(animation);
	}

}
