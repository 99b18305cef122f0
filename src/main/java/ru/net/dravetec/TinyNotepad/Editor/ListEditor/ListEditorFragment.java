/*
 * Edits a to-do list note in a title field and a ListView. onCreateView builds and styles the
 * views and posts loader to the list's queue. loadFromArguments passes the bundle's path, file
 * name and secret to loadContent, which creates the ListNoteFile and fills the views. Menu actions
 * change numbering and sort order on both the view and the entity, add items through a dialog, or
 * turn the list into a plain note. saveContent writes only when the entity, the list or the title
 * has changed, and getContent renders the title and items as text. Both depend on entity, listView
 * and the inherited contentChanged and editMode.
 */
package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Objects;

import ru.net.dravetec.TinyNotepad.Editor.EditorFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

/**
 * Fragment for editing a to-do list note.
 */
public class ListEditorFragment extends EditorFragment<ListNoteFile> {

    public static String FRAGMENT_TAG = "todo-list-fragment";
    private static final String TAG = ListEditorFragment.class.getSimpleName();

    private ListView listView;
    private EditText titleTextView;
    private LinearLayout titleLayout;
    /**
     * Remembers the "add at top" checkbox from the last add dialog and becomes that checkbox's
     * starting state the next time the dialog opens.
     */
    private boolean addTop = false;

    /**
     * Packs path, file name and secret into the arguments bundle; loadFromArguments later reads
     * them back under "path", "filename" and "secret".
     */
    public static ListEditorFragment newInstance(String path, String fileName, String secret) {
        ListEditorFragment fragment = new ListEditorFragment();
        fragment.setArguments(createArgs(path, fileName, secret));

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.inflateLayout(inflater, container, R.layout.fragment_list);

        titleLayout = (LinearLayout) rootView.findViewById(R.id.titleLayout);
        titleTextView = (EditText) rootView.findViewById(R.id.title);
        // A transparent background lets the title field show whatever is behind it instead of the
        // usual EditText background.
        UiHelper.setViewBackground(titleTextView, new ColorDrawable(AppSettings.getTransparentColor(this.context)));

        titleTextView.setTextColor(AppSettings.getTextPrimaryColor(this.context));
        // Edits to the title go to the inherited textWatcher, so they are tracked separately from
        // changes in the list view.
        titleTextView.addTextChangedListener(textWatcher);

        View headDivider = rootView.findViewById(R.id.headDivider);
        headDivider.setBackgroundColor(AppSettings.getPrimaryColor(this.context));

        Typeface typeface = AppSettings.getEditorTypeface(this.context);
        if (typeface != null) { titleTextView.setTypeface(typeface); }

        // The title is drawn 2 units larger than the editor font, so a font size of 16 gives a
        // title of 18.
        titleTextView.setTextSize(AppSettings.getEditorFontSize(this.context) + 2);

        listView = (ListView) rootView.findViewById(R.id.body);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        listView.setDivider(new ColorDrawable(AppSettings.getPrimaryColor(this.context)));
        listView.setDividerHeight(AppSettings.getListDividerHeight(this.context));
        // Posting loader makes it run on the UI thread after onCreateView returns, when the views
        // assigned above are ready.
        listView.post(loader);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * In view mode a tap only marks the item done. In edit mode it opens a text dialog filled with
     * the item's current text and writes the result back into the same position.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!editMode) {
            listView.setItemDone(position);
            return;
        }

