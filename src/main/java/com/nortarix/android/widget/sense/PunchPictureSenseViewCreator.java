/*
 * Picture punch card of type 2. Each grid cell shows the image stored in a punch's content, and
 * tapping an image opens the punch history.
 */
package com.nortarix.android.widget.sense;

import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.PunchDto;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.SquareRelativeLayout;

public class PunchPictureSenseViewCreator extends  PunchAbstractGridSenseViewCreator {
    @Override
    protected int getPunchType() {
        return 2;
    }

    @Override
    protected SquareRelativeLayout createConvertView(ViewHolder holder) {
        // Inflated with no parent, so the cell has no layout params until renderGridPlaceholder
        // creates grid params for it.
        return (SquareRelativeLayout) mInflater.inflate(R.layout.layout_punchblock_picture, null);
    }

    @Override
    protected void renderPunchBlock(final ViewHolder holder, SquareRelativeLayout convertView, final int totalCellCount, final int index, SensePunchesDto punches, PunchDto punchData) {
        NetworkImageView niv = (NetworkImageView) convertView.findViewById(R.id.image);
        if (punchData != null && punchData.content != null && StringUtils.isNotEmpty(punchData.content.value1)) {
            String imageUrl = punchData.content.value1;
            niv.setVisibility(View.VISIBLE);
            // Grids of up to three cells request 360 dp on each side and the nine-cell grid
            // requests 120 dp, converted to pixels for the image URL.
            String realUrl = ImageUtils.formateImageUrl(imageUrl,
                    DisplayUtils.dip2px(mContext, totalCellCount <= 3 ? 360f : 120f),
                    DisplayUtils.dip2px(mContext, totalCellCount > 3 ? 120f : 360f)
            );
            niv.setImageUrl(realUrl, VolleyTool.getInstance(mContext).getmImageLoader());
            niv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    showPunchHistory(holder);
                }
            });
        } else {
            // The cell may be a reused view that had listeners, so both are cleared to keep a tap
            // on a blank cell from opening history; renderIndex then lets a subclass draw the
            // empty cell.
            niv.setVisibility(View.INVISIBLE);
            niv.setOnLongClickListener(null);
            niv.setOnClickListener(null);
            renderIndex(holder, convertView, index);
        }
    }
}
