/*
 * Base activity for editors. onCreate applies the theme, sets the shared layout and reads path,
 * filename and secret from the intent for subclasses to pass to their fragment. As the fragment's
 * EditorListener, it answers onEntityChanged by starting the entity's intent through MainActivity
 * and closing itself, while onEntityCreated does nothing here.
 */
package ru.net.dravetec.TinyNotepad.Editor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import ru.net.dravetec.TinyNotepad.MainActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

public abstract class EditorActivity extends AppCompatActivity implements EditorFragment.EditorListener {

    private static final String TAG = EditorActivity.class.getSimpleName();

    protected String path;
    protected String fileName;
    protected String secret;

    @Override
    public void onEntityChanged(int entityType, String noteTitle, String fileName) {
        MainActivity.startEntityIntent(this, entityType, noteTitle, fileName);
        finish();
    }

    @Override
    public void onEntityCreated(String path) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);

        setContentView(R.layout.activity_entity_editor);
        Intent intent = getIntent();
        path = intent.getStringExtra("path");
        fileName = intent.getStringExtra("filename");

        // hasExtra is checked instead of testing for null, so an extra explicitly set to null
        // stays null rather than taking the master password.
        if (intent.hasExtra("secret")) {
            secret = intent.getStringExtra("secret");
        } else {
            secret = AppSettings.getMasterPassword(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar home button goes through onBackPressed, so it follows the same
        // leave-edit-mode-or-finish rule as the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
