/*
 * Base view for charts with a y-label column on the left, a data area to its right and x labels
 * below it. setData stores a ChartData and derives the y range from every entry unless setYRange
 * has fixed it; most other setters only store a flag or a paint size and do not invalidate. Each
 * onDraw first measures the y labels to size the left column and then lays out mContentRect. It
 * then paints both background gradients, the grid lines and labels, and the x labels, and finally
 * calls the subclass's drawData, which maps points through getXPosition and getYPosition against
 * that freshly set rectangle.
 */
package com.nortarix.android.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * 带坐标的图表底座：左边是y轴刻度栏，右边是画数据的主区域，x轴标签在主区域下面。
 * 子类在drawData里把点画进mContentRect。
 */
public abstract class BarLineChartBase extends View {

    /**
     * 把数值转成显示的文字（带单位），getDPPadding是y轴刻度栏文字两边的留白(dp)
     */
    public interface UnitGetter {
        /**
         * Used in place of the default number format whenever units are requested; the string it
         * returns is both measured and drawn.
         */
        String getUnit(float value);

        /**
         * Converted from dp to pixels on every draw and added on both sides of the widest y label.
         */
        int getDPPadding();
    }

    /**
     * Optional; while null, values print as plain numbers and the legend padding falls back to 8
     * dp.
     */
    public UnitGetter unitGetter;

    /**
     * Null until setData; while null, no x labels or data are drawn and the y range stays 0..0,
     * which getYChartMax widens to 0..1.
     */
    protected ChartData mData;
    protected ColorTemplate mColorTemplate = new ColorTemplate();

    protected boolean mDrawYValues = true;
    protected boolean mAdjustXLegend = true;
    protected boolean mStartAtZero = true;
    protected boolean mTouchEnabled = true;
    protected boolean mHighlightEnabled = true;
    protected boolean mDragEnabled = true;
    protected boolean mDrawOutline = true;
    protected boolean mDrawGrid = true;
    protected boolean mDrawTopYLegendEntry = true;
    protected boolean mDrawUnitsInChart = false;
    protected boolean mDrawUnitsInLegend = false;
    /**
     * Number of evenly spaced y labels, both ends included; setYLegendCount keeps it at 2 or more,
     * so the (count - 1) divisor in onDraw is never zero.
     */
    protected int mYLegendCount = 6;
    protected String mDescription = "";
    protected int[] mColorsLeft;
    protected int[] mColorsMain;

    /**
     * Data bounds, either computed by calcYRange or fixed by setYRange; once mYRangeSet is true,
     * later setData calls keep them.
     */
    protected float mYMin = 0;
    protected float mYMax = 0;
    private boolean mYRangeSet = false;

