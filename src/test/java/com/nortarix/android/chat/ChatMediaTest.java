/*
 * Checks sending a picture and sharing a post in a private chat. For the picture, the test answers
 * the chat's image-pick request with a real PNG file. For the share, it drives ShareApi's contact
 * pick by hand: it builds the picker, taps a contact, and hands the picker's result back to the
 * home activity. Both tests poll the local ChatMessage store until a single message of the
 * expected type shows as sent. They then look in the backend's recorded calls for the upload or
 * the message payload.
 */
package com.nortarix.android.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ContactActivity;
import com.nortarix.android.activity.NewHomepageActivity;
import com.nortarix.android.bean.ChannelSenseDto;
import com.nortarix.android.db.ChatContact;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.service.socket.MsgType;
import com.nortarix.android.utils.ShareApi;

import stubs.Backend;
import stubs.ChatRoutes;

/** Pictures, stickers and shares sent in a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {

    @Test
    public void aPickedPictureIsUploadedAndSent() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRun.login(b, me);
        Activity chat = ChatMessageTest.openChat(friend);

        chat.findViewById(R.id.chat_pic_tv).performClick();
        // The picture button starts a pick activity for a result. The intent is kept so the reply
        // can be matched to it.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A real 40×30 red PNG is written to the cache directory, so the upload has an actual file
        // to read.
        Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The reply copies the original pick intent's extras and adds image_uri with the file's
        // absolute path, returned with RESULT_OK.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtras(pick).putExtra("image_uri", photo.getAbsolutePath()));

        assertTrue(ChatRun.until(() -> {
            List<ChatMessage> sent = ChatMessage.getAll(false, me.id, friend.id);
            return sent.size() == 1 && sent.get(0).type == MsgType.TYPE_MSG_PIC && sent.get(0).status == ChatMessage.MSG_SENT_SUCCESS;
        }));
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/v2/")));
        // The send body is JSON with escaped slashes, so "\/files\/" in it shows the uploaded
        // file's path went into the message.
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imuser/sendPmsg") && c.body.contains("\\/files\\/")));
    }

    @Test
    public void aPostSharedToAContactIsSentToThem() throws Exception {
        Backend b = AppRun.backend();
        Backend.User me = b.addUser("小明", "+86-13800000001", null, "secret");
        Backend.User friend = b.addUser("小红", "+86-13800000002", null, "secret");
        ChatRoutes.contact(me, friend);
        ChatRun.login(b, me);
        // Waits until the contact has synced into the local ChatContact table under the key "P:"
        // plus its id. This has to happen before the picker can list it.
        assertTrue(ChatRun.until(() -> ChatContact.exists("P:" + friend.id)));
        Activity home = Robolectric.buildActivity(NewHomepageActivity.class).setup().get();
        ChannelSenseDto sense = new ChannelSenseDto();
        sense.id = "7001";
        sense.txt = "今天的晚霞";

        ShareApi.shareSenseToCatalog(home, sense);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        Activity contacts = Robolectric.buildActivity(ContactActivity.class, pick.intent).setup().get();
        ListView lv = (ListView) contacts.findViewById(R.id.contact_lv);
        // Taps the bottom row with a null view. The picker records its result code and intent, and
        // the next line forwards them to the home activity as Android would.
        lv.performItemClick(null, lv.getCount() - 1, 0);
        shadowOf(home).receiveResult(pick.intent, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
        // The share ends on a dialog whose send button must be tapped before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).performClick();

        assertTrue(ChatRun.until(() -> {
            List<ChatMessage> sent = ChatMessage.getAll(false, me.id, friend.id);
            return sent.size() == 1 && sent.get(0).type == MsgType.TYPE_MSG_SHARE_SENSE && sent.get(0).status == ChatMessage.MSG_SENT_SUCCESS;
        }));
        // The sense id was set as the string "7001", but the payload must carry it as the JSON
        // number 7001.
        assertTrue(b.calls.stream().anyMatch(c -> c.path.equals("/imuser/sendPmsg") && c.body.contains("\"sense_id\":7001")));
    }
}
