/*
 * Keeps its own Matrix as the image matrix. fit resets it to a centred fit at zoom 1 whenever the
 * bitmap or the view size changes. A pinch post-scales it about the focus point with the
 * cumulative zoom held between 1 and 4, and a one-finger move post-translates it. After each scale
 * or move, keepInside corrects the translation.
 */
package pl.velvotro.application.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view; a pinch zooms it (1x to 4x) and a drag moves
 * the zoomed image, kept inside the view.
 */
public class TouchImageView extends ImageView {
    /**
     * Relative to the fitted size, since zoom 1 means the image as fit leaves it.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float lastX, lastY;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so that zoom times factor stays within 1 to MAX_ZOOM; for
                // example, zoom 3 with a gesture factor of 2 is limited to 4/3, and zoom becomes
                // 4.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        zoom = 1f;
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        zoom = 1f;
        // Zoom is reset with the matrix because fit discards any earlier scaling.
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs first on every event so that isInProgress below reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // lastX and lastY are updated on every move, even during a pinch, so a drag that
                // follows a pinch does not jump.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Consumes every event so that the later move events keep arriving.
        return true;
    }

    /** Scales the image to fit the view and centres it. */
    private void fit() {
        matrix.reset();
        // Before layout the size is 0 and the matrix stays identity; onSizeChanged calls fit again
        // once a size is known.
        if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
            RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(matrix);
    }

    /** Moves the image back so that it covers the view, or is centred where it is smaller. */
    private void keepInside() {
        if (getDrawable() == null) {
            return;
        }
        RectF image = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        // Maps the drawable bounds through the current matrix to get the image's on-screen
        // rectangle.
        matrix.mapRect(image);
        matrix.postTranslate(shift(image.left, image.right, getWidth()), shift(image.top, image.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // A side that fits is centred: start 10, end 90 and size 200 shift by 50. A larger side
        // loses any gap: start 20 shifts by -20, and end 180 in 200 shifts by 20. Otherwise it is
        // left in place.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
