/*
 * Edits a plain note whose body can hold embedded images, on top of the shared EditorFragment
 * base. setupViews hides the NoteView behind a progress bar and sets contentLoading. loadContent
 * builds the PlainNoteFile, fills the view (on a background thread when the file has content), and
 * markSaved then shows the view and clears contentLoading. Image actions start camera, gallery,
 * drawer or file-dialog activities; their results return through onActivityResult by request code
 * (2033, 2044, 2011, 2022) and go to NoteView. saveContent writes back only after loading ends,
 * and only when the note is untitled, dirty or edited.
 */
package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ScrollView;

import java.io.File;
import java.util.List;

import ru.net.dravetec.TinyNotepad.Drawer.DrawerActivity;
import ru.net.dravetec.TinyNotepad.Editor.EditorFragment;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.browser.FileBrowserDialog;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

public class NoteFragment extends EditorFragment<PlainNoteFile> {

    public static String fragmentTag = "note-fragment";
    private static final String TAG = NoteFragment.class.getSimpleName();
    private NoteView noteView;
    /**
     * Path of the temp file handed to the camera; onActivityResult for request 2033 reads it and
     * then always resets it to null, so a cancelled capture leaves no stale path.
     */
    private String capturedImagePath = null;
    /**
     * Being true, it turns the null-arguments check in loadFromArguments into a no-op.
     */
    private static final boolean assertionsOff = true;


    /**
     * The arguments built by the base class's createArgs are read back by loadFromArguments when
     * the note loads.
     */
    public static NoteFragment newInstance(String path, String fileName, String secret) {
        NoteFragment f = new NoteFragment();
        f.setArguments(createArgs(path, fileName, secret));
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = super.inflateLayout(inflater, container, R.layout.fragment_note);

        final ScrollView bodyScrollView = rootView.findViewById(R.id.bodyScrollView);
        bodyScrollView.setSmoothScrollingEnabled(true);

        noteView = rootView.findViewById(R.id.body);

        // Keeps the soft keyboard from switching to a fullscreen extract editor, so the note and
        // its images stay visible while typing.
        noteView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);


