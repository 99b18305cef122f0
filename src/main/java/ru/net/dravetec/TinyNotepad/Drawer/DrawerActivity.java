/*
 * Screen for drawing on a picture, optionally starting from an image path and text offset taken
 * from the launching intent. Buttons open dialogs for brush colour, opacity, size and fill, and
 * toggle the eraser; saving goes through DrawerView. Leaving with a saved or loaded file returns
 * the file path and the unchanged offset as the result. Leaving with no file and no changes sets
 * no result, and unsaved changes on back bring up a confirmation dialog instead of leaving at
 * once.
 */
package ru.net.dravetec.TinyNotepad.Drawer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import ru.net.dravetec.TinyNotepad.Custom.BarColorSelector.HsvColorPickerDialog;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.tinynotepad.R;

public class DrawerActivity extends AppCompatActivity {

	private static final String LOG_TAG = DrawerActivity.class.getSimpleName();

	private ImageButton eraserButton;
	private ImageButton brushColorButton;
	private ImageButton brushOpacityButton;

	private DrawerView drawerView;
	/**
	 * Passed through from the incoming intent to the result unchanged; -1 when the intent carries
	 * none.
	 */
	private int offset = -1;

	private MessageDialog.Callback strokeWidthListener = new MessageDialog.Callback() {
		@Override
		public void onClick(MessageDialog dialog) {
			int progress=dialog.getSeekBarValue();
			drawerView.setStrokeWidth(progress);
		}
	};

	private MessageDialog.Callback opacityListener = new MessageDialog.Callback() {
		@Override
		public void onClick(MessageDialog dialog) {
			int progress=dialog.getSeekBarValue();
			// Maps the 0–100 seekbar onto alpha 0–255 with integer division, so 50 becomes 127.
			drawerView.setDrawAlpha((progress*255)/100);
		}
	};

	private void returnResult() {
		Intent returnIntent = new Intent();
		// A null file name is sent as an empty string, so the extra is never null.
		returnIntent.putExtra("filepath", (drawerView.getFileName()==null)?"":drawerView.getFileName());
		returnIntent.putExtra("offset", offset);
		setResult(RESULT_OK, returnIntent);
	}

	@Override
	public void onBackPressed() {
		// With unsaved strokes nothing is returned yet: only the dialog's positive button finishes
		// the activity, and it sets no result.
		if(drawerView.isModified())
		{
			MessageDialog dialog=new MessageDialog();
			dialog.setPositiveCallback(new MessageDialog.Callback() {
				@Override
				public void onClick(MessageDialog dialog) {
					//Канцел т.к. не надо сохранять, просто выходим
					finish();
				}
			});
			dialog.setTitleAndMessageResources(DrawerActivity.this, R.string.app_name, R.string.dialog_message_picture_not_saved_yet);
			dialog.showDialog();
			return;
		}
		else if(drawerView.hasFile()) {//Если был файл
			returnResult();
		}
		// An untouched canvas with no file leaves with the default cancelled result.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppSettings.applyTheme(this);

		setContentView(R.layout.activity_drawer);

		drawerView = (DrawerView) findViewById(R.id.drawerView);

		brushColorButton = (ImageButton) findViewById(R.id.drawerBrushColorButton);
		brushOpacityButton = (ImageButton)findViewById(R.id.drawerBrushOpacityButton);
		eraserButton = (ImageButton)findViewById(R.id.drawerEraserButton);

		Intent intent = getIntent();
		if(intent.hasExtra("offset")) this.offset = intent.getIntExtra("offset", -1);
		// load only remembers the path; the picture is read later, once DrawerView learns its
		// size.
		if(intent.hasExtra("filepath")) this.drawerView.load(intent.getStringExtra("filepath"));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // иначе NewApi в "setBackground"
			// Themes above zero tint the button panel with the primary colour.
			if(AppSettings.getAppTheme(this) > 0)
			{
				((LinearLayout) this.findViewById(R.id.drawerButtonPanel)).setBackground(new ColorDrawable(AppSettings.getPrimaryColor(this)));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_drawer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The Up arrow goes through onBackPressed, so it gets the same unsaved-changes check.
		if(id== android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		switch (id)
		{
			case R.id.drawer_action_ok:
			{
				// Saving with null keeps the current file name when it lies in the image store,
				// otherwise picks a new path; the result then carries that path.
				if(drawerView.isModified())
					drawerView.save(null);
				returnResult();
				finish();
				return true;
			}
			case R.id.drawer_action_save:
			{
				drawerView.save(null);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	public void onPaletteButtonClick(View view)
	{
		MessageDialog dialog;
        HsvColorPickerDialog pickerDialog;
        // The colour and fill cases break to the shared pickerDialog.show below, while every other
        // case returns, so pickerDialog is assigned on each path that reaches it.
        switch(view.getId())
		{
			case R.id.drawerBrushColorButton:
			{
                pickerDialog = new HsvColorPickerDialog(this, drawerView.getDrawColor(), new HsvColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onCancel(HsvColorPickerDialog dialog) {
                    }

                    @Override
                    public void onColorSelected(HsvColorPickerDialog dialog, int color) {
                        drawerView.setDrawColor(color);
                    }
                });
                break;
			}
			case R.id.drawerBrushOpacityButton:
			{
				dialog = new MessageDialog().setPositiveCallback(opacityListener);
				// Converts alpha back to percent with integer division, e.g. 127*100/255 = 49, so
				// a round trip can drop a point.
				dialog.requestSize(this, getResources().getString(R.string.dialog_title_select_opacity), drawerView.getDrawAlpha()*100/255)
				.showDialog();
				return;
			}
			case R.id.drawerBrushSizeButton:
			{
				dialog= new MessageDialog().setPositiveCallback(strokeWidthListener);
				dialog.requestSize(this, getResources().getString(R.string.dialog_title_select_size), drawerView.getStrokeWidth())
				.showDialog();
				return;
			}
			case R.id.drawerEraserButton:
			{
				// The eraser ignores colour and opacity, so their buttons are hidden while it is
				// on and the icon switches to its active form.
				drawerView.setEraseMode(!drawerView.isEraseMode());
				brushOpacityButton.setVisibility(drawerView.isEraseMode()?View.INVISIBLE:View.VISIBLE);
				brushColorButton.setVisibility(drawerView.isEraseMode()?View.INVISIBLE:View.VISIBLE);
				eraserButton.setImageResource(drawerView.isEraseMode()?R.drawable.icon_draw_eraser_active:R.drawable.icon_draw_eraser);
				return;
			}
			case R.id.drawerFillerButton:
			{
				// In erase mode the paint carries the CLEAR transfer mode, which fill copies into
				// its own Paint, so this clears the canvas.
				if(drawerView.isEraseMode())
				{
					drawerView.fill(Color.TRANSPARENT);
					return;
				}
                pickerDialog = new HsvColorPickerDialog(this, drawerView.getDrawColor(), new HsvColorPickerDialog.ColorPickerListener() {
                    @Override
                    public void onCancel(HsvColorPickerDialog dialog) {
					// no action
                    }

                    @Override
                    public void onColorSelected(HsvColorPickerDialog dialog, int color) {
                        drawerView.fill(color);
                    }
                });

                break;
			}
			default: return;
		}
        pickerDialog.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 

		// Nothing beyond the base state is saved here; the file and offset come back from the
		// intent extras when the activity is re-created.
		Log.d(LOG_TAG, "onSaveInstanceState()");
	}
}
