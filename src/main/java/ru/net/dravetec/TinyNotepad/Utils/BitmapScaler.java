/*
 * Loads an image file and shrinks it to fit inside a given width and height, keeping its aspect
 * ratio. Images that already fit keep their size. computeScale finds one divisor for both sides,
 * and loadScaledBitmap decodes the file and applies that divisor.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class BitmapScaler {
    private static final String logTag = BitmapScaler.class.getSimpleName();

    private BitmapScaler() {}

    // Returns the larger of the two shrink ratios, and never less than 1, so images are only
    // shrunk. Example: 2000x1000 into 500x500 gives scaleX 4 and scaleY 2, so the scale is 4. Any
    // size of zero or less gives 1.
    private static double computeScale(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double scale = 1.0;
        if (srcWidth > 0 && srcHeight > 0 && dstWidth > 0 && dstHeight > 0) {
            double scaleX = 1.0;
            double scaleY = 1.0;
            if (srcWidth > dstWidth) {
                scaleX = (double)srcWidth / (double)dstWidth;
            }
            if (srcHeight > dstHeight) {
                scaleY = (double)srcHeight / (double)dstHeight;
            }
            scale = (scaleX > scaleY) ? scaleX : scaleY;
        }
        return scale;
    }

    public static Bitmap loadScaledBitmap(String fileName, int newWidth, int newHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inDither = true;
        options.inPreferQualityOverSpeed = true;
        Bitmap sourceImage = BitmapFactory.decodeFile(fileName, options);
        // A missing or undecodable file gives a blank picture of the asked size, as a new drawing has.
        if (sourceImage == null) return Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        double scale = computeScale(sourceImage.getWidth(), sourceImage.getHeight(), newWidth, newHeight);
        // Both sides are divided by the same scale and truncated, so 2000x1000 with scale 4
        // becomes 500x250.
        return Bitmap.createScaledBitmap(sourceImage, (int)((double)sourceImage.getWidth() / scale), (int)((double)sourceImage.getHeight() / scale), false);
    }

}
