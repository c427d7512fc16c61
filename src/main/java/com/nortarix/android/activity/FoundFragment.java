/*
 * Discovery screen with two tabs, recommend and update, that swap child fragments into
 * found_fragment_content, plus a "more" button that toggles a popup with search and create-channel
 * entries. Tabs load lazily: the first setUserVisibleHint(true) calls init, which opens the
 * recommend tab. Later visibility changes go to the current child when visible and to both
 * children when hidden. currentTab is shared by gotoTab and setUserVisibleHint. Each child
 * fragment is created once and reused on later switches.
 */
package com.nortarix.android.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.utils.PopupUtils;

public class FoundFragment extends BaseFragment {

    private static final String TAG = "FoundFragment";
    private final String RECOMMEND_TAB = "recommend";
    private final String UPDATE_TAB = "update";
    private TextView mRecommendTv;
    private TextView mUpdateTv;
    private ImageView mButtonMoreIv;
    private RecommendFragment mDiscoveryFt;
    private UpdateFragment mUpdateFt;
    /**
     * Null until the first gotoTab, so setUserVisibleHint forwards nothing before init has run.
     */
    private String currentTab;
    /**
     * Created on the thread that builds the fragment. On platforms older than API 17 it defers the
     * fragment transaction to a later message.
     */
    private Handler mHandler = new Handler();
    /**
     * Ensures init runs only on the first visible call, not on every later one.
     */
    private boolean isTabHostAdd = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_found, container, false);
        mRecommendTv = (TextView) contentView.findViewById(R.id.button_recommend);
        mUpdateTv = (TextView) contentView.findViewById(R.id.button_update);
        mButtonMoreIv = (ImageView) contentView.findViewById(R.id.button_more);
        mRecommendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                gotoTab(RECOMMEND_TAB);
            }
        });
        mUpdateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTrace.onClickEvent(view);
                gotoTab(UPDATE_TAB);
            }
        });
        mButtonMoreIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                NBSEventTrace.onClickEvent(view);
                // The popup is registered under the "more" key, so a second tap on the button
                // closes the open popup instead of opening another.
                if (PopupUtils.has("more")) {
                    PopupUtils.dismiss("more");
                } else {
                    PopupUtils.popupWindow(getActivity().getWindow(), R.layout.popup_window_view, "more", new PopupUtils.PopupWindowConfiger() {
                        @Override
                        public void init(final PopupUtils.DimmedPopupWindow mPopupWindow) {
                            // A dim amount of 0 leaves the screen behind the popup undimmed.
                            mPopupWindow.dimAmount = 0.0f;
                            mPopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
                            mPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
                            // Makes the popup close on the back key or on a tap on its content.
                            mPopupWindow.setOnBackDismiss().setOnContentViewClickDismiss();
                            TextView searchView = (TextView) mPopupWindow.getContentView().findViewById(R.id.button_search);
                            searchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NBSEventTrace.onClickEvent(view);
                                    // Both entries dismiss the popup before navigating, so it is
                                    // not left open over the next screen.
                                    mPopupWindow.dismiss();
                                    startActivity(new Intent(getActivity(), NewSearchActivity.class));
                                }
                            });
                            TextView createChannelTv = (TextView) mPopupWindow.getContentView().findViewById(R.id.button_create_channel);
                            createChannelTv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    NBSEventTrace.onClickEvent(view);
                                    mPopupWindow.dismiss();
                                    WebViewActivity.start(getActivity(), "https://channels.example/app/create_channel.html", "创建频道");
                                }
                            });
                        }
                    }).showAsDropDown(view, 0, 0);
                }
            }
        });
        return contentView;
    }

    private void init() {
        gotoTab(RECOMMEND_TAB);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void gotoTab(String tab) {
        // Asking for the tab already shown does nothing, so repeated taps do not re-commit the
        // same fragment.
        if (!tab.equals(currentTab)) {
            currentTab = tab;
            if (RECOMMEND_TAB.equals(currentTab)) {
                mRecommendTv.setTextColor(getResources().getColor(R.color.text_blue));
                mUpdateTv.setTextColor(getResources().getColor(R.color.dark_gray));
                // Built on first use and kept. It is marked visible at creation because it is
                // about to be shown.
                if (null == mDiscoveryFt) {
                    mDiscoveryFt = new RecommendFragment();
                    mDiscoveryFt.setUserVisibleHint(true);
                }
                // From API 17 the child fragment manager hosts the tab. Older versions post a
                // replace on the host's fragment manager, so it runs after the current message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getChildFragmentManager().beginTransaction().replace(R.id.found_fragment_content, mDiscoveryFt).commit();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager().beginTransaction().replace(R.id.found_fragment_content, mDiscoveryFt).commit();
                        }
                    });
                }
            } else if (UPDATE_TAB.equals(currentTab)) {
                mRecommendTv.setTextColor(getResources().getColor(R.color.dark_gray));
                mUpdateTv.setTextColor(getResources().getColor(R.color.text_blue));
                if (null == mUpdateFt) {
                    mUpdateFt = new UpdateFragment();
                    mUpdateFt.setUserVisibleHint(true);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getChildFragmentManager().beginTransaction().replace(R.id.found_fragment_content, mUpdateFt).commit();
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            getFragmentManager().beginTransaction().replace(R.id.found_fragment_content, mUpdateFt).commit();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // init runs before super, so currentTab is already set when the forwarding below runs. On
        // that first call the new child is marked visible twice.
        if (isVisibleToUser && !isTabHostAdd) {
            isTabHostAdd = true;
            init();
        }
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (RECOMMEND_TAB.equals(currentTab)) {
                if (mDiscoveryFt != null) {
                    mDiscoveryFt.setUserVisibleHint(isVisibleToUser);
                }
            } else if (UPDATE_TAB.equals(currentTab)) {
                if (mUpdateFt != null) {
                    mUpdateFt.setUserVisibleHint(isVisibleToUser);
                }
            }
        } else {
            // When this fragment is hidden, both children are told false, including one not
            // currently attached.
            if (mDiscoveryFt != null) {
                mDiscoveryFt.setUserVisibleHint(false);
            }
            if (mUpdateFt != null) {
                mUpdateFt.setUserVisibleHint(false);
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a popup still registered under "more" so it does not stay open after the fragment
        // is destroyed.
        PopupUtils.dismiss("more");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
