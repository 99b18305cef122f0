/*
 * Subclasses create the views, post loader and supply loading, saving, content and emptiness
 * checks. textWatcher sets contentChanged on every text change, and markSaved clears it after a
 * load; subclasses read the flag in saveContent. editMode decides which menu items show and is
 * stored in saved state as 1 or 0. getPathFromIntent and getContentFromUri split the activity's
 * data URI by scheme: other schemes give a file path, content URIs give the text itself.
 */
package ru.net.dravetec.TinyNotepad.Editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.model.NoteFile;
import ru.net.dravetec.tinynotepad.R;

/**
 * Base editor for one NoteFile entity. The hosting context must implement EditorListener. Content
 * is loaded through loader once the subclass posts it, and pending edits are saved in onSaveInstanceState
 * and onPause.
 */
public abstract class EditorFragment<ENT extends NoteFile> extends Fragment {

    private static final String logTag = EditorFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach, so callers check it for null before use.
     */
    protected EditorListener listener;
    protected Bundle arguments;
    protected Menu menu;
    protected ENT entity;
    protected boolean editMode = false;
    protected boolean contentLoading = false;
    protected boolean contentChanged = false;

    /**
     * The bundle from onCreate. It is null on a first creation, which sends loader down the
     * arguments path.
     */
    protected Bundle savedState;
    /**
     * Restored state that holds "edit-mode" takes precedence over the arguments. editMode is set
     * before loading so loadContent sees it. setEditMode runs again afterwards because loading
     * may switch a new entity into edit mode, and the saved mode must win.
     */
    protected Runnable loader = new Runnable() {
        @Override
        public void run() {
            setupViews();
            if (savedState != null && savedState.containsKey("edit-mode")) {
                editMode = savedState.getInt("edit-mode") > 0;
                loadContent(savedState.getString("path"), savedState.getString("filename"), savedState.getString("secret"));
                setEditMode(savedState.getInt("edit-mode") > 0);
            } else {
                loadFromArguments();
            }

        }
    };
    /**
     * Stored in onAttach and used both as the Android context and, in the intent helpers, cast to
     * Activity.
     */
    protected Context context;
    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(logTag, "STOP onTextChanged()");
            // Any change counts, including setText from code, so loads must be followed by
            // markSaved.
            contentChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };
    protected ProgressBar progressBar;

    /**
     * These keys match the ones written in onSaveInstanceState, so arguments and saved state share one
     * format.
     */
    protected static Bundle createArgs(String path, String fileName, String secret) {
        Bundle arguments = new Bundle();
        arguments.putString("path", path);
        arguments.putString("filename", fileName);
        arguments.putString("secret", secret);
        return arguments;
    }

    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, int layoutId) {
        View view = inflater.inflate(layoutId, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof EditorListener) {
            listener = (EditorListener) context;
        } else {
            // Attaching to a context without EditorListener fails at once rather than leaving
            // listener unset.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        Log.d(logTag, "############################## EditorFragment onCreate() ############################");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
    }

    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateMenuItems();
    }

    protected abstract void setupViews();

    protected abstract void loadFromArguments();

    protected void updateMenuItems() {
        if (menu != null) {
            MenuItem editItem = menu.findItem(R.id.action_edit);
            // The edit item shows only outside edit mode and the add item only inside it. Menus
            // without an add item skip that step, but every menu must contain the edit item.
            editItem.setVisible(!editMode);
            MenuItem addItem = menu.findItem(R.id.action_add_item);
            if (addItem != null) {
                addItem.setVisible(editMode);
            }
        }
    }

    /**
     * Called after a load so the text set while loading is not treated as a user edit.
     */
    protected void markSaved() {
        contentChanged = false;
        updateMenuItems();
    }

    public boolean isEditMode() {
        return editMode;
    }

    public boolean isEntityEmpty() {
        // Reports whether the entity has never been saved, not whether its text is empty, and
        // needs a loaded entity.
        return entity.isNew();
    }

    protected void copyContent() {
        String text = getContent();

        if (text != null) {
            UiHelper.copyToClipboard(context, text);
            UiHelper.showLongToastText(context, context.getResources().getString(R.string.toast_copied));
        }
    }

    protected void shareContent() {
        String text = getContent();
        Log.d(logTag, "shareEntity() content = " + text);
        if (text != null) {
            UiHelper.shareText(context, text);
        }
    }

    public void leaveEditMode() {
        // Edits are saved before edit mode is left, and a call in view mode does nothing.
        if (editMode) {
            saveContent();
            setEditMode(false);
        }
    }

    protected String getPathFromIntent() {
        String fileName = null;

        Intent intent = ((Activity) context).getIntent();
        Uri fileUri = intent.getData();
        if (fileUri != null && !"content".equals(fileUri.getScheme())) { // просто загрузка из файла
            // A counter stored back on the intent lets the path come out only once. The first call
            // reads 0, stores 1 and returns the path; a second call on the same intent, as after
            // recreation, stores 2 and returns null.
            int callCount = intent.getIntExtra("call_count", 0);
            ++callCount;
            intent.putExtra("call_count", callCount);
            if (callCount < 2) {
                fileName = fileUri.getPath();
            }
        }
        return fileName;
    }

    protected String getContentFromUri() {
        String content = null;
        Intent intent = ((Activity) context).getIntent();
        Uri fileUri = intent.getData();
        // Reads the whole text behind a content URI, the one scheme getPathFromIntent ignores.
        if (fileUri != null && "content".equals(fileUri.getScheme())) {
            content = FileUtils.readTextFromUri(context, fileUri);
        }
        return content;
    }

    protected abstract String getContent();

    protected abstract void loadContent(String path, String fileName, String secret);

    public abstract boolean isContentEmpty();

    protected abstract void saveContent();

    public interface EditorListener {
        void onEntityChanged(int entityType, String title, String fileName);
        void onEntityCreated(String path);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Turns on the options menu for every subclass, so onCreateOptionsMenu runs and stores the
        // menu for updateMenuItems.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes nothing until an entity exists. Pending edits are saved first so the restored
        // load reads current data. "path" carries the entity title, matching the first parameter
        // of loadContent.
        if (entity != null) {
            outState.putInt("edit-mode", editMode ? 1 : 0);
            saveContent();
            outState.putString("path", entity.getTitle());
            outState.putString("filename", entity.getFileName());
            outState.putString("secret", entity.getPassword());
        }
    }

    protected boolean handleMenuAction(MenuItem item) {
        // Returns true for the three shared actions; false tells a subclass to handle the item
        // itself.
        int i = item.getItemId();
        if (i == R.id.action_copy) {
            copyContent();
            return true;
        } else if (i == R.id.action_edit) {
            setEditMode(true);
            return true;
        } else if (i == R.id.action_share) {
            shareContent();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending edits are written each time the fragment pauses, subject to the subclass's own
        // checks in saveContent.
        saveContent();
    }
}
