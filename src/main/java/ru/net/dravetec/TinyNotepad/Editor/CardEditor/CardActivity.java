/*
 * Hosts the card editor. onCreate attaches a CardEditorFragment under a fixed tag, and reuses one
 * the fragment manager already holds. On a back press the activity first asks that fragment to
 * leave edit mode, and only otherwise closes. path, fileName and secret are set by the base
 * EditorActivity, whose onCreate runs first.
 */
package ru.net.dravetec.TinyNotepad.Editor.CardEditor;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Editor.EditorActivity;
import ru.net.dravetec.tinynotepad.R;

public class CardActivity extends EditorActivity {
    private static final String TAG = CardActivity.class.getSimpleName();

    @Override
    public void onBackPressed() {
        CardEditorFragment fragment = (CardEditorFragment) getSupportFragmentManager().findFragmentByTag(CardEditorFragment.FRAGMENT_TAG);
        Log.d(TAG, "####################################### onBackPressed() fragment=" + fragment);

        // Back leaves edit mode only while editing a card that is already saved or has a title or
        // body. A new card with both fields empty closes the activity at once, as does back
        // outside edit mode.
        if (fragment != null && fragment.isEditMode() && (!fragment.isEntityEmpty() || !fragment.isContentEmpty())) {
            fragment.leaveEditMode();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CardEditorFragment fragment = (CardEditorFragment) getSupportFragmentManager().findFragmentByTag(CardEditorFragment.FRAGMENT_TAG);
        FragmentTransaction transaction;
        // After recreation the manager restores the tagged fragment. Only the first creation
        // builds one from the intent values; a restored one is put back with replace.
        if (fragment == null) {
            fragment = CardEditorFragment.newInstance(path, fileName, secret);
            transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragmentPlaceholder, fragment, CardEditorFragment.FRAGMENT_TAG);
        } else {
            transaction = getSupportFragmentManager().beginTransaction().replace(R.id.fragmentPlaceholder, fragment, CardEditorFragment.FRAGMENT_TAG);
        }

        transaction.commit();
    }
}
