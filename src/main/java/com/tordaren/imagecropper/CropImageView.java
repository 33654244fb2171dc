package com.tordaren.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted into the view with a crop window over it. The window's edges and corners
 * are dragged to resize it, and its inside to move it. getCroppedImage cuts the window out of the
 * bitmap.
 */
public class CropImageView extends View {

    /**
     * What CropImageActivity returned: the cropped image as a file: Uri.
     */
    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    private static final int DRAG_LEFT = 1;
    private static final int DRAG_TOP = 2;
    private static final int DRAG_RIGHT = 4;
    private static final int DRAG_BOTTOM = 8;
    private static final int DRAG_MOVE = 16;

    private Bitmap bitmap;
    // The crop window in bitmap pixels. Starts as the whole image.
    private final RectF cropRect = new RectF();
    // Bitmap pixels to view pixels (fit centre).
    private final Matrix imageMatrix = new Matrix();
    private final RectF viewCropRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float touchRadius;
    private final float minCropSize;
    private int dragMode;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        minCropSize = 48 * density;
        dimPaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        updateImageMatrix();
        invalidate();
    }

    /**
     * The part of the bitmap inside the crop window, in the bitmap's own resolution.
     */
    public Bitmap getCroppedImage() {
        int left = Math.max(0, Math.round(cropRect.left));
        int top = Math.max(0, Math.round(cropRect.top));
        int right = Math.min(bitmap.getWidth(), Math.round(cropRect.right));
        int bottom = Math.min(bitmap.getHeight(), Math.round(cropRect.bottom));
        return Bitmap.createBitmap(bitmap, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageMatrix();
    }

    private void updateImageMatrix() {
        imageMatrix.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = getImageScale();
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f,
                (getHeight() - bitmap.getHeight() * scale) / 2f);
    }

    private float getImageScale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, null);
        imageMatrix.mapRect(viewCropRect, cropRect);
        RectF r = viewCropRect;
        // Everything outside the window is dimmed.
        canvas.drawRect(0, 0, getWidth(), r.top, dimPaint);
        canvas.drawRect(0, r.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, r.top, r.left, r.bottom, dimPaint);
        canvas.drawRect(r.right, r.top, getWidth(), r.bottom, dimPaint);
        canvas.drawRect(r, borderPaint);
        float handleRadius = touchRadius / 3;
        canvas.drawCircle(r.left, r.top, handleRadius, handlePaint);
        canvas.drawCircle(r.right, r.top, handleRadius, handlePaint);
        canvas.drawCircle(r.left, r.bottom, handleRadius, handlePaint);
        canvas.drawCircle(r.right, r.bottom, handleRadius, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                imageMatrix.mapRect(viewCropRect, cropRect);
                dragMode = getDragMode(event.getX(), event.getY(), viewCropRect);
                lastX = event.getX();
                lastY = event.getY();
                return dragMode != 0;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == 0) {
                    return false;
                }
                float scale = getImageScale();
                moveCropWindow((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                lastX = event.getX();
                lastY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragMode = 0;
                return true;
        }
        return false;
    }

    // Near an edge (or two at a corner) drags those edges, inside the window moves it.
    private int getDragMode(float x, float y, RectF r) {
        int mode = 0;
        boolean besideY = y > r.top - touchRadius && y < r.bottom + touchRadius;
        boolean besideX = x > r.left - touchRadius && x < r.right + touchRadius;
        if (besideY && Math.abs(x - r.left) < touchRadius) {
            mode |= DRAG_LEFT;
        } else if (besideY && Math.abs(x - r.right) < touchRadius) {
            mode |= DRAG_RIGHT;
        }
        if (besideX && Math.abs(y - r.top) < touchRadius) {
            mode |= DRAG_TOP;
        } else if (besideX && Math.abs(y - r.bottom) < touchRadius) {
            mode |= DRAG_BOTTOM;
        }
        if (mode == 0 && r.contains(x, y)) {
            mode = DRAG_MOVE;
        }
        return mode;
    }

    // dx, dy in bitmap pixels. The window stays inside the bitmap and no smaller than minCropSize
    // on screen.
    private void moveCropWindow(float dx, float dy) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (dragMode == DRAG_MOVE) {
            dx = Math.max(-cropRect.left, Math.min(dx, width - cropRect.right));
            dy = Math.max(-cropRect.top, Math.min(dy, height - cropRect.bottom));
            cropRect.offset(dx, dy);
            return;
        }
        float minSize = Math.min(minCropSize / getImageScale(), Math.min(width, height));
        if ((dragMode & DRAG_LEFT) != 0) {
            cropRect.left = Math.max(0, Math.min(cropRect.left + dx, cropRect.right - minSize));
        }
        if ((dragMode & DRAG_RIGHT) != 0) {
            cropRect.right = Math.min(width, Math.max(cropRect.right + dx, cropRect.left + minSize));
        }
        if ((dragMode & DRAG_TOP) != 0) {
            cropRect.top = Math.max(0, Math.min(cropRect.top + dy, cropRect.bottom - minSize));
        }
        if ((dragMode & DRAG_BOTTOM) != 0) {
            cropRect.bottom = Math.min(height, Math.max(cropRect.bottom + dy, cropRect.top + minSize));
        }
    }
}
