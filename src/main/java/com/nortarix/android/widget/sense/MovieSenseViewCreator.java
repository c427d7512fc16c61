/*
 * Binds movie rows. After the base binding it fills a cover image, title, director and actor, and
 * when a trailer link exists it makes the cover open that link in an external video player.
 * configNewViewHolder looks up these views once for each new row. updateView runs on every bind
 * and stops right after the base binding when the row has no movie.
 */
package com.nortarix.android.widget.sense;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.bean.ChannelMovieInfoDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.ImageUtils;

public class MovieSenseViewCreator extends CommonSenseViewCreator {
    /**
     * Returns 4, the cate value that CommonSenseViewCreatorGroup.newCreator maps to this creator.
     */
    @Override
    protected int getClassCate() {
        return 4;
    }

    @Override
    protected int getClassViewResId() {
        return R.layout.channel_info_listview_item_movie;
    }

    @Override
    protected void configNewViewHolder(final ViewHolder holder, FrameLayout convertView) {
        super.configNewViewHolder(holder, convertView);

        holder.moviePhotoNiv = (NetworkImageView) holder.convertView.findViewById(R.id.movie_photo);
        holder.movieNameTv = (TextView) convertView.findViewById(R.id.movie_name);
        holder.directorTv = (TextView) convertView.findViewById(R.id.director);
        holder.actorTv = (TextView) convertView.findViewById(R.id.actor);
    }

    @Override
    protected void updateView(int position, ViewHolder holder) {
        super.updateView(position, holder);

        if (holder.data.media == null) {
            return;
        }else if(holder.data.media.getMovie() == null){
            return;
        }

        // MOVIE_COVER_WIDTH dp is converted to pixels for a square cover request. At density 3.0
        // this is 402, giving formateImageUrl(cover, 402, 402).
        int width = DisplayUtils.dip2px(mContext,MOVIE_COVER_WIDTH);
        // movie is captured here, so the click listener later uses the movie from this bind.
        final ChannelMovieInfoDto movie = holder.data.media.getMovie();

        // With an empty cover, the image URL is cleared for this bind.
        if (!TextUtils.isEmpty(movie.getCover())) {
            String movieConverUrl = ImageUtils.formateImageUrl(movie.getCover(),width,width);
            holder.moviePhotoNiv.setImageUrl(movieConverUrl,
                    VolleyTool.getInstance(mContext)
                            .getmImageLoader());
        } else {
            holder.moviePhotoNiv.setImageUrl(null,
                    VolleyTool.getInstance(mContext).getmImageLoader());
        }

        String trailer = movie.getTrailer();
        ImageView playIv = (ImageView) holder.convertView
                .findViewById(R.id.type_photo);

        // A missing or empty trailer hides the play badge and removes the click listener, so a
        // listener set for an earlier row bound to this view does not carry over.
        if (trailer == null || "".equals(trailer)) {
            playIv.setVisibility(View.GONE);
            holder.moviePhotoNiv.setOnClickListener(null);
        } else {
            playIv.setVisibility(View.VISIBLE);
            holder.moviePhotoNiv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);

                    Intent playMovieintent = new Intent(Intent.ACTION_VIEW);
                    Uri movieUri = Uri.parse(movie.getTrailer());
                    playMovieintent
                            .setDataAndType(movieUri, "video/*");
                    playMovieintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If no app handles the intent, the exception is only printed and the tap does
                    // nothing else.
                    try {
                        mContext.startActivity(playMovieintent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        holder.movieNameTv.setText(movie.getTitle());
        holder.directorTv.setText(movie.getDirector());
        holder.actorTv.setText(movie.getActor());

        // The divider is shown only after a movie row binds fully; the early returns leave it as
        // it was.
        if (holder.divideLineIv != null)
            holder.divideLineIv.setVisibility(View.VISIBLE);
    }
}
