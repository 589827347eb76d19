package com.jallafen.android.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image the user can zoom with two fingers and drag with one. At zoom 1 the image just covers
 * the square as wide as the view at its top (where the photo frame is), centred on it; the zoom
 * stays between setMinScale and setMaxZoom.
 */
public class AdjustableImageView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;

    private float mMinScale = 1f;
    private float mMaxZoom = 1f;
    private float mZoom = 1f;

    /** Last touch point of a one-finger drag, NaN until the next move sets it. */
    private float mLastX = Float.NaN, mLastY = Float.NaN;

    public AdjustableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    private void setupUI(Context context) {
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = Math.max(mMinScale, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
                float factor = zoom / mZoom;
                mZoom = zoom;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width places the image, so a height change (e.g. the keyboard) keeps the zoom.
        if (w != oldw) {
            resetMatrix();
        }
    }

    /**
     * Scales the image so its shorter side spans the view's width, centred on the top square, at
     * the minimum zoom.
     */
    private void resetMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        mZoom = mMinScale;
        float scale = mZoom * getWidth() / (float) Math.min(dw, dh);
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getWidth() - dh * scale) / 2f);
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    if (!Float.isNaN(mLastX)) {
                        mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                        setImageMatrix(mMatrix);
                    }
                    mLastX = event.getX();
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                // A finger was added or lifted: the next move starts a new drag.
                mLastX = Float.NaN;
                mLastY = Float.NaN;
                break;
        }
        return true;
    }
}
