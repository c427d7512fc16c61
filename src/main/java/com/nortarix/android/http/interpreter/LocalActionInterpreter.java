/*
 * Turns the local action configured on a channel into a LocalActionDto with channel text filled
 * in, and decides whether it may be shown. interpreter takes channel.config.actions and fills
 * placeholders. checkAppearceCount tests only the display cap. checkLoaclAction runs the full gate
 * chain (trigger name, id, cap, asynchronous ConditionChecker) and reports the outcome to a
 * listener. handerAction runs the same chain and, on success, dispatches the action and bumps its
 * stored count. Callers share one lazily created instance, its checker cache and the counts kept
 * by LocalActionsHelper.
 */
package com.nortarix.android.http.interpreter;

import android.text.TextUtils;

import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.LocalActionDto;
import com.nortarix.android.bean.RemoteActionDto;
import com.nortarix.android.event.RemoteActionEvent;
import com.nortarix.android.utils.LocalActionsHelper;
import com.nortarix.android.utils.LogUtils;

import java.util.HashMap;

public class LocalActionInterpreter {

    private static final String TAG = "LocalActionInterpreter";

    public static final String ON_OPEN_CHANNEL = "open_channel";

    public static final String HOLDER_CHANNEL_DESCRIPTION = "{channel_description}";
    public static final String HOLDER_CHANNEL_NAME = "{channel_name}";

    private HashMap<String, ConditionChecker> mCachedConditions = new HashMap<String, ConditionChecker>();

    private static LocalActionInterpreter sInstance = null;
    /**
     * Creates the single instance on first call; the private constructor leaves this as the only
     * way to obtain one.
     */
    public static LocalActionInterpreter getInstance() {
        if (sInstance == null){
            sInstance = new LocalActionInterpreter();
        }
        return sInstance;
    }

    private LocalActionInterpreter(){

    }
    
    /**
     * Returns the channel's own config.actions object, not a copy, after placeholder substitution
     * has changed it in place; returns null if the channel, config or actions is missing.
     */
    public LocalActionDto interpreter(ChannelDetailDto channelDto){
        LocalActionDto actionDto = null;
        if (channelDto != null
                && channelDto.config != null
                && channelDto.config.actions != null){
            actionDto = channelDto.config.actions;
            placeHolderReplace(channelDto, actionDto);
        }
        return actionDto;
    }

    /**
     * Resolves the action from the channel first and then runs the dispatching overload; a null
     * channel is only logged.
     */
    public void handerAction(ChannelDetailDto channelDetailDto, String on){
        if (channelDetailDto != null){
            final LocalActionDto actionDto = interpreter(channelDetailDto);
            handerAction(channelDetailDto, actionDto, on);
        }else {
            LogUtils.d(TAG, "channelDetailDto = null");
        }
    }

    /**
     * A negative appearance_count means unlimited. Otherwise, with a cap of 3 and 2 recorded
     * appearances, 2 < 3 gives true, and at 3 appearances it gives false. An empty id always
     * yields false, and no conditions are run.
     */
    public boolean checkAppearceCount(ChannelDetailDto channelDetailDto, LocalActionDto actionDto){
        boolean isCanAppearce = false;
        if (actionDto != null && channelDetailDto != null) {
            placeHolderReplace(channelDetailDto, actionDto);
            if (!TextUtils.isEmpty(actionDto.getId())){
                if (actionDto.appearance_count < 0 ||
                        LocalActionsHelper.getAppearanceCount(actionDto.getId()) < actionDto.appearance_count){
                    isCanAppearce = true;
                }else {
                    LogUtils.d(TAG, "actions has over getAppearanceCount");
                }
            }

        }

        return isCanAppearce;
    }

