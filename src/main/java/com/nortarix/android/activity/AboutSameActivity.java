/*
 * Shows an about screen with the app version and three tappable rows: help opens a chat with a
 * fixed account, check update runs a version check, and the FAQ row opens a web page. The screen
 * is opened through start, and all three rows share one click handler that switches on the view
 * id.
 */
package com.nortarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.utils.UmengUdateUtils;
import com.nortarix.android.utils.VersionUtils;

public class AboutSameActivity extends BaseActivity implements View.OnClickListener {

	private TextView mHelpTv;
	private TextView mCheckUpdateTv;
	private TextView mAppVersionTv;

	private static final String URL_SMAE_FAQ = "http://help.example/faq";

	public static void start(Context context) {
		Intent intent = new Intent(context, AboutSameActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_about_same);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_same);
		initUI();
	}

	private void initUI() {
		mHelpTv = (TextView) findViewById(R.id.request_help_tv);
		mHelpTv.setOnClickListener(this);

		mCheckUpdateTv = (TextView) findViewById(R.id.check_update_tv);
		mCheckUpdateTv.setOnClickListener(this);

		mAppVersionTv = (TextView) findViewById(R.id.tv_app_version);
		// Shows the version name with the code in parentheses, for example 2.9.6(448) when
		// VersionUtils reports those build values.
		mAppVersionTv.setText(VersionUtils.getVersionName() + "(" + VersionUtils.getVersionCode() + ")");

		// The FAQ row needs no field, because only its click is handled.
		findViewById(R.id.same_faq_tv).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The click is recorded for tracing before dispatching; ids that match no case are
		// ignored.
		NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.request_help_tv:
                // 73 is the support account's user id
                ChatMsgActivity.start(this, 73L, false, this.getString(R.string.same_secretary), null);
                break;
            case R.id.check_update_tv:
                UmengUdateUtils.checkVersion(this, true);
                break;
            case R.id.same_faq_tv:
                WebViewActivity.start(this, URL_SMAE_FAQ,
                        getResources().getString(R.string.tv_same_faq));
                break;
        }
	}

}
