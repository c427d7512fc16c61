/*
 * Lays out a grid of square punch cells whose shape depends on the recent punch count, then hands
 * each cell to a subclass to draw. updatePunchData runs the base update, then
 * renderGridPlaceholder to resize the GridLayout and add, reuse or remove cell views, then
 * renderGrid to fill them. renderGrid reads cells by index, so it must run after the placeholder
 * pass. Cell views removed from the grid go into the holder's punchGridCache, and cells are taken
 * from there before createConvertView is asked for new ones.
 */
package com.nortarix.android.widget.sense;

import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.PunchDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.widget.SquareRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class PunchAbstractGridSenseViewCreator extends PunchAbstractSenseViewCreator {

    /**
     * Caps how many detached cell views punchGridCache keeps; nine is also the size of the largest
     * grid.
     */
    static int MAX_SHOWING_PUNCH_COUNT = 9;

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_punch_grid;
    }

    @Override
    protected void updatePunchData(ViewHolder holder, SensePunchesDto data) {
        super.updatePunchData(holder, data);

        renderGridPlaceholder(holder, data.getLastDaysPunchCount());
        renderGrid(holder, data, data.getLastDaysPunchCount());
    }

    @Override
    protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);
        holder.punch_grid_parent = (SquareRelativeLayout) convertView.findViewById(R.id.punch_grid_parent);
        holder.punch_grid = (GridLayout) convertView.findViewById(R.id.punch_grid);
        holder.punch_total_count_tv = (TextView) convertView.findViewById(R.id.punch_total_count_tv);
        // Each holder owns its own cache, so detached cells are reused only within the same row.
        holder.punchGridCache = new ArrayList<SquareRelativeLayout>();
        // The outer square holds a single column at factor 1, unlike the cells, whose column count
        // and factor change with the punch count.
        holder.punch_grid_parent.setColumnCount(1);
        holder.punch_grid_parent.setFactor(1);
    }

    abstract protected SquareRelativeLayout createConvertView(ViewHolder holder);

    abstract protected void renderPunchBlock(ViewHolder holder,
                                             SquareRelativeLayout convertView, final int totalCellCount, final int index, SensePunchesDto punches, PunchDto punchData);

    /**
     * Hook for drawing an empty cell; it does nothing here.
     */
    protected void renderIndex(ViewHolder holder, SquareRelativeLayout convertView, int index) {

    }

    // Places the cell at the given index in a row-major grid.
    static void setLayoutParams(ViewGroup.LayoutParams lp, int index, int columnCount) {
        GridLayout.LayoutParams glp = (GridLayout.LayoutParams) lp;
        // For index 5 in three columns this gives column 2 and row 1. lp must already be a
        // GridLayout.LayoutParams or the cast fails.
        int column = index % columnCount;
        int row = index / columnCount;
        glp.rowSpec = GridLayout.spec(row);
        glp.columnSpec = GridLayout.spec(column);
    }

    /**
     * Maps the count to a grid shape. 1, 2 or 3 punches give one column of that many cells, with a
     * factor equal to the count. Any other count, including 0, gives a three-by-three grid at
     * factor 1.
     */
    protected void renderGridPlaceholder(ViewHolder holder, int currentPunchCount) {
        int targetFactor = 0;
        int targetColumnCount = 0;
        int targetCellCount = 0;

        switch (currentPunchCount) {
            case 3:
                targetFactor = 3;
                targetColumnCount = 1;
                targetCellCount = 3;
                break;
            case 2:
                targetFactor = 2;
                targetColumnCount = 1;
                targetCellCount = 2;
                break;
            case 1:
                targetColumnCount = 1;
                targetFactor = 1;
                targetCellCount = 1;
                break;
            default:
                targetFactor = 1;
                targetColumnCount = 3;
                targetCellCount = 9;
                break;
        }

        boolean layoutChanged = false;
        // The column count only grows here, before any child gets a column spec, so cells placed
        // in the new columns fit; shrinking waits until the surplus children are gone.
        if (holder.punch_grid.getColumnCount() < targetColumnCount) {
            holder.punch_grid.setColumnCount(targetColumnCount);
            layoutChanged = true;
        }

        int i;
        for (i = 0; i < Math.min(targetCellCount, holder.punch_grid.getChildCount()); i++) {
            SquareRelativeLayout convertView = (SquareRelativeLayout) holder.punch_grid.getChildAt(i);
            convertView.setColumnCount(targetColumnCount);
            convertView.setFactor(targetFactor);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // -1 is MATCH_PARENT for both width and height.
            params.width = (-1);
            params.height = (-1);
            setLayoutParams(params, i, targetColumnCount);
            convertView.setLayoutParams(params);
        }

        for (; i < targetCellCount; i++) {
            SquareRelativeLayout convertView;
            // A cached cell is used first; a new one is made only when the cache is empty.
            if (holder.punchGridCache.size() == 0) {
                convertView = createConvertView(holder);
            } else {
                convertView = holder.punchGridCache.remove(0);
            }
            convertView.setColumnCount(targetColumnCount);
            convertView.setFactor(targetFactor);
            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // A freshly inflated cell with no parent can have no layout params, so grid params are
            // created for it.
            if (params == null) {
                params = new GridLayout.LayoutParams();
            }
            params.width = (-1);
            params.height = (-1);
            setLayoutParams(params, i, targetColumnCount);
            convertView.setLayoutParams(params);
            holder.punch_grid.addView(convertView);
        }

        // Surplus children are removed from the end, so cells 0 to targetCellCount-1 keep their
        // order. For example, going from 9 cells to 2 removes indices 8 down to 2 and caches them,
        // up to nine in total.
        for (i = holder.punch_grid.getChildCount() - 1; i >= targetCellCount; i--) {
            SquareRelativeLayout v = (SquareRelativeLayout) holder.punch_grid.getChildAt(i);
            Log.e("PicturePunchBlock", v + " removed");
            holder.punch_grid.removeViewAt(i);
            if (holder.punchGridCache.size() < MAX_SHOWING_PUNCH_COUNT) {
                holder.punchGridCache.add(v);
            }
        }
        if (holder.punch_grid.getColumnCount() != targetColumnCount) {
            holder.punch_grid.setColumnCount(targetColumnCount);
            layoutChanged = true;
        }
        if (layoutChanged) {
            holder.punch_grid.requestLayout();
        }
    }

    /**
     * Must use the same count-to-cell mapping as renderGridPlaceholder, because it fetches each
     * cell with getChildAt and expects exactly that many children.
     */
    protected void renderGrid(final ViewHolder holder, final SensePunchesDto data, final int currentPunchCount) {

        int targetCellCount = 0;
        switch (currentPunchCount) {
            case 3:
                targetCellCount = 3;
                break;
            case 2:
                targetCellCount = 2;
                break;
            case 1:
                targetCellCount = 1;
                break;
            default:
                targetCellCount = 9;
                break;
        }

        SquareRelativeLayout convertView;

        List<PunchDto> punchDatas = data.getLastDaysPunches();

        for (int index = 0; index < targetCellCount; index++) {
            convertView = (SquareRelativeLayout) holder.punch_grid.getChildAt(index);

            // Cells past the end of the punch list get a null punch, as does every cell when the
            // list is null, so the subclass draws them as empty.
            renderPunchBlock(holder, convertView, targetCellCount, index, data, punchDatas != null && punchDatas.size() > index ? punchDatas.get(index) : null);

        }
    }
}
