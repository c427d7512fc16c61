/*
 * Vote share image: after the inherited channel header it stacks the vote title, photo, one
 * rounded bar per choice and a participant count, all on white. Each bar is filled in proportion
 * to the choice's share of mTotal, highlighted when its order equals mMyChoice, and labelled with
 * an ellipsized title on the left and the percentage on the right.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.nortarix.android.bean.ChoicesItemDto;

import java.util.List;

/**
 * 投票分享长图：频道头，投票标题和图片，每个选项一条按得票比例填充的进度条（我投的那项高亮），
 * 最后是投票人数。
 */
public class DrawShareVoteLongPicBitmap extends DrawShareLongPicBitmap {

    private static final int COLOR_BAR_BG = 0xFFEEEEEE;
    private static final int COLOR_BAR = 0xFFC9D7E8;
    private static final int COLOR_BAR_MINE = 0xFFFFC93C;

    private List<ChoicesItemDto> mChoices;
    /** 0 未投票，否则为所选项的 order */
    private int mMyChoice;
    /**
     * Number of voters; used as the percentage divisor and in the footer text.
     */
    private int mTotal;

    public DrawShareVoteLongPicBitmap(Context context, Bitmap iconBitmap, Bitmap photoBitmap, String channelName,
                                      String recordTxt, String title, List<ChoicesItemDto> choices, int myChoice,
                                      int total, int width, CallbackListener listener) {
        super(context, iconBitmap, photoBitmap, channelName, recordTxt, title, width, listener);
        mChoices = choices;
        mMyChoice = myChoice;
        mTotal = total;
    }

    @Override
    protected Bitmap drawBitmap() {
        int margin = px(32);
        int inner = mWidth - margin * 2;
        int barHeight = px(64);
        int barGap = px(16);
        int choiceCount = mChoices == null ? 0 : mChoices.size();
        StaticLayout title = textLayout(mContent, px(32), COLOR_TEXT, true, inner);
        Bitmap photo = scaleToWidth(mPhotoBitmap, inner);
        StaticLayout total = textLayout("共" + mTotal + "人参与投票", px(24), COLOR_TEXT_LIGHT, false, inner);

        // Each choice takes a fixed barHeight plus barGap, then an extra margin precedes the
        // footer; a null choice list adds nothing.
        int height = margin + getHeaderHeight() + margin + blockHeight(title, margin) + blockHeight(photo, margin)
                + choiceCount * (barHeight + barGap) + margin + blockHeight(total, margin);
        Bitmap result = Bitmap.createBitmap(mWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(COLOR_BG);
        int y = drawHeader(canvas, margin) + margin;
        y = drawBlock(canvas, title, margin, y, margin);
        y = drawBlock(canvas, photo, margin, y, margin);

        Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(px(26));
        textPaint.setColor(COLOR_TEXT);
        float radius = px(8);
        int padding = px(20);
        for (int i = 0; i < choiceCount; i++) {
            ChoicesItemDto choice = mChoices.get(i);
            boolean isMine = mMyChoice != 0 && mMyChoice == choice.getOrder();
            // Rounded share of the total: 1 vote of 3 gives round(33.33) = 33; with no voters
            // every bar shows 0%.
            int percent = mTotal > 0 ? Math.round(choice.getVotes() * 100f / mTotal) : 0;

            barPaint.setColor(COLOR_BAR_BG);
            canvas.drawRoundRect(new RectF(margin, y, margin + inner, y + barHeight), radius, radius, barPaint);
            // At 0% only the grey track is drawn; the fill width is capped at the full track.
            if (percent > 0) {
                barPaint.setColor(isMine ? COLOR_BAR_MINE : COLOR_BAR);
                canvas.drawRoundRect(new RectF(margin, y, margin + inner * Math.min(percent, 100) / 100f, y + barHeight),
                        radius, radius, barPaint);
            }

            String percentTxt = percent + "%";
            float percentWidth = textPaint.measureText(percentTxt);
            // ascent is negative, so this baseline centres the ascent-to-descent box of the text
            // inside the bar.
            float baseline = y + (barHeight - textPaint.ascent() - textPaint.descent()) / 2;
            CharSequence choiceTitle = TextUtils.ellipsize(choice.getTitle() == null ? "" : choice.getTitle(),
                    textPaint, inner - padding * 3 - percentWidth, TextUtils.TruncateAt.END);
            canvas.drawText(choiceTitle, 0, choiceTitle.length(), margin + padding, baseline, textPaint);
            canvas.drawText(percentTxt, margin + inner - padding - percentWidth, baseline, textPaint);
            y += barHeight + barGap;
        }
        // The extra margin matches the one added after the bars in the height sum.
        drawBlock(canvas, total, margin, y + margin, margin);
        return result;
    }
}
