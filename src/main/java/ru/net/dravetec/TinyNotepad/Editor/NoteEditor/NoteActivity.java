package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.os.Bundle;
import android.support.v4.app.s;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Editor.EditorActivity;
import ru.net.dravetec.tinynotepad.R;

/**
 * Activity content editing
 */
public class NoteActivity extends EditorActivity {
    private static final String TAG = NoteActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        // In edit mode, back closes the activity only when both entity and content are empty;
        // otherwise it only leaves edit mode, and the next back press finishes.
        NoteFragment fragment = (NoteFragment) f().a(NoteFragment.fragmentTag);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);
        if (fragment != null && fragment.isEditMode()) {
            if (fragment.isEntityEmpty() && fragment.isContentEmpty()) {
                finish();
            }
            else {
                fragment.leaveEditMode();
            }
        }
        else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment already registered under the tag is reused instead of adding a second one.
        NoteFragment fragment = (NoteFragment) f().a(NoteFragment.fragmentTag);
        s fragmentTransaction;
        if (fragment == null) {
            fragment = NoteFragment.newInstance(this.path, this.fileName, this.secret);
            fragmentTransaction = f().a()
                    .a(R.id.fragmentPlaceholder, fragment, NoteFragment.fragmentTag);
        }
        else {
            fragmentTransaction = f().a()
                    .b(R.id.fragmentPlaceholder, fragment, NoteFragment.fragmentTag);
        }
        fragmentTransaction.b();
    }
}
