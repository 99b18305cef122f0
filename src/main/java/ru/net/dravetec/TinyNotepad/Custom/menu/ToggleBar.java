/*
 * Full-width row of ToolButtons with a spacer around each, hidden after building and then shown or
 * hidden by visibility. initButtons must follow the addButton calls.
 */
package ru.net.dravetec.TinyNotepad.Custom.menu;

import android.content.Context;

public class ToggleBar extends ButtonBar{

	private final static String TAG = ToggleBar.class.getSimpleName();
	
	public ToggleBar(Context context) {
		super(context);
	}
	
	public void initButtons() {
		buildButtons();
	}

	public void show()
	{
		setVisibility(VISIBLE);
	}
	public void hide()
	{
		setVisibility(GONE);
	}
	protected void buildButtons()
	{
		Context ctx = getContext();
		setPadding(0,24,0,24);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		setOrientation(HORIZONTAL);
		addView(createSpacer(ctx));
		for(int i=0;i<buttons.size();i++)
		{
			addView(buttons.get(i));
			addView(createSpacer(ctx));
		}
		// Starts GONE, so the bar takes no room until show is called; the background uses the
		// colour set before building.
		setVisibility(GONE);
		
		setBackgroundColor(this.color);
	}
}
