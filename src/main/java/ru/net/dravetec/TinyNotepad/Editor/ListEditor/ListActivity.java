/*
 * Hosts the list editor fragment inside the shared editor activity and sends the Back key to that
 * fragment before closing. On creation it reuses a fragment already registered under its tag, so
 * recreating the activity never adds a second copy. Back leaves edit mode first when the fragment
 * holds something; otherwise it finishes the activity.
 */
package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Editor.EditorActivity;
import ru.net.dravetec.tinynotepad.R;

/**
 * Класс активити для вызова ListEditorFragment для редактирования списка дел.
 */
public class ListActivity extends EditorActivity {
    private static final String TAG = ListActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        ListEditorFragment fragment = (ListEditorFragment) getSupportFragmentManager().findFragmentByTag(ListEditorFragment.FRAGMENT_TAG);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);
        // Edit mode is left only when the entity or the content is non-empty, so Back on an empty
        // list in edit mode closes the activity at once.
        if (fragment != null && fragment.isEditMode() && (!fragment.isEntityEmpty() || !fragment.isContentEmpty())) {
            fragment.leaveEditMode();
            return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction ft;
        // After recreation the fragment manager restores the fragment under FRAGMENT_TAG, so
        // looking it up first keeps a single instance.
        ListEditorFragment fragment = (ListEditorFragment) getSupportFragmentManager().findFragmentByTag(ListEditorFragment.FRAGMENT_TAG);
        if (fragment == null) {
            // path, fileName and secret are fields inherited from EditorActivity.
            fragment = ListEditorFragment.newInstance(path, fileName, secret);
            ft = getSupportFragmentManager().beginTransaction().add(R.id.fragmentPlaceholder, fragment, ListEditorFragment.FRAGMENT_TAG);
        } else {
            ft = getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, fragment, ListEditorFragment.FRAGMENT_TAG);
        }
        ft.commit();
    }
}
