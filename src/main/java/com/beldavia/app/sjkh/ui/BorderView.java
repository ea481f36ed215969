/*
 * Draws a one-time camera framing mask on a transparent surface above other views. It dims the
 * surface, clears a rectangle in the middle and marks the rectangle's four corners with short
 * green lines. Drawing runs once on a background thread started each time the surface is created,
 * using the size captured just before the thread starts. Only the two-argument constructor sets up
 * the holder and paints that drawing needs.
 */
package com.beldavia.app.sjkh.ui;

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

public class BorderView extends SurfaceView implements SurfaceHolder.Callback, Runnable{

    private SurfaceHolder holder;
    private Paint linePaint;
    private Paint borderPaint;
    private Canvas canvas;
    private Thread thread;
    private int width;
    private int height;

    public BorderView(Context context) {
        super(context);
    }

    public BorderView(Context context, AttributeSet attrs) {
        super(context);
        thread = new Thread(this);
        holder = getHolder();
        holder.addCallback(this);
        //设置surfaceview背景透明
        holder.setFormat(PixelFormat.TRANSLUCENT);
        // Puts this surface above the window, so the dimmed mask covers views drawn beneath it,
        // such as a camera preview.
        setZOrderOnTop(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.RED);
        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // With CLEAR, filling the rectangle erases the dim layer there, leaving a fully
        // transparent window rather than a red box.
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        linePaint = new Paint();
        linePaint.setColor(Color.GREEN);
        linePaint.setStrokeWidth(3f);

        setKeepScreenOn(true);
    }

    //绘制边框
    private void drawBorder(){
        try {
            canvas = holder.lockCanvas();
            //绘制半透明背景
            canvas.drawARGB(100, 0, 0, 0);
            RectF r = null;
            // The measured width is replaced by a 4:3 width derived from the height, so the
            // frame's horizontal centre is height*2/3. For height 600 the width becomes 800.
            width = height*4/3;
            //边框左上角坐标
            float left = width / 2 - height * 2 / 3 + height * 1 / 6;
            float top = height * 1 / 6;
            r = new RectF(left, top,
                    width / 2 + height * 2 / 3 - height * 1 / 6,
                    height - height * 1 / 6);

            canvas.drawRect(r, borderPaint);
            //左上
            canvas.drawLine(width/2-height*2/3+height*1/6, height*1/6, width/2-height*2/3+height*1/6, height*1/6+50, linePaint);
            canvas.drawLine(width/2-height*2/3+height*1/6, height*1/6, width/2-height*2/3+height*1/6+50, height*1/6, linePaint);
            //右上
            canvas.drawLine(width/2+height*2/3-height*1/6, height*1/6, width/2+height*2/3-height*1/6, height*1/6+50, linePaint);
            canvas.drawLine(width/2+height*2/3-height*1/6, height*1/6, width/2+height*2/3-height*1/6-50, height*1/6, linePaint);
            //左下
            canvas.drawLine(width/2-height*2/3+height*1/6, height-height*1/6, width/2-height*2/3+height*1/6, height-height*1/6-50, linePaint);
            canvas.drawLine(width/2-height*2/3+height*1/6, height-height*1/6, width/2-height*2/3+height*1/6+50, height-height*1/6, linePaint);
            //右下
            canvas.drawLine(width/2+height*2/3-height*1/6, height-height*1/6, width/2+height*2/3-height*1/6, height-height*1/6-50, linePaint);
            canvas.drawLine(width/2+height*2/3-height*1/6, height-height*1/6, width/2+height*2/3-height*1/6-50, height-height*1/6, linePaint);
        }catch (Exception e) {

        }finally {
            if(canvas!=null){
                // Posting is skipped when lockCanvas returned null, which it does when the surface
                // isn't ready.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    @Override
    public void run(){
        drawBorder();
    }

    @Override
    public void startAnimation(Animation animation) {
        super.startAnimation(animation);
    }

    /**
     * A size change doesn't trigger a redraw; the mask keeps the size read in surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size is read here, before the draw thread starts, because drawBorder uses these
        // fields.
        this.width = this.getWidth();
        this.height = this.getHeight();
        // A Thread starts only once: a new one draws each time the surface is created again.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }
}
