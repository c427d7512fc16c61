/*
 * Covers the contact picker that a share opens, its search screen, and deleting and blocking
 * contacts. contacts() builds the picker in choose mode, and listed reads the texts of its list.
 * longPressLast long-presses the bottom row and taps a dialog button chosen by string resource.
 * Contacts come from the backend after log-in, so each check polls with ChatRun.until.
 */
package com.nortarix.android.chat;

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
import com.nortarix.android.activity.ContactActivity;
import com.nortarix.android.activity.SearchContactActivity;

import stubs.Backend;
import stubs.ChatRoutes;

/** Contacts synced, listed, searched, added, deleted and blocked. */
@RunWith(RobolectricTestRunner.class)
public class ChatContactTest {

    /** The contact picker, as a share opens it. */
    private static Activity contacts() {
        // The picker is built from the same intent that ContactActivity.prepareIntent gives a
        // caller, in TYPE_CHOOSE mode.
        Intent in = ContactActivity.prepareIntent(RuntimeEnvironment.getApplication(), ContactActivity.TYPE_CHOOSE, false);
        return Robolectric.buildActivity(ContactActivity.class, in).setup().get();
    }

    private static List<String> listed(Activity contacts) {
        return ChatRun.texts(contacts.findViewById(R.id.contact_lv));
    }

    /** A long press on the last contact, then the dialog's button of that text. */
    private static void longPressLast(Activity contacts, int button) {
        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        // The long press passes a null view, so the listener must find the row from the position
        // alone, here getCount() − 1.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, lv.getCount() - 1, 0);
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), contacts.getString(button));
    }

    @Test
    public void contactsSyncedAtLogInAreListedAndFound() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        ChatRoutes.contact(me, b.addUser("Lucy", "+86-13800000002", null, "secret"));
        ChatRoutes.contact(me, b.addUser("Bob", "+86-13800000003", null, "secret"));
        ChatRun.login(b, me);

        Activity contacts = contacts();
        // Needs both contacts listed, with the one named Bob above Lucy. If Lucy is missing,
        // indexOf returns −1 and no index of Bob (0 or more) can be below it. If Bob is missing,
        // the first test fails. The condition is re-read on each poll.
        assertTrue(ChatRun.until(() -> listed(contacts).indexOf("Bob") >= 0 && listed(contacts).indexOf("Bob") < listed(contacts).indexOf("Lucy")));

        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        // Row 0 of the picker opens the search for a result. The test builds SearchContactActivity
        // from the captured intent itself, because Robolectric does not launch it.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        Intent search = shadowOf(contacts).getNextStartedActivityForResult().intent;
        Activity searching = Robolectric.buildActivity(SearchContactActivity.class, search).setup().get();
        ((SearchContactActivity) searching).getBaseEditText().setText("lu");
        List<String> found = ChatRun.texts(searching.findViewById(R.id.user_lv));
        // The found list is the assertion message, so a failure prints what the search showed. The
        // lower-case query "lu" must show the contact named Lucy and must not show the one named
        // Bob.
        assertTrue(found.toString(), found.contains("Lucy") && !found.contains("Bob"));
    }

    @Test
    public void addedInTheChatThenDeleted() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        Activity chat = ChatMessageTest.openChat(friend);
        // The chat is given 500 ms to finish loading before its add-contact button is tapped.
        ChatRun.settle(500);

        chat.findViewById(R.id.chat_top_add_contact_ll).performClick();
        // The add-contact container going GONE is taken as the sign that the add went through.
        assertTrue(ChatRun.until(() -> chat.findViewById(R.id.chat_top_fragment_container).getVisibility() == View.GONE));

        Activity contacts = contacts();
        assertTrue(ChatRun.until(() -> listed(contacts).contains("小红")));
        longPressLast(contacts, R.string.delete_contact);
        // Deleting asks for a second confirmation, so a button in the newest dialog is tapped too.
        ChatRun.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), contacts.getString(R.string.dialog_title_confirm_ok));

        assertTrue(ChatRun.until(() -> !listed(contacts).contains("小红")));
        // The backend must have recorded /imcontact/del with contact_id equal to the friend's id
        // as a string.
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imcontact/del") && String.valueOf(friend.id).equals(c.param("contact_id"))));
    }

    @Test
    public void blockingAContactRemovesIt() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.contact(me, friend);
        ChatRun.login(b, me);
        Activity contacts = contacts();
        assertTrue(ChatRun.until(() -> listed(contacts).contains("小红")));

        longPressLast(contacts, R.string.blacklist);

        assertTrue(ChatRun.until(() -> !listed(contacts).contains("小红")));
        // Besides the contact leaving the list, ChatRoutes must now hold the block on the server
        // side.
        assertTrue(ChatRoutes.blocked(me, friend));
    }
}
