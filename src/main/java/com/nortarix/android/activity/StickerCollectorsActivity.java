/*
 * Shows two grids on one sticker page: users who collected the sticker and users who viewed the
 * related sense. Each grid is filled by its own HTTP request started from onCreate. onCreate reads
 * the sticker_id and sense_id extras before initUI and initProtocol, because the collectors
 * protocol is built with mStickerId and the viewers URL embeds mSenseId. initUI must run before
 * initProtocol, since both response handlers write into adapters and views that initUI looks up.
 * Each handler fills its adapter on success and hides its section when the returned list is null
 * or empty, and tapping a cell in either grid opens UserInfoActivity for that user.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.SenseViewerAdapter;
import com.nortarix.android.adapter.StickerCollectorsAdapter;
import com.nortarix.android.bean.StickerCollectorDto;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpBase;
import com.nortarix.android.protocal.SenseViewersProtocol;
import com.nortarix.android.protocal.StickerCollectorsProtocol;
import com.nortarix.android.widget.ForbidScrollGridView;

import java.util.List;

public class StickerCollectorsActivity extends BaseActivity {

    private TextView mTitleTv;
    private TextView mLeftTv;
    private TextView mRightTv;
    private ForbidScrollGridView mCollectorsFsgv;
    private View mStickerCollectorsLl;
    private View mStickerViewersLl;
    private StickerCollectorsAdapter mAdapter;

    private StickerCollectorsProtocol mProtocol;
    private String mStickerId;  // the sticker id passed in the intent
    private String mChannelName; // the channel name shown as title, if any
    private String mSenseId; // the sense id passed in the intent
    /**
     * Last list returned by the collectors request. The click handler indexes into it, so it stays
     * null until the first successful response.
     */
    private List<StickerCollectorDto> mCollectors;

    // viewers layout
    private ForbidScrollGridView mViewersFsgv;
    private SenseViewerAdapter mViewerGVAdapter;
    // protocol
    private SenseViewersProtocol mSenseViewersProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_collectors);
        // read the sticker id and sense id from the intent
        mStickerId = getIntent().getStringExtra("sticker_id");
        mSenseId = getIntent().getStringExtra("sense_id");
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        // Uses the channel name when it is non-empty and otherwise falls back to the string
        // resource.
        return !TextUtils.isEmpty(mChannelName) ? mChannelName : getString(R.string.tv_sticker_collectors_back);
    }

    private void initUI() {

        mCollectorsFsgv = (ForbidScrollGridView)findViewById(R.id.sticker_collectors_fsgv);
        // Starts with a null collector list; items arrive later through setCollectors in the
        // response handler.
        mAdapter = new StickerCollectorsAdapter(StickerCollectorsActivity.this, null);
        mCollectorsFsgv.setAdapter(mAdapter);

        mCollectorsFsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a tap before the first response and against a position past the
                // end of the stored list; for example, position 5 with 3 collectors does nothing.
                if(mCollectors != null && position < mCollectors.size()) {
                    StickerCollectorDto collector = mCollectors.get(position);
                    Intent i = new Intent(StickerCollectorsActivity.this,
                            UserInfoActivity.class);
                    i.putExtra("user_id", collector.getUser_id());
                    startActivity(i);
                }
            }

        });

        mViewersFsgv = (ForbidScrollGridView)findViewById(R.id.sticker_viewers_fsgv);
        mViewerGVAdapter = new SenseViewerAdapter(StickerCollectorsActivity.this);
        mViewersFsgv.setAdapter(mViewerGVAdapter);
        mViewersFsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This grid gets the item from the adapter rather than a stored list, casts it to
                // UserInfo, and turns the id into a String by concatenation for the user_id extra.
                UserInfo viewerInfoDto = (UserInfo)mViewerGVAdapter.getItem(position);
                Intent i = new Intent(StickerCollectorsActivity.this, UserInfoActivity.class);
                i.putExtra("user_id", ""+viewerInfoDto.getUserId());
                startActivity(i);
            }
        });

        mStickerCollectorsLl = findViewById(R.id.sticker_collectors_ll);
        mStickerViewersLl = findViewById(R.id.sticker_viewers_ll);

    }



    private void initProtocol() {
        mProtocol = new StickerCollectorsProtocol(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only what == SUCCESS updates the screen. Any other message is still consumed by
                // returning true.
                if(msg.what == HttpBase.SUCCESS) {
                    // mCollectors and the adapter take the same protocol list, so click positions
                    // map to the items the grid shows.
                    mCollectors = mProtocol.getCollectors();
                    mAdapter.setCollectors(mProtocol.getCollectors());
                    // This handler only hides the section; nothing here makes it visible again
                    // after a later non-empty response.
                    if (mCollectors == null || mCollectors.size() == 0) {
                        // hide collectors layout
                        mStickerCollectorsLl.setVisibility(View.GONE);
                        mCollectorsFsgv.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        }), getRequestQueue(), mStickerId);

        // Both requests start from onCreate and each handler reads only its own protocol, so the
        // order in which the two responses arrive does not matter.
        mProtocol.connectionHttp(false);

        mSenseViewersProtocol = new SenseViewersProtocol(this, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // download success
                if (msg.what == HttpBase.SUCCESS) {
                    // Items are set only when both the protocol's result object and its inner
                    // results list are non-null.
                    if (mSenseViewersProtocol.getResults() != null && mSenseViewersProtocol.getResults().getResults() != null) {
                        mViewerGVAdapter.setItems(mSenseViewersProtocol.getResults().getResults());
                    }
                    if(mSenseViewersProtocol.getResults() == null || mSenseViewersProtocol.getResults().getResults() == null ||
                            mSenseViewersProtocol.getResults().getResults().size() == 0) {
                        // hide the layout
                        mStickerViewersLl.setVisibility(View.GONE);
                        mViewersFsgv.setVisibility(View.GONE);
                    }
                }
                return true;
            }
        }), getRequestQueue());
        // The URL must be set before connectionHttp. It embeds mSenseId and asks for at most 30
        // viewers in JSON.
        mSenseViewersProtocol.setHttpUrl(HttpBase.getBaseUrl() + "/sense/" + mSenseId + "/viewers?limit=30&format=json");
        mSenseViewersProtocol.connectionHttp(false);
    }
}
