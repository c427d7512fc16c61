/*
 * Shows the contact book and either opens a chat or returns a chosen contact. Contacts are loaded
 * from ChatContact ordered by sort_key, with "#" keys moved to the end, and passed to
 * ContactAdapter together with the stick ids, which take the first list positions. Taps on those
 * first rows start search, the official-account chooser or the phone contact picker, and their
 * replies come back through onActivityResult to doneWithUser or doneWithMobile. In choose mode
 * these copy the launch extras, add the chosen contact, set RESULT_OK and finish; in normal mode a
 * user is opened in ChatMsgActivity. Contact events from EventBus reload the list.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.nortarix.android.R;
import com.nortarix.android.adapter.ContactAdapter;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.service.socket.ChatContactEvent;
import com.nortarix.android.service.socket.ChatContactManager;
import com.nortarix.android.utils.ContactUtils;
import com.nortarix.android.utils.DialogUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.widget.SideBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录：按 sort_key 排序的联系人和右边的字母索引，顶上是搜索、官方账号和（可选的）手机通讯录。
 * 选择模式（type 1）下选中的人通过 user_id、is_group、user_name、user_avatar 返回，
 * 手机联系人通过 is_mobile、contact_uri 返回；启动时带的其他参数（sense_*、channel_id、jsResponseDto）原样带回。
 * 普通模式下点联系人打开聊天
 */
public class ContactActivity extends BaseActivity {
    private static final String TAG = ContactActivity.class.getSimpleName();

    /**
     * Intent extra keys read by onParseIntent; the type is TYPE_NORMAL or TYPE_CHOOSE.
     */
    public static final String KEY_TYPE = "contact_activity_type";
    public static final String KEY_CHOOSE_MOBILE = "choose_mobile";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_CHOOSE = 1;

    // 置顶的行，对应 ContactAdapter 的 stick id
    private static final int STICK_SEARCH = 0;
    private static final int STICK_OFFICIAL_ACCOUNT = 1;
    private static final int STICK_MOBILE_CONTACTS = 2;

    /**
     * Request codes that onActivityResult uses to tell replies apart.
     */
    private static final int REQUEST_SEARCH = 1;
    private static final int REQUEST_OFFICIAL_ACCOUNT = 2;
    private static final int REQUEST_MOBILE_CONTACT = 11;

    private int mType = TYPE_NORMAL;
    private boolean mChooseMobile = false;
    /**
     * Its length is the number of rows that come before the first contact.
     */
    private int[] mStickIds;
    private ListView mContactLv;
    private ContactAdapter mAdapter;

    public static Intent prepareIntent(Context context, int type, boolean chooseMobile) {
        return new Intent(context, ContactActivity.class)
                .putExtra(KEY_TYPE, type)
                .putExtra(KEY_CHOOSE_MOBILE, chooseMobile);
    }

