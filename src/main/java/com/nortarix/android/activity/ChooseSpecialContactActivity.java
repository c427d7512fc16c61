/*
 * Lets the user pick one contact and hands it back to the calling screen as an activity result.
 * The caller builds the launch intent with prepareIntent and starts it with startForResult.
 * onCreate reads the contact type and fills mContactList, either from a radio-user list passed in
 * the intent or from an asynchronous server request for system accounts. initUI binds that list,
 * the optional device-contact header and a local search box. A tap on either list goes to
 * doneWithContact, which packs the chosen user into the result and finishes. A device contact
 * picked from the header comes back through onActivityResult as a contact URI.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.adapter.SearchContactAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.RadioUserDto;
import com.nortarix.android.bean.UserListDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.constants.Constants;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.ContactUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 选择系统联系人界面
 */
public class ChooseSpecialContactActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys read by onCreate and written by prepareIntent.
	 */
	public static final String KEY_CONTACT_TYPE = "contact_type";
	public static final String KEY_SPECIAL_CONTACTS = "special_contacts";
	public static final String KEY_CHOOSE_MOBILE = "choose_mobile";

	/**
	 * Values accepted for KEY_CONTACT_TYPE; any other value makes onCreate show a toast and
	 * finish.
	 */
	public static final int CHOOSE_TYPE_RADIO = 1;
	public static final int CHOOSE_TYPE_SYSTEM_ACCOUNT = 2;

	/**
	 * Holds the type read in onCreate, or -1 when the extra is absent.
	 */
	private int mContactType;

	private ListView mListView;
	/**
	 * Backing list of the main ListView. Item positions from that list, minus one for the header,
	 * index into it. The system-account callback appends to this same instance.
	 */
	private List<ChatContact> mContactList;
	private SearchContactAdapter mAdapter;
	private TextView mLeftTv;

	private EditText mSearchEt;
	private ImageView mRightIv;

	private ListView mSearchResultsLv;
	/**
	 * Result of the latest filter, or null after the search text is cleared.
	 */
	private List<ChatContact> mSearchResults;
	private SearchContactAdapter mSearchResultAdapter;

	private boolean mChooseMobile = false;

	/**
	 * Also puts specialContacts under KEY_SPECIAL_CONTACTS; onCreate below does not read that key.
	 */
	public static Intent prepareIntent(Context context, int contactType, boolean chooseMobile, @NonNull Serializable specialContacts) {
		return new Intent(context, ChooseSpecialContactActivity.class)
				.putExtra(KEY_CONTACT_TYPE, contactType)
				.putExtra(KEY_CHOOSE_MOBILE, chooseMobile)
				.putExtra(KEY_SPECIAL_CONTACTS, specialContacts);
	}

	/**
	 * The picked contact arrives in the caller's onActivityResult with this requestCode.
	 */
	public static void startForResult(Activity context, int requestCode, Intent intent) {
		context.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact);
		// A missing extra yields -1, which falls through to the toast-and-finish branch.
		mContactType = getIntent().getIntExtra(KEY_CONTACT_TYPE, -1);
		mContactList = new ArrayList<>();
		if (mContactType == CHOOSE_TYPE_RADIO) {
			// Radio users are read from the "radio_users" extra rather than from
			// KEY_SPECIAL_CONTACTS.
			List<RadioUserDto> radioUsers = (List<RadioUserDto>) getIntent().getSerializableExtra("radio_users");
			mContactList = transformRadioUser(radioUsers);
		} else if (mContactType == CHOOSE_TYPE_SYSTEM_ACCOUNT) {
			// The request is asynchronous. The list starts empty and is filled when onSuccess adds
			// each returned account and pushes the list to mAdapter again.
			mSystemCountProtocol = mHttp.createGetDTOProtocol(
					":chatroom:/imcontact/system_account_list", UserListDto.UserListResultsDto.class,
					new HttpAPI.Listener<UserListDto.UserListResultsDto>() {
						@Override
						public void onSuccess(UserListDto.UserListResultsDto dto, String message) {
							super.onSuccess(dto, message);
							if (dto != null && dto.results != null) {
								for (UserInfo item : dto.results) {
									UserInfoCacheManager.getInstance().cache(item, 1);//设置缓存
									mContactList.add(ChatContact.create(item));
								}
								mAdapter.setData(mContactList);
							}
						}

						@Override
						public void onFail(int error, String message) {
							ToastUtil.showToast(ChooseSpecialContactActivity.this, "加载官方账号失败", Toast.LENGTH_SHORT);
						}
					});
			mSystemCountProtocol.request();
		} else {
			ToastUtil.showToast(this, "没有可选的联系人", Toast.LENGTH_SHORT);
			// finish() only schedules the close, so the rest of onCreate, including initUI, still
			// runs.
			finish();
		}
		mChooseMobile = getIntent().getBooleanExtra(KEY_CHOOSE_MOBILE, false);
		initUI();
	}

	private void initUI() {
		mListView = (ListView) findViewById(R.id.user_lv);
		//设置header
		View headerView = LayoutInflater.from(this).inflate(R.layout.layout_last_contacts_header, null);
		if (mChooseMobile) {
			headerView.findViewById(R.id.last_contacts_tv).setVisibility(View.GONE);
			headerView.findViewById(R.id.choose_mobile_contact_ll).setVisibility(View.VISIBLE);
			View chooseMobileRl = headerView.findViewById(R.id.choose_mobile_contact_rl);
			chooseMobileRl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactUtils.requestContactForResult(getActivity(), Constants.REQUEST_CODE_CHOOSE_MOBILE_CONTACT);
				}
			});
		}
		// Passing false makes the header unselectable, but it still occupies position 0 of the
		// list.
		mListView.addHeaderView(headerView, null, false);
		//设置adapter
		mAdapter = new SearchContactAdapter(this, null);
		mAdapter.setData(mContactList);
		mListView.setAdapter(mAdapter);
		//设置item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The header shifts every item by one. For example, tapping the first contact
				// gives position 1, which reads mContactList index 0.
				if (position != 0) {
					position = position - 1;//因为header占用了一个位置
					ChatContact selectUserDto = mContactList.get(position);
					doneWithContact(selectUserDto.user);
				}
			}
		});

		//初始化header
		mLeftTv = getBaseLeftTextView();
		mLeftTv.setText(R.string.tv_choose_contact);
		mLeftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left text doubles as a cancel button. While the search box is visible, a tap
				// restores the full list and hides the keyboard. Otherwise it closes the screen.
				if (mSearchEt != null && mSearchEt.getVisibility() == View.VISIBLE) {
					mSearchEt.setVisibility(View.GONE);
					mSearchEt.setText("");
					mLeftTv.setVisibility(View.VISIBLE);
					mSearchResultsLv.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					mRightIv.setVisibility(View.VISIBLE);
					InputMethodUtils.hideInputMethod(ChooseSpecialContactActivity.this, mSearchEt);
				} else {
					finish();
				}
			}
		});
		//搜索
		mRightIv = getBaseRightImageView();
		mRightIv.setVisibility(View.VISIBLE);
		mRightIv.setImageResource(R.drawable.channel_share_search);
		mRightIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchBox();
			}
		});
		//初始化搜索区域
		mSearchEt = getBaseEditText();
		mSearchResultsLv = (ListView) findViewById(R.id.search_result_lv);
		//设置点击事件
		mSearchResultsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result list has no header, so the position maps straight to mSearchResults.
				ChatContact selectUserDto = mSearchResults.get(position);
				doneWithContact(selectUserDto.user);
			}
		});
		// System-account mode needs no search. It hides the search icon, the search box and the
		// "last contacts" label, and retitles the bar.
		if (mContactType == CHOOSE_TYPE_SYSTEM_ACCOUNT) {
			headerView.findViewById(R.id.last_contacts_tv).setVisibility(View.GONE);
			mLeftTv.setText(R.string.same_offical_account);
			mRightIv.setVisibility(View.GONE);
			mSearchEt.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Only a view with the action_bar_left_tv id is handled here, and it closes the screen.
		switch (v.getId()) {
			case R.id.action_bar_left_tv:
				finish();
				break;
		}
	}

	/**
	 * 搜索
	 */
	private void showSearchBox() {
		mLeftTv.setVisibility(View.GONE);
		mSearchEt.setVisibility(View.VISIBLE);
		mRightIv.setVisibility(View.GONE);
		// A new watcher is attached each time the search box is opened.
		mSearchEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The emptiness check uses the untrimmed text, while the search uses trimmed text.
				// Typing only spaces therefore searches with "" and shows an empty result list.
				if (s != null && !TextUtils.isEmpty(s.toString())) {
					mSearchResults = doSearchLocal(s.toString().trim());
					mSearchResultsLv.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
					if (mSearchResultAdapter == null) {
						mSearchResultAdapter = new SearchContactAdapter(getActivity(), null);
					}
					mSearchResultAdapter.setData(mSearchResults);
					mSearchResultsLv.setAdapter(mSearchResultAdapter);
				} else {
					mSearchResultsLv.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					// Dropping the adapter means the next non-empty search builds a new one.
					mSearchResults = null;
					mSearchResultAdapter = null;
				}
			}
		});
		mSearchEt.requestFocus();
		InputMethodUtils.showInputMethod(ChooseSpecialContactActivity.this, mSearchEt);
	}

	/**
	 * Matches case-insensitively on a substring of the username. For example, "An" matches "anna"
	 * and "Joan". It skips null entries and empty usernames. It returns an empty list, never null,
	 * for an empty keyword or a null list.
	 */
	private List<ChatContact> doSearchLocal(String keyword) {
		List<ChatContact> result = new ArrayList<>();
		if (!TextUtils.isEmpty(keyword) && mContactList != null) {
			for (ChatContact item : mContactList) {
				if (item != null && !TextUtils.isEmpty(item.user.getUsername())) {//增加空串的判断
					if (item.user.getUsername().toLowerCase().contains(keyword.toLowerCase())) {
						result.add(item);
					}
				}
			}
		}
		return result;
	}

	/**
	 * 当用户按返回键时，判断是不是应该先返回到搜索前的样子
	 */
	@Override
	public void onBackPressed() {
		// Same restore steps as the left-text cancel, but without hiding the keyboard.
		if (mSearchEt != null && mSearchEt.getVisibility() == View.VISIBLE) {
			mSearchEt.setVisibility(View.GONE);
			mSearchEt.setText("");
			mLeftTv.setVisibility(View.VISIBLE);
			mSearchResultsLv.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mRightIv.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful device-contact pick is handled. The URI is forwarded with is_mobile so
		// the caller can tell it apart from a user_id result.
		if (resultCode == RESULT_OK) {
			if (requestCode == Constants.REQUEST_CODE_CHOOSE_MOBILE_CONTACT) {
				Uri contactData = data.getData();
				Intent result = new Intent();
				result.putExtra("is_mobile", true);
				result.putExtra("contact_uri", contactData);
				setResult(RESULT_OK, result);
				finish();
			}
		}
	}

	/**
	 * Request object for the system-account list, created and fired in onCreate.
	 */
	HttpAPI.Protocol<UserListDto.UserListResultsDto> mSystemCountProtocol;

	/**
	 * 将选择的联系人传递给其他页面
	 *
	 * @param selectUserDto
	 */
	private void doneWithContact(UserInfo selectUserDto) {
		if (selectUserDto == null)
			return;
		Intent result = new Intent();
		boolean valid = false;
		// A non-zero id marks an ordinary user, whose id, avatar and name are returned.
		if (selectUserDto.getUserId() != 0L) {
			//普通联系人
			valid = true;
			result.putExtra("user_id", selectUserDto.getUserId());
			result.putExtra("user_avatar", selectUserDto.getAvatar());
			result.putExtra("user_name", selectUserDto.getUsername());
		} else if (selectUserDto.isGroup) {
			valid = true;
			result.putExtra("user_id", selectUserDto.getUserId());
			result.putExtra("is_group", true);
		}
		// When neither case matches, nothing is returned and the screen stays open.
		if (valid) {
			setResult(RESULT_OK, result);
			finish();
			//友盟事件统计
			HashMap<String, String> map = new HashMap<>();
			map.put("key_event_activity", ChooseSpecialContactActivity.class.getName());
			MobclickAgent.onEvent(SameApplication.sameApp, "event_view_channel", map);
		}
	}

	/**
	 * Converts contacts to plain UserInfo objects. A group takes precedence over a user, and an
	 * entry with neither is skipped. A null or empty input returns null.
	 */
	private static List<UserInfo> transformChatContact(List<ChatContact> list) {
		List<UserInfo> result = null;
		if (list != null && list.size() > 0) {
			result = new ArrayList<>(list.size());
			for (ChatContact item : list) {
				UserInfo user = new UserInfo();
				if (item.group != null) {
					user.isGroup = true;
					user.setUserId(item.group.id);
					user.setUsername(item.group.name);
					user.setAvatar(item.group.avatar);
					result.add(user);
					continue;
				}
				if (item.user != null) {
					user.setUserId(item.user.getUserId());
					user.setUsername(item.user.getUsername());
					user.setAvatar(item.user.getAvatar());
					result.add(user);
				}
			}
		}
		return result;
	}

	/**
	 * Each radio user becomes a ChatContact with a fresh UserInfo and a catalog id derived from
	 * the user id. A null or empty input returns null rather than an empty list.
	 */
	private static List<ChatContact> transformRadioUser(List<RadioUserDto> users) {
		List<ChatContact> result = null;
		if (users != null && users.size() > 0) {
			result = new ArrayList<>(users.size());
			for (RadioUserDto item : users) {
				UserInfo user = new UserInfo();
				user.setUserId(item.id);
				user.setUsername(item.username);
				user.setAvatar(item.avatar);
				ChatContact contact = new ChatContact();
				contact.id = ChatCatalog.friendIdToCatalogId(item.id);
				contact.user = user;
				result.add(contact);
			}
		}
		return result;
	}

}
