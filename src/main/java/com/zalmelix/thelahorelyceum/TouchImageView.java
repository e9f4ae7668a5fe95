/*
 * Shows its drawable through a matrix. fitToView fits and centres the picture whenever the
 * drawable or the view size changes, and resets the zoom to 1. Pinches and double taps go through
 * zoomBy, which keeps the zoom between 1 and 4 around the touch point, while drags translate the
 * matrix. After every change, keepInView shifts the picture so it leaves no gap at an edge it
 * spans and stays centred along a side it doesn't. fZoom is the scale relative to the fitted size
 * and has to move in step with objMatrix.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

// A picture fitted to the view, zoomed by pinching or a double tap, and moved by dragging while zoomed
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f, DOUBLE_TAP_ZOOM = 2.5f;
    private final Matrix objMatrix = new Matrix();
    private float fZoom = 1f;
    private final ScaleGestureDetector sgdPinch;
    private final GestureDetector gdTaps;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, the view ignores setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        sgdPinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gdTaps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // A double tap toggles between fitted and zoomed. From zoom 1 it asks for 2.5, and
            // from any zoom above 1 it returns to 1; at zoom 3 the factor passed is 1/3.
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy((fZoom > 1f ? 1f : DOUBLE_TAP_ZOOM) / fZoom, e.getX(), e.getY());
                return true;
            }

            // Scroll distances run from the new event back to the previous one, so they are
            // negated to make the picture follow the finger.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float fDistanceX, float fDistanceY) {
                objMatrix.postTranslate(-fDistanceX, -fDistanceY);
                keepInView();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps and drags are skipped while a pinch is in progress, so two fingers don't also pan.
        // Returning true claims every touch for this view.
        sgdPinch.onTouchEvent(event);
        if (!sgdPinch.isInProgress()) gdTaps.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    private void fitToView() {
        Drawable objDrawable = getDrawable();
        // Nothing is fitted until there is something to measure. Before layout the view has width
        // 0, and some drawables have no intrinsic size; onSizeChanged calls this again after
        // layout.
        if (objDrawable == null || getWidth() == 0 || getHeight() == 0 || objDrawable.getIntrinsicWidth() <= 0 || objDrawable.getIntrinsicHeight() <= 0) return;
        // CENTER keeps the aspect ratio. A 1000×500 picture in a 360×720 view scales by 0.36 to
        // 360×180, with its top at 270.
        objMatrix.setRectToRect(new RectF(0, 0, objDrawable.getIntrinsicWidth(), objDrawable.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fZoom = 1f;
        setImageMatrix(objMatrix);
    }

    private void zoomBy(float fFactor, float fX, float fY) {
        // The clamp applies to the resulting zoom, not to the factor. At zoom 3.5 a factor of 2
        // would reach 7, so it stops at 4 and only 4/3.5 ≈ 1.14 is applied.
        float fNewZoom = Math.max(1f, Math.min(MAX_ZOOM, fZoom * fFactor));
        objMatrix.postScale(fNewZoom / fZoom, fNewZoom / fZoom, fX, fY);
        fZoom = fNewZoom;
        keepInView();
    }

    // The picture may not leave a gap at an edge that it spans; a side that it doesn't span stays centred
    private void keepInView() {
        Drawable objDrawable = getDrawable();
        if (objDrawable == null) return;
        RectF rfPicture = new RectF(0, 0, objDrawable.getIntrinsicWidth(), objDrawable.getIntrinsicHeight());
        objMatrix.mapRect(rfPicture);
        objMatrix.postTranslate(shift(rfPicture.left, rfPicture.right, getWidth()), shift(rfPicture.top, rfPicture.bottom, getHeight()));
        setImageMatrix(objMatrix);
    }

    /**
     * Returns the shift along one axis. A picture no larger than the view is centred: a span of
     * 100 to 280 in 360 gives (360 − 280 − 100)/2 = −10, moving it to 90 to 270. A larger picture
     * is pulled back to close a gap at its start or end: a span of 20 to 800 gives −20.
     */
    private static float shift(float fStart, float fEnd, int iSize) {
        if (fEnd - fStart <= iSize) return (iSize - fEnd - fStart) / 2;
        if (fStart > 0) return -fStart;
        if (fEnd < iSize) return iSize - fEnd;
        return 0;
    }
}