    public static void startForResult(Activity activity, int requestCode, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 长按联系人：删除好友、加入黑名单（聊天室联系人只能删除）
     */
    public static void showLongClickContactDialog(final ChatContact contact, final BaseActivity activity) {
        // Delete is always offered, blacklist only for non-group contacts, and cancel comes last.
        List<DialogUtils.DialogButton> buttons = new ArrayList<>();
        buttons.add(new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return activity.getString(R.string.delete_contact);
            }

            @Override
            public void onClick(Dialog dialog) {
                // Deletion first asks for confirmation, keyed by the contact's id.
                ChatContactManager.getInstance().showEnsureDeleteContactDialog(activity, contact.id);
            }
        });
        if (contact.group == null) {
            buttons.add(new DialogUtils.DialogButton() {
                @Override
                public String getTitle() {
                    return activity.getString(R.string.blacklist);
                }

                @Override
                public int getStyle() {
                    return STYLE_DESTRUCTIVE;
                }

                @Override
                public void onClick(Dialog dialog) {
                    ChatContactManager.getInstance().addBlackList(activity, activity.getHttpAPIShortcuts(), contact.id);
                }
            });
        }
        buttons.add(new DialogUtils.DialogButton() {
            @Override
            public String getTitle() {
                return activity.getString(R.string.tv_cancel);
            }

            @Override
            public void onClick(Dialog dialog) {
            }
        });
        // Theme 0 is passed here, unlike the chatroom menu's black theme.
        DialogUtils.createMenuDialog(activity, 0, true, true,
                buttons.toArray(new DialogUtils.DialogButton[buttons.size()])).show();
    }

    @Override
    protected void onParseIntent() {
        // Missing extras fall back to normal mode without the phone contacts row.
        mType = getIntent().getIntExtra(KEY_TYPE, TYPE_NORMAL);
        mChooseMobile = getIntent().getBooleanExtra(KEY_CHOOSE_MOBILE, false);
    }

    @Override
    protected String getBaseTitle() {
        return getString(mType == TYPE_CHOOSE ? R.string.tv_choose_contact : R.string.contact);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        initUI();
        // The list is loaded before registering, and each relevant contact event reloads it
        // afterward.
        loadContacts();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    private void initUI() {
        // Choosing a phone contact adds a third stick row, which moves the first contact from
        // position 2 to position 3.
        mStickIds = mChooseMobile
                ? new int[]{STICK_SEARCH, STICK_OFFICIAL_ACCOUNT, STICK_MOBILE_CONTACTS}
                : new int[]{STICK_SEARCH, STICK_OFFICIAL_ACCOUNT};
        mContactLv = (ListView) findViewById(R.id.contact_lv);
        mAdapter = new ContactAdapter(this);
        mContactLv.setAdapter(mAdapter);
        mContactLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw list position goes to the adapter, in the same index space as the stick
                // rows.
                if (position < mStickIds.length) {
                    onStickClick(mStickIds[position]);
                } else {
                    onContactChosen(mAdapter.getItem(position));
                }
            }
        });
        mContactLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mStickIds.length) {
                    // Returning false for stick rows leaves the long press unconsumed and shows no
                    // menu.
                    return false;
                }
                showLongClickContactDialog(mAdapter.getItem(position), ContactActivity.this);
                return true;
            }
        });

        SideBar sideBar = (SideBar) findViewById(R.id.contact_sidebar);
        sideBar.setDialogView((FrameLayout) findViewById(R.id.contact_sidebar_dialog_fl));
        sideBar.setOnTouchingChangedListener(new SideBar.OnTouchingChangedListener() {
            @Override
            public void onTouchingChanged(String s) {
                // "*" 是置顶行所在的分区，也就是回到顶部
                int position = mAdapter.getPositionForSection(s.charAt(0));
                // A negative position means the section was not found, and the list is not moved.
                if (position >= 0) {
                    mContactLv.setSelection(position);
                }
            }
        });
    }

    /**
     * 按 sort_key 排序，"#" 开头（非字母）的放在最后，和索引栏的顺序一致
     */
    private void loadContacts() {
        List<ChatContact> contacts = new Select().from(ChatContact.class).orderBy("sort_key").execute();
        List<ChatContact> letters = new ArrayList<>();
        List<ChatContact> others = new ArrayList<>();
        // Example: keys "a", "#1", "b" end up as a, b, #1; a null sort_key counts as a letter and
        // keeps its query order.
        for (ChatContact contact : contacts) {
            if (contact.sort_key != null && contact.sort_key.startsWith("#")) {
                others.add(contact);
            } else {
                letters.add(contact);
            }
        }
        letters.addAll(others);
        LogUtils.d(TAG, "loadContacts:" + letters.size());
        mAdapter.setContacts(letters, mStickIds);
    }

    public void onEventMainThread(ChatContactEvent event) {
        // Any event that changes the contact set or a contact's user reloads the whole list; other
        // types are ignored.
        switch (event.type) {
            case SYNC_SUCCESED:
            case ADD_CONTACT:
            case DEL_CONTACT:
            case BLACK_CONTACT:
            case UPDATE_CONTACT_USER:
                loadContacts();
                break;
            default:
                break;
        }
    }

    private void onStickClick(int stickId) {
        switch (stickId) {
            case STICK_SEARCH:
                startActivityForResult(new Intent(this, SearchContactActivity.class), REQUEST_SEARCH);
                break;
            case STICK_OFFICIAL_ACCOUNT:
                ChooseSpecialContactActivity.startForResult(this, REQUEST_OFFICIAL_ACCOUNT,
                        ChooseSpecialContactActivity.prepareIntent(this,
                                ChooseSpecialContactActivity.CHOOSE_TYPE_SYSTEM_ACCOUNT, false, new ArrayList<UserInfo>()));
                break;
            case STICK_MOBILE_CONTACTS:
                ContactUtils.requestContactForResult(this, REQUEST_MOBILE_CONTACT);
                break;
            default:
                break;
        }
    }

    private void onContactChosen(ChatContact contact) {
        // A search reply whose id matches no stored contact ends here without a result.
        if (contact == null) {
            return;
        }
        // A contact with a group is returned as a group even if it also carries a user.
        if (contact.group != null) {
            doneWithUser(contact.group.id, true, contact.group.name, contact.group.avatar);
        } else if (contact.user != null) {
            doneWithUser(contact.user.getUserId(), false, contact.user.getUsername(), contact.user.getAvatar());
        }
    }

    private void doneWithUser(long userId, boolean isGroup, String name, String avatar) {
        if (mType == TYPE_CHOOSE) {
            // All launch extras (type, sense_*, channel_id, jsResponseDto) are copied first, then
            // the four contact keys are added.
            Intent result = new Intent().putExtras(getIntent());
            result.putExtra("user_id", userId);
            result.putExtra("is_group", isGroup);
            result.putExtra("user_name", name);
            result.putExtra("user_avatar", avatar);
            setResult(RESULT_OK, result);
            finish();
        } else {
            // In normal mode the chat opens and this page stays open.
            ChatMsgActivity.start(this, userId, isGroup, name, avatar);
        }
    }

    private void doneWithMobile(Uri contactUri) {
        // The phone contact is returned as its content Uri together with the launch extras.
        Intent result = new Intent().putExtras(getIntent());
        result.putExtra("is_mobile", true);
        result.putExtra("contact_uri", contactUri);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and replies without data are ignored in every mode.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_SEARCH:
                // The search page returns the chosen contact's id as a String, which is then
                // looked up in the local table.
                onContactChosen(ChatContact.get(data.getStringExtra("contact_id")));
                break;
            case REQUEST_OFFICIAL_ACCOUNT:
                // The official-account reply carries the same four keys; a missing user_id reads
                // as 0.
                doneWithUser(data.getLongExtra("user_id", 0L), data.getBooleanExtra("is_group", false),
                        data.getStringExtra("user_name"), data.getStringExtra("user_avatar"));
                break;
            case REQUEST_MOBILE_CONTACT:
                // The picker's Uri is passed on unchanged.
                doneWithMobile(data.getData());
                break;
            default:
                break;
        }
    }
}
