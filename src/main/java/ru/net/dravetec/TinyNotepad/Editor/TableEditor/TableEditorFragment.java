/*
 * Edits a note stored as a table of rows with a first and second cell, shown under a title field,
 * with a ToggleBar of row actions added at the bottom. onCreateView styles the views from
 * AppSettings and queues the inherited loader on the table; loadFromArguments passes path, file
 * name and secret to loadContent. loadContent builds the ContentNoteFile entity, fills the table
 * and title, and clears the modified flags. A long click shows or hides the action bar by
 * selection count, and the bar's button ids 1 to 6 route through actionListener to the row
 * methods. saveContent writes the title and table through the entity, and convertToNote saves
 * first, then writes a plain note over the same file.
 */
package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ru.net.dravetec.TinyNotepad.Custom.menu.ToggleBar;
import ru.net.dravetec.TinyNotepad.Custom.menu.ToolButton;
import ru.net.dravetec.TinyNotepad.Editor.EditorFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.DialogFactory;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.TinyNotepad.model.ContentNoteFile;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

public class TableEditorFragment extends EditorFragment<ContentNoteFile>
{

    public static String fragmentTag = "table-fragment";
    private static final String TAG = TableEditorFragment.class.getSimpleName();

    private EditText titleView;
    private LinearLayout titleLayout;
    private Table table;

    private ToggleBar actionButtons;
    /**
     * Last state of the dialog's checkbox 1: it is the starting value of the add-row dialog, and
     * the edit dialog uses it to move a row below the fixed top rows.
     */
    private boolean addAtEnd;

