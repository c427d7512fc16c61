package com.nortarix.android.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import com.google.gson.Gson;
import com.nortarix.android.AppRun;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.LoginUserDto;
import com.nortarix.android.service.socket.ChatService;

import stubs.Backend;

/** Runs the chat service as the system would: each startService intent goes to the one ChatService. */
final class ChatRun {

    private static ServiceController<ChatService> sService;
    private static int sStartId;

    private ChatRun() {
    }

    /** Logs the user in as the log-in screens do (SameApplication.doLogin), which starts the chat service. */
    static void login(Backend b, Backend.User user) {
        LoginUserDto dto = new Gson().fromJson(b.userJson(user, true), LoginUserDto.class);
        SameApplication.sameApp.doLogin(user.token, dto);
    }

    /** AppRun.settle, handing the service the commands sent meanwhile. */
    static void settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            deliver();
            AppRun.settle(100);
        }
        deliver();
    }

    private static void deliver() {
        Intent in;
        while ((in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!ChatService.class.getName().equals(in.getComponent().getClassName())) {
                continue;
            }
            if (sService == null) {
                sService = Robolectric.buildService(ChatService.class, in).create();
            }
            sService.get().onStartCommand(in, 0, ++sStartId);
            if ("StopService".equals(in.getStringExtra("cmd"))) {
                sService.destroy();
                sService = null;
            }
        }
    }
}
