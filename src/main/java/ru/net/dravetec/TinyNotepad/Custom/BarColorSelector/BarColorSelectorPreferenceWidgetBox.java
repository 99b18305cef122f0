package ru.net.dravetec.TinyNotepad.Custom.BarColorSelector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarColorSelectorPreferenceWidgetBox extends View {

    float width;

    float height;

    float strokeWidth;

    Paint paint;

    /**
     * The constructor for the BarColorSelectorPreferenceWidgetBox
     */
    public BarColorSelectorPreferenceWidgetBox(Context context, AttributeSet attrs) {
        // Initialize the superclass
        super(context, attrs);

        // Calculate sizes
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest pixel. At density 1.5: width floor(66.5)=66, height
        // floor(36.5)=36.
        width = (float) Math.floor(44f * scale + 0.5f); // 44dip
        height = (float) Math.floor(24f * scale + 0.5f); // 24dip
        // Floored without rounding, so density 1.5 gives 1 px, and densities below 1 give 0, which
        // Paint draws as a hairline.
        strokeWidth = (float) Math.floor(1f * scale); // 1dip

        // Initialize the paint for drawing the rectangle
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw its parent (to give it the selector background)
        super.onDraw(canvas);

        // Draw border
        paint.setColor(Color.parseColor("#222222"));
        // In STROKE style both rectangles are outlines; the inner one sits one stroke width inside
        // the outer.
        canvas.drawRect(strokeWidth, strokeWidth, width, height, paint);

        // Draw margin
        paint.setColor(Color.parseColor("#eeeeee"));
        canvas.drawRect(strokeWidth * 2, strokeWidth * 2, width - strokeWidth, height - strokeWidth, paint);
    }
}
