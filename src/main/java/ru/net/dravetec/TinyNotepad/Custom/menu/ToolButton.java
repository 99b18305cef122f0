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

	private final static String TAG = ToggleBar.class.getSimpleName();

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
		Log.d(TAG, "layout()");
		Context ctx = getContext();
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp0 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp0.setMargins(0,0,0,0);
		setLayoutParams(lp0);
		
		ImageButton button = new ImageButton(ctx);
		button.setImageResource(this.iconRes);
		button.setPadding(0, 0, 0, 0);
		button.setBackgroundColor(bgColor);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			lp.setMargins(0,0,0,0);
			button.setLayoutParams(lp);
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
				// With a visible label the long press is left unconsumed. Otherwise it shows the
				// label as a toast.
				if(showLabel) return false;
				showTooltip();
				return true;
			}
		});
		if(showLabel) {

			TextView textLabel = new TextView(ctx);
			textLabel.setTextSize(8);
            // Alpha cc makes this about 80% opaque white; size 8 is in sp.
            textLabel.setTextColor(Color.parseColor("#ccffffff"));
			textLabel.setPadding(0, 0, 0, 0);
			textLabel.setText(label);
			LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

				lp1.gravity = Gravity.CENTER_HORIZONTAL;

				lp1.setMargins(0, 0, 0, 0);
				textLabel.setLayoutParams(lp1);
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
		// Toast CENTER offsets count from the screen centre. For a 1080-wide screen and a 120-wide
		// button at x 100: 100-540+60 = -380, which centres the toast on the button.
		int x_offset=xy[0]-screenWidth/2+width/2;
		int y_offset=xy[1]-screenHeight/2;
		// A button in the upper half gets the toast two heights below it; one in the lower half
		// gets it two heights above.
		if(y_offset<0)
		{
			y_offset+=(2* height);
		}
		else
		{
			y_offset-=(2* height);
		}
		Toast toast = Toast.makeText(context, this.label, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, x_offset, y_offset);
		toast.show();
		return true;
	}

	/**
	 * Call once per instance: each call appends another image and label to this layout.
	 */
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
	 * Returns the bound buttonId, so setId does not change what this reports.
	 */
	@Override
	public int getId() {
		return this.buttonId;
	}

	public interface ButtonClickListener {
		void onClick(int buttonId);
	}
}
