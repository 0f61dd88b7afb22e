// Stand-in for the Android Image Cropper library (com.theartofdev.edmodo.cropper): a small working replacement.
// An ImageView that turns its bitmap in quarter turns and crops the largest centred window of the requested aspect
// ratio (the whole image when the ratio is not fixed). The window cannot be moved by touch.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    private Bitmap original;
    private Bitmap rotated;
    private int degrees;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixedAspectRatio;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a new image, unrotated. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        rotated = bitmap;
        degrees = 0;
        super.setImageBitmap(bitmap);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        if (aspectRatioX <= 0 || aspectRatioY <= 0) {
            throw new IllegalArgumentException("Cannot set aspect ratio value to a number less than or equal to 0.");
        }
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedAspectRatio = fixed;
    }

    /** Turns the image clockwise by the given degrees; only whole quarter turns are applied. */
    public void rotateImage(int degrees) {
        this.degrees = ((this.degrees + degrees) % 360 + 360) % 360;
        if (original == null) {
            return;
        }
        Bitmap bitmap = original;
        for (int turn = 0; turn < this.degrees / 90; turn++) {
            bitmap = quarterTurn(bitmap);
        }
        rotated = bitmap;
        super.setImageBitmap(rotated);
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    /**
     * The crop window in pixels of the image as it was given, before any turn (as the library gives it); empty when
     * there is no image.
     */
    public Rect getCropRect() {
        Rect r = getRotatedCropRect();
        if (original == null) {
            return r;
        }
        int w = original.getWidth();
        int h = original.getHeight();
        switch (degrees) {
            case 90:
                return new Rect(r.top, h - r.right, r.bottom, h - r.left);
            case 180:
                return new Rect(w - r.right, h - r.bottom, w - r.left, h - r.top);
            case 270:
                return new Rect(w - r.bottom, r.left, w - r.top, r.right);
            default:
                return r;
        }
    }

    /** The crop window in pixels of the turned image; empty when there is no image. */
    private Rect getRotatedCropRect() {
        if (rotated == null) {
            return new Rect();
        }
        int width = rotated.getWidth();
        int height = rotated.getHeight();
        if (fixedAspectRatio) {
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        int left = (rotated.getWidth() - width) / 2;
        int top = (rotated.getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /** The pixels inside the crop window, or null when there is no image. */
    public Bitmap getCroppedImage() {
        if (rotated == null) {
            return null;
        }
        Rect rect = getRotatedCropRect();
        int[] pixels = new int[rect.width() * rect.height()];
        rotated.getPixels(pixels, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
        Bitmap cropped = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        cropped.setPixels(pixels, 0, rect.width(), 0, 0, rect.width(), rect.height());
        return cropped;
    }

    private static Bitmap quarterTurn(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] in = new int[width * height];
        int[] out = new int[width * height];
        source.getPixels(in, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = in[y * width + x];
            }
        }
        Bitmap turned = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        turned.setPixels(out, 0, height, 0, 0, height, width);
        return turned;
    }
}
