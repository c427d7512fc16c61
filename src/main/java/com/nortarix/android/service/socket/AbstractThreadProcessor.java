/*
 * Runs one job at a time on a dedicated HandlerThread. process() creates the thread if needed,
 * sets the busy flag and calls the subclass's start(). The subclass drives work through
 * sendMessage(), whose messages arrive in processMessage() on that thread. endProcess() drops
 * pending messages, quits the thread, clears the flag and calls end(). While the flag is set,
 * further process() calls do nothing.
 */
package com.nortarix.android.service.socket;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public abstract class AbstractThreadProcessor {
  private HandlerThread mThread;
  private Handler mHandler;
  private String mThreadName;
  private boolean isProcessing = false;
  protected ProcessListener mListener;

  public AbstractThreadProcessor() {
    mThreadName = String.valueOf(System.currentTimeMillis());
  }

  public AbstractThreadProcessor(String threadName) {
    mThreadName = threadName;
  }

  public boolean isProcessing() {
    return isProcessing;
  }

  public synchronized void process(ProcessListener listener) {
    if (isProcessing())
      return;
    // endProcess nulls the thread, so each new run after a finished one gets a fresh thread and
    // handler.
    if (mThread == null || !mThread.isAlive())
      initThread();
    // A null listener keeps whatever listener an earlier run stored.
    if (listener != null)
      mListener = listener;
    setProcessing(true);
    start();
  }

  private void initThread() {
    mThread = new HandlerThread(mThreadName);
    mThread.start();
    mHandler = new ProcessHandler(mThread.getLooper());
  }

  private void setProcessing(boolean isProcessing) {

    this.isProcessing = isProcessing;
  }

  /**
   * Works only between process and endProcess, because the handler exists only in that window.
   */
  protected void sendMessage(int what) {
    mHandler.sendMessage(mHandler.obtainMessage(what));
  }

  protected synchronized void endProcess(boolean isSuccess) {
    if (!isProcessing())
      return;
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }
    if (mThread != null) {
      mThread.quit();
      mThread = null;
    }
    setProcessing(false);
    end(isSuccess);
  }

  protected abstract void start();

  protected abstract void end(boolean isSuccess);

  protected abstract void processMessage(Message msg);

  private class ProcessHandler extends Handler {
    public ProcessHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      processMessage(msg);
    }
  }

  public interface ProcessListener {
    void onStart();

    void onEnd(boolean isSuccess);
  }
}
