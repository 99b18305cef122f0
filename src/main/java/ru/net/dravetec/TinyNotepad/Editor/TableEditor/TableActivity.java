/*
 * Hosts the table editor fragment and decides what the back button does. onCreate looks the
 * fragment up by its tag, creates it from the inherited path, fileName and secret when it is
 * absent, and commits it into the placeholder. On back, edit mode is left instead of closing the
 * screen, unless both the entity and the content are empty; in every other case the activity
 * finishes.
 */
package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Editor.EditorActivity;
import ru.net.dravetec.tinynotepad.R;

public class TableActivity extends EditorActivity
{
    private static final String TAG = TableActivity.class.getSimpleName();

    @Override
    public void onBackPressed()
    {
        TableEditorFragment fragment = (TableEditorFragment) getSupportFragmentManager().findFragmentByTag(TableEditorFragment.fragmentTag);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);

        // Only edit mode with something in the entity or the content is handled here; an empty one
        // just finishes.
        if (fragment != null)
            if (fragment.isEditMode())
                if (!fragment.isEntityEmpty() || !fragment.isContentEmpty())
                {
                    fragment.leaveEditMode();
                    return;
                }

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        TableEditorFragment fragment = (TableEditorFragment) getSupportFragmentManager().findFragmentByTag(TableEditorFragment.fragmentTag);
        FragmentTransaction transaction;

        // A fragment already found by tag, as the fragment manager restores after recreation, is
        // reused through replace instead of being created again.
        if (fragment == null)
        {
            fragment = TableEditorFragment.newInstance(path, fileName, secret);
            transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragmentPlaceholder, fragment, TableEditorFragment.fragmentTag);
        } else
            transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, fragment, TableEditorFragment.fragmentTag);

        transaction.commit();
    }
}
