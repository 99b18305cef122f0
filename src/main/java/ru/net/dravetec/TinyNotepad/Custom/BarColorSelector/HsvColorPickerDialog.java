/*
 * A modal color picker that works in HSV. The starting color is split into hue, saturation and
 * value, and each part drives one seek bar. Any change on a bar rebuilds the HSV triple from all
 * three bars, recolors the preview and redraws the gradient strips of the other channels. OK sends
 * getColor() to the listener. Cancel and dismissal by back both send onCancel. The hue strip is
 * drawn when the dialog is shown, because it needs the measured size of its view.
 */
package ru.net.dravetec.TinyNotepad.Custom.BarColorSelector;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

public class HsvColorPickerDialog {
    private static final String TAG = HsvColorPickerDialog.class.getSimpleName();

    public interface ColorPickerListener {
        public void onColorSelected(HsvColorPickerDialog dialog, int color);

        public void onCancel(HsvColorPickerDialog dialog);
    }

    /**
     * hsv[0] is the hue in degrees. hsv[1] and hsv[2] lie in 0..1. The bars hold hue as whole
     * degrees and the other two multiplied by 1000.
     */
    private float[] hsv = new float[3];

    private final AlertDialog dialog;

    private final ImageView previewImage;
    private final ImageView hueImage;
    private final ImageView saturationImage;
    private final ImageView valueImage;

    private final SeekBar hueSeekBar;
    private final SeekBar saturationSeekBar;
    private final SeekBar valueSeekBar;

    private final ColorPickerListener listener;

    public HsvColorPickerDialog(Context context, int color, ColorPickerListener listener) {
        this.listener = listener;
        // colorToHSV writes into the existing array instead of creating a new one.
        Color.colorToHSV(color, hsv);

        // Inflate custom view
        View content = LayoutInflater.from(context).inflate(R.layout.stm_color_picker_dialog, null);

        previewImage = (ImageView) content.findViewById(R.id.StmColorPickerDialogImage);
        previewImage.setBackgroundColor(color);

        hueImage = (ImageView) content.findViewById(R.id.StmColorPickerDialogImageHue);
        saturationImage = (ImageView) content.findViewById(R.id.StmColorPickerDialogImageSaturation);
        valueImage = (ImageView) content.findViewById(R.id.StmColorPickerDialogImageValue);

        hueSeekBar = (SeekBar) content.findViewById(R.id.StmColorPickerDialogHue);
        saturationSeekBar = (SeekBar) content.findViewById(R.id.StmColorPickerDialogSaturation);
        valueSeekBar = (SeekBar) content.findViewById(R.id.StmColorPickerDialogValue);

        // For example, pure red gives hsv {0, 1, 1}, so the bars get progress 0, 1000 and 1000.
        // The int cast cuts off fractions, so a hue of 210.6 starts at 210.
        hueSeekBar.setProgress((int) hsv[0]);
        saturationSeekBar.setProgress((int) (hsv[1] * 1000));
        valueSeekBar.setProgress((int) (hsv[2] * 1000));

        // The listeners are attached only after the starting progress is set, so those setProgress
        // calls do not trigger updateColor.
        hueSeekBar.setOnSeekBarChangeListener(seekBarListener);
        saturationSeekBar.setOnSeekBarChangeListener(seekBarListener);
        valueSeekBar.setOnSeekBarChangeListener(seekBarListener);

        Log.d(TAG, "hueSeekBar.getProgress()=" + hueSeekBar.getProgress() + " saturationSeekBar.getProgress()=" + saturationSeekBar.getProgress() + " valueSeekBar.getProgress()=" + valueSeekBar.getProgress());

        // Cancel and a back-press dismissal both report onCancel, so a listener gets one outcome
        // callback either way.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (this.listener != null) {
                        this.listener.onColorSelected(HsvColorPickerDialog.this, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    if (this.listener != null) {
                        this.listener.onCancel(HsvColorPickerDialog.this);
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (this.listener != null) {
                        this.listener.onCancel(HsvColorPickerDialog.this);
                    }
                });

        dialog = builder.create();
        dialog.setView(content);
        // The gradients are drawn here first. Passing the saturation bar draws the value strip,
        // and passing the value bar draws the saturation strip.
        dialog.setOnShowListener(i -> {
            buildHueBitmap();
            updateGradients(saturationSeekBar);
            updateGradients(valueSeekBar);
        });
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This fires for user drags and for programmatic progress changes alike.
            updateColor(seekBar);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateColor(seekBar);
        }
    };

    private void updateColor(final SeekBar seekBar) {
        // All three channels are read again, not only the bar that moved. For example, saturation
        // progress 500 becomes 0.5f.
        hsv[0] = hueSeekBar.getProgress();
        hsv[1] = saturationSeekBar.getProgress() / 1000f;
        hsv[2] = valueSeekBar.getProgress() / 1000f;

        previewImage.setBackgroundColor(Color.HSVToColor(hsv));
        updateGradients(seekBar);
    }

    /**
     * The saturation strip depends on hue and value, and the value strip depends on hue and
     * saturation. A change on a bar therefore redraws only the strips of the other channels, never
     * its own.
     */
    private void updateGradients(final SeekBar seekBar) {
        if (seekBar == hueSeekBar) {
            updateSaturationGradient();
            updateValueGradient();
        } else if (seekBar == saturationSeekBar) {
            updateValueGradient();
        } else if (seekBar == valueSeekBar) {
            updateSaturationGradient();
        }
    }

    private void updateSaturationGradient() {
        // The left end is saturation 0, a gray at the current value, and the right end is full
        // saturation at the current hue and value.
        Drawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        Color.HSVToColor(new float[]{hsv[0], 0, hsv[2]}),
                        Color.HSVToColor(new float[]{hsv[0], 1, hsv[2]})
                });
        UiHelper.setViewBackground(saturationImage, d);
    }

    private void updateValueGradient() {
        // The strip runs from black at value 0 to the current hue and saturation at full value.
        Drawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{
                        Color.HSVToColor(new float[]{hsv[0], hsv[1], 0}),
                        Color.HSVToColor(new float[]{hsv[0], hsv[1], 1})
                });
        UiHelper.setViewBackground(valueImage, d);
    }

    /**
     * One vertical line is drawn per pixel column, and the hue goes up by 359/width for each
     * column. For example, a width of 360 gives a step of about 0.997, so column 180 is drawn at
     * hue 179.5.
     */
    private void buildHueBitmap() {
        int width = hueImage.getMeasuredWidth();
        int height = hueImage.getMeasuredHeight();
        float step = 359f / width;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);

        float hue = 0;
        for (int x = 0; x <= width; x++) {
            paint.setColor(Color.HSVToColor(new float[] { hue, 1, 1 }));
            canvas.drawLine(x, 0, x, height, paint);
            hue += step;
        }

        hueImage.setImageBitmap(bitmap);
    }

    public int getColor() {
        // The result is built from the current hsv array with full opacity, so any alpha in the
        // starting color is not kept.
        return Color.HSVToColor(hsv);
    }

    public void show() {
        dialog.show();
    }
}
