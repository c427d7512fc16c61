/*
 * Lists up to three groups of users for a sense or a product: buyers at index 0, likers at 1 and
 * viewers at 2. Each group's grid, header bar, "show all" label, adapter and user list share that
 * index across parallel arrays. initUI builds the arrays. initProtocol sends requests only for the
 * ids it was given, and each response listener calls onDataArrived with its index to fill or hide
 * that group. Tapping a user opens their profile after a login check, and the likers and viewers
 * show-all labels open the full list screen.
 */
package com.nortarix.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.adapter.SenseViewerAdapter;
import com.nortarix.android.bean.SenseLikerDto;
import com.nortarix.android.bean.SenseViewerDto;
import com.nortarix.android.db.UserInfo;
import com.nortarix.android.http.HttpAPI;
import com.nortarix.android.utils.BlackListUtils;
import com.nortarix.android.utils.NotLoginUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.widget.ForbidScrollGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看 感同谁
 */
public class SenseViewerActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Every array here is indexed 0 buyers, 1 likers, 2 viewers, following the findViewById order
     * in initUI; the listener indexes in initProtocol rely on this order.
     */
    private ForbidScrollGridView[] gridViews;
    private SenseViewerAdapter[] adapters;
    private List<UserInfo>[] lists;
    private View[] linearLayouts;
    private TextView[]showAllTextViews;
    private TextView mLeftTv;
    /**
     * Zero means no product: the title uses the intersection text and no buyer request is sent.
     */
    private long mProductId ;
    private String mSenseId;
    private String mChannelName;
    private TextView mLovedSectionTitleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sense_viewer);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Absent keys fall back to "" and 0.
            mSenseId = bundle.getString("sense_id","");
            mChannelName = bundle.getString("channel_name","");
            mProductId = bundle.getLong("product_id",0);
        }
        
        // initUI runs first so the arrays exist before any response reaches onDataArrived.
        initUI();
        initProtocol();
        
        if(mProductId != 0){
            mLeftTv.setText(R.string.tv_buyers);
        } else {
            mLeftTv.setText(R.string.tv_intersection);
        }
    }
    
    private void initUI(){
    	mLeftTv = getBaseLeftTextView();
        showAllTextViews = new TextView[]{
                (TextView) findViewById(R.id.buyers_all_tv),
                (TextView) findViewById(R.id.lovers_all_tv),
                (TextView) findViewById(R.id.viewer_all_tv)
        };
        
        for(TextView tv : showAllTextViews){
            tv.setOnClickListener(this);
        }
        
        gridViews = new ForbidScrollGridView[]{
                (ForbidScrollGridView) findViewById(R.id.buyers_hlv),
                (ForbidScrollGridView) findViewById(R.id.lovers_hlv),
                (ForbidScrollGridView) findViewById(R.id.viewer_gv)
        };
        
        linearLayouts = new View[]{
                findViewById(R.id.buyers_bar_layout),
                findViewById(R.id.lovers_bar_layout),
                findViewById(R.id.viewer_bar_layout)
        };
        
        adapters = new SenseViewerAdapter[gridViews.length];
        // Java forbids generic array creation, so a raw List array is used and assigned unchecked.
        lists = new List[gridViews.length];
        for(int i=0; i<gridViews.length; ++i){
            adapters[i] = new SenseViewerAdapter(this);
            gridViews[i].setAdapter(adapters[i]);
            lists[i] = new ArrayList<UserInfo>();
            // Each grid's click listener captures its own list, the same object onDataArrived
            // clears and refills, so clicks always index the data currently shown.
            final List<UserInfo> list = lists[i];
            
            gridViews[i].setOnItemClickListener(new OnItemClickListener(){


				@Override
				public List<UserInfo> getList() {
					return list;
				}
            	
            });
        }
    }
    
    /**
     * Replaces the group's users with the blacklist-filtered ones. If nothing is left, the group's
     * grid and bar are hidden; otherwise both are shown. The show-all label is hidden when there
     * is no next page.
     */
    void onDataArrived(List<UserInfo> user, String next, int index){
        List<UserInfo> list = lists[index];
        View layout = linearLayouts[index];
        ForbidScrollGridView grid = gridViews[index];
        SenseViewerAdapter adapter = adapters[index];
        TextView showAllTextView = showAllTextViews[index];
        
        // Clearing and refilling, rather than replacing, keeps the list instance shared with the
        // click listener.
        list.clear();
        list.addAll(BlackListUtils.getFilteredUserList(getActivity(), user));
        if(list == null || list.size()==0){
            grid.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            grid.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            adapter.setItems(list);
            // Likers always pass null here, so their show-all label is hidden whenever they have
            // any users.
            if(TextUtils.isEmpty(next)){
                showAllTextView.setVisibility(View.GONE);
            }
        }
        
    }
    
    private void initProtocol(){
        if(StringUtils.isNotEmpty(mSenseId)){
            // Viewers are requested with a limit of 30 into group 2; likers go to group 1.
            mHttp.getDTO(String.format("/sense/%s/viewers?limit=%s", mSenseId, 30), SenseViewerDto.class, new ViewerListener(2));
            mHttp.getDTO(String.format("/sense/%s/likers", mSenseId), SenseLikerDto.class, new LikerListener());
        }
        // Buyers reuse the viewer DTO and listener, targeting group 0.
        if(mProductId != 0) {
            mHttp.getDTO(String.format(":payment:/product_buyer_list?id=%s", mProductId, 30), SenseViewerDto.class,
                    new ViewerListener(0));
        }
    }
    
    /**
     * Shared click handling: subclasses only supply which group's list a position refers to.
     */
    abstract class OnItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
        	// The profile opens only when NotLoginUtils.gotoRegister returns true.
        	boolean isLogin = NotLoginUtils.gotoRegister(SenseViewerActivity.this);
        	if (isLogin) {
	            UserInfo loveUserInfoDto = getList().get(position);
	            
	            Intent i = new Intent(SenseViewerActivity.this, UserInfoActivity.class);
	            // The id is sent as a string by concatenation; UserInfoActivity reads "user_id".
	            i.putExtra("user_id", ""+loveUserInfoDto.getUserId());
	            startActivity(i);
        	}
        }
        
        public abstract List<UserInfo> getList();        
    }
    
    /**
     * The index tells buyers and viewers apart, since both responses use SenseViewerDto.
     */
    class ViewerListener extends HttpAPI.Listener<SenseViewerDto>{
        private int index;
        
        public ViewerListener(int index){
            super();
            this.index = index;
        }
        
        @Override
        public void onSuccess(SenseViewerDto result, String message) {
            super.onSuccess(result, message);
            // A null result leaves the group in its layout's initial state.
            if(result != null){
                //更新界面
                onDataArrived(result.getResults(), result.getNext(), index);
            }
        }
    }

    class LikerListener extends HttpAPI.Listener<SenseLikerDto>{
        @Override
        public void onSuccess(SenseLikerDto result, String message) {
            super.onSuccess(result, message);
            if(result != null){
                onDataArrived(result.getUsers(), null, 1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            // Both show-all targets open CheckAllUsersActivity with a type and the sense id; only
            // the type differs.
            case R.id.lovers_all_tv:
                 // buyers_all_tv has a listener but falls to default.
                 Intent i = new Intent(this, CheckAllUsersActivity.class);
                 i.putExtra(CheckAllUsersActivity.KEY_TYPE, CheckAllUsersActivity.TYPE_LOVER);
                 i.putExtra("sense_id", mSenseId);
                 startActivity(i);
                break;
            case R.id.viewer_all_tv:
                 Intent viewerIntent = new Intent(this, CheckAllUsersActivity.class);
                 viewerIntent.putExtra(CheckAllUsersActivity.KEY_TYPE, CheckAllUsersActivity.TYPE_VIEWER);
                 viewerIntent.putExtra("sense_id", mSenseId);
                 startActivity(viewerIntent);
                break;
            default:
                break;
        }
    }
}
