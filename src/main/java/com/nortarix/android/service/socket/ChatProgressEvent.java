/*
 * Event carrying a type, a message sequence id and a progress value, which default to -1, null and
 * -1.
 */
package com.nortarix.android.service.socket;

public class ChatProgressEvent {

  public ChatProgressEvent(int type,String seq,int process) {
    mProgress = process;
    mSeq = seq;
    mType = type;
  }

  public int mType = -1;
  public String mSeq = null;
  public int mProgress = -1;
}
