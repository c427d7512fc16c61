/*
 * Queues remote action events from EventBus and interprets them one at a time against the current
 * activity. An "immediate" event runs its first option at once, while a "choices" event shows a
 * RemoteActionFragment and holds the queue until the dialog reports a click or a dismissal. Each
 * option becomes a GET or POST request, or a URL opened inside the app.
 */
package com.nortarix.android.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.app.SameUrlHandler;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.utils.GsonHelper;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.RemoteActionFragment;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import junit.framework.Assert;

public class RemoteActionInterpreter implements RemoteActionFragment.RemoteActionDialogListener {
	private static final String TAG = RemoteActionInterpreter.class.getSimpleName();
	/**
	 * Events in arrival order; the head is removed before it is interpreted, so an event that is
	 * dropped is never retried.
	 */
	private LinkedList<RemoteActionEvent> mEventQueue;
	private Context mContext;
	/**
	 * True while a choices dialog is showing; tryInterpret takes nothing from the queue until
	 * onInterpretDone clears it.
	 */
	private boolean interpreting;

	public RemoteActionInterpreter(Context context) {
		mEventQueue = new LinkedList<>();
		interpreting = false;
		mContext = context;
		// Registering makes EventBus call onEventMainThread on the main thread for each posted
		// RemoteActionEvent.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(RemoteActionEvent event) {
		mEventQueue.add(event);
		tryInterpret();
	}

	public void tryInterpret() {
		if (!interpreting && mEventQueue.size() > 0) {
			RemoteActionEvent event = mEventQueue.get(0);
			mEventQueue.remove(0);
			interpret(event);
		}
	}

	/**
	 * An empty type, no current activity, an unknown type, an immediate event without options or a
	 * choices event without a body all end here with no effect.
	 */
	void interpret(RemoteActionEvent event) {
		LogUtils.i(TAG, "interpret event");
		RemoteActionDto data = event.mData;
		Assert.assertNotNull(data);
		if(StringUtils.isEmpty(data.type)) {
			return;
		} else if(SameApplication.sameApp.getCurrentActivity() == null) {
			return;
		}

		if (data.type.equals("immediate")) {
			if (data.options != null && data.options.size() > 0) {
				RemoteActionDto.ActionOptionDto option = data.options.get(0);
				handleOption(option);
			}
		} else if (data.type.equals("choices")) {
			RemoteActionDto.ActionBodyDto body = data.body;
			if (body != null) {
				LogUtils.i(TAG, "interpret event show dialog");
				RemoteActionFragment dialog = new RemoteActionFragment();
				Gson gson = GsonHelper.getGson();
				String jsonRet;
				if (gson instanceof Gson) {
					jsonRet = NBSGsonInstrumentation.toJson(gson, data);
				} else {
					jsonRet = gson.toJson(data);
				}
				Bundle bundle = new Bundle();
				// The dialog receives the whole DTO as JSON under the "data" key, not the object
				// itself.
				bundle.putString("data", jsonRet);
				dialog.setArguments(bundle);
				Activity activity = SameApplication.sameApp.getCurrentActivity();
				dialog.show(activity.getFragmentManager(), "RemoteActionDialog");
				interpreting = true;
			}
		}
	}

	void onInterpretDone() {
		interpreting = false;
		// Each tryInterpret removes one event, and immediate ones leave interpreting false, so the
		// loop drains the queue until a choices event opens a dialog or nothing is left.
		while (!interpreting && mEventQueue.size() > 0) {
			tryInterpret();
		}
	}

	public void handleRemoveActionEvent(RemoteActionEvent event) {
		onEventMainThread(event);
	}

	@Override
	public void onClickOption(RemoteActionDto.ActionOptionDto optionDto) {
		handleOption(optionDto);
		onInterpretDone();
	}

	@Override
	public void onDismiss() {
		onInterpretDone();
	}

	private void handleOption(RemoteActionDto.ActionOptionDto option) {
		if (option == null || StringUtils.isEmpty(option.url)) {
			return;
		}
		if(StringUtils.isNotEmpty(option.method)) {
			if(option.method.equalsIgnoreCase("GET")) {
				SameApplication.getInstance().mHttp.getDTO(option.url, BaseDto.class, null);
			} else if(option.method.equalsIgnoreCase("POST")) {
				Uri uri = Uri.parse(option.url);
				Set<String> nameSet = uri.getQueryParameterNames();
				HashMap<String, String> params = new HashMap<>();
				if(nameSet != null && nameSet.size() > 0) {
					for(String name: nameSet) {
						params.put(name, uri.getQueryParameter(name));
					}
				}
				SameApplication.getInstance().mHttp.postDTOTransparent(option.url, params, BaseDto.class, null);
			}
		} else {
			SameUrlHandler.HandlerOptions urlHandlerOptions =
					new SameUrlHandler.HandlerOptions();
			urlHandlerOptions.mShouldOpenWithExternalApplication = false;
			urlHandlerOptions.mExternalUriTitle = option.title;
			SameUrlHandler.handleUrl(SameApplication.sameApp.getCurrentActivity(),
					Uri.parse(option.url), urlHandlerOptions);
		}
	}
}
