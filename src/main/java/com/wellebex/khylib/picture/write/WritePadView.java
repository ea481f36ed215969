/*
 * Collects finger strokes into one Path, drawn on screen with a black stroke with round ends over
 * white, and can render that path into a white JPEG encoded as base64. Touch events extend the
 * path. strokes counts the ACTION_DOWN events that began a line, and that count alone decides
 * whether toBase64 has anything to export. clear resets both the path and the count.
 */
package com.wellebex.khylib.picture.write;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * 手写签名板：记录手指轨迹，导出白底黑字的JPEG（base64）
 */
public class WritePadView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int strokes;
    /**
     * The previous touch point. Each move curves toward it and ends at the midpoint between it and
     * the new point, which smooths the line.
     */
    private float lastX, lastY;

    public WritePadView(Context context) {
        this(context, null);
    }

    public WritePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // Six density-independent pixels, for example 18 px on a screen with density 3.0.
        paint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                // Counting on DOWN means a tap without any movement already makes the pad
                // non-empty.
                strokes++;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: last point (20,20) and a move to (120,80) adds a curve with control
                // point (20,20) ending at (70,50). An UP at (200,60) then ends at (160,70), so the
                // line stops short of the final touch point.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                break;
            default:
                // Other actions, such as cancel or extra pointers, return false and leave the path
                // and the last point untouched.
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    public boolean isEmpty() {
        return strokes == 0;
    }

    public void clear() {
        path.reset();
        strokes = 0;
        invalidate();
    }

    /** The signature as base64 JPEG (no line breaks), or null while nothing is written. */
    public String toBase64() {
        if (isEmpty()) {
            return null;
        }
        // A view that has not been laid out has size 0, and Bitmap.createBitmap rejects zero
        // sizes, so each side is at least 1.
        int width = Math.max(getWidth(), 1);
        int height = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // JPEG has no alpha, and the view's own background is not part of this bitmap, so the
        // white fill supplies the white behind the strokes.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // The bitmap can be released here because its compressed bytes are already in out.
        bitmap.recycle();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
