/*
 * Builds a vote share picture once three inputs are ready: the channel icon and the vote photo,
 * each downloaded on a two-thread pool, and the channel detail, fetched through the protocol
 * object, whose times value fills the record text. Each input sets its flag and checks the other
 * two, and the check that finds all three set starts the draw task with the gathered bitmaps,
 * texts and the caller's listener. share() rebuilds the pool when the previous one has been shut
 * down, so a new pool is available for each call.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSAsyncTaskInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelDetailDto;
import com.nortarix.android.bean.ChoicesItemDto;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.ChannelDetailProtocalNew;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareWeiboVoteLongPic {
    
    /**
     * Record text drawn into the picture; stays null unless a non-null channel detail arrives, for
     * example when the channel id is null.
     */
    private String mRecordTxt;

    private String mChannelIconUrl;

    private Bitmap mChannelIconBitmap;

    private Bitmap mPhotoBitmap;

    private String mPhotoUrl; 
    private String mTitle;
    
    private String mChannelName;

    private String mChannelId;

    private List<ChoicesItemDto> mChoicesList;

    private int mMyChoice;

    private int mTotal;

    /**
     * The 640 default never survives, because the constructor always assigns the caller's width.
     */
    private int mWidth = 640;

    private ChannelDetailProtocalNew mChannelDetailProtocal;

    private ChannelDetailDto mChannelDetail = null;

    private Context mContext;

    /**
     * Two-thread pool that runs the icon and photo downloads side by side; share() shuts it down
     * right after queuing them.
     */
    private ExecutorService mCommander;
    
    private DrawShareVoteLongPicBitmap.CallbackListener listener;
    
    /**
     * Readiness flags of the three inputs; the draw starts only from a check that sees all three
     * true.
     */
    private boolean isChannelIconDownload = false;

    private boolean isVotePhotoDownload = false;
    
    private boolean isChannelInfoComplete = false;
    
    public ShareWeiboVoteLongPic(Context context, String channelIconUrl, String photoUrl, String channelName, String channelId, String title,
            List<ChoicesItemDto> choicesList, int myChoise, int total, int width, DrawShareVoteLongPicBitmap.CallbackListener listener) {
        initCommander();
            
        mContext = context;
        mChannelIconUrl = channelIconUrl;
        mPhotoUrl = photoUrl;
        mChannelName = channelName;
        mChannelId = channelId;
        mTitle = title;
        mChoicesList = choicesList;
        mMyChoice = myChoise;
        mTotal = total;
        mWidth = width;
        this.listener = listener;
    }

    /**
     * Called by the constructor and again by share() once the pool is shut down, because a
     * shut-down pool rejects new tasks.
     */
    private void initCommander() {
        mCommander = Executors.newFixedThreadPool(2);
    }
    

    /**
     * Each of the three sources sets its flag and then checks the other two, so whichever finishes
     * last starts the share. An empty icon or photo URL or a null channel id counts that source as
     * done at once.
     */
    public void share() {
        if (mCommander.isShutdown()) {
            initCommander();
        }
        if (!TextUtils.isEmpty(mChannelIconUrl)) {
            mCommander.execute(new Runnable() {
                @Override
                public void run() {
                    // The error toast is posted to the main thread, because this pool thread has
                    // no Looper.

                    Log.i("ShareWeiboVoteLongPic", "start download channle icon url " + mChannelIconUrl);

                    mChannelIconBitmap = downloadBitmap(mChannelIconUrl);
                    // A failed icon download shows only the toast, and the icon flag is not set on
                    // this path.
                    if (mChannelIconBitmap == null) {
                        ToastUtil.showToastOnMainThread(mContext, R.string.msg_share_channel_error, Toast.LENGTH_LONG);
                    } else {
                        Log.i("ShareWeiboVoteLongPic", "end download channle icon url "+mChannelIconUrl);
                        synchronized (ShareWeiboVoteLongPic.this) {
                            isChannelIconDownload = true;
                            if (isChannelInfoComplete && isVotePhotoDownload) {
                                doShareToWeibo();
                            }
                        }

                    }
                }
            });
        } else {
            // No icon to fetch, so the picture is drawn without one.
            isChannelIconDownload = true;
        }
        
        if (!TextUtils.isEmpty(mPhotoUrl)) {
            mCommander.execute(new Runnable() {
                @Override
                public void run() {
                    Log.i("ShareWeiboVoteLongPic", "start download photo url "+mPhotoUrl);
                    // Unlike the icon task, the photo flag is set even when this returns null, so
                    // the draw may start with a null photo bitmap.
                    mPhotoBitmap = downloadBitmap(mPhotoUrl);
                    Log.i("ShareWeiboVoteLongPic", "end download photo url "+mPhotoUrl);
                    synchronized (ShareWeiboVoteLongPic.this) {
                        isVotePhotoDownload = true;
                        if (isChannelInfoComplete && isChannelIconDownload) {
                            doShareToWeibo();
                        }
                    }
                }
            });
        } else {
            // Taken under the lock because the icon task may already be running and checking the
            // same flags.
            synchronized (this) {
                isVotePhotoDownload = true;
                if (isChannelInfoComplete && isChannelIconDownload) {
                    doShareToWeibo();
                }
            }
        }
        
        if (mChannelId != null) {
            // The response arrives at channelDetailRequestListener, which sets the third flag.
            mChannelDetailProtocal = new ChannelDetailProtocalNew(channelDetailRequestListener, mChannelId);
            mChannelDetailProtocal.connectionHttp(2);
        } else {
            synchronized (this) {
                isChannelInfoComplete = true;
                if (isChannelIconDownload && isVotePhotoDownload) {
                    doShareToWeibo();
                }
            }
        }
        // shutdown() only refuses new submissions; downloads already queued still run to
        // completion.
        mCommander.shutdown();
    }

    /**
     * Reads the whole response into memory in 1 KB chunks, then decodes the bytes with default
     * options. Any exception is printed and yields null, as does data that cannot be decoded, and
     * the finally block closes both streams either way.
     */
    private Bitmap downloadBitmap(String url) {
        final int IO_BUFFER_SIZE = 1024;

        Bitmap bitmap = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            in = new URL(url).openStream();
            out = new ByteArrayOutputStream();

            byte[] b = new byte[IO_BUFFER_SIZE];
            int read;
            while (-1 != (read = in.read(b, 0, b.length))) {
                out.write(b, 0, read);
            }
            in.close();

            byte[] data = out.toByteArray();
            bitmap = NBSBitmapFactoryInstrumentation.decodeByteArray(data, 0, data.length, options);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } 
            }
        }

        return bitmap;

    }

    /**
     * Called inside the lock by whichever input completes last; builds the draw task from the
     * fields gathered so far, including mRecordTxt, and starts it.
     */
    private void doShareToWeibo() {
        Log.i("ShareWeiboVoteLongPic", "share to weibo action ");
        DrawShareVoteLongPicBitmap drawTask = new DrawShareVoteLongPicBitmap(mContext, mChannelIconBitmap, mPhotoBitmap, mChannelName, mRecordTxt, mTitle,
                mChoicesList, mMyChoice, mTotal, mWidth, listener);
        Void[] params = new Void[0];
        // An AsyncTask is started through the instrumentation wrapper, which takes the same empty
        // parameter array.
        if (drawTask instanceof AsyncTask) {
            NBSAsyncTaskInstrumentation.execute((AsyncTask) drawTask, params);
        } else {
            drawTask.execute(params);
        }
    }
    
    /**
     * Receives the channel detail response; only a parsed, non-null detail sets the channel-info
     * flag, while a missing protocol object or an empty parse just shows the share error toast.
     */
    private RequestManager.RequestListener channelDetailRequestListener = new RequestManager.RequestListener() {

        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String result, String url, int mActionID) {
            if (mChannelDetailProtocal == null) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
                return;
            }

            mChannelDetailProtocal.parsePackage(result);
            mChannelDetail = mChannelDetailProtocal.getChannelDetail();
            if (mChannelDetail != null) {
                // Fills the record string resource's placeholder with the channel's times value.
                mRecordTxt = mContext.getResources().getString(R.string.msg_share_channel_record, mChannelDetail.getTimes());
                synchronized (ShareWeiboVoteLongPic.this) {
                    isChannelInfoComplete = true;

                    if (isChannelIconDownload && isVotePhotoDownload) {
                        doShareToWeibo();
                    }
                }
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
                return;
            }
        }

        @Override
        public void onError(String strError, int errorCode, String url, int mActionID) {
            // The channel-info flag stays false here, so no draw starts for this share call.
            Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_share_channel_error), Toast.LENGTH_LONG).show();
            System.out.println("actionId:" + mActionID + ", onError!\n" + strError);
        }
    };
}
