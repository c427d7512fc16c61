/*
 * Lists search results for either music or movies, chosen once by the isMusic flag passed to the
 * constructor. The flag decides which list is read, which row layout is inflated and which holder
 * fields are filled. For music rows, tapping the cover toggles playback of the track's source URL
 * through the shared MediaPlayWorker. The playback callbacks record the playing row in
 * mCurMusicPlayPos and refresh the list, so the play or pause icon follows the track.
 * stopCurrentPlay stops playback while a row is marked as playing.
 */
package com.nortarix.android.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.nortarix.android.R;
import com.nortarix.android.audioplayer.MediaPlayWorker;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.SearchMovieResultDto;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.utils.ImageUtils;

import java.util.List;

public class SearchMediaResultAdapter extends BaseAdapter {

    /**
     * Pixel size passed as both width and height to ImageUtils.formateImageUrl for the album
     * cover; unlike the contact avatar, it is not converted from dp.
     */
    private static final int MUSIC_COVER_WIDTH = 150;

    private Context mContext;
    /**
     * Only the list matching isMusic is set; the unchecked casts in the constructor and in setData
     * depend on the caller passing the matching DTO type.
     */
    private List<SearchMusicItemDto> mMusicList;
    private List<SearchMovieResultDto> mMovieList;
    //是否搜索音乐，否则搜索电影
    private boolean isMusic = true;

    /**
     * Position of the row whose track is playing, or -1 when none; the playback callbacks set it,
     * and each bind reads it to pick the play or pause icon.
     */
    private int mCurMusicPlayPos = -1;

    public SearchMediaResultAdapter(Context context, List<? extends BaseDto> data, boolean isMusic) {
        this.mContext = context;
        this.isMusic = isMusic;
        if(isMusic) {
            this.mMusicList = (List<SearchMusicItemDto>) data;
        }else {
            this.mMovieList = (List<SearchMovieResultDto>) data;
        }
    }

    /**
     * The cast follows the isMusic value fixed at construction, so the same adapter cannot switch
     * between music and movies.
     */
    public void setData(List<? extends BaseDto>  dataList) {
        if(isMusic) {
            mMusicList = (List<SearchMusicItemDto>) dataList;
        }else {
            mMovieList = (List<SearchMovieResultDto>) dataList;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        if(isMusic) {
            if (mMusicList != null) {
                count = mMusicList.size();
            }
        }else {
            if (mMovieList != null) {
                count = mMovieList.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        BaseDto dto = null;
        if(isMusic) {
            if (mMusicList != null) {
                dto = mMusicList.get(position);
            }
        } else {
            if(mMovieList != null) {
                dto = mMovieList.get(position);
            }
        }
        return dto;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            // Because isMusic never changes, every row uses the same layout, so a reused view
            // always carries a holder with the matching fields filled.
            convertView = LayoutInflater.from(mContext).inflate(isMusic ? R.layout.layout_search_music_listview_item : R.layout.layout_search_movie_listview_item, null, false);
            if(isMusic) {
                holder.mArtistTv = (TextView) convertView.findViewById(R.id.search_music_artist_iv);
                holder.mMusicNameTv = (TextView) convertView.findViewById(R.id.search_music_name_tv);
                holder.mMusicCoverNi = (NetworkImageView) convertView.findViewById(R.id.search_music_cover);
                holder.mPlayIv = (ImageView) convertView.findViewById(R.id.search_music_play_iv);
            } else {
                holder.mMovieIconNiv = (NetworkImageView) convertView.findViewById(R.id.search_movie_icon_niv);
                holder.mMovieNameTv = (TextView) convertView.findViewById(R.id.search_movie_name_tv);
                holder.mMovieSummaryTv = (TextView) convertView.findViewById(R.id.search_movie_summary_tv);
                holder.mMovieYearTv = (TextView) convertView.findViewById(R.id.search_movie_year_tv);
            }
            convertView.setTag(holder);
        }
        if(isMusic) {
            final SearchMusicItemDto item = mMusicList.get(position);
            if(item != null) {

                // The icon is set on every bind, both ways, because a recycled row may still show
                // the pause icon of another position.
                if(mCurMusicPlayPos == position) {
                    holder.mPlayIv.setImageResource(R.drawable.channel_pause);
                }else {
                    holder.mPlayIv.setImageResource(R.drawable.channel_play);
                }
                holder.mArtistTv.setText(item.getArtist());
                holder.mMusicNameTv.setText(item.getTitle());

                final String coverUrl = ImageUtils.formateImageUrl(item.getAlbum_art_url(), MUSIC_COVER_WIDTH, MUSIC_COVER_WIDTH);
                holder.mMusicCoverNi.setImageUrl(coverUrl, VolleyTool.getInstance(mContext).getmImageLoader());
                // A new listener is attached on each bind so that it captures this row's item and
                // position rather than those from the view's earlier use.
                holder.mMusicCoverNi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NBSEventTrace.onClickEvent(view);
                        String networkUrl = item.getSource_url();
                        // Items without a source URL do nothing when tapped.
                        if (TextUtils.isEmpty(networkUrl)) {
                            return;
                        }
                        // Tapping the cover of the track already playing stops it and clears the
                        // marked row. Any other tap starts this URL, and the marker moves only
                        // once the worker reports that playback has started.
                        if (MediaPlayWorker.getInstance().isPlaying() && networkUrl.equals(MediaPlayWorker.getInstance().getCurrentUrl())) {
                            MediaPlayWorker.getInstance().stopPlay();
                            mCurMusicPlayPos = -1;
                            SearchMediaResultAdapter.this.notifyDataSetChanged();
                        } else {
                            MediaPlayWorker.getInstance().playNetworkAudio(networkUrl, new MediaPlayWorker.OnPlayBackListener() {
                                @Override
                                public void onStopPlay(MediaPlayer mp) {
                                    // Runs when playback stops, so the marked row goes back to the
                                    // play icon.
                                    mCurMusicPlayPos = -1;
                                    SearchMediaResultAdapter.this.notifyDataSetChanged();
                                }

                                @Override
                                public void onStartPlay(MediaPlayer mp) {
                                    // position is the one captured when this row was bound.
                                    mCurMusicPlayPos = position;
                                    SearchMediaResultAdapter.this.notifyDataSetChanged();
                                }
                            });

                        }
                    }
                });
            }
        }else {
            SearchMovieResultDto item = mMovieList.get(position);
            if(item != null) {
                holder.mMovieIconNiv.setImageUrl(item.getImg(), VolleyTool.getInstance(mContext).getmImageLoader());
                holder.mMovieNameTv.setText(item.getTitle());
                holder.mMovieSummaryTv.setText(item.getSub_title());
                holder.mMovieYearTv.setText(item.getYear());
            }
        }

        return convertView;
    }

    /**
     * Acts only while a row is marked as playing; it stops the worker and clears the mark, but
     * does not refresh the rows.
     */
    public void stopCurrentPlay() {
        if(mCurMusicPlayPos != -1) {
            mCurMusicPlayPos = -1;
            MediaPlayWorker.getInstance().stopPlay();
        }
    }

    private static class ViewHolder {

        //music
        TextView mArtistTv;
        TextView mMusicNameTv;
        NetworkImageView mMusicCoverNi;
        ImageView mPlayIv;

        //movie
        NetworkImageView mMovieIconNiv;
        TextView mMovieNameTv;
        TextView mMovieSummaryTv;
        TextView mMovieYearTv;
    }
}
