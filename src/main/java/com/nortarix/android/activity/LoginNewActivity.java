/*
 * Hosts the phone login fragment at pager position 0 and the email login fragment at position 1.
 * Two tab TextViews mark the current page with blue text and a highlighted icon. Both page swipes
 * and tab taps apply that styling. The title bar reads "login", and its right-hand text opens
 * registration.
 */
package com.nortarix.android.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SimpleFragmentPagerAdapter;
import com.nortarix.android.utils.ServerConfigUtils;

import java.util.ArrayList;
import java.util.List;

public class LoginNewActivity extends BaseActivity {


    private TextView mPhoneLoginTv;
    private TextView mEmailLoginTv;
    private LoginWithPhoneFragment mPhoneFragment;
    private LoginWithEmailFragment mEmailFragment;
    /**
     * Order matters: phone is added first and email second, and onPageSelected and both tab taps
     * assume these positions.
     */
    private List<Fragment> mFragmentList;
    private static String[] TITLE = null;
    private ViewPager mPager;
    private TextView mRightTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        TITLE = new String[]{getResources().getString(R.string.channel), getResources().getString(R.string.found)};
        mEmailFragment = new LoginWithEmailFragment();
        mPhoneFragment = new LoginWithPhoneFragment();

        mFragmentList = new ArrayList<>();
        mFragmentList.add(mPhoneFragment);
        mFragmentList.add(mEmailFragment);

        mRightTv = getBaseRightTextView();
        mRightTv.setText(R.string.regist);
        mRightTv.setVisibility(View.VISIBLE);
        mRightTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                ServerConfigUtils.gotoRegsiter(getActivity());
            }
        });
        // The view with id button_recommend serves as the email tab and button_update as the phone
        // tab. The starting colors mark phone as selected, to match page 0.
        mEmailLoginTv = (TextView)findViewById(R.id.button_recommend);
        mEmailLoginTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
        mPhoneLoginTv = (TextView)findViewById(R.id.button_update);
        mPhoneLoginTv.setTextColor(getResources().getColor(R.color.text_blue));


        PagerAdapter adapter = new SimpleFragmentPagerAdapter(getFragmentManager(),mFragmentList);

        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(adapter);
        // With only two pages, a limit of 2 keeps both fragments' views alive, so switching tabs
        // does not rebuild either form.
        mPager.setOffscreenPageLimit(2);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes restyle the tabs here; positions other than 0 and 1 are ignored.
                if(position == 0){
                    mEmailLoginTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
                    mEmailLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_mail,0,0,0);
                    mPhoneLoginTv.setTextColor(getResources().getColor(R.color.text_blue));
                    mPhoneLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_phone_slt,0,0,0);
                } else if(position == 1) {
                    mEmailLoginTv.setTextColor(getResources().getColor(R.color.text_blue));
                    mEmailLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_mail_slt,0,0,0);
                    mPhoneLoginTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
                    mPhoneLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_phone,0,0,0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starting on page 0 matches the tab colors set above.
        mPager.setCurrentItem(0);
        mEmailLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // A tap styles the tabs before moving the pager. If the page changes,
                // onPageSelected then applies the same styling a second time.
                mEmailLoginTv.setTextColor(getResources().getColor(R.color.text_blue));
                mEmailLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_mail_slt,0,0,0);
                mPhoneLoginTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
                mPhoneLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_phone,0,0,0);
                mPager.setCurrentItem(1);
            }
        });
        mPhoneLoginTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                mEmailLoginTv.setTextColor(getResources().getColor(R.color.dark_gray_other));
                mEmailLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_mail,0,0,0);
                mPhoneLoginTv.setTextColor(getResources().getColor(R.color.text_blue));
                mPhoneLoginTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sign_phone_slt,0,0,0);
                mPager.setCurrentItem(0);

            }
        });
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.login);
    }


}