        // The caret moves to the image first. In edit mode the image opens in the drawer, and its
        // result (2022) replaces the image at that offset; in read mode it only opens a viewer.
        noteView.setOnEditorViewImageLongClickListener((fileName, position) -> {
            noteView.setSelection(position);

            if (noteView.isEditable())  {
                openDrawer(fileName, position);
            } else {
                viewImage(fileName);
            }
        });
        // Posting defers loading until after onCreateView returns and the view is queued for
        // layout, instead of running it inside this call.
        noteView.post(loader);
        return rootView;
    }

    /**
     * The plain save runs first. Only if the file then exists is it overwritten as a list note
     * with the same title, password, encrypted and classified flags. The style byte is the item
     * count cast to byte, so 300 items store 44. Returns false when the file is absent, for
     * example an untitled note that failed to save.
     */
    private boolean saveListContent() {
        saveContent();
        final String filename = entity.getFileName();
        if (FileUtils.exists(filename)) {
            List<ListItem> listItems = noteView.getListItems();
            final ListNoteFile nf = new ListNoteFile(entity.getTitle(), null, entity.getPassword());
            nf.setEncrypted(entity.isEncrypted());
            nf.setClassified(entity.isClassified());
            nf.setContent(NoteFiles.serializeList(listItems));
            nf.setStyle ((byte) (listItems.size()));
            return nf.saveAs(filename);
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            // Camera result: the photo is already written to capturedImagePath through
            // EXTRA_OUTPUT, so only the stored path is inserted; the intent carries no image data.
            case 2033:
                if (resultCode == Activity.RESULT_OK) {
                    if (capturedImagePath != null) {
                        noteView.insertImage(capturedImagePath);
                        if (AppSettings.isDrawerImageStoreEnabled(context)) {
                            // The media scan makes the new photo visible to gallery apps at once,
                            // and runs only when the drawer image store setting is on.
                            scanMediaFile(capturedImagePath);
                        }
                    }
                }
                capturedImagePath = null;
                break;

            // New drawing: DrawerActivity returns the saved file path in the "filepath" extra.
            case 2011:
                if (resultCode == Activity.RESULT_OK && intent.hasExtra("filepath")) {
                    noteView.insertImage(intent.getStringExtra("filepath"));
                    if (AppSettings.isDrawerImageStoreEnabled(context)) {
                        scanMediaFile(intent.getStringExtra("filepath"));
                    }
                }
                break;

            // Gallery result: the picked content URI is resolved to a file path through the
            // MediaStore DATA column, because insertImage works with file paths.
            case 2044:
                if (resultCode == Activity.RESULT_OK) {
                    final Uri imageUri;
                    if (intent != null && (imageUri = intent.getData()) != null) {
                        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        final Cursor cursor = context.getContentResolver()
                                .query(imageUri, filePathColumn, null, null, null);
                        // No cursor, no row or no path column inserts nothing.
                        if (cursor != null) {
                            final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            // No first row or no DATA column yields null, which skips insertion
                            // below.
                            final String pickedImageFile = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
                            cursor.close();
                            if (pickedImageFile != null && !(pickedImageFile.isEmpty())) {
                                noteView.insertImage(pickedImageFile);
                            }
                        }
                    }
                }
                break;

            // Edited drawing: "offset" is the position openDrawer sent, so the replacement lands
            // on the image that was long-clicked.
            case 2022:
                if (resultCode == Activity.RESULT_OK && intent.hasExtra("filepath") &&
                        intent.hasExtra("offset")) {
                    noteView.replaceImage(intent.getStringExtra("filepath"),
                            intent.getIntExtra("offset", 0));
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The note menu is inflated before the base call, so the base class and the lookups below
        // see these items.
        inflater.inflate(R.menu.menu_editor_note, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // this.menu is the base class field, read after super has run.
        final MenuItem cameraItem = this.menu.findItem(R.id.action_insert_image_camera);
        if (cameraItem != null) {
            // is there a camera hardware available
            cameraItem.setVisible(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
        }
        updateMenuItems();
    }

    /**
     * A temp file is created first, and its content URI is passed as EXTRA_OUTPUT so the camera
     * writes the full-size photo there. If no file could be made or no camera app resolves, the
     * path is cleared and an error toast shows.
     */
    private void captureImageFromCamera() {
        final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File photoFile = FileUtils.createTempImageFile();
        if (photoFile != null && takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
            capturedImagePath = photoFile.getAbsolutePath();

            // Create a new Intent to use camera
            Log.d(TAG, "newPhotoUri mJustCapturedImagePath=" + capturedImagePath);
            final Uri photoUri = FileUtils.getUriForFile(context, capturedImagePath);
            Log.d(TAG, "newPhotoUri=" + photoUri);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(takePictureIntent, 2033);
        } else {
            capturedImagePath = null;
            UiHelper.showLongToast(context, R.string.error_create_new_photo_file);
        }
    }

    private void pickImageFromGallery() {
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // When no app handles ACTION_PICK, nothing happens and no message is shown.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivityForResult(intent, 2044);
        }
    }

    /**
     * The dialog starts at external storage. Its second path is the image store when that setting
     * is on, otherwise external storage again. The chosen file is inserted through NoteView.
     */
    private void chooseImageFile() {
        final FileBrowserDialog dialog = new FileBrowserDialog();
        final String dstStorePath;
        if (AppSettings.isImageStoreEnabled(context)) {
            dstStorePath = AppSettings.getImageStorePath(context);
        } else {
            dstStorePath = AppSettings.getExternalStoragePath();
        }
        dialog.forOpenFile(context, AppSettings.getExternalStoragePath(),
                dstStorePath, null);
        dialog.setOnSelectListener(selectedFile -> noteView.insertImage(selectedFile));
        dialog.showDialog();
    }

    /**
     * Sends both the image path and its text offset so that result 2022 can swap the edited image
     * in at the same place.
     */
    private void openDrawer(String fileName, int position) {
        final Intent i = new Intent(context, DrawerActivity.class);
        i.putExtra("offset", position);
        i.putExtra("filepath", fileName);
        startActivityForResult(i, 2022);
    }

    /**
     * Opens the image through a FileProvider URI with read permission granted. If no such URI can
     * be made for the path, it falls back to viewImageByName.
     */
    private void viewImage(String fileName) {
        final Uri imageUri = FileUtils.getFileProviderUri(context, fileName);
        if (imageUri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            viewImageByName(fileName);
        }

    }

    /**
     * Copies the image into the image store, then tries the FileProvider URI again; if that also
     * fails, nothing is shown.
     */
    private void viewImageByName(String fileName) {
        final String dstFileName = FileUtils.copyFile(fileName, AppSettings.getImageStorePath(context));
        Log.d(TAG, dstFileName);
        final Uri imageUri = FileUtils.getFileProviderUri(context, dstFileName);
        if (imageUri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    // tell the media scanner about the new file so that it is
    // immediately available to the user.
    private void scanMediaFile(String fileName) {
        final Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final File newFile = new File(fileName);
        Uri contentUri = Uri.fromFile(newFile);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    @Override
    protected void setEditMode(final boolean editMode) {
        // The base class updates editMode first, so updateMenuItems and other base logic see the
        // new mode before the view changes.
        super.setEditMode(editMode);
        noteView.setEditable(editMode);
        // Entering edit mode shows the keyboard after 200 ms; leaving edit mode does not hide it
        // here.
        if (editMode)
            UiHelper.setSoftKeyboardVisibleDelayed(context, noteView, true, 200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Base actions take priority; only items the base did not handle reach this switch, and
        // unknown ones fall through to the super call.
        if (!super.handleMenuAction(item)) {
            switch (item.getItemId()) {
                case R.id.action_insert_image_camera:
                    captureImageFromCamera();
                    return true;

                case R.id.action_insert_image_gallery:
                    pickImageFromGallery();
                    return true;


                case R.id.action_insert_image_draw:
                    startActivityForResult(new Intent(context, DrawerActivity.class), 2011);
                    return true;

                case R.id.action_insert_image_file:
                    chooseImageFile();
                    return true;

                case R.id.action_convert_to_list:
                    // onEntityChanged runs whether or not the list save succeeded.
                    saveListContent();
                    listener.onEntityChanged(2, entity.getTitle(),
                            entity.getFileName());

                    return true;

            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * contentLoading stays true from here until markSaved. saveContent returns early while it is
     * set, so a note that is still loading is never written back.
     */
    @Override
    protected void setupViews() {
        noteView.setText("");
        progressBar.setVisibility(View.VISIBLE);
        contentLoading = true;
        noteView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void loadFromArguments() {
        final Bundle args;
        if (arguments != null) {
            args = arguments;
        } else {
            args = getArguments();
        }
        if (!assertionsOff && (args == null)) throw new AssertionError();

        String path = args.getString("path");
        String filename = args.getString("filename");
        String secret = args.getString("secret");
        // A missing per-note secret falls back to the app master password.
        if (secret == null) secret = AppSettings.getMasterPassword(context);
        loadContent(path, filename, secret);
    }

    @Override
    protected void updateMenuItems() {
        super.updateMenuItems();
        // menu stays null until onCreateOptionsMenu runs, so early calls only update the base
        // items. The insert-image item is shown only in edit mode.
        if (menu != null) {
            menu.findItem(R.id.action_insert_image).setVisible(editMode);
        }
    }


    @Override
    protected void markSaved() {
        // Called once loading finishes. wasChanged is reset so the freshly loaded text does not
        // count as a user edit, and clearing contentLoading is what lets saveContent write again.
        noteView.resetContent();
        progressBar.setVisibility(View.INVISIBLE);
        noteView.setVisibility(View.VISIBLE);
        noteView.setWasChanged(false);
        contentLoading = false;
    }

    @Override
    protected String getContent() {
        return noteView.getContentForSharing();
    }


    /**
     * With neither path nor file name, the name comes from the launching intent. If that also
     * gives nothing, text is read from the intent URI and shown directly. New notes are encrypted
     * only with a non-empty secret and the encrypt-new-notes setting on.
     */
    @Override
    protected void loadContent(String path, String fileName, String secret) {

        String content;
        if (path == null && fileName == null) {
            fileName = getPathFromIntent();
        }
        Log.d(TAG, "loadContent() path = " + path + " fileName = " + fileName);
        if (path == null && fileName == null) {
            content = getContentFromUri();
            if (content != null) {
                Log.d(TAG, "loadContent() content=" + content);
                noteView.setContent(content);
            }
        }

        Log.d(TAG, "secret is set = " + (secret != null && !secret.isEmpty()));
        entity = new PlainNoteFile(path, fileName, secret);
        if (entity.isNew()) {
            entity.setEncrypted(secret != null && (!(secret.isEmpty())) &&
                    AppSettings.isEncryptNewNotes(context));
        }
        // An empty note is marked loaded at once; a new one opens in edit mode, an existing one in
        // the mode the feature setting picks.
        if (entity.isEmpty()) {
            markSaved();
            if (entity.isNew()) {
                setEditMode(true);
            } else {
                setEditMode(AppSettings.isFeatureUnavailable(context));
            }
        } else {
            // This handler is bound to the thread calling loadContent, so markSaved and
            // setEditMode run back on that thread after the worker has set the content.
            final Handler handler = new Handler();
            new Thread(() -> {
                noteView.setContent(entity.getContent());
                handler.post(() -> {
                    markSaved();
                    setEditMode(AppSettings.isFeatureUnavailable(context));
                });
            }).start();
        }
    }


    @Override
    public boolean isContentEmpty() {
        // Counts every character, so a note holding only an image (one "." char) is not empty.
        return noteView.getText().toString().isEmpty();
    }

    @Override
    protected void saveContent() {
        // Returns while loading so a half-loaded view never overwrites the file, and returns when
        // there is no entity yet.
        if (contentLoading) return;
        boolean untitled;
        if (entity == null) return;
        Log.d(TAG, " ####### saveNote() modified = " + entity.isDirty());

        // A titled note that is neither dirty nor edited in the view is skipped. Untitled notes
        // always go through, so they get a file on every call.
        if (!entity.isUntitled() && (!entity.isDirty()) && (!(noteView.isChanged()))) return;
        String content = noteView.getContent();
        if (content != null) {
            // Dirty is reset to the view's change flag. A titled note that was dirty with no view
            // edit saves silently, with no toast.
            entity.setDirty(noteView.isChanged());
            // isNew is read before saving, so onEntityCreated is reported only for a note that was
            // new before this save.
            untitled = entity.isUntitled();
            boolean isNew = entity.isNew();
            if (untitled) {
                // Untitled notes are saved with the app settings into the home directory; titled
                // notes only have their content updated in place.
                if (!entity.saveWithSettings(context, content, AppSettings.getHomeDir(context))) {
                    UiHelper.showLongToastText(getActivity(), getResources().getString(R.string.toast_not_saved)
                            + " " + entity.getFileName());
                    return;
                } else if (entity.isDirty() || untitled) {
                    if (isNew && (listener != null)) {
                        final Bundle args = getArguments();
                        if (args != null) listener.onEntityCreated(args.getString("path"));
                    }
                    UiHelper.showShortToast(getActivity(), R.string.toast_saved);
                }
            } else {
                if (entity.updateContent(content)) {
                    if (entity.isDirty() || untitled) {
                        if (isNew && (listener != null)) {
                            final Bundle args = getArguments();
                            if (args != null) listener.onEntityCreated(args.getString("path"));
                        }
                        UiHelper.showShortToast(getActivity(), R.string.toast_saved);
                    }
                } else {
                    UiHelper.showLongToastText(getActivity(), getResources().getString(R.string.toast_not_saved)
                            + " " + entity.getFileName());
                    return;
                }
            }
            // Both flags are cleared only on success, because the failure branches return earlier
            // and so the next call retries the save.
            entity.setDirty(false);
            noteView.setWasChanged(false);
        }
    }



}
