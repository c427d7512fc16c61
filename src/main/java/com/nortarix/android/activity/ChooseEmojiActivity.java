/*
 * Lets the user pick the emoji for a check-in button. One radio tab is built for each EmojiLibrary
 * group, and checking a tab fills the grid with that group's names. The incoming "emoji" extra has
 * its colons stripped to find the current name, which decides the tab checked first and gets a
 * gray background in the grid. Tapping a cell returns ":name:" under "emoji" with RESULT_OK and
 * closes the page.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.utils.EmojiLibrary;

import java.util.List;
import java.util.Map;

/**
 * 选择打卡按钮上的emoji：按EmojiLibrary的分组显示，点一个就把":name:"放在"emoji"里返回。
 * 传进来的"emoji"是当前用的那个，打开时定位到它所在的分组并标出来
 */
public class ChooseEmojiActivity extends BaseActivity {

    private RadioGroup mGroupRg;
    private GridView mEmojiGv;
    private EmojiAdapter mAdapter;
    /**
     * 当前的emoji名字，不带冒号
     */
    private String mCurrentName;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.title_choose_emoji);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_emoji);

        String emoji = getIntent().getStringExtra("emoji");
        // For example ":smile:" becomes "smile"; a null or empty extra leaves no current name, so
        // nothing is highlighted and the first group opens.
        mCurrentName = TextUtils.isEmpty(emoji) ? null : emoji.trim().replace(":", "");

        mEmojiGv = (GridView) findViewById(R.id.choose_emoji_gv);
        mAdapter = new EmojiAdapter();
        mEmojiGv.setAdapter(mAdapter);
        mEmojiGv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("emoji", ":" + mAdapter.getItem(position) + ":");
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        mGroupRg = (RadioGroup) findViewById(R.id.choose_emoji_group_rg);
        String[] groupNames = getResources().getStringArray(R.array.emoji_group_names);
        int currentGroup = 0;
        for (int i = 0; i < EmojiLibrary.groups.size(); i++) {
            Map.Entry<String, List<String>> group = EmojiLibrary.groups.get(i);
            RadioButton rb = new RadioButton(this);
            // Button ids are the group index plus one, so group 0 has id 1, and the checked
            // listener subtracts one to get the index back.
            rb.setId(i + 1);
            rb.setButtonDrawable(null);
            rb.setGravity(Gravity.CENTER);
            // The label comes from the resource array when it has an entry at this index;
            // otherwise the group's key is used.
            rb.setText(i < groupNames.length ? groupNames[i] : group.getKey());
            // Width 0 with weight 1 gives every tab an equal share of the row.
            mGroupRg.addView(rb, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            // If the name appears in several groups, the last one found is opened.
            if (mCurrentName != null && group.getValue().contains(mCurrentName)) {
                currentGroup = i;
            }
        }
        // The listener is set before the first check, so checking the initial tab runs showGroup
        // and fills the grid.
        mGroupRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showGroup(checkedId - 1);
            }
        });
        // With no groups nothing is checked and the grid stays empty, since getCount is 0 while
        // the name list is null.
        if (!EmojiLibrary.groups.isEmpty()) {
            mGroupRg.check(currentGroup + 1);
        }
    }

    private void showGroup(int index) {
        // The selected tab is marked by blue text and the other tabs are reset to black.
        for (int i = 0; i < mGroupRg.getChildCount(); i++) {
            ((TextView) mGroupRg.getChildAt(i)).setTextColor(getResources().getColor(
                    i == index ? R.color.text_blue : R.color.text_black));
        }
        mAdapter.setNames(EmojiLibrary.groups.get(index).getValue());
        // Switching groups scrolls the grid back to its first cell.
        mEmojiGv.setSelection(0);
    }

    private class EmojiAdapter extends BaseAdapter {

        private List<String> mNames;

        void setNames(List<String> names) {
            mNames = names;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mNames == null ? 0 : mNames.size();
        }

        @Override
        public String getItem(int position) {
            return mNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseEmojiActivity.this)
                        .inflate(R.layout.layout_choose_emoji_item, parent, false);
            }
            TextView emojiTv = (TextView) convertView.findViewById(R.id.choose_emoji_item_tv);
            String name = getItem(position);
            // Cells store names; the character shown is looked up in EmojiLibrary.map.
            emojiTv.setText(EmojiLibrary.map.get(name));
            // 当前用的emoji垫一个灰底
            convertView.setBackgroundColor(getResources().getColor(
                    name.equals(mCurrentName) ? R.color.hippo_bg_gray : R.color.transparent));
            return convertView;
        }
    }
}
