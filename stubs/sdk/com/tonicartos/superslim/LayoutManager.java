// Stand-in for the SuperSLiM sectioned RecyclerView layout: lays the items out as one vertical
// list, section headers and items alike, in adapter order.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class LayoutManager extends LinearLayoutManager {

    public LayoutManager(Context context) {
        super(context);
    }
}
