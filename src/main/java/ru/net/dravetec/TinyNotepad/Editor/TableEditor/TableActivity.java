package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.os.Bundle;
import android.support.v4.app.s;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Editor.EditorActivity;
import ru.net.dravetec.tinynotepad.R;

public class TableActivity extends EditorActivity
{
    private static final String TAG = TableActivity.class.getSimpleName();

    /**
     * In edit mode with a non-empty entity or content, back only leaves edit mode. Otherwise the
     * activity finishes.
     */
    @Override
    public void onBackPressed()
    {
        TableEditorFragment fragment = (TableEditorFragment) f().a(TableEditorFragment.fragmentTag);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);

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

        // An existing fragment under the same tag is reused instead of creating a second one. A
        // new fragment gets the path, file name and secret flag.
        TableEditorFragment fragment = (TableEditorFragment) f().a(TableEditorFragment.fragmentTag);
        s transaction;

        if (fragment == null)
        {
            fragment = TableEditorFragment.newInstance(path, fileName, isSecret);
            transaction = f().a().a(R.id.fragmentPlaceholder, fragment, TableEditorFragment.fragmentTag);
        } else
            transaction = f().a().b(R.id.fragmentPlaceholder, fragment, TableEditorFragment.fragmentTag);

        transaction.b();
    }
}
