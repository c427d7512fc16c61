/*
 * A FragmentTabHost whose tabs are built from the tab_bar layout and restyled whenever the
 * selected tab changes. addTab inflates one indicator per fragment class. The tab-change listener
 * installed at construction calls updateTabStyle, which walks every indicator and marks the
 * current one with darker text and a taller underline. The context passed to the constructor is
 * kept for inflating views and reading colors and sizes.
 */
package com.nortarix.android.widget;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.nortarix.android.R;

public class SameTabHostView extends FragmentTabHost{

    private Context mContext;
    public SameTabHostView(Context context) {
        super(context);
        mContext = context;
        initTabHost();
    }


    public SameTabHostView(Context context, AttributeSet atrrs) {
        super(context, atrrs);
        mContext = context;
        initTabHost();

    }

    /**
     * Styling runs only from this listener, so tabs keep the layout's own look until the first tab
     * change.
     */
    private void initTabHost(){
        setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                updateTabStyle();
            }
        });
    }

    /**
     * Each indicator must contain a button_preload text view and a preload_select_image image
     * view; a tab without them leaves tv or iv null and the loop throws.
     */
    private void updateTabStyle() {
        TabWidget tabWidget = getTabWidget();
        int count = tabWidget.getChildCount();
        for (int i = 0; i < count; i++) {
            //设置TabGroup的背景颜色
            tabWidget.setBackgroundColor(mContext.getResources().getColor(R.color.bg_color));
            //获取到TabGroup的每一个Item
            View v = tabWidget.getChildAt(i);
            //设置每个Item的高度
            v.getLayoutParams().height = mContext.getResources().getDimensionPixelSize(R.dimen.yd_tabhost_tab_widget_height);
            //获取到TextView
            TextView tv = (TextView) v.findViewById(R.id.button_preload);
            //获取到每个Item上面的横线
            ImageView iv = (ImageView) v.findViewById(R.id.preload_select_image);
            //根据不同的阶段设置不同的背景颜色和背景高度
            if (getCurrentTab() == i) {
                //选中状态
                tv.setTextColor(mContext.getResources().getColor(R.color.dark1_color));
                // Both states use the same underline color; selected and unselected tabs differ
                // only in text color and underline height.
                iv.setBackgroundColor(mContext.getResources().getColor(R.color.bg_focus_color));
                //设置横线的高度
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                params.height = mContext.getResources().getDimensionPixelSize(R.dimen.yd_tabhost_tab_line_height);
                iv.setLayoutParams(params);
            } else {
                //非选中状态
                tv.setTextColor(mContext.getResources().getColor(R.color.dark3_color));
                iv.setBackgroundColor(mContext.getResources().getColor(R.color.bg_focus_color));
                //设置横线的高度
                ViewGroup.LayoutParams params = iv.getLayoutParams();
                params.height = mContext.getResources().getDimensionPixelSize(R.dimen.yd_tabhost_tab_line_height_small);
                iv.setLayoutParams(params);
            }
        }

    }

    /**
     * tabResID is a string resource id rather than text. Each call inflates a fresh tab_bar view,
     * puts that string on its label and registers the fragment class under tag with no arguments.
     */
    public void addTab(int tabResID, String tag, Class<?> fragmentClass) {
        // 将xml布局转换为view对象
        View view = LayoutInflater.from(mContext).inflate(R.layout.tab_bar, null);
        TextView tv = (TextView) view.findViewById(R.id.button_preload);

        tv.setText(tabResID);
        this.addTab(this.newTabSpec(tag).setIndicator(view),fragmentClass, null);

    }

}
