/*
 * Binds an image chat message. It sizes the picture view to the image's aspect inside a square
 * box, loads the image through the universal image loader, and opens a full-screen viewer on tap.
 * For the local user's own messages, a copy already in the loader's disk cache is shown from a
 * file uri instead of the remote key. Remote images take their dimensions from the url's last path
 * segment and are requested at the displayed pixel size, while local keys take their dimensions
 * from the local picture key.
 */
package com.nortarix.android.viewholder.chat;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nortarix.android.R;
import com.nortarix.android.activity.ImageViewActivity;
import com.nortarix.android.db.ChatMessage;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.UILUtils;
import com.nortarix.android.widget.imageview.UILImageView;

import java.io.File;

public class ChatImageViewHolder extends BaseChatViewHolder {
    /**
     * Side of the square box, in dp, that images are fitted into before conversion to pixels.
     */
    public static final int IMAGE_WIDTH = 220;// 正方形图像尺寸
    private static final String TAG = ChatImageViewHolder.class.getSimpleName();
    public static final int IMAGE_WIDTH_OTHER = 60;
    public static final int STICKER_THUMB_WIDTH = 210;

    public ChatImageViewHolder(ChatViewHolderFactory factory, int itemViewType, View convertView) {
        super(factory, itemViewType, convertView);
    }

    @Override
    public BaseChatViewHolder handleItem(int position, final ChatMessage entity) {
        // Binds with no loading listener.
        return handleItem(position, entity, null);
    }

    public BaseChatViewHolder handleItem(int position, final ChatMessage entity,
            final ImageLoadingListener imageLoadingListener) {
        super.handleItem(position, entity);

        final UILImageView picImageView = (UILImageView) getView(R.id.tv_chatcontent);
        picImageView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showBaseChatActionDialog();
                return true;
            }
        });
        String localUILKey = null;
        // pre load local image sent by the local user
        if (isMyselfChatMsg()) {
            if (StringUtils.isNotEmpty(entity.localPicKey)) {
                File imageFile = UILUtils.getDiskCache().get(entity.localPicKey);
                if (imageFile != null && imageFile.exists()) {
                    localUILKey = Uri.fromFile(imageFile).toString();
                    LogUtils.d(TAG, "loacalUILKey :" + localUILKey);
                }
            }
        }
        String UILKey = TextUtils.isEmpty(localUILKey) ? entity.getUILKey() : localUILKey;
        LogUtils.d(TAG, "UILKey:" + UILKey);
        // With an empty key nothing is loaded, the visibility is left as it is, and no click
        // listener is set.
        if (StringUtils.isNotEmpty(UILKey)) {
            if (StringUtils.isHttpUrl(UILKey)) {
                Uri uri = Uri.parse(UILKey);
                String lastPathSegment = uri.getLastPathSegment();
                Rect convertSize = ImageUtils.convertSize(lastPathSegment);
                // Sizing is skipped when the segment gives no positive width and height. The
                // layout then keeps its earlier size and the url stays unchanged.
                if (convertSize.width() > 0 && convertSize.height() > 0) {
                    // ImageUtils.scaleToSize fits the source size into the 220 by 220 box. The
                    // result is in dp and is converted to pixels for the layout.
                    Rect dst = ImageUtils.scaleToSize(convertSize, new Rect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH));
                    ViewGroup.LayoutParams layoutParams = picImageView.getLayoutParams();
                    layoutParams.width = DisplayUtils.dip2px(mContext, dst.width());
                    layoutParams.height = DisplayUtils.dip2px(mContext, dst.height());
                    picImageView.setLayoutParams(layoutParams);
                    
                    // The url is rewritten to ask for the image at the exact pixel size the view
                    // will have.
                    UILKey = ImageUtils.formateImageUrl(UILKey, DisplayUtils.dip2px(mContext, dst.width()), 
                    		DisplayUtils.dip2px(mContext, dst.height()));
                }
            } else {
                LogUtils.i(TAG, "不是链接 " + UILKey);
                // Non-http keys take their size from localPicKey rather than from UILKey, and the
                // key itself is left unchanged.
                Rect convertSize = ImageUtils.convertSizeByKey(entity.localPicKey);
                if (convertSize.width() > 0 && convertSize.height() > 0) {
                    Rect dst = ImageUtils.scaleToSize(convertSize, new Rect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH));
                    LogUtils.i(TAG, convertSize.toString() + " fit to: " + dst.toString());
                    ViewGroup.LayoutParams layoutParams = picImageView.getLayoutParams();
                    layoutParams.width = DisplayUtils.dip2px(mContext, dst.width());
                    layoutParams.height = DisplayUtils.dip2px(mContext, dst.height());
                    picImageView.setLayoutParams(layoutParams);
                }
            }
            picImageView.displayImage(UILKey, mDisplayImageOptions, imageLoadingListener);

            picImageView.setVisibility(View.VISIBLE);
            picImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	NBSEventTrace.onClickEvent(v);
                    Intent intent = new Intent(mContext, ImageViewActivity.class);
                    // The viewer gets the message's own key, not the local file uri, and nothing
                    // opens when that key is empty.
                    String uilKey = entity.getUILKey();
                    if (StringUtils.isEmpty(uilKey)) {
                        return;
                    }
                    intent.putExtra("uil_key", uilKey);
                    mContext.startActivity(intent);
                }
            });
        }
        return this;
    }

}
