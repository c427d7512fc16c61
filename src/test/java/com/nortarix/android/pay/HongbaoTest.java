/*
 * Covers red envelopes in a ChatMsgActivity chat, from both the sending and the receiving side. In
 * the sending test, PrepareHongbaoActivity is built from the intent the chat asked for, and its
 * result is handed back to the chat before the wallet and message list are checked. In the opening
 * test, the friend's envelope is created through the backend with post, and the chat message
 * carrying it is saved locally. The envelope is then opened from the chat, and the test checks the
 * amount shown and the receiver's balance. PayRun supplies the login and polling helpers.
 */
package com.nortarix.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortarix.android.AppRun;
import com.nortarix.android.R;
import com.nortarix.android.activity.ChatMsgActivity;
import com.nortarix.android.activity.PrepareHongbaoActivity;
import com.nortarix.android.bean.ChatMsgLinkDto;
import com.nortarix.android.bean.ChatMsgMediaNew;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.service.socket.MsgType;

import stubs.Backend;
import stubs.PayRoutes;

/** Red envelopes: sending one in a chat, opening one. */
@RunWith(RobolectricTestRunner.class)
public class HongbaoTest {

    @Test
    public void sendARedEnvelopeInAChat() throws Exception {
        Backend.User me = PayRun.login("小红");
        Backend.User friend = Backend.get().addUser("小明", null, "ming@example.com", "secret");
        // Amounts are in hundredths. A balance of 2000 is 20.00, and the 8.88 typed below becomes
        // 888, so 1112 must remain.
        PayRoutes.setBalance(me, 2000);
        Activity chat = Robolectric.buildActivity(ChatMsgActivity.class,
                ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), friend.id, false, friend.username, null)).setup().get();
        AppRun.settle(300);
        chat.findViewById(R.id.chat_hongbao_tv).performClick();
        // The prepare screen is built from this captured intent so that the same intent can be
        // passed back to receiveResult later.
        ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
        Activity prepare = Robolectric.buildActivity(PrepareHongbaoActivity.class, asked.intent).setup().get();
        ((EditText) prepare.findViewById(R.id.hongbao_amount_et)).setText("8.88");
        prepare.findViewById(R.id.hongbao_prepare_done_btn).performClick();
        PayRun.settleUntil(prepare::isFinishing);
        assertTrue(prepare.isFinishing());
        assertEquals(2000 - 888, PayRoutes.balance(me));
        // The chat only learns of the envelope once the prepare screen's result is delivered here.
        // That delivery is what lets the message appear in the list.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(prepare).getResultCode(), shadowOf(prepare).getResultIntent());
        // no words typed: the envelope carries the default blessing
        PayRun.settleUntil(() -> AppRun.texts(chat.findViewById(R.id.chat_msg_lv)).contains("恭喜发财，大吉大利"));
        assertTrue(AppRun.texts(chat.findViewById(R.id.chat_msg_lv)).contains("恭喜发财，大吉大利"));
    }

    @Test
    public void openARedEnvelopeAFriendSent() throws Exception {
        Backend.User me = PayRun.login("小明");
        Backend.User friend = Backend.get().addUser("小红", null, "hong@example.com", "secret");
        PayRoutes.setBalance(friend, 1000);
        // the friend's app: the envelope, then the message that carries it
        JsonObject sent = post(friend, "/hongbao/group", "{\"amount\":666,\"count\":1,\"remarks\":\"恭喜发财\",\"to_uid\":" + me.id + "}");
        // The uuid is read from data.hongbao.uuid in the reply. It is the value the message link
        // must carry.
        String uuid = sent.getAsJsonObject("data").getAsJsonObject("hongbao").get("uuid").getAsString();
        ChatMessage msg = new ChatMessage();
        msg.media = new ChatMsgMediaNew();
        msg.media.txt = "恭喜发财";
        // The envelope is reached only through this link, so the link's uuid has to be the one
        // just created.
        msg.media.link = new ChatMsgLinkDto("same2.0://open-hongbao?uuid=" + uuid, null, null);
        msg.type = MsgType.TYPE_MSG_HONGBAO;
        // The message gets a fixed mid, both user ids and the current time in seconds.
        // initCatalogId runs before save, so the stored row has its catalog id set.
        msg.setMid(1L);
        msg.fuid = friend.id;
        msg.tuid = me.id;
        msg.time = System.currentTimeMillis() / 1000;
        msg.initCatalogId();
        msg.save();

        Activity chat = Robolectric.buildActivity(ChatMsgActivity.class,
                ChatMsgActivity.getStartIntent(RuntimeEnvironment.getApplication(), friend.id, false, friend.username, null)).setup().get();
        AppRun.settle(300);
        chat.findViewById(R.id.link_imageview).performClick();
        // PayRun.next waits until the app asks for a new activity and then follows it, here the
        // envelope screen.
        Activity hongbao = PayRun.next();
        PayRun.settleUntil(() -> hongbao.findViewById(R.id.hongbao_unpack_iv) != null);
        hongbao.findViewById(R.id.hongbao_unpack_iv).performClick();
        PayRun.settleUntil(() -> AppRun.texts(hongbao.getWindow().getDecorView()).contains("6.66元"));
        assertTrue(AppRun.texts(hongbao.getWindow().getDecorView()).contains("6.66元"));
        // The receiver's balance must equal the full 666 of the single envelope.
        assertEquals(666, PayRoutes.balance(me));
    }

    /**
     * Sends json as a POST with the user's token in an Authorization header, then parses the reply
     * as a JSON object. If the reply has an error status, getInputStream throws and the calling
     * test fails.
     */
    static JsonObject post(Backend.User user, String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(Backend.get().url() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Token " + user.token);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // try-with-resources closes the reply stream even when parsing fails.
        try (InputStream in = conn.getInputStream()) {
            return new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