        MessageDialog dialog = new MessageDialog();
        dialog.requestTextResource(this.context,
                R.string.dialog_title_item_edit,
                listView.getItemText(position),
                false
        );
        dialog.setPositiveCallback(dlg -> {
            listView.setItemText(position, dlg.getInputText());
            // The soft keyboard is hidden after both OK and cancel, so the list is not left
            // covered by the keyboard.
            UiHelper.setSoftKeyboardVisibleDelayed(context, listView, false, -1);
        });
        dialog.setNegativeCallback(dlg -> {
            UiHelper.setSoftKeyboardVisibleDelayed(context, listView, false, -1);
        });
        dialog.showDialog();
    }

    @Override
    protected void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        // Passing listView.isChanged() keeps pending changes when the mode switches, whereas
        // loadContent passes false after a fresh load.
        listView.setListFlags(entity.isNumbered(), listView.isChanged());
        listView.setEditable(editMode);
        titleTextView.setEnabled(editMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent handles the shared editor actions first, and only actions it reports as
        // unhandled reach the switch.
        boolean res = super.handleMenuAction(item);
        if (!res) {
            // sort order: 0 = unsorted, 1 = ascending, 2 = descending
            switch (item.getItemId()) {
                case R.id.action_show_numbering:
                    // A checkable menu item does not flip itself, so the new state is set by hand
                    // and then copied into the entity.
                    item.setChecked(!item.isChecked());
                    entity.setNumbered(item.isChecked());
                    break;

                // The view is re-sorted now and the entity stores the mode, so it is saved with
                // the file and updateMenuItems can check the matching item later.
                case R.id.action_sorting_none:
                    listView.applySortOrder((byte) 0);
                    entity.setListMode((byte) 0);
                    item.setChecked(true);
                    break;

                case R.id.action_sorting_up:
                    listView.applySortOrder((byte) 1);
                    entity.setListMode((byte) 1);
                    item.setChecked(true);
                    break;

                case R.id.action_sorting_down:
                    listView.applySortOrder((byte) 2);
                    entity.setListMode((byte) 2);
                    item.setChecked(true);
                    break;

                case R.id.action_add_item: {
                    showAddItemDialog();
                    break;
                }

                case R.id.action_convert_to_note: {
                    // The listener is told only when the conversion succeeded. The action returns
                    // true in either case, so super.onOptionsItemSelected is skipped for it.
                    if (convertToNote() && listener != null) {
                        listener.onEntityChanged(1,
                                entity.getTitle(), entity.getFileName());
                    }
                    return true;
                }
            }

        }

        // Every other action, including the ones the switch handled, is still passed on to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews() {
        // Clears the title and all items, leaving empty views.
        titleTextView.setText("");
        listView.clearItems();
    }

    @Override
    protected void loadFromArguments() {
        // Falls back to getArguments() when this.arguments is null; if both are null, nothing loads.
        Bundle args = this.arguments != null ? this.arguments : getArguments();
        if (args != null) {
            String path = args.getString("path");
            String fileName = args.getString("filename");
            String password = args.getString("secret");
            // A note opened without its own secret uses the master password from settings.
            if (password == null) {
                password = AppSettings.getMasterPassword(this.context);
            }

            loadContent(path, fileName, password);
        }
    }

    @Override
    protected void updateMenuItems() {
        super.updateMenuItems();
        // menu is null until the options menu has been created, so there is nothing to update
        // before then.
        if (this.menu == null) { return; }

        MenuItem item = this.menu.findItem(R.id.action_show_numbering);
        // The numbering toggle is shown only in edit mode, but its check always follows the
        // entity.
        item.setVisible(editMode);
        item.setChecked(entity.isNumbered());

        // The stored list mode (0, 1 or 2) selects the sorting item to show as checked.
        switch (entity.getListMode()) {
            case 0:
                item = this.menu.findItem(R.id.action_sorting_none);
                break;

            case 1:
                item = this.menu.findItem(R.id.action_sorting_up);
                break;

            case 2:
                item = this.menu.findItem(R.id.action_sorting_down);
                break;
        }
        item.setChecked(true);
    }

    @Override
    protected String getContent() {
        if (entity == null) {
            return null;
        }

        // symbol stays null when the list is not numbered or the setting is not 0, 1 or 2.
        // Otherwise it is the suffix chosen in settings, which is passed to formatItems with the
        // title.
        String symbol = null;
        if (entity.isNumbered()) {
            switch (AppSettings.getEditorListItemSymbol(getContext())) {
                case 0:
                    symbol = ".";
                    break;

                case 1:
                    symbol = ")";
                    break;

                case 2:
                    symbol = ").";
                    break;
            }
        }

        return listView.formatItems(titleTextView.getText().toString(), symbol);
    }

    @Override
    protected void loadContent(String path, String fileName, String secret) {
        // With neither a path nor a file name in the arguments, the file name is taken from the
        // launching intent.
        if (path == null && fileName == null) {
            fileName = this.getPathFromIntent();
        }

        Log.d(TAG, "loadContent() path = " + path + " fileName = " + fileName);
        // If both are still null, entity keeps its previous value and no view is touched.
        if (path != null || fileName != null) {
            entity = new ListNoteFile(path, fileName, secret);
            // false marks the freshly loaded list as unchanged.
            listView.setListFlags(entity.isNumbered(), false);

            // An empty new note opens in edit mode and takes its encryption from the "encrypt new
            // notes" setting. An empty existing file just leaves the list empty.
            if (entity.isEmpty()) {
                if (entity.isNew()) {
                    setEditMode(true);
                    entity.setEncrypted(AppSettings.isEncryptNewNotes(this.context));
                }
            }
            else {
                listView.setContent(entity.getContent());
            }
            // The stored sort order is applied after the items are set, so loaded items appear
            // already sorted.
            listView.setSortOrder(entity.getListMode());
            listView.sortItems();

            titleTextView.setText(entity.getTitleFromFile());

            // The loaded state becomes the saved baseline, so filling the views does not count as
            // an edit.
            listView.setWasChanged(false);
            super.markSaved();
        }
    }

    @Override
    public boolean isContentEmpty() { return listView.isEmpty(); }

    /**
     * Saves the list, writes a plain note beside it, deletes the list file and gives the note its
     * file name, carrying over title, password and encryption, with the pinned state written into
     * synced. Returns false if the write, the delete or the rename fails; a failed write leaves the
     * list file as it was.
     */
    private boolean convertToNote() {
        // Saving first puts the latest list on disk before that file is replaced by the note.
        saveContent();

        PlainNoteFile note = new PlainNoteFile(entity.getTitle(), null,
                entity.getPassword());
        note.setEncrypted(entity.isEncrypted());
        note.setClassified(entity.isClassified());
        // getContent gives the title and the items already formatted, numbering symbol included,
        // as the note's body.
        note.setContent(this.getContent());
        return note.saveOver(entity.getFileName());
    }

    @Override
    protected void saveContent() {
        if (entity == null) {
            return;
        }

        Log.d(TAG, "STOP saveEntity() mWasChanged=" + this.contentChanged +
                " mListView.wasChanged()" + listView.isChanged() +
                " mEntity.isModified()=" + entity.isDirty());
        // Writes only when the entity is dirty, the list view reports a change or the title
        // changed.
        if (!(!entity.isDirty() && !listView.isChanged() && !contentChanged)) {
            // The content is read before the flags are changed; a change in the list or the title
            // forces the entity dirty so that the write below happens.
            String content = listView.getContent();
            if (listView.isChanged() || contentChanged) {
                entity.setDirty(true);
            }

            boolean newEntity = entity.isNew();
            // A new note with empty content is never written, so opening a new list and leaving it
            // empty creates no file.
            if (!(content.isEmpty() && newEntity)) {
                // The number of items not yet done is passed to the entity through setStyle before
                // the write.
                entity.setStyle(listView.getUndoneCount());
                // If the write fails, a toast is shown and the method returns with the change
                // flags still set, so a later save tries again.
                if (!entity.saveEdited(this.context, titleTextView.getText().toString(), content)) {
                    UiHelper.showShortToast(this.context, R.string.toast_not_saved);
                    return;
                }

                if ((entity.isDirty()) || (listView.isChanged())) {
                    // A newly created note is reported to the listener with the "path" argument.
                    // An existing note instead refreshes the widgets that show its file.
                    if (newEntity && listener != null) {
                        // requireNonNull throws if getArguments() returns null here.
                        listener.onEntityCreated(Objects.requireNonNull(getArguments()).getString("path"));
                    }
                    else {
                        WidgetProvider.refreshWidgets(context, entity.getFileName());
                    }
                    UiHelper.showShortToast(this.context, R.string.toast_saved);
                }
                // All three change flags are cleared only after a successful write.
                listView.setWasChanged(false);
                entity.setDirty(false);
                contentChanged = false;
            }
        }
    }

    private void showAddItemDialog() {
        new MessageDialog()
                .requestTextWithCheckboxResource(this.context, R.string.dialog_title_add_item, null,
                        R.string.dialog_message_at_top, this.addTop)
                .setPositiveCallback(dlg -> {
                    // Input is trimmed, and blank input closes the dialog without adding an item
                    // or changing addTop.
                    String text = dlg.getInputText().trim();
                    if (text.trim().isEmpty()) {
                        return;
                    }

                    addTop = dlg.isCheckBoxChecked(1);
                    listView.addItem(text, addTop);
                    // Focus moves to the title layout, away from the list, while the keyboard is
                    // hidden.
                    titleLayout.requestFocus();
                    UiHelper.setSoftKeyboardVisibleDelayed(context, listView, false, -1);
                })
                .setNegativeCallback(dlg -> {
                    UiHelper.setSoftKeyboardVisibleDelayed(context, listView, false, -1);
                })
                .showDialog();

    }
}