    /**
     * Фабрика для создания фрагмента
     */
    public static TableEditorFragment newInstance(String path, String fileName, String secret)
    {
        TableEditorFragment f = new TableEditorFragment();
        f.setArguments(createArgs(path, fileName, secret));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.inflateLayout(inflater, container, R.layout.fragment_table);

        ScrollView scrollView = (ScrollView) v.findViewById(R.id.bodyScrollView);

        scrollView.setSmoothScrollingEnabled(true);

        titleLayout = (LinearLayout) v.findViewById(R.id.titleLayout);
        titleView = (EditText) v.findViewById(R.id.title);
        table = (Table) v.findViewById(R.id.table);

        int transparentColor = AppSettings.getTransparentColor(context);

        titleView.setBackgroundColor(transparentColor);
        table.setBackgroundColor(transparentColor);

        titleView.setTextColor(AppSettings.getTextPrimaryColor(context));

        // listen to title changes
        titleView.addTextChangedListener(textWatcher);

        int primaryColor = AppSettings.getPrimaryColor(context);
        View divider = v.findViewById(R.id.divider);
        divider.setBackgroundColor(primaryColor);

        //get values from the settings
        Typeface typeface = AppSettings.getEditorTypeface(context);
        if (typeface != null)
        {
            titleView.setTypeface(typeface);
            table.setTypeface(typeface);
        }

        int accentColor = AppSettings.getAccentColorTranslucent(context);
        table.setSelectionColor(accentColor);


        int fontSize = AppSettings.getEditorFontSize(context);
        // The title is two units larger than the cells; for example, a setting of 16 gives 18 for
        // the title and 16 for the table.
        titleView.setTextSize(fontSize + 2);
        table.setTextSize(fontSize);

        // The loader is queued on the table's message queue, so it runs only after onCreateView
        // returns, when actionButtons below has already been assigned.
        table.post(loader);

        table.setOnRowLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                Log.d(TAG, "onLongClick()");

                // Any selected row shows the bar and no selection hides it; returning true
                // consumes the long click.
                int selectedRows = table.getSelectedRowsCount();
                if (selectedRows > 0)
                {
                    actionButtons.show();
                }
                else
                {
                    actionButtons.hide();
                }

                return true;
            }
        });

        // The ids 1 to 6 given to addButton must match the cases in actionListener, and
        // initButtons is called only after every button has been added.
        actionButtons = new ToggleBar(context);
        actionButtons.setShowText(false);
        actionButtons.setColor(AppSettings.getPrimaryColor(context));
        actionButtons.setOnButtonClickListener(actionListener);

        actionButtons.addButton(1, R.string.action_edit, R.drawable.icon_edit);
        actionButtons.addButton(2, R.string.action_fix_top, R.drawable.icon_fix_top);
        actionButtons.addButton(3, R.string.action_fix_bottom, R.drawable.icon_fix_bottom);
        actionButtons.addButton(4, R.string.action_move_up, R.drawable.icon_arrow_up_white);
        actionButtons.addButton(5, R.string.action_move_down, R.drawable.icon_arrow_down_white);
        actionButtons.addButton(6, R.string.action_delete, R.drawable.icon_trash_bin);
        actionButtons.initButtons();

        // The root of fragment_table must be a LinearLayout; the bar is added as its last child,
        // below the table.
        LinearLayout rootLayout = (LinearLayout) v;
        rootLayout.addView(actionButtons);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_editor_table, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void setEditMode(boolean editMode)
    {
        // Leaving edit mode also hides the row action bar, while entering it raises the soft
        // keyboard on the table after a 200 ms delay.
        super.setEditMode(editMode);
        this.titleView.setEnabled(editMode);
        this.table.setEditable(editMode);
        if (!editMode)
        {
            actionButtons.hide();
        }
        if (editMode)
        {
            UiHelper.setSoftKeyboardVisibleDelayed(context, table, true, 200);
        }
    }

    /**
     * Implement menu actions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base class gets the item first, and the table ids are handled only when it declines.
        // After a conversion the listener is told the entity's title and file name, but only when
        // the plain note was written.
        if (!super.handleMenuAction(item))
        {
            switch (item.getItemId())
            {
                case R.id.action_add_item:
                    showAddItemDialog();
                    break;
                case R.id.action_convert_to_note:
                    if (convertToNote())
                    {
                        // Сообщить host'у для переключения и обновления файла в проводнике
                        if (listener != null)
                            listener.onEntityChanged(1, entity.getTitle(),
                                    entity.getFileName());
                    }
                    break;
                case R.id.action_table_column_width:
                    showColumnWidthDialog();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews()
    {

    }


    /**
     * Load note from arguments
     */
    @Override
    protected void loadFromArguments()
    {
        // The arguments field, when set, wins over the fragment's Bundle. A missing secret falls
        // back to the master password, and with no Bundle at all nothing is loaded.
        Bundle args = arguments != null ? arguments : getArguments();
        if (args != null)
        {
            String path = args.getString("path");
            String fileName = args.getString("filename");
            String secret = args.getString("secret");

            if (secret == null)
                secret = AppSettings.getMasterPassword(context);

            loadContent(path, fileName, secret);
        }
    }


    @Override
    protected void updateMenuItems()
    {
        super.updateMenuItems();

        // menu_editor_table must contain action_table_column_width, because findItem's result is
        // used without a null check; the item shows only in edit mode.
        if (menu != null)
        {
            MenuItem item = menu.findItem(R.id.action_table_column_width);
            item.setVisible(this.editMode);
        }
    }

    @Override
    public void leaveEditMode()
    {
        //Вначале перехватываем режим редактирования таблицы
        if (table.getSelectedRowsCount() > 0)
        {
            table.clearSelection();
            actionButtons.hide();
        }
        else
        {
            super.leaveEditMode();
        }
    }

    /**
     * Запрос размера ширины колонки и её установка
     */
    private void showColumnWidthDialog()
    {
        // The dialog opens on the entity's current style. The chosen value is narrowed to a byte,
        // so it must lie in -128..127. It is applied to the table and stored as the style that
        // loadContent passes to setColumnWidth next time.
        DialogFactory.createWidthDialog(context, entity.getStyle(), dialog ->
        {
            int width = dialog.getSelectedValue();
            table.setColumnWidth((byte) width);

            entity.setStyle((byte) width);
        }).showDialog();
    }

    /**
     * Запрос ввода элемента списка
     */
    private void showAddItemDialog()
    {
        DialogFactory.createAddRowDialog(this.context, addAtEnd, dialog ->
        {
            // Both cells are trimmed, and a row is added only if one of them still has text; for
            // example, "  " and "" adds nothing. Box 1 sets addAtEnd for this dialog and later
            // ones, and box 2 adds the row collapsed. Focus then moves to the title layout and the
            // keyboard is hidden, which the second callback also does.
            String title = dialog.getInputText().trim();
            String content = dialog.getSecondInputText().trim();
            Log.d(TAG, "onAddNewListItemClick() cell1 = " + title + " cell2 = " + content);
            if (!title.isEmpty() || !content.isEmpty())
            {
                // Проверить, установлена ли галочка  "Добавить в сжатом виде"
                boolean collapse = dialog.isCheckBoxChecked(2);
                addAtEnd = dialog.isCheckBoxChecked(1);
                table.addRow(title, content, addAtEnd, collapse);

                titleLayout.requestFocus();
                UiHelper.setSoftKeyboardVisibleDelayed(context, table, false, -1);
            }
        }, dialog -> UiHelper.setSoftKeyboardVisibleDelayed(context, table, false, -1)).showDialog();
    }

    /**
     * Запрос действие
     */
    private ToolButton.ButtonClickListener actionListener = new ToolButton.ButtonClickListener()
    {
        @Override
        public void onClick(int buttonId)
        {
            // These are the ids given to addButton in onCreateView; an unknown id does nothing.
            switch (buttonId)
            {
                case 1:
                    editSelectedRow();
                    break;
                case 2:
                    fixRowTop();
                    break;
                case 3:
                    fixRowBottom();
                    break;
                case 4:
                    moveRowUp();
                    break;
                case 5:
                    moveRowDown();
                    break;
                case 6:
                    deleteSelectedRow();
                    break;
            }
        }
    };

    /**
     * Редактировать выбранную строку
     */
    private void editSelectedRow()
    {
        EditableRow row = table.getSelectedRow();
        if (row != null)
        {
            showEditRowDialog(row);
        }
    }

    /**
     * Запрос ввода элемента списка
     */
    private void showEditRowDialog(final EditableRow row)
    {
        DialogFactory.createItemDialog(this.context, row.isSpanned(), row.getFirstCellText(),
                row.getSecondCellText(), dialog ->
                {
                    String title = dialog.getInputText().trim();
                    String content;
                    // A spanned row has one cell, so its second text is null and the non-empty
                    // check rests on the title alone.
                    if (row.isSpanned())
                    {
                        content = null;
                    }
                    else
                    {
                        content = dialog.getSecondInputText().trim();
                    }

                    Log.d(TAG, "onAddNewListItemClick() cell1 = " + title + " cell2 = " + content);
                    if (!title.isEmpty() || (content != null && !content.isEmpty()))
                    {
                        // Проверить, установлена ли галочка  "Добавить в сжатом виде"
                        boolean collapse = dialog.isCheckBoxChecked(2);
                        addAtEnd = dialog.isCheckBoxChecked(1);
                        // The text is set first, so moving and collapsing act on the updated row.
                        // Unlike adding, the row keeps its place unless box 1 is ticked.
                        table.setRowText(row, title, content);
                        if (addAtEnd)
                        {
                            table.moveRowBelowFixedTop(row);
                        }
                        if (collapse)
                        {
                            table.collapseRow(row);
                        }

                        titleLayout.requestFocus();
                        UiHelper.setSoftKeyboardVisibleDelayed(context, table, false, -1);
                    }
                }, dialog -> UiHelper.setSoftKeyboardVisibleDelayed(context, table, false, -1)).showDialog();
    }

    /**
     * Закрепить строку в спсике
     */
    private void fixRowTop()
    {
        EditableRow row = table.getSelectedRow();
        if (row != null)
        {
            table.setRowFixedTop(row);
        }
    }

    /**
     * Закрепить строку в спсике
     */
    private void fixRowBottom()
    {
        EditableRow row = table.getSelectedRow();
        if (row != null)
        {
            table.setRowFixedBottom(row);
        }
    }

    /**
     * Переместить строку в списке
     */
    private void moveRowUp()
    {
        EditableRow row = table.getSelectedRow();
        // Only rows whose getType() is 0 move; a row of any other type stays where it is, and
        // moveRowDown below keeps the same rule.
        if (row != null && row.getType() == 0)
        {
            table.moveRowUp(row);
        }
    }

    /**
     * Переместить строку в списке
     */
    private void moveRowDown()
    {
        EditableRow row = table.getSelectedRow();
        if (row != null && row.getType() == 0)
        {
            table.moveRowDown(row);
        }
    }

    /**
     * Удалить строку из списака
     */
    private void deleteSelectedRow()
    {
        EditableRow row = table.getSelectedRow();
        if (row != null)
        {
            table.removeRow(row);
        }
        // The bar is hidden whether or not a row was removed.
        actionButtons.hide();
    }

    @Override
    protected String getContent()
    {
        // Plain-text form made of the title line, the table text and a trailing newline; title
        // "Shop" with table text "milk" gives "Shop\nmilk\n". convertToNote uses it as the plain
        // note's body, while saveContent writes table.getContent() instead.
        return titleView.getText().toString() + "\n" + table.getContentText() + "\n";
    }

    @Override
    protected void loadContent(String path, String fileName, String secret)
    {
        if (path == null && fileName == null)
        {
            // With no path and no file name, the file may come from the launching intent. If that
            // also yields nothing, the fragment stays on a new empty note and no entity is
            // created.
            fileName = getPathFromIntent();
        }
        Log.d(TAG, "loadContent() path = " + path + " fileName = " + fileName);
        if (path == null && fileName == null)
        {
            // open new empty note - nothing to do here
            return;
        }
        entity = new ContentNoteFile(path, fileName, secret);

        // Column width comes from the stored style before any rows are set.
        table.setColumnWidth(entity.getStyle());

        if (entity.isEmpty())
        {
            // An empty file that is also new starts in edit mode and takes its encryption flag
            // from the new-notes setting; an empty existing file only shows its title.
            if (entity.isNew())
            {
                setEditMode(true);

                // Set encryption marker
                entity.setEncrypted(AppSettings.isEncryptNewNotes(context));

            }
        }
        else
        {
            Log.d(TAG,"loadContent() content = " + entity.getContent());
            table.setContent(entity.getContent());
        }
        titleView.setText(entity.getTitleFromFile());

        // Cleared after setContent so that loading the rows does not count as an edit for
        // saveContent to write back.
        table.setModified(false);

        super.markSaved();
    }

    @Override
    public boolean isContentEmpty()
    {
        // Empty only when the table content and the title are both empty.
        return table.getContent().isEmpty() && titleView.getText().toString().isEmpty();
    }

    /**
     * Конвертировать таблицу в обычную заметку
     */
    private boolean convertToNote()
    {
        // Сохранить заметку перед конвертацией
        saveContent();

        // The new note keeps the title, password, encrypted and classified flags.
        PlainNoteFile newNote = new PlainNoteFile(entity.getTitle(), null, entity.getPassword());
        newNote.setEncrypted(entity.isEncrypted());
        newNote.setClassified(entity.isClassified());

        newNote.setContent(getContent());
        // The plain note takes the table file's place only once it is written, so a failed write
        // leaves the table. Any failure returns false.
        return newNote.saveOver(entity.getFileName());
    }

    @Override
    protected void saveContent()
    {
        Log.d(TAG, "saveEntity() mEntity = " + entity);
        // Nothing is saved when no file was opened, as with the new note for which loadContent
        // created no entity.
        if (entity == null)
            return;


        // Returns early only when the entity is clean, contentChanged is false and the table is
        // unmodified.
        if (!entity.isDirty() && !contentChanged && !table.getModified())
        {
            return;
        }

        String content = table.getContent();

        Log.d(TAG, "saveEntity() content = " + content);

        //Если было какое-либо редактирование области списка, то
        // то всегда сохраняю не зависимо от того есть ли там что или нет
        if (contentChanged || table.getModified())
        {
            // Any edit to the title or table forces a write, even when the table is now empty.
            entity.setDirty(true);
        }

        boolean justCreated = entity.isNew();
        // A new note with an empty table is not written even if a title was typed, and its flags
        // stay set.
        if (content.isEmpty() && justCreated)
        {
            // Skip saving new empty notes
            return;
        }

        // On failure a toast is shown and the flags stay set, so the next saveContent tries again.
        if (!entity.saveEdited(context, titleView.getText().toString(), content))
        {
            UiHelper.showShortToast(context, R.string.toast_not_saved);
            return;
        }

        // Notify the widgets the new state of note
        if (entity.isDirty() || contentChanged)
        {
            // The first save of a new note tells the listener, passing the "path" argument; other
            // saves refresh the widgets for this file instead.
            if (justCreated && listener != null)
            {
                listener.onEntityCreated(getArguments().getString("path"));
            } else
            {
                WidgetProvider.refreshWidgets(context, entity.getFileName());
            }
            // Toast notification - on save
            UiHelper.showShortToast(context, R.string.toast_saved);
        }
        // Cleared only after a successful write, so the early return above skips later calls until
        // something changes again.
        contentChanged = false;
        entity.setDirty(false);
        table.setModified(false);
    }

}
