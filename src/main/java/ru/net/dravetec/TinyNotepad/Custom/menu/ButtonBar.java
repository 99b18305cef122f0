/*
 * Base layout for rows of ToolButtons. It keeps the button list and the colour, label flag and
 * click listener that each new button is bound with, and leaves laying out the row to subclasses.
 * setColor, setShowText and setOnButtonClickListener must be called before addButton, because bind
 * copies their values at that moment and later changes do not reach existing buttons.
 */
package ru.net.dravetec.TinyNotepad.Custom.menu;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public abstract class ButtonBar extends LinearLayout{

	private static final String TAG = ButtonBar.class.getSimpleName();

	protected ArrayList<ToolButton> buttons;
	protected boolean active = false;
	protected boolean showText = true;
	protected int color;
	protected ToolButton.ButtonClickListener listener;

	public ButtonBar(Context context) {
		super(context);
		createButtonList();
	}

	/**
	 * <p>Создание для использования в качестве разделителя между кнопками.
	 *    Элемент имеет переменную ширину.</p>
	 */
	static View createSpacer(Context ctx) {
	    View v = new View(ctx);
	    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	    // Equal weight 1 makes all spacers split the row's leftover width evenly.
	    params.weight = 1.0f;
	    v.setLayoutParams(params);
	    return v;
	}

	private void createButtonList()
	{
		buttons = new ArrayList<>();
	}

	/**
	 * Resolves the string resource id to text, then delegates to the String overload.
	 */
	public void addButton(int id, int caption, int iconResource)
	{
		addButton(id, getContext().getResources().getString(caption), iconResource);
	}

	protected void addButton(int id, String caption, int iconResource)
	{
		ToolButton tb = new ToolButton(getContext());
			tb.bind(id, caption, iconResource, this.color, this.showText, this.listener);
		buttons.add(tb);
	}
	public boolean isActive()
	{
		return this.active;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}

	public void setOnButtonClickListener(ToolButton.ButtonClickListener listener)
	{
		this.listener = listener;
	}

	public void setShowText(boolean showText){
		this.showText = showText;
	}
}
