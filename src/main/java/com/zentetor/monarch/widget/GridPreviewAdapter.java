/*
 * Turns a flat list of media items into date-section headers and fixed-width rows, so a ListView
 * can show them as a grid. Both replaceData and notifyDataSetChanged run insertHeaders, which puts
 * a today or month label before each new section, then compactDataAndHeaders, which packs the
 * items between labels into rows of up to mColumns. getView shows a label for each String entry
 * and fills a row container for each row entry. Each thumbnail carries its index in the original
 * item list, which is both its key in the shared selection array and the position passed to the
 * click listeners.
 */
package com.zentetor.monarch.widget;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.monarch.R;
import com.zentetor.monarch.content.MediaItemLoader.MediaItem;
import com.zentetor.monarch.graphics.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for grid list of content items with section headers. Sections headers currently are
 * either "Today" or month that contains photo/video.
 */
public final class GridPreviewAdapter extends BaseAdapter {

    /**
     * getViewTypeCount reports these two types, so a recycled view passed to getView has the same
     * type as its position.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;

    private Context mContext;
    int mColumns;
    /**
     * Side of each square thumbnail in pixels; a 1080-pixel-wide display with 4 columns gives 270.
     */
    private int mGridSize = 0;

    /**
     * Headers (String) and rows (List of MediaItem) in display order; this list, not mContent,
     * backs getCount and getView.
     */
    private List<Object> mCompleteData;
    private List<MediaItem> mContent;
    private ImageLoader mImageLoader;
    private GridItemListener mListener = new GridItemListener();
    /**
     * Keys are indices into mContent; GridPreviewListView may replace the array through
     * setSelections.
     */
    private SparseBooleanArray mSelections;
    protected AdapterView.OnItemClickListener itemClickListener;
    protected AdapterView.OnItemLongClickListener itemLongClickListener;

    /**
     * Create an adapter to load content view
     *
     * @param context    The application context
     * @param loader     an ImageLoader used to load the previews
     * @param numColumns the number of columns to show in grid
     */
    public GridPreviewAdapter(Context context, int numColumns, List<MediaItem> list, ImageLoader loader) {
        mImageLoader = loader;
        mContext = context;
        mColumns = numColumns;
        replaceData(list);
        // This size spans the whole display width; setGridSize can later replace it with the
        // list's own width minus padding.
        mGridSize = context.getResources().getDisplayMetrics().widthPixels / numColumns;
    }

    void setGridSize(int gridSize) {
        mGridSize = gridSize;
    }

    void setSelections(SparseBooleanArray selections) {
        mSelections = selections;
    }

    public void replaceData(List<MediaItem> data) {
        mContent = data;
        // Selection keys are indices into mContent, so new data starts with an empty selection.
        // The list view shares this array, so it is emptied in place.
        if (mSelections == null) {
            mSelections = new SparseBooleanArray(data.size());
        } else {
            mSelections.clear();
        }
        invalidateDataAndHeader();
    }

    private void invalidateDataAndHeader() {
        List<Object> temp = insertHeaders();
        mCompleteData = compactDataAndHeaders(temp);
    }

