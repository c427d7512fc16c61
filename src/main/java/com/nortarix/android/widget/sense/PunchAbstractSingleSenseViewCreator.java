/*
 * Punch card variant with a single body and a line chart instead of a grid. It binds the chart
 * view and, after each base punch update, makes the whole punch body open the punch history;
 * subclasses fill the chart.
 */
package com.nortarix.android.widget.sense;

import android.view.View;
import android.widget.FrameLayout;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.SensePunchesDto;
import com.nortarix.android.widget.chart.LineChart;

public abstract class PunchAbstractSingleSenseViewCreator extends PunchAbstractSenseViewCreator {

    @Override
    protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);

        holder.punch_chart = (LineChart) convertView.findViewById(R.id.punch_chart);
    }

    @Override
    protected void updatePunchData(final ViewHolder holder, SensePunchesDto data) {
        super.updatePunchData(holder, data);

        updatePunchLayout(holder);
    }

    protected void updatePunchLayout(final ViewHolder holder) {

        // punch_body is used without a null check, so the layout must contain it.
        holder.punch_body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                showPunchHistory(holder);
            }
        });
    }
}
