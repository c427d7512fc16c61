/*
 * Checks that a sticker received in a chat can be collected. The test seeds the stub backend with
 * two users and a sticker, then saves the friend's sticker message locally. It opens the chat with
 * that friend, long-presses the sticker view and clicks the collect entry in the dialog. It then
 * expects the chat screen and the backend's collected list to hold exactly that sticker id.
 */
package com.nortarix.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.bean.ChatMsgSticker;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.service.socket.MsgType;

import stubs.Backend;
import stubs.PayRoutes;

/** Collecting a sticker a friend sent in a chat. */
@RunWith(RobolectricTestRunner.class)
public class StickerTest {

    @Test
    public void collectAStickerFromAChat() throws Exception {
        Backend.User me = PayRun.login("小明");
        Backend.User friend = Backend.get().addUser("小红", null, "hong@example.com", "secret");
        // The sticker's file URL is reused below as the message thumbnail, so both point at one
        // file the stub backend holds.
        long stickerId = PayRoutes.addSticker(friend, Backend.get().url() + "/files/sticker_w120_h80");
        // the friend's sticker message, as the chat service stores it when it arrives
        ChatMessage msg = new ChatMessage();
        msg.media = new ChatMsgMediaNew();
        msg.media.txt = "";
        msg.media.sticker = new ChatMsgSticker();
        msg.media.sticker.setId(stickerId);
        msg.media.sticker.setThumb(Backend.get().url() + "/files/sticker_w120_h80");
        msg.type = MsgType.TYPE_MSG_STICKER;
        msg.setMid(1L);
        msg.fuid = friend.id;
        msg.tuid = me.id;
        msg.time = System.currentTimeMillis() / 1000;
        msg.initCatalogId();
        msg.save();

        ChatMsgActivity chat = Robolectric.buildActivity(ChatMsgActivity.class,
                ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), friend.id, false, friend.username, null)).setup().get();
        PayRun.answered("/user/" + me.id + "/stickers");
        chat.findViewById(R.id.chat_msg_fiv).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sticker_collect_same).performClick();
        // alreadyCollectSticker takes the id as a String, hence String.valueOf on the long id,
        // both in the wait and in the assertion that repeats it.
        PayRun.settleUntil(() -> chat.alreadyCollectSticker(String.valueOf(stickerId)));
        assertTrue(chat.alreadyCollectSticker(String.valueOf(stickerId)));
        // A singleton list fails if the sticker was recorded twice or if any other sticker was
        // added.
        assertEquals(Collections.singletonList(stickerId), PayRoutes.collected(me));
    }
}
