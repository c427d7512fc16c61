/*
 * A vertical index strip that splits its height into equal rows, one per entry of SHOW_TEXT_RES.
 * Row 0 is drawn as a tinted search icon and the other rows as letters. A touch maps the finger's
 * y to a row, and each time the row changes the listener receives that entry, the row is
 * highlighted and an optional overlay frame shows the letter or the icon. Lifting or cancelling
 * clears the highlight and hides the overlay.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.utils.ImageUtils;

public class SideBar extends View{

    //右边的字符串数组，第一项为搜索图标
    public static String[]  SHOW_TEXT_RES = {"*", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
        "L", "M", "N" ,"O" ,"P" ,"Q" ,"R" ,"S" ,"T" ,"U" ,"V" ,"W" , "X", "Y", "Z","#"};

    //绘制定位栏用的Paint
    private Paint mPaint = new Paint();
    //当前选中的英文字符串位置
    private int mChoose = -1;
    //当前选中的英文字符串位置返回的回调接口
    private OnTouchingChangedListener onTouchingChangedListener;
    //弹窗
    private FrameLayout mDialogFl;
    private TextView mTextDialog;
    private ImageView mImageView;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null turns the overlay off. Otherwise the frame must contain sidebar_dialog_tv and
     * sidebar_dialog_iv, which showDialog toggles, and up to Lollipop its background is re-tinted
     * with the dialog_sort_key_bg color.
     */
    public void setDialogView(FrameLayout frameLayout) {
        if (frameLayout == null) {
            mDialogFl = null;
        } else {
            this.mDialogFl = frameLayout;
            //适配5.0弹框
            if(android.os.Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
                Drawable drawable = ImageUtils.tintDrawable(mDialogFl.getBackground(),
                        ColorStateList.valueOf(getResources().getColor(R.color.dialog_sort_key_bg)));

                mDialogFl.setBackgroundDrawable(drawable);
            }

            mTextDialog = (TextView) frameLayout.findViewById(R.id.sidebar_dialog_tv);
            mImageView = (ImageView) frameLayout.findViewById(R.id.sidebar_dialog_iv);
        }
    }

    private   static  final  float FACTOR_SIZE = 0.6f;
    public   static  final  int SIZE_TEXT = 15;
    private Bitmap mDrawBitmap;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();// 获取对应高度
        int width = getWidth(); // 获取对应宽度
        // Integer division of the height: 560 px gives 20 px rows, and the 0.6 factor makes text
        // and icon 12 px.
        int singleHeight = height / SHOW_TEXT_RES.length;// 获取每一个字母的高度

        float txtSize = singleHeight*FACTOR_SIZE;

        for (int i = 0; i < SHOW_TEXT_RES.length; i++) {
            mPaint.setColor(getResources().getColor(R.color.text_blue));
            mPaint.setTypeface(Typeface.DEFAULT);
            mPaint.setAntiAlias(true);
            //第一项绘制搜索图标
            if (i == 0) {
                int color = getResources().getColor(R.color.text_blue);
                if(i == mChoose){
                    color = Color.parseColor("#3399ff");
                }
                // Decoded once at the size of the first draw and cached, so later size changes
                // reuse the same bitmap.
                if(mDrawBitmap == null){
                    mDrawBitmap  = ImageUtils.decodeSampledBitmapFromResource(getResources(), R.drawable.searchbar_icon, (int)txtSize, (int)txtSize);
                }
                // SRC_IN keeps the icon's shape and paints it fully in the chosen color.
                mPaint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN));
                float xPos = width/2 - (mDrawBitmap.getWidth() / 2);
                float yPos = singleHeight/2- (mDrawBitmap.getWidth() / 2);
                canvas.drawBitmap(mDrawBitmap,xPos,yPos,mPaint);
                // All rows share one Paint, so reset keeps the icon's color filter and a selected
                // row's bold text from carrying over into the next row.
                mPaint.reset();
            } else {
                mPaint.setTextSize(txtSize);
                if (i == mChoose) {
                    mPaint.setTextSize(txtSize);
                    //黑体加粗，不同的字体，设置加粗效果是不同的
                    mPaint.setFakeBoldText(true);
                }
                //x坐标等于中间位置减去文字大小的一半
                float xPos = width / 2 - mPaint.measureText(SHOW_TEXT_RES[i]) / 2;
                // The baseline sits at the bottom edge of row i: with 20 px rows, "A" at i=1 is
                // drawn at y=40.
                float yPos = singleHeight * i + singleHeight ;
                canvas.drawText(SHOW_TEXT_RES[i], xPos, yPos, mPaint);
                mPaint.reset();
            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();// 点击y坐标
        final int oldChoose = mChoose;
        final OnTouchingChangedListener listener = onTouchingChangedListener;
        // Scales y to a row index: with height 560, y=45 gives 45/560*28 = 2.25, truncated to 2,
        // which is "B". Touches past the bottom give 28 or more and are rejected below.
        final int touchPos = (int) (y / getHeight() * SHOW_TEXT_RES.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //抬起后字母消失
                mChoose = -1;
                invalidate();
                dismissDialog();
                break;
            default:
                // Only a change of row notifies the listener, so dragging within one letter sends
                // a single callback.
                if (oldChoose != touchPos) {
                    if (touchPos >= 0 && touchPos < SHOW_TEXT_RES.length) {
                        if (listener != null) {
                            listener.onTouchingChanged(SHOW_TEXT_RES[touchPos]);
                        }
                        mChoose = touchPos;
                        showDialog(touchPos);
                        invalidate();//如果没有调用，onDraw不会执行
                    }
                }
                break;
        }
        // Consumes every event so the strip keeps the whole gesture, including moves beyond its
        // bounds.
        return true;
    }

    /**
     * 显示弹框
     * @param pos
     */
    private void showDialog(int pos){
        // Does nothing until setDialogView has supplied a frame; row 0 shows the icon view and
        // every other row shows its letter.
        if (mDialogFl != null){
            mDialogFl.setVisibility(VISIBLE);
            if(pos ==0){
                mTextDialog.setVisibility(GONE);
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageResource(R.drawable.searchbar_icon);
            }else{
                mTextDialog.setVisibility(VISIBLE);
                mImageView.setVisibility(GONE);
                mTextDialog.setText(SHOW_TEXT_RES[pos]);
            }


        }
    }

    /**
     * 隐藏弹框
     */
    private void dismissDialog(){
        if (mDialogFl != null){
            mDialogFl.setVisibility(GONE);
        }
    }

    public void setOnTouchingChangedListener(OnTouchingChangedListener onTouchingChangedListener) {
        this.onTouchingChangedListener = onTouchingChangedListener;
    }

    /**
     * Receives the touched entry: "*" for the icon row, or a letter or "#".
     */
    public interface OnTouchingChangedListener {
        void onTouchingChanged(String s);
    }

}
