/*
 * Clips the image to the largest circle centred in the view and then strokes a ring over that
 * circle's edge. The ring starts white and 3 dp wide, and setBorderColor repaints it in a new
 * colour.
 */
package com.zalmelix.thelahorelyceum;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

// A picture drawn as a circle with a coloured ring (the ring's colour tells the student's status)
public class CircularImageView extends AppCompatImageView {
    private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path pCircle = new Path();

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pBorder.setStyle(Paint.Style.STROKE);
        pBorder.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        pBorder.setColor(Color.WHITE);
    }

    public void setBorderColor(int iColor) {
        pBorder.setColor(iColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float fX = getWidth() / 2f, fY = getHeight() / 2f, fRadius = Math.min(fX, fY);
        pCircle.reset();
        pCircle.addCircle(fX, fY, fRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(pCircle);
        super.onDraw(canvas);
        canvas.restore();
        // The ring's radius is cut by half the stroke width because a stroke straddles its path.
        // With radius 50 and a 6 px stroke, the ring is drawn at 47 and covers 44 to 50, so it
        // stays inside the view; it is drawn after restore so the clip can't cut it.
        canvas.drawCircle(fX, fY, fRadius - pBorder.getStrokeWidth() / 2, pBorder);
    }
}