    /**
     * Checks the same gates as handerAction but only reports the outcome to listener instead of
     * dispatching. Here an empty on string in the action matches any nowOn, whereas handerAction
     * treats only null as a wildcard.
     */
    public void checkLoaclAction(final ChannelDetailDto channelDetailDto, final LocalActionDto actionDto,
                                 String nowOn, final ActionCheckListener listener){
        if (actionDto != null && channelDetailDto != null) {
            placeHolderReplace(channelDetailDto, actionDto);
            // step 1: check on status
            if (TextUtils.isEmpty(actionDto.on) || actionDto.on.equals(nowOn)) {
                // check id
                if (!TextUtils.isEmpty(actionDto.getId())){

                    // step 2: check appearance count
                    if (actionDto.appearance_count < 0 ||
                            LocalActionsHelper.getAppearanceCount(actionDto.getId()) < actionDto.appearance_count){
                        // step 3: check conditions
                        if (actionDto.conditions != null){
                            // A checker cached under this action id is reused; otherwise a new one
                            // is built from the channel id and the action.
                            ConditionChecker checker = null;
                            if (mCachedConditions.containsKey(actionDto.getId())){
                                checker = mCachedConditions.get(actionDto.getId());
                            }else {
                                checker = new ConditionChecker(channelDetailDto.getId(), actionDto);
                            }
                            // The result arrives later through the callback, so listener may be
                            // invoked after this method has returned.
                            checker.startCheckAsync(new ConditionChecker.CheckFinishCallback() {
                                @Override
                                public void onCheckFinish(int result, final LocalActionDto actionDto, HashMap<String, Object> cacheParams) {
                                   if (listener != null){
                                       // Only a result of VALUE_TRUE counts as passed; any other
                                       // value is reported as false.
                                       listener.onCheckFinish(result == ConditionChecker.VALUE_TRUE, actionDto);
                                   }
                                }
                            });
                        }
                    }else {
                        LogUtils.d(TAG, "actions has over getAppearanceCount");
                        if (listener != null){
                            listener.onCheckFinish(false, actionDto);
                        }
                    }
                }else {
                    if (listener != null){
                        listener.onCheckFinish(false, actionDto);
                    }
                }
            }else {
                if (listener != null){
                    listener.onCheckFinish(false, actionDto);
                }
            }
        }

    }
            
    /**
     * Gates run in order: trigger name, non-empty id, display cap, then conditions. Only a
     * VALUE_TRUE condition result fires the action. Unlike the other overload, it does not fill
     * placeholders itself.
     */
    public void handerAction(ChannelDetailDto channelDetailDto, final LocalActionDto actionDto, String on){

        if (actionDto != null) {
            // step 1: check on status
            if (actionDto.on == null || actionDto.on.equals(on)) {
                // check id
                if (!TextUtils.isEmpty(actionDto.getId())){

                    // step 2: check appearance count
                    if (actionDto.appearance_count < 0 ||
                            LocalActionsHelper.getAppearanceCount(actionDto.getId()) < actionDto.appearance_count){
                        // step 3: check conditions
                        if (actionDto.conditions != null){
                            ConditionChecker checker = null;
                            if (mCachedConditions.containsKey(actionDto.getId())){
                                checker = mCachedConditions.get(actionDto.getId());
                            }else {
                                checker = new ConditionChecker(channelDetailDto.getId(), actionDto);
                            }
                            checker.startCheckAsync(new ConditionChecker.CheckFinishCallback() {
                                @Override
                                public void onCheckFinish(int result, final LocalActionDto actionDto, HashMap<String, Object> cacheParams) {
                                    // Any other result drops the action without counting it.
                                    if (result == ConditionChecker.VALUE_TRUE){
                                        // send action event
                                        RemoteActionEvent event = new RemoteActionEvent();
                                        event.mData = actionDto;
                                        // Wrapping the local action in a RemoteActionEvent routes
                                        // it through the same handleRemoveActionEvent path used
                                        // for remote actions.
                                        SameApplication.sameApp.mActionInterpreter.handleRemoveActionEvent(event);
                                        // The count rises only after dispatch, so each successful
                                        // firing moves the action one step closer to its
                                        // appearance_count cap.
                                        LocalActionsHelper.addAppearanceCount(actionDto.getId(), 1);
                                    }
                                }
                            });
                        }
                    }else {
                        LogUtils.d(TAG, "actions has over getAppearanceCount");
                    }
                }
            }
        }
    }

    /**
     * Edits body text, body title and each option title in place on the shared action object. Once
     * a placeholder is replaced the field no longer matches, so repeat calls leave it unchanged.
     */
    private void placeHolderReplace(ChannelDetailDto channelDto,LocalActionDto actionDto){
        if (actionDto.body != null){
            actionDto.body.text = stringReplace(actionDto.body.text, channelDto);
            actionDto.body.title = stringReplace(actionDto.body.title, channelDto);
        }

        if (actionDto.options != null && actionDto.options.size() > 0){
            for (RemoteActionDto.ActionOptionDto optionDto : actionDto.options){
                optionDto.title = stringReplace(optionDto.title, channelDto);
            }
        }
    }

    /**
     * Replaces only when the whole field equals a placeholder: a title of exactly {channel_name}
     * becomes the channel name, but "Join {channel_name}" is returned untouched. Null input is
     * returned as is.
     */
    private String stringReplace(String target, ChannelDetailDto channelDto){
        String res = target;
        if (HOLDER_CHANNEL_DESCRIPTION.equals(target)){
            res = channelDto.getDescription();
        } else if (HOLDER_CHANNEL_NAME.equals(target)){
            res = channelDto.getName();
        }
        return res;
    }

    /**
     * valid is true only when every gate, including the asynchronous condition check, passed.
     */
    public interface ActionCheckListener{
        void onCheckFinish(boolean valid, LocalActionDto actionDto);
    }

}
