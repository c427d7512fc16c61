/*
 * Collects a new channel's name, summary and up to two tags, checks them, and posts them to the
 * server to create the channel. While the name is typed, afterTextChanged sends the text to a
 * search protocol. Its listener shows the "name exists" prompt when a returned channel name equals
 * the keyword, ignoring case. Tag choices live in the two-slot mTagsPosArray: the chooser dialog
 * edits it through insertPosition and removePosition, cancel rolls it back from a snapshot, and
 * updateTagsView and getTagIds read it. On success the fragment opens the success screen, caches a
 * new channel entry and finishes the host activity.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ChooseChannelTagsAdapter;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelDetailConfigDto;
import com.nortarix.android.bean.ChannelItemDto;
import com.nortarix.android.bean.ChannelSectionDto;
import com.nortarix.android.bean.ChannelTagItemDto;
import com.nortarix.android.bean.ChannelTagsDto;
import com.nortarix.android.bean.CreateNewChannelResultDto;
import com.nortarix.android.bean.SearchChannelDto;
import com.nortarix.android.cache.ChannelDataCache;
import com.nortarix.android.constants.ChannelCateConstants;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.SearchChannelProtocolNew;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.PreferencesUtils;
import com.nortarix.android.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher so the name field can register this fragment directly; only
 * afterTextChanged does any work.
 */
