package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * List view whose rows can be dragged to a new place. In edit mode a long press picks a row up;
 * moving the finger moves its item to the row under the finger, and lifting it ends the drag.
 */
public class DragDropListView extends android.widget.ListView {
    protected Context context;
    /** The list the adapter shows; dragging reorders it in place. */
    protected List<ListItem> items = new ArrayList<>();
    protected ListItemAdapter itemAdapter;
    protected boolean editable = false;

    private DragNDropListener dragListener;
    /** Position of the dragged item, INVALID_POSITION when no drag runs. */
    private int dragPosition = INVALID_POSITION;
    private boolean moved = false;

    /**
     * Called when a drag that moved its item ends.
     */
    public interface DragNDropListener {
        void onDrop();
    }

    public DragDropListView(Context context) {
        super(context);
        init(context);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        // Taps keep their own meaning (edit or tick), so only a long press in edit mode starts a
        // drag. Consuming it stops the tap that would follow.
        setOnItemLongClickListener((parent, view, position, id) -> {
            if (!editable || position >= items.size()) {
                return false;
            }
            dragPosition = position;
            moved = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            return true;
        });
    }

    public void setDragNDropListener(DragNDropListener listener) {
        this.dragListener = listener;
    }

    public void insertItem(int pos, ListItem item) {
        items.add(pos, item);
    }

    public void appendItem(ListItem item) {
        items.add(item);
    }

    public void appendItems(List<ListItem> list) {
        items.addAll(list);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(pointToPosition((int) ev.getX(), (int) ev.getY()));
                // Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
                int edge = getHeight() / 8;
                if (ev.getY() < edge) {
                    smoothScrollBy(-edge / 2, 50);
                } else if (ev.getY() > getHeight() - edge) {
                    smoothScrollBy(edge / 2, 50);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (moved && dragListener != null) {
                    dragListener.onDrop();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Moves the dragged item to the given row. Undone items stay ahead of done ones, as
     * ListView.sortItems keeps them, so a row only moves among items of its own done state.
     */
    private void moveTo(int position) {
        if (position == INVALID_POSITION || position == dragPosition
                || position >= items.size() || dragPosition >= items.size()
                || items.get(position).isDone() != items.get(dragPosition).isDone()) {
            return;
        }
        items.add(position, items.remove(dragPosition));
        dragPosition = position;
        moved = true;
        if (itemAdapter != null) {
            itemAdapter.notifyDataSetChanged();
        }
    }
}
