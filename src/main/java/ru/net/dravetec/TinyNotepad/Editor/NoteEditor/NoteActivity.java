/*
 * Hosts one NoteFragment found by its fixed tag. onCreate adds a new fragment, built from the
 * inherited path, fileName and secret, or re-attaches the existing one. Back leaves edit mode
 * first and finishes only when the fragment is not editing or has nothing to keep.
 */
package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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
        NoteFragment fragment = (NoteFragment) getSupportFragmentManager().findFragmentByTag(NoteFragment.fragmentTag);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);
        // When the fragment is in edit mode, an empty entity with empty content closes the
        // activity, and anything else only leaves edit mode. With no fragment, or when not
        // editing, back finishes.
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

        NoteFragment fragment = (NoteFragment) getSupportFragmentManager().findFragmentByTag(NoteFragment.fragmentTag);
        FragmentTransaction fragmentTransaction;
        // A fragment restored under the tag is put back with replace instead of being added a
        // second time.
        if (fragment == null) {
            fragment = NoteFragment.newInstance(this.path, this.fileName, this.secret);
            fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentPlaceholder, fragment, NoteFragment.fragmentTag);
        }
        else {
            fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentPlaceholder, fragment, NoteFragment.fragmentTag);
        }
        fragmentTransaction.commit();
    }
}
