package com.beldavia.app.sjkh.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 盖在预览上的取景框：屏幕中间、宽高各2/3的方框，即拍照后裁剪保留的部分
 */
public class FrameOverlay extends View {

    private final Paint paint = new Paint();

    private final int width;

    private final int height;

    public FrameOverlay(Context context, int width, int height) {
        super(context);
        this.width = width;
        this.height = height;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = width * 2 / 3;
        int h = height * 2 / 3;
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        canvas.drawRect(left, top, left + w, top + h, paint);
    }
}
