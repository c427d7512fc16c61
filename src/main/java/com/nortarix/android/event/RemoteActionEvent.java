/*
 * Event object that carries one RemoteActionDto in its public mData field, null until set.
 */
package com.nortarix.android.event;

import com.nortarix.android.bean.RemoteActionDto;

public class RemoteActionEvent {

    public RemoteActionDto mData = null;
}
