/*
 * Synchronizes chat contacts. It fetches the contact id list over HTTP, creates local ChatContact
 * records for entries that are missing or need user info, saves them in one database transaction,
 * and asks the user cache to load missing profiles. The steps run through posted messages: start
 * posts MSG_LOAD_CONTACT_IDS, the HTTP success callback stores the ids and posts MSG_PRASE_IDS,
 * and parseIds ends the process. end clears the shared id list, contact map and user id set, then
 * reports the result to the listener.
 */
package com.nortarix.android.service.socket;

import android.os.Message;

import com.activeandroid.ActiveAndroid;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ContactDtoCluster;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 同步聊天联系人
 */
public class SyncContactProcessor extends AbstractThreadProcessor
{
	private static final String TAG = SyncContactProcessor.class.getSimpleName();

	/**
	 * A set, so a user id that appears in several entries is requested only once.
	 */
	private Set<Long> 							mLoadUserIds; // 需要load用户信息的id
	private List<ContactDtoCluster.ContactIdDto> 	mIds;

	/**
	 * Keyed by catalog id; a repeated catalog id keeps only the last contact built.
	 */
	private Map<String, ChatContact> mCacheContact; // 缓存的来自服务器的 contact 对象
	// 消息
	private final static int MSG_LOAD_CONTACT_IDS	= 1;
	private final static int MSG_PRASE_IDS			= 2;
	private static final int MSG_FAILED = 3;

	public SyncContactProcessor() {
		super("syncContact");
	}

	@Override
	protected void start(){
		LogUtils.d(TAG, "start");
		//开始同步 
		if (mListener != null) {
			mListener.onStart();
		}
		sendMessage(MSG_LOAD_CONTACT_IDS);
	}


	@Override
	public void processMessage(Message msg) {
		LogUtils.d(TAG, "handleMessage :" + msg.what );
		switch (msg.what) {
			case MSG_LOAD_CONTACT_IDS:
				loadIds();
				break;
			case MSG_PRASE_IDS:
				parseIds();
				break;
			case MSG_FAILED:
				endProcess(false);
			default:
				break;
		}
	}

	/**
	 * load 聊天联系人 id
	 */
	private void loadIds(){
		// A null result counts as failure and an empty list as success with nothing to sync; only
		// a non-empty list moves on to parsing.
		SameApplication.getInstance().mHttp.getDTO(":chatroom:/imcontact/list",
				ContactDtoCluster.AllContactIdsDto.class, new HttpAPI.Listener<ContactDtoCluster.AllContactIdsDto>() {
			@Override
			public void onDone() {
				super.onDone();
			}

			@Override
			public void onSuccess(ContactDtoCluster.AllContactIdsDto returnDto, String injectionData) {
				if(returnDto == null){
					endProcess(false);
				}else {
					if( returnDto.results == null || returnDto.results.size() <= 0){
						//无联系人 
						endProcess(true);
					}else {
						//成功
						mIds = returnDto.results;
						LogUtils.d(TAG, "results.size():" + returnDto.results.size());
						sendMessage(MSG_PRASE_IDS);
					}
				}
			}

			@Override
			public void onFail(int errorCode, String message) {
				super.onFail(errorCode, message);
				endProcess(false);
			}
		});
	}

    /**
     * 把返回的单聊 id 的联系人 id 和获取的联系人信息组合
     * */
	 private void parseIds(){
		 LogUtils.d(TAG, "parseIds" + mIds.size());
		 if( mIds == null || mIds.size() <= 0){
			 endProcess(false);
		 }
		 if( mCacheContact == null ){
			 mCacheContact = new HashMap<String, ChatContact>();
		 }
		 if( mLoadUserIds == null){
			 mLoadUserIds = new HashSet<Long>();
		 }
		 // 如果 不存在或者是存在但是没有用户信息的话 就保存
		 for (ContactDtoCluster.ContactIdDto idItem : mIds) {

			 // Existing contacts are skipped unless they still need user info.
			 ChatContact contact = ChatContact.get(idItem.catalogid);
			 if( contact == null || contact.needLoadUser() ){
				 // Uses the cached user, or a new UserInfo holding only the user id; either one is
				 // queued for loading when it needs info.
				 UserInfo user = UserInfoCacheManager.getInstance().getCache(idItem.userid);
				 ChatContact c = new ChatContact();
				 c.id = idItem.catalogid;
				 if (user == null) {
					 user = new UserInfo();
					 user.setUserId(idItem.userid);
				 }
				 if (user.needInfo()) {
					 mLoadUserIds.add(idItem.userid);
				 }
				 c.user = user;
				 mCacheContact.put(c.id, c);
			 }
		 }

		 //保存
		 saveContacts();
		 if (mLoadUserIds.size() > 0) {
			 UserInfoCacheManager.getInstance().loadUsers(mLoadUserIds);
		 }
		 endProcess(true);

	}

	private void saveContacts()
	{
		LogUtils.d(TAG, "saveContacts begin" );
		if (mCacheContact.size() > 0)
		{
			// All saves share one transaction. endTransaction in finally closes it, and if a save
			// throws before setTransactionSuccessful the whole batch is rolled back.
			ActiveAndroid.beginTransaction();
			try
			{
				//批量保存
				for (ChatContact c : mCacheContact.values()) {
					if (c != null) {
						c.createSortkeyAndSave();
					}
				}
				ActiveAndroid.setTransactionSuccessful();
			}
			finally
			{
				ActiveAndroid.endTransaction();
				LogUtils.d(TAG, "saveContacts end" );
			}
		}
	}

	@Override
	protected void end(boolean isSuccess)
	{
		LogUtils.d(TAG, "Sync end :" + isSuccess) ;
		if (mIds != null) {
			mIds.clear();
		}
		if (mCacheContact != null) {
			mCacheContact.clear();
		}
		if (mLoadUserIds != null) {
			mLoadUserIds.clear();
		}
		
		if (mListener != null) {
			mListener.onEnd(isSuccess);
		}
	}
}
