/*
 * Builds a country and dial-code list from two parallel lists matched by index: the country list
 * decides how many rows exist, and the code list fills the right-hand column. Rows are inflated
 * once and reused through a ViewHolder tag.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortarix.android.R;

import java.util.List;

/**
 * 国家/地区区号列表：左边国家名，右边区号。区号为 "-1" 的一行是手动输入，不显示区号
 */
public class ZoneCodeAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> mCountries;
    private List<String> mCodes;

    public ZoneCodeAdapter(Context context, List<String> countries, List<String> codes) {
        mInflater = LayoutInflater.from(context);
        mCountries = countries;
        mCodes = codes;
    }

    @Override
    public int getCount() {
        // Row count comes only from the country list; a null country list gives zero rows.
        return mCountries == null ? 0 : mCountries.size();
    }

    @Override
    public Object getItem(int position) {
        // The item for a row is the country name, not its code.
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_zone_code_item, parent, false);
            holder = new ViewHolder();
            holder.countryTv = (TextView) convertView.findViewById(R.id.zone_code_country_tv);
            holder.codeTv = (TextView) convertView.findViewById(R.id.zone_code_value_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.countryTv.setText(mCountries.get(position));
        // The code list may be shorter than the country list; a missing index is treated as no
        // code rather than throwing.
        String code = position < mCodes.size() ? mCodes.get(position) : null;
        // Both the manual-entry marker and a missing code set empty text, which also clears a code
        // left over from a recycled row; for example code "86" shows 86, while "-1" or null shows
        // nothing.
        holder.codeTv.setText("-1".equals(code) || code == null ? "" : code);
        return convertView;
    }

    static class ViewHolder {
        TextView countryTv;
        TextView codeTv;
    }
}
