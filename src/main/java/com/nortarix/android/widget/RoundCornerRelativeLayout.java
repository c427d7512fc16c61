/*
 * Draws its own background as a solid shape with a chosen set of rounded corners. The corners,
 * radius and color attributes are read once in init, and renderShape builds a GradientDrawable
 * from them. setColor changes the fill and renders again.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.nortarix.android.R;

public class RoundCornerRelativeLayout extends RelativeLayout{
    /**
     * One character per corner in the order top-left, top-right, bottom-right, bottom-left; '1'
     * rounds that corner and any other character leaves it square. The string must have at least
     * four characters.
     */
    private String mCorners = "0000";
    private float mRadius = 0;
    private int mColor;

    public RoundCornerRelativeLayout(Context context) {
        super(context);
        init(null, 0);
    }

    public RoundCornerRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }


    public RoundCornerRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public void setColor(int color){
        mColor = color;
        renderShape();
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.RoundCornerRelativeLayout, defStyle, 0);
        String corners = a.getString(R.styleable.RoundCornerRelativeLayout_corners);
        if (corners != null) {
            mCorners = corners;
        }
        mRadius = a.getDimension(R.styleable.RoundCornerRelativeLayout_radius,mRadius);
        // The fill defaults to opaque white when the attribute is absent.
        mColor = a.getColor(R.styleable.RoundCornerRelativeLayout_color,0xFFFFFFFF);
        a.recycle();

        renderShape();


    }

    private void renderShape() {
        // With no radius or no rounded corner the existing background is kept, so setColor has no
        // visible effect in that case.
        if(mRadius==0||mCorners.equals("0000")){
            return;
        }
        GradientDrawable background = new GradientDrawable();
        float[] radii = new float[8];
        // setCornerRadii takes an x and a y radius per corner, so corner i fills slots 2i and
        // 2i+1; "1001" with radius 8 gives {8,8,0,0,0,0,8,8}, which rounds the left side.
        for(int i=0;i<4;i++){
            if(mCorners.charAt(i)=='1'){
                radii[i*2] = mRadius;
                radii[i*2+1] = mRadius;
            }else{
                radii[i*2+1] = 0;
                radii[i*2] = 0;
            }
        }
        background.setCornerRadii(radii);
        background.setColor(mColor);
        setBackgroundDrawable(background);
    }
}
