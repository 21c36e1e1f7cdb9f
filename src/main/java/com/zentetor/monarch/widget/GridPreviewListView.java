/*
 * A ListView that holds a GridPreviewAdapter and keeps a multi-choice selection of its thumbnails.
 * setGridAdapter installs the inner MultiChoiceListener as the adapter's click and long-click
 * handler. A long click starts choice mode and selects the item, later clicks toggle items, and
 * clearing the last selection ends the mode. Every change goes through invalidateSelection, which
 * reports the array to the OnMultiChoiceStateChangeListener and gives the same array to the
 * adapter before it redraws. That listener is used with no null check, so it must be set before
 * any selection or mode change.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class GridPreviewListView extends ListView {

    private final MultiChoiceListener mListener = new MultiChoiceListener();

    /**
     * Keys are item indices in the adapter's list; a true value means checked.
     */
    private SparseBooleanArray mSelections = new SparseBooleanArray();

    private OnMultiChoiceStateChangeListener mChoiceListener;

    public GridPreviewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelector(android.R.color.transparent);
        setDivider(null);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        // The caller's listener only receives clicks made outside choice mode. If no adapter is
        // set yet, setGridAdapter installs the inner listener later.
        mListener.callbackClick = listener;
        if (getAdapter() != null) {
            ((GridPreviewAdapter) getAdapter()).itemClickListener = mListener;
        }
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // Long clicks are reserved for starting choice mode.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        throw new UnsupportedOperationException("Use setGridAdapter");
    }

    public final void setGridAdapter(GridPreviewAdapter adapter) {
        super.setAdapter(adapter);
        // Width is zero before the first layout, and then the adapter keeps its display-based
        // size. A width of 720 with 20 pixels of padding on each side and 4 columns gives 170.
        if (getWidth() > 0) {
            adapter.setGridSize((getWidth() - getPaddingLeft() - getPaddingRight()) / adapter.mColumns);
        }
        adapter.itemClickListener = mListener;
        adapter.itemLongClickListener = mListener;
    }

    public SparseBooleanArray getCheckedItemPositions() {
        return mSelections;
    }

    /**
     * Only true values are counted, because keys can also hold false.
     */
    public int getCheckedItemCount() {
        int result = 0;
        for (int i = 0; i < mSelections.size(); i++) {
            if (mSelections.valueAt(i)) {
                result++;
            }
        }

        return result;
    }

    public boolean isAnySelected() {
        if (mSelections != null) {
            for (int i = 0; i < mSelections.size(); i++) {
                if (mSelections.valueAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setCheckedItemPositions(SparseBooleanArray selections) {
        // The array is kept by reference and given to the adapter, so both read the same
        // selection.
        this.mSelections = selections;
        invalidateSelection();
    }

    public void enableMultiChoice() {
        mListener.isCurrentlyChoosing = true;
        mChoiceListener.onMultiChoiceStateChanged(true);
    }

    public void disableMultiChoice() {
        mListener.isCurrentlyChoosing = false;
        mSelections.clear();
        mChoiceListener.onMultiChoiceStateChanged(false);
        invalidateSelection();
    }

    private void invalidateSelection() {
        mChoiceListener.onSelectionChanged(mSelections);
        GridPreviewAdapter adapter = ((GridPreviewAdapter) getAdapter());
        adapter.setSelections(mSelections);
        adapter.notifyDataSetChanged();
    }

    public void clearCheckItems() {
        mSelections.clear();
        invalidateSelection();
    }

    /**
     * Puts true for every item index from 0 to getItemCount minus one.
     */
    public void checkAllItems() {
        for (int i = 0; i < ((GridPreviewAdapter) getAdapter()).getItemCount(); i++) {
            mSelections.put(i, true);
        }
        invalidateSelection();
    }

    public void setOnMultiChoiceStateChangeListener(OnMultiChoiceStateChangeListener listener) {
        mChoiceListener = listener;
    }

    public boolean isMultiChoiceEnabled() {
        return mListener.isCurrentlyChoosing;
    }

    public interface OnMultiChoiceStateChangeListener {
        void onMultiChoiceStateChanged(boolean enabled);

        void onSelectionChanged(SparseBooleanArray selections);
    }

    class MultiChoiceListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        private boolean isCurrentlyChoosing = false;
        private OnItemClickListener callbackClick;

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // In choice mode the event is left unconsumed.
            if (isCurrentlyChoosing) {
                return false;
            }

            //Enable and initiate the "multi choice" mode
            enableMultiChoice();
            mSelections.append(position, true);
            invalidateSelection();

            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (isCurrentlyChoosing) {
                // Checked items are deleted rather than set to false, so an empty array means
                // nothing is checked.
                boolean initialState = mSelections.get(position);
                if (initialState) {
                    mSelections.delete(position);
                } else {
                    mSelections.append(position, true);
                }
            }
            invalidateSelection();
            if (!isCurrentlyChoosing) {
                callbackClick.onItemClick(parent, view, position, id);
            }
            // Removing the last check ends choice mode. Outside choice mode the array is usually
            // empty too, so a plain click also reports the mode as disabled.
            if (mSelections.size() == 0) {
                disableMultiChoice();
            }
        }
    }
}
