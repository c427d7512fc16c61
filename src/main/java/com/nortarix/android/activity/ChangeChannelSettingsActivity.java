/*
 * Lets the user edit an existing channel's description and its list of recommended (friend)
 * channels, then send both to the server. The channel id arrives as a long intent extra, and
 * initProtocol fetches the detail into mDetailDto, which serves as the shared state for the
 * screen. Picks returned from ChooseChannelActivity append to its refs, RemoveFriendChannelEvent
 * posts remove from them, and each change redraws through updateUIWithChannelDetail. On the done
 * button the description is validated and createRefs joins the refs into the update request.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.FriendChannelAdapter;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.FriendChannelDto;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.widget.ForbidScrollListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改频道设置
 */
public class ChangeChannelSettingsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Matched in onActivityResult to recognise results coming back from ChooseChannelActivity.
	 */
	public static final int REQUEST_CODE_CHOOSE_CHANNEL = 11;
	private long mChannelId;
	private View mChangeDoneBtn;
	private ForbidScrollListView mFriendChannellv;
	private FriendChannelAdapter mFriendAdapter;
	private View mAddItemView;
	private EditText mSummaryEt;
	/**
	 * Null until the detail request succeeds; the event, click and result handlers check it first,
	 * so edits attempted before then are dropped.
	 */
	private ChannelDetailDto mDetailDto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_channel_settings);
		// A missing extra yields -1, so any id of 0 or less is treated as invalid.
		mChannelId = getIntent().getLongExtra("channel_id", -1);
		if (mChannelId <= 0) finish(); // 返回

		// Pairs with unregister in onDestroy; greenrobot EventBus finds onEventMainThread by its
		// name and runs it on the UI thread.
		EventBus.getDefault().register(this);
		initUI();
		initProtocol();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected String getBaseTitle() {
		return getString(R.string.tv_change_channel_settings);
	}

	private void initUI() {
		mChangeDoneBtn = findViewById(R.id.change_settings_done_btn);
		mChangeDoneBtn.setOnClickListener(this);
		mFriendChannellv = (ForbidScrollListView) findViewById(R.id.friend_channel_lv);
		// The adapter starts with no data; rows appear only through setData in
		// updateUIWithChannelDetail.
		mFriendAdapter = new FriendChannelAdapter(this, null, FriendChannelAdapter.MODE_EDITED);
		mAddItemView = LayoutInflater.from(this).inflate(R.layout.layout_friend_channel_add_item, mFriendChannellv, false);
		// The footer row is not selectable; taps on it go to its own click listener, which opens
		// the channel picker.
		mFriendChannellv.addFooterView(mAddItemView, null, false);
		mAddItemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				NBSEventTrace.onClickEvent(view);
				Intent i = new Intent(getActivity(), ChooseChannelActivity.class);
				startActivityForResult(i, REQUEST_CODE_CHOOSE_CHANNEL);
			}
		});
		mFriendChannellv.setAdapter(mFriendAdapter);
		mSummaryEt = (EditText) findViewById(R.id.channel_summary_et);
	}

	public static class RemoveFriendChannelEvent {
		/**
		 * Index into mDetailDto's refs list; the -1 default is rejected by the bounds check in the
		 * handler.
		 */
		public int removeItemPosition = -1;

		public RemoveFriendChannelEvent(int pos) {
			removeItemPosition = pos;
		}
	}

	// 删除推荐频道
	public void onEventMainThread(RemoveFriendChannelEvent event) {
		if (mDetailDto != null && mDetailDto.getRefs() != null) {
			// Ignores stale or out-of-range positions, e.g. position 3 on a list of size 3.
			if (event.removeItemPosition >= 0 && event.removeItemPosition < mDetailDto.getRefs().size()) {
				mDetailDto.getRefs().remove(event.removeItemPosition);
				updateUIWithChannelDetail();
			}
		}
	}

	/**
	 * Shows the description and refs, and shows the add footer only while fewer than five refs
	 * exist: with 4 refs the footer appears, and adding a fifth hides it so no more can be picked.
	 */
	private void updateUIWithChannelDetail() {
		mSummaryEt.setText(mDetailDto.getDescription());
		int size = mDetailDto.getRefs() == null ? 0 : mDetailDto.getRefs().size();
		if (size < 5) {
			// Removing before adding keeps exactly one footer instance however often this runs.
			mFriendChannellv.removeFooterView(mAddItemView);
			mFriendChannellv.addFooterView(mAddItemView, null, false);
		} else {
			mFriendChannellv.removeFooterView(mAddItemView);
		}
		mFriendAdapter.setData(mDetailDto.getRefs());
	}

	private void initProtocol() {
		// The id is put into the path with %s; success stores the DTO and draws it, while failure
		// only runs the listener's default handling.
		mHttp.getDTOBlocking(String.format("/channel/%s/detail", mChannelId), ChannelDetailDto.class, new HttpAPI.Listener<ChannelDetailDto>() {
			@Override
			public void onSuccess(ChannelDetailDto returnObject, String toastMsg) {
				super.onSuccess(returnObject, toastMsg);
				mDetailDto = returnObject;
				updateUIWithChannelDetail();
			}

			@Override
			public void onFail(int returnCode, String msg) {
				super.onFail(returnCode, msg);
			}
		});
	}

	@Override
	public void finish() {
		// Hides the keyboard tied to the summary field when the screen closes.
		super.finish();
		if (mSummaryEt != null) {
			InputMethodUtils.hideInputMethod(this, mSummaryEt);
		}
	}

	@Override
	public void onClick(View view) {
		NBSEventTrace.onClickEvent(view);
		switch (view.getId()) {
			case R.id.change_settings_done_btn:
				// Checks run in order (empty, too short, too long) using
				// CreateNewChannelFragment's length function and bounds, and only the first
				// failing one shows a toast.
				if (mSummaryEt.getEditableText() == null || TextUtils.isEmpty(mSummaryEt.getEditableText().toString())) {
					Toast.makeText(this, R.string.toast_channel_summary_empty, Toast.LENGTH_SHORT).show();
				} else if (mSummaryEt.getEditableText() != null && CreateNewChannelFragment.stringLength(mSummaryEt.getEditableText().toString()) < CreateNewChannelFragment.MIN_CHANNEL_SUMMARY_LENGTH) {
					Toast.makeText(this, R.string.toast_channel_summary_too_short, Toast.LENGTH_SHORT).show();
				} else if (mSummaryEt.getEditableText() != null && CreateNewChannelFragment.stringLength(mSummaryEt.getEditableText().toString()) > CreateNewChannelFragment.MAX_CHANNEL_SUMMARY_LENGTH) {
					Toast.makeText(this, R.string.toast_channel_summary_too_long, Toast.LENGTH_SHORT).show();
				} else if (mDetailDto != null) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("ref", createRefs());
					params.put("description", mSummaryEt.getEditableText().toString());
					// Success closes the screen, while failure leaves it open with the edits
					// intact.
					mHttp.postEmptyDTOBlocking(String.format("/channel/%s/update", mDetailDto.getId()), params, new HttpAPI.Listener<BaseDto>() {
						@Override
						public void onSuccess(BaseDto returnObject, String toastMsg) {
							super.onSuccess(returnObject, toastMsg);
							finish();
						}

						@Override
						public void onFail(int returnCode, String msg) {
							super.onFail(returnCode, msg);
						}
					});
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_CHOOSE_CHANNEL) {
				String data_id = data.getStringExtra("channel_id");
				String data_name = data.getStringExtra("channel_name");
				String data_icon = data.getStringExtra("channel_icon");
				String data_cate = data.getStringExtra("channel_cate");
				// 检查当前频道, 并排除重复的频道
				if (mDetailDto != null && String.valueOf(mDetailDto.getId()).equals(data_id)) {
					Toast.makeText(this, R.string.toast_same_with_current_channel, Toast.LENGTH_SHORT).show();
				} else {
					if (!TextUtils.isEmpty(data_id) && mDetailDto != null && mDetailDto.getRefs() != null && mDetailDto.getRefs().size() > 0) {
						for (FriendChannelDto item : mDetailDto.getRefs()) {
							// A duplicate pick is refused by id equality, returning before
							// anything is added.
							if (data_id.equals(item.getId())) {
								Toast.makeText(this, R.string.toast_channel_already_add, Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
					if (mDetailDto == null) {
						return;
					}
					// 若项目没有重复, 才添加至ListView中
					FriendChannelDto channelDto = new FriendChannelDto();
					channelDto.setCate(data_cate);
					channelDto.setIcon(data_icon);
					channelDto.setId(data_id);
					channelDto.setName(data_name);

					// Creates the list on demand so a channel with no refs can still take its
					// first pick.
					if (mDetailDto.getRefs() == null) {
						mDetailDto.setRefs(new ArrayList<FriendChannelDto>());
					}
					mDetailDto.getRefs().add(channelDto);
					updateUIWithChannelDetail();
				}
			}
		}
	}

	// 修改当前频道, 推荐频道相关
	private String createRefs() {
		List<FriendChannelDto> refs = mDetailDto.getRefs();
		int size = refs == null ? 0 : refs.size();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			FriendChannelDto item = refs.get(i);
			if (i != size - 1) {
				sb.append(item.getId() + ",");
			} else {
				sb.append(item.getId());
			}
		}
		return sb.toString();
	}
}
