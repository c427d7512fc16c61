/*
 * Shows the logged-out discovery screen: two text tabs over a two-page ViewPager, plus login and
 * register buttons that open other screens. onCreateView builds the views, fills the pager with a
 * RecommendFragment at index 0 and an UpdateFragment at index 1, and routes both tab clicks and
 * pager swipes into gotoTab. gotoTab is the one place that keeps currentTab, the tab colours and
 * the pager position in step, so clicking and swiping end in the same state. init must run after
 * the views and pager exist, because gotoTab uses all of them.
 */
package com.nortarix.android.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SimpleFragmentPagerAdapter;
import com.nortarix.android.utils.ServerConfigUtils;

import java.util.ArrayList;
import java.util.List;

public class FoundNotLoginFragment extends BaseFragment {

    /**
     * Tab keys compared by gotoTab; only these two values select a page.
     */
    private final String RECOMMEND_TAB = "recommend";
    private final String UPDATE_TAB = "update";
    private static final String TAG = "FoundNotLoginFragment";

    private TextView mRecommendTv;
    private TextView mUpdateTv;
    /**
     * Key of the tab last applied by gotoTab; it is null until init runs, so the first call is
     * never skipped.
     */
    private String currentTab;
    private ViewPager mPager;
    private List<Fragment> mFragmentList;
    private RecommendFragment mDiscoveryFt;
    private UpdateFragment mUpdateFt;

    public FoundNotLoginFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_found_not_login, container, false);
        mRecommendTv = (TextView) contentView.findViewById(R.id.button_recommend);
        mUpdateTv = (TextView) contentView.findViewById(R.id.button_update);


        Button loginBtn = (Button)contentView.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                Intent intent = new Intent(getActivity(), LoginNewActivity.class);
                getActivity().startActivity(intent);
            }
        });

        Button regBtn = (Button)contentView.findViewById(R.id.reg_btn);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                ServerConfigUtils.gotoRegsiter(getActivity());
            }
        });

        mRecommendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                gotoTab(RECOMMEND_TAB);
            }
        });

        mUpdateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                gotoTab(UPDATE_TAB);
            }
        });

        mDiscoveryFt = new RecommendFragment();
        mUpdateFt = new UpdateFragment();

        mFragmentList = new ArrayList<>();
        mFragmentList.add(mDiscoveryFt);
        mFragmentList.add(mUpdateFt);

        mPager = (ViewPager) contentView.findViewById(R.id.pager);

        PagerAdapter adapter = new SimpleFragmentPagerAdapter(getFragmentManager(), mFragmentList);
        mPager.setAdapter(adapter);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Maps the swiped page back to its tab key: index 0 is the recommend fragment and
                // index 1 the update fragment, matching the list order above.
                if (position == 0) {
                    gotoTab(RECOMMEND_TAB);
                } else if (position == 1) {
                    gotoTab(UPDATE_TAB);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mPager.setCurrentItem(0);

        // Runs last because gotoTab reads mPager and both tab views assigned above.
        init();
        return contentView;
    }

    public void init()
    {
        gotoTab(RECOMMEND_TAB);
    }

    private void gotoTab(String tab)
    {
        // currentTab is set before setCurrentItem. When that call fires onPageSelected and
        // re-enters gotoTab with the same key, this check returns at once and stops the loop.
        if(tab.equals(currentTab))
            return;
        currentTab = tab;
        // Any other key leaves the colours and page unchanged, although currentTab is still
        // overwritten.
        if(RECOMMEND_TAB.equals(tab))
        {
            mRecommendTv.setTextColor(getResources().getColor(R.color.recommed_tab_bar_text_color_foucs));
            mUpdateTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
            mPager.setCurrentItem(0);
        }else if(UPDATE_TAB.equals(tab))
        {
            mRecommendTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
            mUpdateTv.setTextColor(getResources().getColor(R.color.recommed_tab_bar_text_color_foucs));
            mPager.setCurrentItem(1);
        }
    }

}
