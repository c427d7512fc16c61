/*
 * Shows, for one vote, which users picked each of up to four options. onCreate reads the vote id
 * and option texts from the launching intent's extras, initUI binds four option sections, and
 * initProtocol sends a single request. When the request succeeds, the listener groups the parsed
 * voters by choice order into four lists. Each non-empty list gets a grid and a count is added to
 * its label, while sections without voters are hidden. Tapping a voter passes the NotLoginUtils
 * check and then opens UserInfoActivity for that voter's id.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.adapter.VoterAdapter;
import com.nortarix.android.bean.VoterDto;
import com.nortarix.android.newhttp.RequestManager;
import com.nortarix.android.newprotocal.GetVotorProtocolNew;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.widget.ForbidScrollGridView;

import java.util.ArrayList;
import java.util.List;

public class VoteUsersActivity extends BaseActivity {

    private String mSenseId;
    private int mChoiceCount = 2;
    private String mItem1Str;
    private String mItem2Str;
    private String mItem3Str;
    private String mItem4Str;

    private List<VoterDto> mVoters;

    private View mVoteItem1Ll;
    private TextView mVoteItem1Tv;
    private ForbidScrollGridView mVoteItem1Fsgv;

    private View mVoteItem2Ll;
    private TextView mVoteItem2Tv;
    private ForbidScrollGridView mVoteItem2Fsgv;

    private View mVoteItem3Ll;
    private TextView mVoteItem3Tv;
    private ForbidScrollGridView mVoteItem3Fsgv;

    private View mVoteItem4Ll;
    private TextView mVoteItem4Tv;
    private ForbidScrollGridView mVoteItem4Fsgv;

    private GetVotorProtocolNew mProtocol;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote_users);
        // getExtras() is dereferenced directly, so any intent that starts this screen must carry
        // extras; the keys read below are "sense_id", "choice_count" and "item1" to "item4".
        mSenseId = getIntent().getExtras().getString("sense_id");
        // Bundle.getInt returns 0 when the key is absent, so the initial value of 2 is replaced
        // even when no count is sent.
        mChoiceCount = getIntent().getExtras().getInt("choice_count");
        mItem1Str = getIntent().getExtras().getString("item1");
        mItem2Str = getIntent().getExtras().getString("item2");
        mItem3Str = getIntent().getExtras().getString("item3");
        mItem4Str = getIntent().getExtras().getString("item4");
        initUI();
        initProtocol();
    }

    @Override
    protected String getBaseTitle() {
        return getString(R.string.tv_vote);
    }

    /**
     * Binds the label and grid of each of the four option sections. At this point options 1 and 2
     * show their bare text, with the voter count added only after the request returns.
     */
    private void initUI(){
        mVoteItem1Ll = findViewById(R.id.vote_item1_ll);
        mVoteItem1Tv = (TextView) findViewById(R.id.vote_item1_tv);
        mVoteItem1Tv.setText(mItem1Str);

        mVoteItem2Ll = findViewById(R.id.vote_item2_ll);
        mVoteItem2Tv = (TextView) findViewById(R.id.vote_item2_tv);
        mVoteItem2Tv.setText(mItem2Str);

        mVoteItem3Ll = findViewById(R.id.vote_item3_ll);
        mVoteItem3Tv = (TextView) findViewById(R.id.vote_item3_tv);
        // Sections 3 and 4 are made visible and labelled only when their option text is non-empty,
        // so a two-option vote leaves them in their layout default.
        if (!TextUtils.isEmpty(mItem3Str)) {
            mVoteItem3Ll.setVisibility(View.VISIBLE);
            mVoteItem3Tv.setText(mItem3Str);
        }

        mVoteItem4Ll = findViewById(R.id.vote_item4_ll);
        mVoteItem4Tv = (TextView) findViewById(R.id.vote_item4_tv);
        if (!TextUtils.isEmpty(mItem4Str)) {
            mVoteItem4Ll.setVisibility(View.VISIBLE);
            mVoteItem4Tv.setText(mItem4Str);
        }

        mVoteItem1Fsgv = (ForbidScrollGridView) findViewById(R.id.vote_item1_gv);
        mVoteItem2Fsgv = (ForbidScrollGridView) findViewById(R.id.vote_item2_gv);
        mVoteItem3Fsgv = (ForbidScrollGridView) findViewById(R.id.vote_item3_gv);
        mVoteItem4Fsgv = (ForbidScrollGridView) findViewById(R.id.vote_item4_gv);

    }

    private void initProtocol() {
        // getVotorRequestListener is a field initializer, so it already exists before onCreate
        // runs and is never null here; the request is keyed by mSenseId from the intent.
        mProtocol = new GetVotorProtocolNew(getVotorRequestListener, mSenseId);
        mProtocol.connectionHttp(68);
    }

    private RequestManager.RequestListener getVotorRequestListener = new RequestManager.RequestListener() {
        @Override
        public void onRequest() {

        }

        @Override
        public void onSuccess(String result, String url, int actionId) {
            // Parsing relies on the protocol object built in initProtocol, and its parsed results
            // become mVoters.
            if (null != mProtocol) {
                mProtocol.parsePackage(result);
                mVoters = mProtocol.getResults();
                // The lists are final because the click listeners below capture them and index
                // into them by grid position.
                final List<VoterDto> item1Voters = new ArrayList<>();
                final List<VoterDto> item2Voters = new ArrayList<>();
                final List<VoterDto> item3Voters = new ArrayList<>();
                final List<VoterDto> item4Voters = new ArrayList<>();
                // A null or empty result leaves every section as initUI set it up, with no grids
                // filled and no counts shown.
                if (null != mVoters && mVoters.size() != 0) {

                    for (VoterDto dto : mVoters) {
                        // Choice order is compared as a string: "1" goes to option 1, "2" to
                        // option 2, and so on.
                        if ("1".equals(dto.getChoice_order())) {
                            item1Voters.add(dto);
                        } else if ("2".equals(dto.getChoice_order())) {
                            item2Voters.add(dto);
                        } else if (!TextUtils.isEmpty(mItem3Str) && "3".equals(dto.getChoice_order())) {
                            item3Voters.add(dto);
                        } else if (!TextUtils.isEmpty(mItem4Str) && "4".equals(dto.getChoice_order())) {
                            item4Voters.add(dto);
                        }
                    }
                    // Only options with at least one voter get an adapter. For example, three
                    // voters on option text "Yes" produce a three-cell grid and the label
                    // "Yes(3)".
                    if (item1Voters.size() != 0) {
                        VoterAdapter item1Adapter = new VoterAdapter(VoteUsersActivity.this, item1Voters);
                        mVoteItem1Fsgv.setAdapter(item1Adapter);
                        mVoteItem1Fsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The voter's profile opens only when gotoRegister returns true,
                                // and a false result does nothing further here.
                                boolean isLogin = NotLoginUtils.gotoRegister(VoteUsersActivity.this);
                                if(isLogin){
                                    // Position indexes the same list that was handed to the
                                    // adapter, so each grid cell maps to the voter at that index.
                                    VoterDto voter= item1Voters.get(position);
                                    Intent i = new Intent(VoteUsersActivity.this, UserInfoActivity.class);
                                    // Prefixing with "" turns the user id into a string extra,
                                    // whatever type the getter returns.
                                    i.putExtra("user_id", "" + voter.getUser_id());
                                    startActivity(i);
                                }
                            }
                        });
                        mVoteItem1Tv.setText(mItem1Str + "(" + item1Voters.size() + ")");
                    } else {
                        // GONE removes the whole section, label included, so options with no
                        // voters take no space.
                        mVoteItem1Ll.setVisibility(View.GONE);
                    }
                    if (item2Voters.size() != 0) {
                        VoterAdapter item2Adapter = new VoterAdapter(VoteUsersActivity.this, item2Voters);
                        mVoteItem2Fsgv.setAdapter(item2Adapter);
                        mVoteItem2Fsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                boolean isLogin = NotLoginUtils.gotoRegister(VoteUsersActivity.this);
                                if(isLogin){
                                    VoterDto voter= item2Voters.get(position);
                                    Intent i = new Intent(VoteUsersActivity.this, UserInfoActivity.class);
                                    i.putExtra("user_id", "" + voter.getUser_id());
                                    startActivity(i);
                                }
                            }
                        });
                        mVoteItem2Tv.setText(mItem2Str + "("+item2Voters.size()+")");
                    } else {
                        mVoteItem2Ll.setVisibility(View.GONE);
                    }
                    if (item3Voters.size() != 0) {
                        VoterAdapter item3Adapter = new VoterAdapter(VoteUsersActivity.this, item3Voters);
                        mVoteItem3Fsgv.setAdapter(item3Adapter);
                        mVoteItem3Fsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // This is the same login gate as options 1 and 2, written as an
                                // early return.
                                if (!NotLoginUtils.gotoRegister(VoteUsersActivity.this)) {
                                    return;
                                }
                                VoterDto voter= item3Voters.get(position);
                                Intent i = new Intent(VoteUsersActivity.this, UserInfoActivity.class);
                                i.putExtra("user_id", "" + voter.getUser_id());
                                startActivity(i);
                            }
                        });
                        // The count uses only votes kept by the filter above, which only keeps
                        // option-3 votes when mItem3Str has text.
                        mVoteItem3Tv.setText(mItem3Str + "("+item3Voters.size()+")");
                    } else {
                        mVoteItem3Ll.setVisibility(View.GONE);
                    }
                    if (item4Voters.size() != 0) {
                        VoterAdapter item4Adapter = new VoterAdapter(VoteUsersActivity.this, item4Voters);
                        mVoteItem4Fsgv.setAdapter(item4Adapter);
                        mVoteItem4Fsgv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                if (!NotLoginUtils.gotoRegister(VoteUsersActivity.this)) {
                                    return;
                                }
                                VoterDto voter= item4Voters.get(position);
                                Intent i = new Intent(VoteUsersActivity.this, UserInfoActivity.class);
                                i.putExtra("user_id", "" + voter.getUser_id());
                                startActivity(i);
                            }
                        });
                        mVoteItem4Tv.setText(mItem4Str + "(" + item4Voters.size() + ")");
                    } else {
                        mVoteItem4Ll.setVisibility(View.GONE);
                    }
                }
            }

        }

        @Override
        public void onError(String errorMsg, int errNo, String url, int actionId) {

        }
    };

}