public class CreateNewChannelFragment extends BaseFragment implements
		TextWatcher {

	private ImageView mChannelHeaderIv;
	private EditText mChannelNameEt;
	private EditText mChannelSummaryEt;
	private Button mCommitBtn;

	private SearchChannelProtocolNew mSearchChannelProtocol;
	private TextView mExistPromptTv; // 提示 频道名已存在
	private RequestManager.RequestListener mSearchListener;
	/**
	 * Replaced by each successful search response; it is read only inside that response handler.
	 */
	private List<SearchChannelDto> mChannelList;
	/**
	 * Latest name text sent to the search. A response is compared against the newest keyword, not
	 * against the one it was requested with.
	 */
	private String mKeyword;

	private ImageView mTagsToggleIv;
	private Dialog mConfirmDlg;
	private Dialog mChooseTagsDlg;

	/**
	 * Filled from the /categories response. Indices in mTagsPosArray point into this list, and
	 * each item's is_choosen flag drives how the adapter draws it.
	 */
	private List<ChannelTagItemDto> mTags;
	private TextView mTag1Tv;
	private TextView mTag2Tv;

	/**
	 * Limits are in stringLength units, not characters: a name of two CJK ideographs counts 4 and
	 * passes the minimum of 3.
	 */
	public static final int MIN_CHANNEL_LENGTH = 3;
	public static final int MAX_CHANNEL_LENGTH = 24;
	public static final int MIN_CHANNEL_SUMMARY_LENGTH = 10;
	public static final int MAX_CHANNEL_SUMMARY_LENGTH = 200;
	private static final String DEFAULT_ICON_URL = "http://static.example/default.png";
	private String mChannelName;
	private String mChannelCate;
	private String mChannelId;

	public static int stringLength(String value) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < value.length(); i++) {
			String temp = value.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return valueLength;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View contentView = inflater.inflate(
				R.layout.fragment_create_new_channel, container, false);
		initUI(contentView);

		// Must come before the setText below. Setting the name fires afterTextChanged, which uses
		// mSearchChannelProtocol.
		initProtocol();

		// 初始化参数
		if (getArguments() != null) {
			mChannelName = getArguments().getString("channel_name");
			mChannelCate = getArguments().getString("cate");
			// A prefilled name of two or more characters starts a search at once through
			// afterTextChanged.
			mChannelNameEt.setText(mChannelName);
			
			// 初始化卡片模式
			mCardMode = getArguments().getString("mode");
			mCardUnit = getArguments().getString("unit");
		}	
		
		// Picks the header image by category. A missing or unknown cate keeps the layout's own
		// image.
		if (ChannelCateConstants.CHANNEL_TYPE_WORD.equals(mChannelCate)) {
			mChannelHeaderIv.setImageResource(R.drawable.craete_channel_txt_head);
		} else if (ChannelCateConstants.CHANNEL_TYPE_PIC.equals(mChannelCate)) {
			mChannelHeaderIv.setImageResource(R.drawable.craete_channel_img_head);
		} else if (ChannelCateConstants.CHANNEL_TYPE_MUSIC.equals(mChannelCate)) {
			mChannelHeaderIv.setImageResource(R.drawable.craete_channel_music_head);
		} else if (ChannelCateConstants.CHANNEL_TYPE_MOVIE.equals(mChannelCate)) {
			mChannelHeaderIv.setImageResource(R.drawable.craete_channel_movie_head);
		} else if (ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mChannelCate)) {
			mChannelHeaderIv.setImageResource(R.drawable.craete_channel_card_head);
		}

		return contentView;
	}

	private void initProtocol() {
		// onRequest and onError are empty, so a failed search leaves the prompt as it was.
		mSearchListener = new RequestManager.RequestListener() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				if (mSearchChannelProtocol != null) {
					mSearchChannelProtocol.parsePackage(response);
					mChannelList = mSearchChannelProtocol.getChannelList();
					if (mChannelList != null) {
						boolean isMatch = false;
						for (int i = 0; i < mChannelList.size(); i++) {
							SearchChannelDto searchChannelDto = mChannelList
									.get(i);
							// An empty keyword never matches, so the prompt is hidden. Example:
							// keyword "Music" matches a result named "music".
							if (!TextUtils.isEmpty(mKeyword)
									&& mKeyword.equalsIgnoreCase(searchChannelDto
											.getName())) {
								isMatch = true;
								break;
							}
						}
						if (isMatch) {
							mExistPromptTv.setVisibility(View.VISIBLE);
						} else {
							mExistPromptTv.setVisibility(View.GONE);
						}
					} else {
						mExistPromptTv.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onError(String errorMsg, int code, String url,
					int actionId) {
			}
		};

		// Built with empty strings and the user id as text; the keyword is supplied later through
		// updateKeyword.
		mSearchChannelProtocol = new SearchChannelProtocolNew(mSearchListener,
				"", "" + LocalUserInfoUtils.getSharedInstance().getUserId());		

		// Fetched once per view creation. If the dialog has already built the adapter, it is
		// refreshed here; otherwise the adapter takes mTags when the dialog is first built.
		mHttp.getDTO("/categories", ChannelTagsDto.class,
				new HttpAPI.Listener<ChannelTagsDto>() {
					@Override
					public void onSuccess(ChannelTagsDto result, String message) {
						super.onSuccess(result, message);
						mTags = result.tags;
						if (mTagsAdapter != null) {
							mTagsAdapter.setData(mTags);
						}
					}
				});
	}

	private void initUI(final View contentView) {
		mChannelHeaderIv = (ImageView) contentView.findViewById(R.id.create_new_channel_iv);
		mChannelNameEt = (EditText) contentView
				.findViewById(R.id.create_new_channel_name_et);
		// On first creation mChannelName is still null here, because onCreateView reads the
		// arguments after initUI runs.
		mChannelNameEt.setText(mChannelName);
		// Registered before onCreateView sets the argument name, so that prefilled name is
		// searched too.
		mChannelNameEt.addTextChangedListener(this);
		mChannelSummaryEt = (EditText) contentView
				.findViewById(R.id.create_new_channel_summary_et);
		mCommitBtn = (Button) contentView
				.findViewById(R.id.create_new_channel_commit_btn);
		mCommitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				doCreate();
			}
		});
		// Tapping the background hides the keyboard for both fields.
		contentView.findViewById(R.id.create_new_channel_rl).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						NBSEventTrace.onClickEvent(v);
						if (mChannelNameEt != null && mChannelSummaryEt != null) {
							InputMethodUtils.hideInputMethod(getActivity(),
									mChannelNameEt);
							InputMethodUtils.hideInputMethod(getActivity(),
									mChannelSummaryEt);
						}
					}
				});
		mExistPromptTv = (TextView) contentView.findViewById(R.id.channel_name_already_exist_tv);
		mTagsToggleIv = (ImageView) contentView.findViewById(R.id.create_new_channel_tag_toggle_iv);
		mTagsToggleIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				// The dialog is built on the first tap and reused afterwards.
				if(mChooseTagsDlg == null){
					View customView = getLayoutInflater().inflate(R.layout.dialog_choose_channel_tags, null);
					mDialogSubtitleTv = (TextView) customView.findViewById(R.id.dialog_sub_title);
					mTagsLv = (ListView) customView.findViewById(R.id.channel_tags_lv);
					mTagsAdapter = new ChooseChannelTagsAdapter(getActivity(),mTags);
					mTagsLv.setAdapter(mTagsAdapter);
					mTagsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// At most two tags may be chosen. Tapping a chosen tag always
							// deselects it; tapping a new tag when two are chosen only shows a
							// toast.
							if(alreadyChooseTagsSize() == 2){ //已选择2个
								if(containsPosition(position)){
									removePosition(position);
								}
								else{
									ToastUtil.showToast(getActivity(), getString(R.string.toast_already_choose_enough_tags), Toast.LENGTH_SHORT);
								}
							}
							else if(alreadyChooseTagsSize() == 1){//已选择1个
								if(containsPosition(position)){
									removePosition(position);
								}
								else{
									insertPosition(position);
								}
							}
							else{
								insertPosition(position);
								mTags.get(position).is_choosen = true;
								mTagsAdapter.notifyDataSetChanged();
							}
						}				
					});
					View cancelBtn = customView.findViewById(R.id.btn_cancel);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							if (mChooseTagsDlg.getOwnerActivity() != null
									&& !mChooseTagsDlg.getOwnerActivity()
											.isFinishing()) {
								mChooseTagsDlg.dismiss();
							}
							// Restores the snapshot taken when the dialog opened. The is_choosen
							// flags left by the discarded edits are rebuilt from the array by
							// updateTagsListView on the next open.
							mTagsPosArray = mTagsPosOldArray.clone();
							updateTagsView();
						}
					});
					View okBtn = customView.findViewById(R.id.btn_send);
					okBtn.setOnClickListener(new View.OnClickListener() {
												
						@Override
						public void onClick(View v) {
							NBSEventTrace.onClickEvent(v);
							if (mChooseTagsDlg.getOwnerActivity() != null
									&& !mChooseTagsDlg.getOwnerActivity()
											.isFinishing()) {
								mChooseTagsDlg.dismiss();
							}
							// Keeps the edited array as the committed choice.
							updateTagsView();
						}
					});
					mChooseTagsDlg = DialogUtils.createCustomDialog(getActivity(), customView);
					mChooseTagsDlg.setOwnerActivity(getActivity());
				}
				// Shows the dialog only while its owner activity is alive.
				if (mChooseTagsDlg.getOwnerActivity() != null
						&& !mChooseTagsDlg.getOwnerActivity().isFinishing()) {	
					mChooseTagsDlg.show();
					// Order matters: the flags are synced to the committed array, then that array
					// is snapshotted for cancel.
					updateTagsListView();
					mTagsPosOldArray = mTagsPosArray.clone();
				}
				
			}
		});
		mTag1Tv = (TextView) contentView.findViewById(R.id.create_new_channel_tag_1_tv);
		mTag2Tv = (TextView) contentView.findViewById(R.id.create_new_channel_tag_2_tv);
	}
	
	/**
	 * Two slots, with -1 meaning empty. One slot can be empty while the other is filled, e.g. {-1,
	 * 5} after removing the first of two tags, so readers check each slot.
	 */
	private int []mTagsPosArray = {-1,-1};
	/**
	 * Copy taken when the dialog opens; cancel copies it back.
	 */
	private int []mTagsPosOldArray = {-1,-1};
	private ListView mTagsLv;
	private ChooseChannelTagsAdapter mTagsAdapter;
	private TextView mDialogSubtitleTv;
	private String mCardMode;
	private String mCardUnit;
	
	/**
	 * Counts the non-empty slots, from 0 to 2.
	 */
	private int alreadyChooseTagsSize(){
		int count = 0;
		if(mTagsPosArray[0] != -1){
			count++;
		}
		if(mTagsPosArray[1] != -1){
			count++;
		}
		return count;
	}
	
	/**
	 * Callers pass list positions of 0 or more, so the -1 marker is never asked for.
	 */
	private boolean containsPosition(int pos){
		if(mTagsPosArray[0] == pos){
			return true;
		}
		if(mTagsPosArray[1] == pos){
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the chosen count, e.g. 2, or the prompt text when nothing is chosen.
	 */
	private void updateDialogSubtitle(){
		if(alreadyChooseTagsSize() > 0){
			mDialogSubtitleTv.setText(getString(R.string.dialog_choose_tags_sub_title_2, alreadyChooseTagsSize()));
		}
		else{
			mDialogSubtitleTv.setText(R.string.dialog_choose_tags_sub_title_1);
		}
	}
	
	/**
	 * Clears the first slot holding pos. The item's flag is cleared and the list redrawn in every
	 * case.
	 */
	private void removePosition(int pos){
		if(mTagsPosArray[0] == pos){
			mTagsPosArray[0] = -1;
		}
		else if(mTagsPosArray[1] == pos){
			mTagsPosArray[1] = -1;
		}
		mTags.get(pos).is_choosen = false;
		mTagsAdapter.notifyDataSetChanged();
		updateDialogSubtitle();
	}
	
	/**
	 * Fills the first empty slot. Callers invoke it only with at most one slot filled, so a slot
	 * is always free.
	 */
	private void insertPosition(int pos){
		if(mTagsPosArray[0] == -1){
			mTagsPosArray[0] = pos;
		}
		else if(mTagsPosArray[1] == -1){
			mTagsPosArray[1] = pos;
		}
		mTags.get(pos).is_choosen = true;		
		mTagsAdapter.notifyDataSetChanged();
		updateDialogSubtitle();
	}
	
	/**
	 * A single chosen tag is always shown in mTag1Tv, whichever slot holds it.
	 */
	private void updateTagsView(){
		if(alreadyChooseTagsSize() == 2){
			mTag1Tv.setVisibility(View.VISIBLE);
			mTag1Tv.setText(mTags.get(mTagsPosArray[0]).name);
			mTag2Tv.setVisibility(View.VISIBLE);
			mTag2Tv.setText(mTags.get(mTagsPosArray[1]).name);
		}
		else if(alreadyChooseTagsSize() == 1){
			mTag1Tv.setVisibility(View.VISIBLE);
			if(mTagsPosArray[0] != -1){
				mTag1Tv.setText(mTags.get(mTagsPosArray[0]).name);
			}
			else if(mTagsPosArray[1] != -1){
				mTag1Tv.setText(mTags.get(mTagsPosArray[1]).name);
			}
			mTag2Tv.setText("");
			mTag2Tv.setVisibility(View.GONE);
		}
		else{
			mTag1Tv.setText("");
			mTag1Tv.setVisibility(View.GONE);
			mTag2Tv.setText("");
			mTag2Tv.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Item ids joined in slot order. Slots {3, 7} whose items have ids a and b give "a,b"; one tag
	 * gives just its id; none gives "".
	 */
	private String getTagIds(){
		StringBuilder sb = new StringBuilder();
		if(alreadyChooseTagsSize() == 2){
			sb.append(mTags.get(mTagsPosArray[0]).id + "," + mTags.get(mTagsPosArray[1]).id);
		}
		else if(alreadyChooseTagsSize() == 1){
			if(mTagsPosArray[0] != -1){
				sb.append(mTags.get(mTagsPosArray[0]).id);
			}
			if(mTagsPosArray[1] != -1){
				sb.append(mTags.get(mTagsPosArray[1]).id);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Clears every flag, then marks only the positions in the array, so the list shows the
	 * committed choice rather than cancelled edits.
	 */
	private void updateTagsListView(){
		if(mTags != null){
			//重置之前选择的tag
			for(ChannelTagItemDto item : mTags){
				item.is_choosen = false;
			}
			
			if(mTagsPosArray[0] != -1){
				mTags.get(mTagsPosArray[0]).is_choosen = true;
			}
			if(mTagsPosArray[1] != -1){
				mTags.get(mTagsPosArray[1]).is_choosen = true;
			}
		}
	}

	/**
	 * Validates in a fixed order and stops at the first failure with a toast: empty name, name
	 * outside 3..24 units, empty summary, summary outside 10..200 units, no tag. Example: name
	 * "ab" measures 2 and is rejected as too short.
	 */
	void doCreate() {
		if (TextUtils.isEmpty(mChannelNameEt.getText())) {
			Toast.makeText(getActivity(), R.string.toast_create_new_channel_empty_name, Toast.LENGTH_SHORT).show();
			return;
		}

		if (stringLength(mChannelNameEt.getText().toString()) < MIN_CHANNEL_LENGTH) {
			Toast.makeText(getActivity(), R.string.toast_channel_name_too_short, Toast.LENGTH_SHORT).show();
			return;
		}

		if (stringLength(mChannelNameEt.getText().toString()) > MAX_CHANNEL_LENGTH) {
			Toast.makeText(getActivity(), R.string.toast_channel_name_too_long, Toast.LENGTH_SHORT).show();
			return;
		}

		if (TextUtils.isEmpty(mChannelSummaryEt.getText())) {
			Toast.makeText(getActivity(), R.string.toast_channel_summary_empty, Toast.LENGTH_SHORT).show();
			return;
		}

		if (mChannelSummaryEt.getText() != null
				&& stringLength(mChannelSummaryEt.getText().toString()) < MIN_CHANNEL_SUMMARY_LENGTH) {
			Toast.makeText(getActivity(), R.string.toast_channel_summary_too_short, Toast.LENGTH_SHORT).show();
			return;
		}

		if (mChannelSummaryEt.getText() != null
				&& stringLength(mChannelSummaryEt.getText().toString()) > MAX_CHANNEL_SUMMARY_LENGTH) {
			Toast.makeText(getActivity(), R.string.toast_channel_summary_too_long, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Reuses the dialog's prompt string to ask for at least one tag.
		if(alreadyChooseTagsSize() == 0){
			ToastUtil.showToast(getActivity(), getString(R.string.dialog_choose_tags_sub_title_1), Toast.LENGTH_SHORT);
			return;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("name", mChannelNameEt.getText().toString());
		params.put("description", mChannelSummaryEt.getText().toString());
		params.put("cate", mChannelCate);
		params.put("tags",getTagIds());
		
		// Card channels also send a JSON config. Integer.parseInt throws NumberFormatException if
		// the mode argument is missing or not numeric.
		if(ChannelCateConstants.CHANNEL_TYPE_CARD.equals(mChannelCate)){
			ChannelDetailConfigDto config = ChannelDetailConfigDto.createDefaultCardChannelConfig();
			config.mode = Integer.parseInt(mCardMode);
			config.unit = mCardUnit;
			config.emoji = ":smile:,:angry:";
			config.attr = "value1";
			Gson gson = GsonHelper.getGson();
			params.put("config", NBSGsonInstrumentation.toJson(gson, config));
		}

		// The listener callbacks below handle both the result and a failure.
		mHttp.postDTOBlocking("/channel/create", params,
						CreateNewChannelResultDto.class,
						new HttpAPI.Listener<CreateNewChannelResultDto>() {
							@Override
							public void onSuccess(CreateNewChannelResultDto result,
									String message) {
								super.onSuccess(result, message);
								Activity activity = getActivity();
								// The fragment may already be detached when the response arrives.
								// Then no navigation or caching happens, but the preference flag
								// below is still written.
								if (activity != null) {
									mChannelId = result.getChannel_id();
									Intent intent = new Intent(getActivity(),
											CreateChannelSuccessActivity.class);
									intent.putExtra("channel_id", mChannelId);
									intent.putExtra("channel_name", mChannelNameEt
											.getText().toString());
									intent.putExtra("channel_summary",
											mChannelSummaryEt.getText().toString());
									intent.putExtra("channel_author",
											LocalUserInfoUtils.getSharedInstance()
													.getUsername());
									intent.putExtra("cate", mChannelCate);
									intent.putExtra("is_show", true);
									startActivity(intent);
				
									// create new ChannelItemDto
									ChannelItemDto channelItemDto = new ChannelItemDto();
									ChannelSectionDto sectionDto = new ChannelSectionDto();
									// Long.valueOf throws NumberFormatException unless the
									// returned channel id is numeric text.
									sectionDto.setId(Long.valueOf(mChannelId));
									sectionDto.setCate(mChannelCate);
				
									sectionDto.setIcon(DEFAULT_ICON_URL);
									sectionDto.setName(mChannelNameEt.getText()
											.toString());
									channelItemDto.setChannel(sectionDto);
									channelItemDto.setTouch_time("0");
									// add channel to memory
									ChannelDataCache.addChannel(channelItemDto);
									activity.finish();
								}
								// commit writes synchronously; the flag is set on every successful
								// create.
								PreferencesUtils.getPrefs(SameApplication.sameApp).edit().putBoolean("key_my_create_channel_added", true).commit();
							}
				
							@Override
							public void onFail(int errorCode, String message) {
								// Falls back to the generic commit-failed text when the server
								// sends no message.
								super.onFail(
										errorCode,
										TextUtils.isEmpty(message) ? SameApplication.sameApp
												.getString(R.string.dialog_title_commit_failed)
												: message);
							}
						});
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Searches only for text of two or more characters. Shorter text leaves mKeyword and the
		// prompt unchanged. The action id 17 is passed to the protocol as given.
		if (s != null && !TextUtils.isEmpty(s.toString())
				&& s.toString().length() >= 2) {

			mKeyword = s.toString();
			mSearchChannelProtocol.updateKeyword(mKeyword);
			mSearchChannelProtocol.connectionHttpPost(17);
		}
	}

}
