/*
 * Vertical widget of an icon button and, when labels are on, a small caption under it; both report
 * clicks to the listener with the bound id. Nothing is built until bind stores the id, label,
 * icon, colour, label flag and listener and creates the child views from them. When labels are
 * off, a long press shows the caption in a toast near the button.
 */
package ru.net.dravetec.TinyNotepad.Custom.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToolButton extends LinearLayout {

	private final static String TAG = ToolButton.class.getSimpleName();

	private boolean showLabel = true;
	private int bgColor;
	private int buttonId;
	private int iconRes;
	private String label;
	private ButtonClickListener listener;

	public ToolButton(Context context) {
		super(context);
	}

	private void buildLayout() {
		Log.d(TAG, "buildLayout()");
		Context ctx = getContext();
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0,0,0,0);
		setLayoutParams(params);
		
		ImageButton button = new ImageButton(ctx);
		button.setImageResource(this.iconRes);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundColor(bgColor);
		LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonParams.gravity = Gravity.CENTER_VERTICAL;
			buttonParams.setMargins(0,0,0,0);
			button.setLayoutParams(buttonParams);
		addView(button);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onClick(buttonId);
			}
		});
		button.setLongClickable(true);
		button.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long click unconsumed while the label is visible, so
				// no tooltip appears in that case.
				if(showLabel) return false;
				showTooltip();
				return true;
			}
		});
		if(showLabel) {

			TextView textLabel = new TextView(ctx);
			textLabel.setTextSize(8);
            textLabel.setTextColor(Color.parseColor("#ccffffff"));
			textLabel.setPadding(0, 0, 0, 0);
			textLabel.setText(label);
			LayoutParams labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				labelParams.gravity = Gravity.CENTER_HORIZONTAL;

				labelParams.setMargins(0, 0, 0, 0);
				textLabel.setLayoutParams(labelParams);
			addView(textLabel);
			textLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(listener!=null)
						listener.onClick(buttonId);
				}
			});
			textLabel.setLongClickable(true);
			textLabel.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The label exists only when showLabel is true, so showTooltip returns false
					// here and the long click goes unhandled.
					return showTooltip();
				}
			});
		}
	}

	private boolean showTooltip()
	{
		if(this.showLabel)
		{
			return false;
		}
		int[] xy = new int[2];
		Rect windowRect = new Rect();
		getLocationOnScreen(xy);
		getWindowVisibleDisplayFrame(windowRect);
		Context context = getContext();
		int width = getWidth();
		int height = getHeight();
		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Toast offsets under CENTER gravity count from the screen centre, so this puts the toast
		// over the button's horizontal centre. For example, screen width 1080, button at x 100 and
		// width 80 give 100-540+40 = -400.
		int xOffset=xy[0]-screenWidth/2+width/2;
		int yOffset=xy[1]-screenHeight/2;
		// A button in the upper half gets the toast two heights lower, otherwise two heights
		// higher, keeping it off the button. For example, y 50, screen height 1920 and height 80
		// give -910+160 = -750.
		if(yOffset<0)
		{
			yOffset+=(2* height);
		}
		else
		{
			yOffset-=(2* height);
		}
		Toast toast = Toast.makeText(context, this.label, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, xOffset, yOffset);
		toast.show();
		return true;
	}

	void bind(int buttonId, String label, int iconResId, int bgColor, boolean showLabel, ButtonClickListener listener)
	{
		this.buttonId = buttonId;
		this.label = label;
		this.iconRes = iconResId;
		this.bgColor = bgColor;
		this.showLabel = showLabel;
		this.listener = listener;
		buildLayout();
	}

	/**
	 * Returns the id given to bind, not the id the View framework assigned.
	 */
	@Override
	public int getId() {
		return this.buttonId;
	}

	public interface ButtonClickListener {
		void onClick(int buttonId);
	}
}
