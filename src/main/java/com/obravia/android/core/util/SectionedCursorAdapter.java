package com.obravia.android.core.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

/**
 * Caches per row whether a section header precedes it, so testSectionHeader runs at most once per
 * position for the current cursor and its current rows.
 */
public abstract class SectionedCursorAdapter extends CursorAdapter {
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_SECTIONED_CELL = 1;
    private static final int STATE_REGULAR_CELL = 2;

    private int[] mCellStates;

    public SectionedCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mCellStates=c==null? null : new int[c.getCount()];
    }

    public SectionedCursorAdapter (Context context, Cursor c, int flags) {
        super(context, c, flags);
        mCellStates=c==null? null : new int[c.getCount()];
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The cache is rebuilt before the swap so its length always matches the new cursor's row
        // count; a null cursor leaves no cache.
        mCellStates = newCursor == null ? null : new int[newCursor.getCount()];
        return super.swapCursor(newCursor);
    }

    @Override
    public void notifyDataSetChanged() {
        // A requery changes the rows of the same cursor, so the cache is rebuilt for its new rows.
        mCellStates = getCursor() == null ? null : new int[getCursor().getCount()];
        super.notifyDataSetChanged();
    }

    protected boolean hasSectionHeader(Cursor cursor) {
        int position=cursor.getPosition();
        boolean isSection;

        // The cursor must already be moved to the row being asked about, and a cursor must have
        // been set, since the cache is indexed by its position.
        switch (mCellStates[position]) {
            case STATE_SECTIONED_CELL:
                isSection = true;
                break;

            case STATE_REGULAR_CELL:
                isSection = false;
                break;

            // We need to process this cell
            default:
                // First cell is always a section
                if (position == 0) {
                    isSection = true;
                } else {
                    isSection = testSectionHeader(cursor);
                }
                mCellStates[position] = isSection ? STATE_SECTIONED_CELL : STATE_REGULAR_CELL;
                break;
        }
        return isSection;
    }

    /**
     * Called only for rows after the first, with the cursor on that row; the answer is cached
     * until the cursor is swapped or its data changes.
     */
    protected abstract boolean testSectionHeader(Cursor cursor);
}
