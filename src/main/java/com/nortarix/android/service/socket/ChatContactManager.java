/*
 * Process-wide singleton that keeps the local contact and conversation tables in step with the
 * chat server. The add, delete and blacklist calls send their HTTP request first. Only on success
 * do they change local data, post a ChatContactEvent on the EventBus and show a toast.
 * deleteCatalog works the other way round and clears local data before the request. Blacklisting
 * chains into deleteCatalog and deleteContact, and full contact sync is handed to a
 * SyncContactProcessor whose busy state isSyncing reports.
 */
package com.nortarix.android.service.socket;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.activity.BaseActivity;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.cache.UserInfoCacheManager;
import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.ToastUtil;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChatContactManager {
  private static final String TAG = "ChatContactManager";

  private SyncContactProcessor mSyncProcessor;
  /**
   * volatile so the double-checked lock in getInstance never publishes a partly constructed
   * instance to another thread.
   */
  private static volatile ChatContactManager mInstance;
  private static final Object lock = new Object();

  private ChatContactManager() {
    mSyncProcessor = new SyncContactProcessor();
  }

  public static ChatContactManager getInstance() {
    if (mInstance == null) {
      synchronized (lock) {
        if (mInstance == null) {
          mInstance = new ChatContactManager();
        }
      }
    }
    return mInstance;
  }

  // 删除所有消息
  public void deleteCatalog(String catalogId) {
    // When no catalog with this id is stored, nothing happens, either locally or on the server.
    ChatCatalog cat = ChatCatalog.get(catalogId);
    if (cat != null) {
      // 标记消息为已读
      ChatMessage.clearUnreadMessageByCatalog(catalogId);

      // 本地清空消息，删除对话
      ChatCatalog.delete(catalogId);

      // 重刷对话列表
      ChatServiceEvent.postUpdateCatalogsEvent(catalogId);

      // 更新副标题
      ChatServiceEvent.postUpdateNoticeUnreadEvent();

      // 清空已有消息
      HttpAPI.HttpAPIShortcuts http = SameApplication.getInstance().mHttp;
      long uid = LocalUserInfoUtils.getSharedInstance().getUserId();
      // The server delete goes out only after the local catalog is gone and both events are
      // posted. The listener overrides nothing, so nothing here restores the local data if the
      // request fails.
      http.postEmptyDTOTransparent(
          String.format(":chat:/imcatalog/del?tid=%s&uid=%s", cat.id, uid), null,
          new HttpAPI.Listener<BaseDto>() {

          });
    }
  }

  /**
   * Gets the friend's user info for this catalog from the cache, loading it if absent, then hands
   * it to the UserInfo overload. A load failure only shows the add-failed toast.
   */
  public void addContact(@NonNull  final HttpAPI.HttpAPIShortcuts http,
      String catalogId) {

    UserInfoCacheManager.getInstance().getCacheOrLoadIfNotExist(ChatCatalog.catalogIdToFriendId(catalogId), new HttpAPI.Listener<UserInfo>() {
      @Override
      public void onSuccess(UserInfo result, String message) {
        addContact(http, result);
      }

      @Override
      public void onFail(int status, String message) {
        ToastUtil.showToast(SameApplication.getAppContext(), R.string.msg_fail_add_contact,
            Toast.LENGTH_SHORT);
      }
    });

  }
  public void addContact(@NonNull  final HttpAPI.HttpAPIShortcuts http,
      final UserInfo userInfo) {

    // contact_type is found by turning the user id into a catalog id and reading that catalog's
    // type.
    String type = ChatCatalog.getCatalogType(ChatCatalog.friendIdToCatalogId(userInfo.getUserId()));
    http.postEmptyDTOBlocking(":chatroom:/imcontact/add",
        HttpAPI.map("contact_id", String.valueOf(userInfo.getUserId()), "contact_type", type),
        new HttpAPI.Listener<BaseDto>() {
          @Override
          public void onSuccess(BaseDto result, String message) {
            super.onSuccess(result, message);
            String contactId = ChatCatalog.friendIdToCatalogId(userInfo.getUserId());
            ChatContact contact = ChatContact.get(contactId);
            // A contact already stored locally is kept as is, so adding twice makes no duplicate
            // row. The ADD_CONTACT event and the success toast still fire.
            if (contact == null) {
              contact = new ChatContact();
              contact.id = contactId;
              contact.user = userInfo;
              contact.createSortkeyAndSave();
            }

            ChatContactEvent event = new ChatContactEvent(ChatContactEvent.ChatContactType.ADD_CONTACT);
            event.contact_id = contact.id;
            EventBus.getDefault().post(event);
            ToastUtil.showToast(SameApplication.getAppContext(), R.string.msg_success_add_contact,
                Toast.LENGTH_SHORT);
          }

          @Override
          public void onFail(int status, String message) {
            ToastUtil.showToast(SameApplication.getAppContext(), R.string.msg_fail_add_contact,
                Toast.LENGTH_SHORT);
          }
        });
  }

  public void showEnsureDeleteContactDialog(final BaseActivity activity, final String catalogId) {

    // The dialog gets one destructive confirm button, and the trailing null entry of the button
    // array goes to DialogUtils as given.
    DialogUtils.showDialog(activity, activity.getString(R.string.tv_ensure_delete_contact), null,
        new DialogUtils.DialogButton[] {
            new DialogUtils.DialogButton() {
      @Override
      public int getStyle() {
        return STYLE_DESTRUCTIVE;
      }

      @Override
      public String getTitle() {
        return activity.getString(R.string.dialog_title_confirm_ok);
      }

      @Override
      public void onClick(Dialog dialog) {
        HttpAPI.HttpAPIShortcuts http = activity.getHttpAPIShortcuts();
        // Falls back to the application's shared HTTP helper when the activity has none, because
        // deleteContact needs a non-null one.
        if(null==http)
        {
          http= SameApplication.getInstance().mHttp;
        }
        deleteContact(http, catalogId);
      }
    }, null});
  }


  public void deleteContact(@NonNull final HttpAPI.HttpAPIShortcuts http, final String catalogId) {
    final ChatContact contact = ChatContact.get(catalogId);
    // The server request is sent only for a contact in the local table. For any other id the call
    // does nothing.
    if (contact != null) {
      long userId = ChatCatalog.catalogIdToFriendId(catalogId);
      String type = ChatCatalog.getCatalogType(catalogId);
      http.postEmptyDTOBlocking(":chatroom:/imcontact/del",
          HttpAPI.map("contact_id", String.valueOf(userId), "contact_type", type),
          new HttpAPI.Listener<BaseDto>() {
            @Override
            public void onSuccess(BaseDto result, String message) {
              super.onSuccess(result, message);
              // The local row is removed only after the server confirms, and the event carries the
              // stored contact's id.
              ChatContact.delete(contact.id);
              ChatContactEvent event =
                  new ChatContactEvent(ChatContactEvent.ChatContactType.DEL_CONTACT);
              event.contact_id = contact.id;
              EventBus.getDefault().post(event);
              ToastUtil.showToast(SameApplication.getAppContext(), R.string.msg_success_del_contact,
                  Toast.LENGTH_SHORT);
            }

            @Override
            public void onFail(int status, String message) {
              ToastUtil.showToast(SameApplication.getAppContext(), R.string.msg_fail_del_contact,
                  Toast.LENGTH_SHORT);
            }
          });
    }
  }

  /**
   * Blacklists the friend behind a catalog by posting to /hate/{userId}, where userId comes from
   * the catalog id.
   */
  public void addBlackList(final Context context,@NonNull final HttpAPI.HttpAPIShortcuts http,final String catalogId) {
    final long userId = ChatCatalog.catalogIdToFriendId(catalogId);
    String type = ChatCatalog.getCatalogType(catalogId);
    http.postEmptyDTOBlocking(String.format("/hate/%s", String.valueOf(userId)), null,
        new HttpAPI.Listener<BaseDto>() {
          @Override
          public void onSuccess(BaseDto result, String message) {
            // 修改本地数据库
            BlackListUtils.addBlackUser(context, userId);

            // On success the conversation and the contact are removed too. deleteContact uses the
            // application's HTTP helper, does nothing if no local contact exists, and on its own
            // success sends a DEL_CONTACT event and toast.
            deleteCatalog(catalogId);
            deleteContact(SameApplication.getInstance().mHttp,catalogId);

            ChatContactEvent event =
                    new ChatContactEvent(ChatContactEvent.ChatContactType.BLACK_CONTACT);
            event.contact_id = catalogId;
            EventBus.getDefault().post(event);

            // Shows the server's message when there is one, else a local default. onFail applies
            // the same rule before passing on to the base listener.
            if(TextUtils.isEmpty(message)){
              message = context.getString(R.string.black_user_success);
            }
            ToastUtil.showToast(context, message, Toast.LENGTH_SHORT);
          }


          @Override
          public void onFail(int status, String message) {
            super.onFail(status,
                    TextUtils.isEmpty(message) ? context.getString(R.string.black_user_failed) : message);
          }
        });
  }

  public void syncContact(AbstractThreadProcessor.ProcessListener processListener) {
    LogUtils.d(TAG, "syncContact");
    // Every caller shares the one processor built in the constructor, so isSyncing reflects
    // whichever run it holds.
    mSyncProcessor.process(processListener);

  }

  public void updateContactUser(UserInfo userInfo) {
    // Skips a null user or a non-positive id. Only a contact already stored for this user is
    // updated, has its sort key rebuilt and saved, and gets an UPDATE_CONTACT_USER event.
    if(userInfo == null || userInfo.getUserId() <= 0){
      return;
    }
    String catelogId = ChatCatalog.getCatalogId(userInfo.getUserId(), false);
    ChatContact contact = ChatContact.get(catelogId);
    if(contact != null){
      contact.setUserInfo(userInfo);
      contact.createSortkeyAndSave();

      ChatContactEvent event =
        new ChatContactEvent(ChatContactEvent.ChatContactType.UPDATE_CONTACT_USER);
      event.contact_id = contact.id;
      EventBus.getDefault().post(event);
    }

  }

  /**
   * Finds contacts whose user info still needs loading, turns each catalog id back into a friend
   * id and asks the user cache to load them all in one batch. The HashSet drops repeats, so two
   * contacts that map to user 42 give one entry.
   */
  public void fixUserInfo() {
    // fix contact null userinfo
    List<ChatContact> needUserContacts = ChatContact.getNeedLoadUserContacts();
    if (needUserContacts != null && needUserContacts.size() > 0) {
      Set<Long> loadUserIds = new HashSet<>();
      for (ChatContact contact : needUserContacts) {
        loadUserIds.add(ChatCatalog.catalogIdToFriendId(contact.id));
      }
      UserInfoCacheManager.getInstance().loadUsers(loadUserIds);
    } else {
      LogUtils.d(TAG, "contact perfect");
    }
  }

  public boolean isSyncing()
  {
    return mSyncProcessor.isProcessing();
  }
}
