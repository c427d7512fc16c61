/*
 * Draws each data set as a polyline through its entries, optionally filled down to the bottom of
 * the data area, then a dot on every point and an optional value above it. Positions come from the
 * base class mapping, so drawing runs only inside onDraw after the layout rectangles are set. Each
 * set uses colour 0 of its type's group.
 */
package com.nortarix.android.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;

import java.util.List;

/**
 * 折线图：点之间连线、点上画圆，可以在线下面填充渐变色
 */
public class LineChart extends BarLineChartBase {

    /**
     * Stored in pixels; the setters convert from dp.
     */
    private float mLineWidth = Utils.convertDpToPixel(1f);
    private float mCircleSize = Utils.convertDpToPixel(4f);
    private boolean mDrawFilled = false;
    private int[] mGradientColors;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 单位dp */
    public void setLineWidth(float width) {
        mLineWidth = Utils.convertDpToPixel(width);
    }

    /** 圆点半径，单位dp */
    public void setCircleSize(float size) {
        mCircleSize = Utils.convertDpToPixel(size);
    }

    public void setDrawFilled(boolean filled) {
        mDrawFilled = filled;
    }

    /** 填充色，从线往下渐变的两个颜色 */
    public void setGradientColors(int[] colors) {
        mGradientColors = colors;
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mData.getDataSets() == null) {
            return;
        }
        for (DataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getYVals();
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            // Only index 0 of the group is used, so each set has a single colour.
            int color = mColorTemplate.getDataSetColor(set.getType(), 0);
            Path line = new Path();
            // Entries are joined in list order, not sorted by x index.
            for (int i = 0; i < entries.size(); i++) {
                float x = getXPosition(entries.get(i).getXIndex());
                float y = getYPosition(entries.get(i).getVal());
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
            }

            if (mDrawFilled) {
                // A copy of the line, closed along the bottom of the data area from the last point
                // back to the first, forms the area under the curve.
                Path fill = new Path(line);
                fill.lineTo(getXPosition(entries.get(entries.size() - 1).getXIndex()), mContentRect.bottom);
                fill.lineTo(getXPosition(entries.get(0).getXIndex()), mContentRect.bottom);
                fill.close();
                if (mGradientColors != null && mGradientColors.length >= 2) {
                    // The gradient spans the whole data-area height rather than the filled shape,
                    // so its colours sit at fixed heights.
                    mFillPaint.setShader(new LinearGradient(0, mContentRect.top, 0, mContentRect.bottom,
                            mGradientColors[0], mGradientColors[1], Shader.TileMode.CLAMP));
                } else {
                    mFillPaint.setShader(null);
                    // The fallback keeps the line's RGB with alpha 0x55. Example: 0xff3366cc
                    // becomes 0x553366cc.
                    mFillPaint.setColor((color & 0x00ffffff) | 0x55000000);
                }
                canvas.drawPath(fill, mFillPaint);
            }

            // The fill is painted before the stroke so the line stays on top.
            mLinePaint.setColor(color);
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setStrokeWidth(mLineWidth);
            mLinePaint.setStrokeJoin(Paint.Join.ROUND);
            canvas.drawPath(line, mLinePaint);

            // The same paint is switched to fill for the dots after the line is stroked.
            mLinePaint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                float x = getXPosition(e.getXIndex());
                float y = getYPosition(e.getVal());
                canvas.drawCircle(x, y, mCircleSize, mLinePaint);
                if (mDrawYValues) {
                    // The value sits 2 dp above the top of its dot.
                    canvas.drawText(formatValue(e.getVal(), mDrawUnitsInChart), x,
                            y - mCircleSize - Utils.convertDpToPixel(2), mValuePaint);
                }
            }
        }
    }
}