    protected final Paint mXLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mYLegendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** 主区域（画数据的地方） */
    protected final RectF mContentRect = new RectF();
    /**
     * Y-label column, recomputed on every draw; mContentRect starts at its right edge.
     */
    private final RectF mLeftRect = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mXLegendPaint.setColor(0xccffffff);
        mXLegendPaint.setTextAlign(Paint.Align.CENTER);
        mXLegendPaint.setTextSize(Utils.convertDpToPixel(10f));
        mYLegendPaint.setColor(0xccffffff);
        mYLegendPaint.setTextAlign(Paint.Align.CENTER);
        mYLegendPaint.setTextSize(Utils.convertDpToPixel(10f));
        mValuePaint.setColor(0xffffffff);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(Utils.convertDpToPixel(9f));
        mGridPaint.setColor(0x44ffffff);
        mGridPaint.setStyle(Paint.Style.STROKE);
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
    }

    /**
     * The y range is recomputed only here (and in setStartAtZero), so entries added to the same
     * ChartData afterwards do not change it until setData is called again.
     */
    public void setData(ChartData data) {
        mData = data;
        if (!mYRangeSet) {
            calcYRange();
        }
        invalidate();
    }

    public void setColorTemplate(ColorTemplate ct) {
        mColorTemplate = ct;
    }

    public void setDrawYValues(boolean enabled) {
        mDrawYValues = enabled;
    }

    /** 单位dp */
    public void setXLegendTextSize(float size) {
        mXLegendPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    /**
     * true时x轴标签放不下就隔几个画一个，false时每个点都画
     */
    public void setAdjustXLegend(boolean enabled) {
        mAdjustXLegend = enabled;
    }

    public void setYLegendCount(int count) {
        mYLegendCount = Math.max(2, count);
    }

    /** 单位dp */
    public void setYLegendTextSize(float size) {
        mYLegendPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    /**
     * The flag is applied through getYChartMin at the next draw; this setter does not invalidate.
     */
    public void setStartAtZero(boolean enabled) {
        mStartAtZero = enabled;
        if (!mYRangeSet) {
            calcYRange();
        }
    }

    /**
     * 不接收触摸时点击交给外层（例如列表的item）
     */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * 点选高亮和拖动：这个图表只做展示，这两个开关只记录调用方的设置
     */
    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /** 右下角的说明文字，空串不画 */
    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
    }

    /** 单位dp */
    public void setValuePaintTextSize(float size) {
        mValuePaint.setTextSize(Utils.convertDpToPixel(size));
    }

    /** 主区域外框 */
    public void setDrawOutline(boolean enabled) {
        mDrawOutline = enabled;
    }

    /** y轴刻度处的横线 */
    public void setDrawGrid(boolean enabled) {
        mDrawGrid = enabled;
    }

    /** 是否画最上面的y轴刻度 */
    public void setDrawTopYLegendEntry(boolean enabled) {
        mDrawTopYLegendEntry = enabled;
    }

    /** 点上的数值带单位（见unitGetter） */
    public void setDrawUnitsInChart(boolean enabled) {
        mDrawUnitsInChart = enabled;
    }

    /** y轴刻度带单位（见unitGetter） */
    public void setDrawUnitsInLegend(boolean enabled) {
        mDrawUnitsInLegend = enabled;
    }

    /** y轴刻度栏的背景，上下渐变的两个颜色 */
    public void setColorsLeft(int[] colors) {
        mColorsLeft = colors;
    }

    /** 主区域的背景，上下渐变的两个颜色 */
    public void setColorsMain(int[] colors) {
        mColorsMain = colors;
    }

    /**
     * 固定y轴范围；startAtZero时下限是0
     */
    public void setYRange(float min, float max) {
        // Setting the flag first makes later setData and setStartAtZero calls leave min and max
        // alone; if max is not above the effective minimum, getYChartMax draws the range one unit
        // tall.
        mYRangeSet = true;
        mYMin = min;
        mYMax = max;
        invalidate();
    }

    /**
     * Scans every entry of every set, starting from crossed sentinels; with no entries the
     * sentinels stay crossed and the range resets to 0..0. Example: values 3, -2 and 7 give mYMin
     * -2 and mYMax 7.
     */
    private void calcYRange() {
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        if (mData != null && mData.getDataSets() != null) {
            for (DataSet set : mData.getDataSets()) {
                for (Entry e : set.getYVals()) {
                    mYMin = Math.min(mYMin, e.getVal());
                    mYMax = Math.max(mYMax, e.getVal());
                }
            }
        }
        if (mYMin > mYMax) {
            mYMin = 0;
            mYMax = 0;
        }
    }

    /** 实际画图用的下限 */
    protected float getYChartMin() {
        // Example: data 5..20 with mStartAtZero gives 0; data -4..20 gives -4, so negative values
        // are never cut off.
        return mStartAtZero ? Math.min(0, mYMin) : mYMin;
    }

    /** 实际画图用的上限；上下限相同时撑开1，避免除0 */
    protected float getYChartMax() {
        float min = getYChartMin();
        // Example: min 0 and max 0 give 1; all values -3 give the range -3..-2, so getYPosition
        // never divides by zero.
        return mYMax > min ? mYMax : min + 1;
    }

    /**
     * Units are used only when requested and a unitGetter exists; otherwise whole numbers print
     * without decimals (4.0 as "4") and others with one decimal and the default locale's separator
     * (3.14 as "3.1").
     */
    protected String formatValue(float value, boolean withUnit) {
        if (withUnit && unitGetter != null) {
            return unitGetter.getUnit(value);
        }
        return value == (int) value ? Integer.toString((int) value) : String.format("%.1f", value);
    }

    /** 值对应的y坐标 */
    protected float getYPosition(float value) {
        float min = getYChartMin();
        float max = getYChartMax();
        // Linear map with larger values higher on screen. Example: range 0..10 and content from y
        // 20 to 220: value 5 gives 220 - 0.5 * 200 = 120. Only meaningful after onDraw has laid
        // out mContentRect.
        return mContentRect.bottom - (value - min) / (max - min) * mContentRect.height();
    }

    /** 第xIndex个点的x坐标，每个点占一格、画在格子中间 */
    protected float getXPosition(int xIndex) {
        // The number of slots comes from the x labels, not the entries; with no labels the width
        // counts as one slot.
        int count = mData == null || mData.getXVals() == null ? 0 : mData.getXVals().size();
        float step = mContentRect.width() / Math.max(1, count);
        // Example: left 40, width 300 and 3 labels give step 100, so index 1 lands at 40 + 150 =
        // 190.
        return mContentRect.left + step * (xIndex + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, super is not called and false lets the event pass to the parent.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Used as the right and bottom coordinates inside padding, not as sizes.
        float width = getWidth() - getPaddingRight();
        float height = getHeight() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();

        // The legend column is as wide as its widest label plus the unit getter's padding.
        float legendPadding = Utils.convertDpToPixel(unitGetter != null ? unitGetter.getDPPadding() : 8);
        float min = getYChartMin();
        float max = getYChartMax();
        float legendWidth = 0;
        for (int i = 0; i < mYLegendCount; i++) {
            // Same formula as the drawing loop below, so every drawn label has been measured.
            // Example: range 0..100 with 6 labels gives 0, 20, 40, 60, 80 and 100.
            float v = min + (max - min) * i / (mYLegendCount - 1);
            legendWidth = Math.max(legendWidth, mYLegendPaint.measureText(formatValue(v, mDrawUnitsInLegend)));
        }
        legendWidth += legendPadding * 2;
        // The column spans the full padded height, including the space above and below the data
        // area.
        mLeftRect.set(left, top, left + legendWidth, height);

        // Room above the top point for its circle and value, below the bottom one for x labels.
        float topSpace = mValuePaint.getTextSize() + Utils.convertDpToPixel(6);
        float bottomSpace = mXLegendPaint.getTextSize() + Utils.convertDpToPixel(8);
        // The data area runs from the column to the right padding edge, leaving room at the bottom
        // for x labels drawn 4 dp above the padding edge.
        mContentRect.set(mLeftRect.right, top + topSpace, width, height - bottomSpace);

        drawGradient(canvas, mLeftRect, mColorsLeft);
        // The main gradient covers the full height beside the column, not only mContentRect.
        drawGradient(canvas, new RectF(mLeftRect.right, top, width, height), mColorsMain);

        // Subtracting half of ascent plus descent from the grid y moves the baseline so each label
        // is centred vertically on its line.
        Paint.FontMetrics fm = mYLegendPaint.getFontMetrics();
        for (int i = 0; i < mYLegendCount; i++) {
            // Stopping at the last index drops only the top label and its grid line.
            if (i == mYLegendCount - 1 && !mDrawTopYLegendEntry) {
                break;
            }
            float v = min + (max - min) * i / (mYLegendCount - 1);
            float y = getYPosition(v);
            if (mDrawGrid) {
                canvas.drawLine(mContentRect.left, y, mContentRect.right, y, mGridPaint);
            }
            canvas.drawText(formatValue(v, mDrawUnitsInLegend), mLeftRect.centerX(),
                    y - (fm.ascent + fm.descent) / 2, mYLegendPaint);
        }
        if (mDrawOutline) {
            // The outline shares the grid paint and stroke width.
            canvas.drawRect(mContentRect, mGridPaint);
        }

        if (mData != null && mData.getXVals() != null) {
            List<String> xVals = mData.getXVals();
            float step = mContentRect.width() / Math.max(1, xVals.size());
            // skip is how many slots the widest label needs, rounded up. Example: widest 70 px
            // with step 30 gives ceil(2.33) = 3, so labels 0, 3, 6 and so on are drawn.
            int skip = 1;
            if (mAdjustXLegend) {
                float widest = 0;
                for (String s : xVals) {
                    widest = Math.max(widest, mXLegendPaint.measureText(s));
                }
                skip = Math.max(1, (int) Math.ceil(widest / step));
            }
            for (int i = 0; i < xVals.size(); i += skip) {
                canvas.drawText(xVals.get(i), getXPosition(i), height - Utils.convertDpToPixel(4), mXLegendPaint);
            }
            // Reached only when mData and its x labels exist, so drawData may read mData without a
            // null check.
            drawData(canvas);
        }

        if (mDescription.length() > 0) {
            // The shared paint is switched to right alignment for the description and restored,
            // because the x labels need it centred on the next draw.
            Paint.Align align = mXLegendPaint.getTextAlign();
            mXLegendPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, width - Utils.convertDpToPixel(4), top + mXLegendPaint.getTextSize(), mXLegendPaint);
            mXLegendPaint.setTextAlign(align);
        }
    }

    private void drawGradient(Canvas canvas, RectF rect, int[] colors) {
        if (colors == null || colors.length == 0) {
            return;
        }
        // One colour fills flat; two or more draw a vertical gradient from the first to the
        // second, ignoring any extra. The shader is cleared for a single colour because mBgPaint
        // is shared by both background calls.
        mBgPaint.setShader(colors.length < 2 ? null : new LinearGradient(0, rect.top, 0, rect.bottom,
                colors[0], colors[1], Shader.TileMode.CLAMP));
        mBgPaint.setColor(colors[0]);
        canvas.drawRect(rect, mBgPaint);
    }

    /**
     * 画数据，坐标用getXPosition/getYPosition
     */
    protected abstract void drawData(Canvas canvas);
}
