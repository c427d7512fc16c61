/*
 * Binds placeholder rows from ChannelSenseDto.Empty data by setting a text and choosing at most
 * one image, without calling the base class's holder setup or binding.
 */
package com.nortarix.android.widget.sense;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelSenseDto;

public class EmptySenseViewCreator extends CommonSenseViewCreator {

  @Override
  protected int getClassCate() {
    return -999;
  }

  @Override
  protected int getClassViewResId() {
    return R.layout.channel_info_listview_item_empty;
  }

  /**
   * Does not call the base setup; updateView looks its views up from holder.convertView on every
   * bind instead.
   */
  @Override
  protected void configNewViewHolder(ViewHolder holder, FrameLayout convertView) {
  }

  @Override
  protected void updateView(int position, ViewHolder holder) {

    // Data that is not a ChannelSenseDto.Empty leaves the row unchanged.
    if(holder.data!=null && holder.data instanceof ChannelSenseDto.Empty){

      ChannelSenseDto.Empty empty = (ChannelSenseDto.Empty)holder.data;

      TextView tv = (TextView) holder.convertView.findViewById(R.id.txt);
      tv.setText(empty.text);
      ImageView img = (ImageView) holder.convertView.findViewById(R.id.img);

      // The image is chosen in this order: an explicit resource above 0, then specialType 2, then
      // specialCate 1 to 4. Any other combination leaves the image view untouched.
      if(empty.imageRes>0){
        img.setImageResource(empty.imageRes);
      } else if (empty.specialType == 2) {
        img.setImageResource(R.drawable.content_empty);
      } else if(empty.specialCate!=0){
        if(1 == empty.specialCate){
          img.setImageResource(R.drawable.channel_copyright_txt_img);
        }else if(2 == empty.specialCate){
          img.setImageResource(R.drawable.channel_copyright_photo_img);
        }else if(3 == empty.specialCate){
          img.setImageResource(R.drawable.channel_copyright_music_img);
        }else if(4 == empty.specialCate){
          img.setImageResource(R.drawable.channel_copyright_movie_img);
        }
      }
    }
  }
}
