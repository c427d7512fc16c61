package com.nortarix.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.ContactActivity;
import com.nortarix.android.activity.SearchContactActivity;

import stubs.Backend;
import stubs.ChatRoutes;

/** J8: contacts synced, listed, searched, added, deleted and blocked. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactTest {

    static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return AppRun.texts(root);
    }

    private static Activity contacts() {
        Intent in = ContactActivity.prepareIntent(RuntimeEnvironment.getApplication(), 1, false);
        Activity a = Robolectric.buildActivity(ContactActivity.class, in).setup().get();
        ChatRun.settle(1000);
        return a;
    }

    @Test
    public void contactsSyncedAtLogInAreListedAndFound() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        ChatRoutes.contact(me, b.addUser("Lucy", "+86-13800000002", null, "secret"));
        ChatRoutes.contact(me, b.addUser("Bob", "+86-13800000003", null, "secret"));
        ChatRun.login(b, me);
        ChatRun.settle(2500);

        Activity contacts = contacts();
        List<String> listed = texts(contacts.findViewById(R.id.contact_lv));
        assertTrue(listed.toString(), listed.indexOf("Bob") >= 0 && listed.indexOf("Bob") < listed.indexOf("Lucy"));

        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent search = shadowOf(contacts).getNextStartedActivityForResult().intent;
        Activity searching = Robolectric.buildActivity(SearchContactActivity.class, search).setup().get();
        ((SearchContactActivity) searching).getBaseEditText().setText("lu");
        List<String> found = texts(searching.findViewById(R.id.user_lv));
        assertTrue(found.toString(), found.contains("Lucy") && !found.contains("Bob"));
    }

    @Test
    public void addedInTheChatThenDeleted() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        ChatRun.settle(2000);
        Intent in = ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), friend.id, false, friend.username, null);
        Activity chat = Robolectric.buildActivity(ChatMsgActivity.class, in).setup().get();
        ChatRun.settle(1000);

        chat.findViewById(R.id.chat_top_add_contact_ll).performClick();
        ChatRun.settle(2000);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_top_fragment_container).getVisibility());

        Activity contacts = contacts();
        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        assertTrue(texts(lv).contains("小红"));
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getCount() - 1, 0);
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), contacts.getString(R.string.delete_contact));
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), contacts.getString(R.string.dialog_title_confirm_ok));
        ChatRun.settle(1000);

        assertFalse(texts(lv).contains("小红"));
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imcontact/del") && String.valueOf(friend.id).equals(c.param("contact_id"))));
    }

    @Test
    public void blockingAContactRemovesIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.contact(me, friend);
        ChatRun.login(b, me);
        ChatRun.settle(2500);

        Activity contacts = contacts();
        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getCount() - 1, 0);
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), contacts.getString(R.string.blacklist));
        ChatRun.settle(3000);

        assertTrue(ChatRoutes.blocked(me, friend));
        assertFalse(texts(lv).contains("小红"));
    }
}
