// Stand-in for the SuperSLiM grid section: the per-item layout parameters that name an item's
// section, whether it heads the section, and the grid's column width. The stand-in LayoutManager
// shows items as one list and reads none of them.
package com.tonicartos.superslim;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public class GridSLM {

    /** Identifies the grid section layout. */
    public static final int ID = 1;

    public static class LayoutParams extends RecyclerView.LayoutParams {

        /** The header is laid out in line with the section's items. */
        public static final int HEADER_INLINE = 0x01;

        public boolean isHeader;
        public int headerDisplay = HEADER_INLINE;

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        /**
         * The parameters as given when they are already grid parameters, else a copy of their size
         * (and margins).
         */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            } else if (source instanceof LayoutParams) {
                return (LayoutParams) source;
            } else if (source instanceof ViewGroup.MarginLayoutParams) {
                return new LayoutParams((ViewGroup.MarginLayoutParams) source);
            }
            return new LayoutParams(source);
        }

        /** The grid's column width; the stand-in list has one column. */
        public void setColumnWidth(int columnWidth) {
        }

        /** The section layout (GridSLM.ID); the stand-in has only the list. */
        public void setSlm(int slm) {
        }

        /** The adapter position of this item's section header; the list keeps adapter order. */
        public void setFirstPosition(int firstPosition) {
        }
    }
}
