/*
 * Displays a list of icons below a header that cannot be selected, fetched once through
 * IconMuseumProtocol. onCreate builds the list, then the SoundPool, then starts the request, so
 * the pool exists before any response can arrive. On success the response is parsed, its results
 * go to the adapter, and a sound clip is loaded. The load-complete listener plays each sample as
 * soon as it has loaded, so the clip sounds once the data appears. onDestroy releases the pool and
 * nulls it, and the success callback checks for that before loading.
 */
package com.nortarix.android.activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.IconMuseumAdapter;
import com.nortarix.android.bean.IconMuseumItemDto;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.IconMuseumProtocol;

import java.util.List;

/**
 * Description: icon博物馆
 */

public class IconMuseumActivity extends BaseActivity{

    private View mIconsMuseumHeader;
    private ListView mIconsLv;
    private IconMuseumAdapter mIconsAdapter;

    private IconMuseumProtocol mIconsProtocol;
    private RequestManager.RequestListener mIconsListener;

    private List<IconMuseumItemDto> mIconsList;

    private SoundPool mSoundPool;

    private TextView mLeftTv;
    private TextView mRightTv;
    private TextView mTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icon_museum);
        initUI();
        initPlayer();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_icon_museum_other);
    }

    private void initUI(){
        mIconsMuseumHeader = LayoutInflater.from(this).inflate(R.layout.layout_icon_museum_header, null);

        mIconsLv = (ListView) findViewById(R.id.icon_museum_lv);

        // Passing false for isSelectable keeps the header from acting as a clickable list item.
        mIconsLv.addHeaderView(mIconsMuseumHeader, null, false);

        // Starts with no data. The success callback supplies the list once the response has been
        // parsed.
        mIconsAdapter = new IconMuseumAdapter(this,null);
        mIconsLv.setAdapter(mIconsAdapter);
    }

    private void initProtocol() {
        mIconsListener = new RequestManager.RequestListener(){

            @Override
            public void onRequest() {

            }

            @Override
            public void onSuccess(String pRep, String url, int actionId) {
                // Parses into the protocol object, then reads the parsed DTO back. If the DTO is
                // null, the list keeps whatever it showed before and no sound is played.
                if(mIconsProtocol != null) {
                    mIconsProtocol.parsePackage(pRep);
                    if(mIconsProtocol.getIconMuseumDto() != null){
                        mIconsList = mIconsProtocol.getIconMuseumDto().getResults();
                        mIconsAdapter.setData(mIconsList);
                        if (mSoundPool != null) {
                            // Only starts loading the clip. Playback happens in the load-complete
                            // listener set up in initPlayer.
                            mSoundPool.load(IconMuseumActivity.this, R.raw.scream_museum_01, 1);
                        }
                    }
                }
            }

            @Override
            public void onError(String msg, int errorType, String url, int actionId) {

            }
        };


        mIconsProtocol = new IconMuseumProtocol(mIconsListener);
        mIconsProtocol.connectionHttp(13);
    }

    /**
     * 初始化音效
     */
    private void initPlayer(){
        // Allows up to 16 simultaneous streams on the music stream type, with source quality 0.
        mSoundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays at full left and right volume, priority 0, no looping (loop 0), at normal
                // rate 1.
                soundPool.play(sampleId, 1, 1, 0, 0, 1);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Nulling the pool after release makes a late success callback skip loading a sound into a
        // released pool.
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
        super.onDestroy();
    }

}
