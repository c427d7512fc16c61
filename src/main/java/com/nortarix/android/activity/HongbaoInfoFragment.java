/*
 * Shows a packet's details as a list and restyles the host activity's bars. The packet arrives
 * serialized in the arguments under HongbaoActivity.EXTRA_HONGBAO. onLoadView builds a
 * HongbaoInfoRecyclerAdapter from it and then calls handleActionBar, which shows the action bar
 * that HongbaoActivity hid and turns its custom view into a back button on a hongbao_red bar. On
 * API 19 and later, onAttach also tints the status bar with that color.
 */
package com.nortarix.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.HongbaoInfoRecyclerAdapter;
import com.nortarix.android.bean.HongbaoStatusDto;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class HongbaoInfoFragment extends BaseFragment {


    public static final String TAG = HongbaoInfoFragment.class.getSimpleName();

    private HongbaoStatusDto.HongbaoInfoDto mHongbaoInfoDto;


    /**
     * Used by both HongbaoActivity and HongbaoUnpackingFragment; args must hold the packet under
     * HongbaoActivity.EXTRA_HONGBAO.
     */
    public static HongbaoInfoFragment newInstance(Bundle args) {
        HongbaoInfoFragment fragment = new HongbaoInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The empty public constructor lets the framework recreate the fragment; its state comes back
     * through the arguments set in newInstance.
     */
    public HongbaoInfoFragment() {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


        // Tints only on API 19 and later, matching the translucent status flag HongbaoActivity
        // sets on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SystemBarTintManager systemBarTintManager = new SystemBarTintManager(getActivity());
            systemBarTintManager.setStatusBarTintEnabled(true);
            systemBarTintManager.setStatusBarTintColor(getResources().getColor(R.color.hongbao_red));
        }
    }

    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_hongbao_info, container, false);


        // Without a packet there is nothing to list, so the host activity closes and no view is
        // returned.
        mHongbaoInfoDto = (HongbaoStatusDto.HongbaoInfoDto) getArguments().getSerializable(HongbaoActivity.EXTRA_HONGBAO);
        if(mHongbaoInfoDto == null) {
            getActivity().finish();
            return null;
        }



        RecyclerView rv = (RecyclerView)v.findViewById(R.id.hongbao_info_rv);

        HongbaoInfoRecyclerAdapter adapter = new HongbaoInfoRecyclerAdapter(getActivity(), mHongbaoInfoDto);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);

        // Called during view creation, so the action bar appears as soon as this fragment takes
        // over.
        handleActionBar();

        return v;
    }


    public void handleActionBar() {


        // Requires an action bar custom view that contains action_bar_left_tv, ab_root and
        // ab_divide_line.
        if(getActivity().getActionBar() != null) {
            getActivity().getActionBar().show();
            View v = getActivity().getActionBar().getCustomView();
            TextView backTv = ((TextView)v.findViewById(R.id.action_bar_left_tv));

            backTv.setText("返回");
            backTv.setTextColor(Color.WHITE);
            backTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.actionbar_back_bg, 0, 0, 0);
            backTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    // Back closes the whole activity rather than returning to the unpacking
                    // fragment.
                    getActivity().finish();
                }
            });


            // 处理actionbar颜色
            View root = v.findViewById(R.id.ab_root);
            root.setBackgroundColor(getResources().getColor(R.color.hongbao_red));
            // 分割线
            View divideLine = v.findViewById(R.id.ab_divide_line);
            divideLine.setVisibility(View.GONE);
        }

    }


}