    /**
     * Groups consecutive items into rows of at most mColumns. A full row is emitted only when the
     * next item arrives, and a partial row when a header follows or the list ends. With 3 columns,
     * [H1, a, b, c, d, H2, e] becomes [H1, [a, b, c], [d], H2, [e]].
     */
    private List<Object> compactDataAndHeaders(List<Object> list) {
        List<Object> data = new ArrayList<>();
        List<MediaItem> row = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof MediaItem) {
                if (row.size() == mColumns) {
                    data.add(row);
                    row = new ArrayList<>();
                }
                row.add((MediaItem) obj);
                // The last element must close the final row here, because no later header is left
                // to flush it.
                if (i == list.size() - 1 && row.size() > 0) {
                    data.add(row);
                }
            } else {
                if (row.size() > 0) {
                    data.add(row);
                    row = new ArrayList<>();
                }
                data.add(obj);
            }
        }

        return data;
    }

    /**
     * Insert a header string before the items of today and before the items of each month
     *
     * @see android.text.format.DateUtils#getMonthString(int, int)
     */
    private List<Object> insertHeaders() {
        Time nowTime = new Time();
        nowTime.setToNow();
        Time prevTime = new Time();
        Time curTime = new Time();
        List<Object> currentData = new ArrayList<>();

        // Add a header whenever a new section starts
        for (MediaItem file : mContent) {
            curTime.set(file.created);
            curTime.normalize(false);
            boolean sameDay = curTime.yearDay == nowTime.yearDay && curTime.year == nowTime.year;
            // The today header is added only when the very first item is from today; after it the
            // last entry is a String, so the month check below adds nothing for that item.
            if (sameDay && currentData.size() == 0) {
                long now = System.currentTimeMillis();
                // A relative span of zero at day resolution gives the localized word for today.
                String today = (String) DateUtils.getRelativeTimeSpanString(now, now, DateUtils.DAY_IN_MILLIS);
                currentData.add(0, today);
            }

            // A month header is considered only when the previous entry is an item; the first item
            // gets its header in the else branch.
            if (currentData.size() > 0) {
                Object obj = currentData.get(currentData.size() - 1);
                if (obj instanceof MediaItem) {
                    MediaItem prevFile = (MediaItem) obj;
                    prevTime.set(prevFile.created);
                    prevTime.normalize(false);
                    boolean startNewMonth = curTime.month != prevTime.month;
                    boolean startNewYear = curTime.year != prevTime.year;
                    boolean prevSameDay = prevTime.yearDay == nowTime.yearDay && prevTime.year == nowTime.year;
                    // A month header is still needed after the today group within the same month.
                    // With items newest first, a today item followed by one from five days earlier
                    // gets the today header, then that month's header.
                    boolean startMonthAfterToday = !startNewMonth && !startNewYear && prevSameDay && curTime.yearDay < prevTime.yearDay;
                    if (startMonthAfterToday || startNewMonth || startNewYear) {
                        String month = getMonthString(nowTime, curTime);
                        currentData.add(month);
                    }
                }
            } else {
                String month = getMonthString(nowTime, curTime);
                currentData.add(0, month);
            }
            currentData.add(file);
        }
        return currentData;
    }

    /**
     * Gives the month name alone for the current year; for any other year it appends a comma and
     * the year.
     */
    private String getMonthString(Time nowTime, Time curTime) {
        String month = DateUtils.getMonthString(curTime.month, 0);
        if (curTime.year != nowTime.year) {
            month += ", " + curTime.year;
        }
        return month;
    }

    @Override
    public void notifyDataSetChanged() {
        // Headers and rows are rebuilt first, so changes to the shared item list show before the
        // list redraws.
        invalidateDataAndHeader();
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return mCompleteData.size();
    }

    public int getItemCount() {
        return mContent.size();
    }

    /**
     * Indexed by position in mContent, the same index used for tags and selection keys, not by
     * list position.
     */
    public MediaItem getItem(int position) {
        return mContent.get(position);
    }

    private Object getItemForPosition(int position) {
        return mCompleteData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            int viewType = getItemViewType(position);
            view = View.inflate(mContext, viewType == VIEW_TYPE_HEADER ? R.layout.grid_header_item : R.layout.grid_container, null);
        }

        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                TextView tv = (TextView) view.findViewById(R.id.header);
                tv.setText((String) getItemForPosition(position));
                break;
            case VIEW_TYPE_ROW:
                LinearLayout row = (LinearLayout) view;
                populateRow(row, position);
                break;
        }

        return view;
    }

    /**
     * Reuse the view to present each preview image
     */
    private void populateRow(LinearLayout row, int position) {
        List<MediaItem> items = (List<MediaItem>) getItemForPosition(position);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mGridSize, mGridSize);
        for (int i = 0; i < items.size(); i++) {
            MediaItem info = items.get(i);
            View view = row.getChildAt(i);
            // Cells are inflated only when the reused row has too few; surplus cells are removed
            // after the loop.
            if (view == null) {
                view = View.inflate(mContext, R.layout.grid_item, null);
                row.addView(view, i, params);
            }

            // lastIndexOf matches with equals from the end, so equal items share the last matching
            // index; the tag carries it to GridItemListener.
            int itemPosition = mContent.lastIndexOf(info);
            view.setTag(itemPosition);
            view.setOnClickListener(mListener);
            view.setOnLongClickListener(mListener);
            boolean selected = mSelections.get(itemPosition, false);
            view.findViewById(R.id.check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

            ImageView type = (ImageView) view.findViewById(R.id.thumb);
            // Only video, time-lapse and panorama items show a type badge; any other type hides
            // it.
            boolean show = true;
            switch (info.type) {
                case VIDEO:
                    type.setImageResource(R.drawable.ic_thumb_video);
                    break;
                case TIME_LAPSE:
                    type.setImageResource(R.drawable.ic_thumb_time);
                    break;
                case PANORAMA:
                    type.setImageResource(R.drawable.ic_thumb_pano);
                    break;
                default:
                    show = false;
                    break;
            }
            type.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

            ImageView img = (ImageView) view.findViewById(R.id.preview);
            mImageLoader.loadImage(info.path, img, mGridSize, mGridSize);
        }
        //If grid became smaller, we need to remove now "extra" images from end
        if (items.size() < row.getChildCount()) {
            // A reused row of 4 cells showing a final row of 2 items has 2 children removed here.
            row.removeViews(items.size(), row.getChildCount() - items.size());
        }
    }

    public int getItemViewType(int position) {
        // Any String entry is a header; every other entry is a row.
        return mCompleteData.get(position) instanceof String ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Forwards each thumbnail tap to the adapter's AdapterView listeners, with a null parent and
     * the tag as both position and id.
     */
    class GridItemListener implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                int position = (int) view.getTag();
                return itemLongClickListener.onItemLongClick(null, view, position, position);
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            int position = (int) view.getTag();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(null, view, position, position);
            }
        }
    }

}
