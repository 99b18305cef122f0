/*
 * Shows a row of tool buttons in the host activity's support action bar in place of its title.
 * attach lays out only the buttons added before it, so all addButton calls must come first.
 * initButtons then installs the panel as the custom view, and hide brings the title back. Both
 * flip active and ask the activity to rebuild its options menu.
 */
package ru.net.dravetec.TinyNotepad.Custom.menu;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

public class ActionBarPanel extends ButtonBar{

	private static final String TAG = ActionBarPanel.class.getSimpleName();

	private AppCompatActivity activity = null;
	private android.support.v7.app.ActionBar actionBar = null;
	private String title;

	public ActionBarPanel(Context context) {
		super(context);
	}

	/**
	 * Spacers go before, between and after the buttons, plus one extra at the end. Two buttons
	 * give spacer, b1, spacer, b2, spacer, spacer, so the right edge gets twice the slack of each
	 * gap. The width is a fixed 200 pixels.
	 */
	private void buildButtons()
	{
		LayoutParams params = new LayoutParams(200, LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		setOrientation(HORIZONTAL);
		Context ctx = this.getContext();
		addView(createSpacer(ctx));
		for(int i=0;i<buttons.size();i++)
		{
			addView(buttons.get(i));
			addView(createSpacer(ctx));
		}
		addView(createSpacer(ctx));
	}

	public void initButtons() {
		if(actionBar!= null)
		{
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(this);
			actionBar.setDisplayShowCustomEnabled(true);
		}
		this.active = true;
		if(activity!=null)activity.invalidateOptionsMenu();
	}
	public void attach(AppCompatActivity activity, String title)
	{
		this.activity = activity;
		this.actionBar = (this.activity!=null)?this.activity.getSupportActionBar():null;
		this.title = title;
		buildButtons();		
	}
	
	public void hide()
	{
		if(actionBar!=null)
		{
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
		}
		this.active = false;
		if(activity!=null)activity.invalidateOptionsMenu();
	}
}
