package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;

/**
 * Класс представления списка дел.
 */
public class ListView extends DragDropListView {
    private static final String TAG = ListView.class.getSimpleName();

    /**
     * Поле для отслеживания изменений в списке.
     */
    private boolean wasChanged = false, showIndex;
    /**
     * Поле для текущей сортировки.
     */
    private byte sortOrder = 0;
    // An int, so that more than 127 undone items still give a valid insert position.
    private int undoneCount;

    public ListView(Context context) {
        super(context);
        initView();
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The done state is read before removal so the undone count stays matched to the list.
     */
    private void removeItem(int position) {
        // Если элемент не выполнен, уменьшаем счётчик невыполненных
        if (!items.get(position).isDone()) {
            undoneCount--;
        }
        items.remove(position);
    }

    private void initView() {
        UiHelper.setViewBackground(this, new ColorDrawable(AppSettings.getTransparentColor(context)));
        setDragNDropListener(() -> renumberItems());
    }

    /**
     * Метод для назначения порядковых номеров всем элементам списка.
     */
    private void renumberItems() {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPosition(i + 1);
        }
        refreshAdapter();
        wasChanged = true;
    }

    /**
     * Метод для получения текста элемента списка.
     */
    public String getItemText(int itemIndex) {
        return items.get(itemIndex).getText();
    }

    public String formatItems(String padding, String quote) {
        return NoteFiles.formatText(padding, quote, items);
    }

    /**
     * Метод для установки текущей сортировки.
     */
    public void applySortOrder(byte newSortOrder) {
        sortOrder = newSortOrder;
        sortItems();
    }

    /**
     * Метод для установки текста для элемента списка.
     */
    public void setItemText(int i, String text) {
        items.get(i).setText(text);
        itemAdapter.notifyDataSetChanged();
        wasChanged = true;
    }

    /**
     * Метод для добавления в список новых элементов.
     */
    public void addItem(String content, boolean autoNumbering) {
        Log.d(TAG, "addItem() mItems.size()=" + items.size() + " mUndone=" + undoneCount);
        // With auto-numbering and sort order 0, the new item goes to the top and the whole list is
        // renumbered. Otherwise it goes right after the undone items, ahead of the done ones.
        // Example: 3 undone and 2 done items give index 3 and number 4.
        int position = autoNumbering && sortOrder == 0 ? 0 : undoneCount;
        insertItem(position, new ListItem(position + 1, content, false));
        undoneCount++;
        if (autoNumbering && sortOrder == 0) renumberItems();
        else refreshAdapter();
        // A non-zero sort order re-sorts the list so the new item lands in its sorted place.
        if (sortOrder > 0)
            sortItems();
        wasChanged = true;
    }

    public void setListFlags(boolean showIndex, boolean wasChanged) {
        this.showIndex = showIndex;
        this.wasChanged = wasChanged;
        // The numbering flag reaches rows already shown, not only an adapter made later.
        if (itemAdapter != null) itemAdapter.setShowIndex(showIndex);
    }

    /**
     * Метод для получения значения поля изменения списка.
     *
     * @return true, если были изменения, иначе false
     */
    public boolean isChanged() {
        return wasChanged;
    }

    /**
     * Метод для очистки списка.
     */
    public void clearItems() {
        items.clear();
        // Dropping the adapter makes the next refreshAdapter build and attach a fresh one.
        if (itemAdapter != null) itemAdapter = null;
        wasChanged = true;
        undoneCount = 0;
    }

    /**
     * Метод для проверки списка на пустоту.
     *
     * @return true, если список пуст, иначе false
     */
    public boolean isEmpty() {
        return items.size() == 0;
    }

    /**
     * Метод для сортировки списка дел.
     */
    public void sortItems() {
        // Undone items always come before done ones. With sort order 0 each group keeps its
        // current order; otherwise each group is sorted with the item's compareWith for that order.
        List<ListItem> done = new ArrayList<>(),
                undone = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ListItem dataItem = items.get(i);
            if (items.get(i).isDone())
                done.add(dataItem);
            else
                undone.add(dataItem);
        }
        undoneCount = undone.size();

        if (sortOrder > 0) {
            Collections.sort(done, (first, second) -> {
                return first.compareWith(second, sortOrder);
            });
            Collections.sort(undone, (first, second) -> {
                return first.compareWith(second, sortOrder);
            });
        }
        items.clear();
        appendItems(undone);
        appendItems(done);
        renumberItems();
    }

    /**
     * Метод для обновления связи данных виджета.
     */
    public void refreshAdapter() {
        if (itemAdapter == null) {
            itemAdapter = new ListItemAdapter(context, items, editable, showIndex);
            setAdapter(itemAdapter);
        } else
            itemAdapter.notifyDataSetChanged();
    }

    public String getContent() {
        undoneCount = 0;
        // Unlike setContent, this count leaves out items still marked new.
        for (ListItem li : items)
            if (!li.isNew() && !li.isDone())
                undoneCount++;
        return NoteFiles.serializeList(items);
    }

    // The header keeps the count in a byte.
    public byte getUndoneCount() {
        return (byte) undoneCount;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // Any adapter passed here must be a ListItemAdapter, or the cast throws. Its item click is
        // wired to delete the row and renumber the list.
        itemAdapter = (ListItemAdapter) adapter;
        itemAdapter.setItemClickListener((view, position) -> {
            removeItem(position);
            renumberItems();
        });
    }

    public void setContent(String content) {
        undoneCount = 0;
        for (ListItem item : NoteFiles.parseList(content)) {
            if (!item.isDone())
                undoneCount++;
            appendItem(item);
        }
        refreshAdapter();
        wasChanged = true;
    }

    public void setEditable(boolean editable) {
        if (editable != this.editable) {
            this.editable = editable;
            ListItemAdapter adapter = (ListItemAdapter) getAdapter();
            // Nothing happens when the flag is unchanged. When there is no adapter yet, one is
            // created with the new flag.
            if (adapter != null)
                adapter.setEditable(editable);
            else
                setAdapter(new ListItemAdapter(context, items, this.editable, showIndex));
        }
    }

    public void setItemDone(int position) {
        ListItem item = items.get(position);
        item.toggleDone();
        undoneCount = item.isDone() ? undoneCount - 1 : undoneCount + 1;
        itemAdapter.notifyDataSetChanged();
        // sortItems recounts the undone items from the list, so it replaces the count adjusted
        // above.
        sortItems();
        wasChanged = true;
    }

    public void setSortOrder(byte sortOrder) {
        // Unlike applySortOrder, this does not re-sort the current items.
        this.sortOrder = sortOrder;
    }

    public void setWasChanged(boolean wasChanged) {
        this.wasChanged = wasChanged;
    }
}
