/*
 * Runs the bottom composer of a channel screen, where the user types text and, depending on the
 * channel's category code, attaches a picture, a searched song or movie, another channel, a
 * recorded audio clip or a recorded video before posting. The type icon starts the attachment
 * pickers. Their results come back through onActivityResult or the image callback into one of the
 * show…Preview methods, and each of these replaces mDraftSense with a fresh draft and shows the
 * preview row. The send button checks the text and the preview state, copies the final text into
 * the draft, hands it to the host activity's draft service and resets the composer. The host
 * activity is cast to ChannelInfoActivity, so the fragment only works inside that activity.
 */
package com.nortarix.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortarix.android.R;
import com.nortarix.android.app.SameApplication;
import com.nortarix.android.bean.BaseDto;
import com.nortarix.android.bean.ChannelPostingConfigDto;
import com.nortarix.android.bean.SearchMovieResultDto;
import com.nortarix.android.bean.SearchMusicItemDto;
import com.nortarix.android.bean.ThirdAppShareToSameDto;
import com.nortarix.android.cache.VolleyTool;
import com.nortarix.android.http.PostDatas;
import com.nortarix.android.utils.DisplayUtils;
import com.nortarix.android.utils.FileUtils;
import com.nortarix.android.utils.ImageUtils;
import com.nortarix.android.utils.InputMethodUtils;
import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.LogUtils;
import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.ToastUtil;
import com.nortarix.android.widget.imageview.CallBackNetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Category codes steer every branch: 1 is plain text, 2 picture, 3 music search, 4 movie search, 5
 * channel choice, 11 audio recording and 13 video recording, as the icons and pickers of each
 * branch show. Any other code keeps the text defaults.
 */
public class ChannelInfoBottomInputFragment extends ChannelInfoBottomAbstractFragment {
    /**
     * Request codes for the pickers started from the type icon. onActivityResult dispatches on
     * these values alone, so they must stay distinct.
     */
    public static final int REQUEST_CODE_SEARCH_MUSIC = 11;
    public static final int REQUEST_CODE_SEARCH_MOVIE = 12;
    public static final int REQUEST_CODE_SEARCH_CHANNEL = 13;
    public static final int REQUEST_CODE_AUDIO = 8;
    public static final int REQUEST_CODE_VIDEO = 9;

    private View mBaseSendLayout;
    /**
     * The visibility of this row is the flag the send handler reads to decide whether an
     * attachment has been prepared in mDraftSense.
     */
    private View mMediaPreviewLl;
    private TextView mMediaCancelTv;
    private CallBackNetworkImageView mMediaIconIv;
    private TextView mMediaSummaryTv;
    private EditText mSendEt;
    private ImageView mSendTypeIv;
    /**
     * Assigned only after the listeners that use it are registered. Those listeners read it only
     * when they fire, which is after onLoadView has set it.
     */
    private TextView mSendTv;

    /**
     * The post being composed. Each preview method builds a new one, and the send handler builds
     * one for text-only and text-with-no-picture posts. After sending it is not reset, so the next
     * send must rebuild it.
     */
    private PostDatas.SenseDraft mDraftSense;

    public static final String TAG = ChannelInfoBottomInputFragment.class.getSimpleName();

    /**
     * Edge length in dp. It is converted to pixels and used as both the width and height of the
     * requested preview image.
     */
    public static final int PREVIEW_ICON_WIDTH = 33;

    /**
     * Inflates the composer and wires its three listeners (cancel preview, type icon, send) plus a
     * text watcher. It then pre-fills text and a picture shared in from another app. The pre-fill
     * runs last because setText triggers the watcher, which needs mSendTv and mSendTypeIv to be
     * assigned.
     */
    @Override
    protected View onLoadView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_channel_info_bottom_input, null);
        mBaseSendLayout = contentView.findViewById(R.id.base_send_layout);
        mMediaPreviewLl = contentView.findViewById(R.id.media_preview_ll);
        mMediaIconIv = (CallBackNetworkImageView) contentView.findViewById(R.id.media_icon_iv);
        mMediaSummaryTv = (TextView) contentView.findViewById(R.id.media_summary_tv);
        mMediaCancelTv = (TextView) contentView.findViewById(R.id.media_cancel_preview_tv);
        // Cancelling hides the preview but leaves mDraftSense as it was. This is harmless for
        // categories 1–5, 11 and 13, because with the preview hidden the send handler either
        // rebuilds the draft or refuses to send.
        mMediaCancelTv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMediaPreviewLl.setVisibility(View.GONE);
                        //设置为初始状态
                        mSendTypeIv.setImageResource(R.drawable.channel_cate_txt_bg);

                        // Restores the category's idle icon and grey send colour. Category 5 keeps
                        // whatever send colour it had, and any other code falls back to the text
                        // icon set just above.
                        if (2 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_pic_bg);
                            mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                        } else if (3 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_music_bg);
                            mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                        } else if (4 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_movie_bg);
                            mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                        } else if (5 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_channel_bg);
                        } else if (11 == mChannelDetail.getCate()) {
                            mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                            mSendTypeIv.setImageResource(R.drawable.channel_send_add_audio);
                        } else if (13 == mChannelDetail.getCate()) {
                            mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                            mSendTypeIv.setImageResource(R.drawable.channel_send_video);
                        }
                    }
                }
        );

        mSendEt = (EditText) contentView.findViewById(R.id.send_et);
        mSendTypeIv = (ImageView) contentView.findViewById(R.id.send_type_iv);
        mSendTypeIv.setImageResource(R.drawable.channel_cate_txt_bg);
        int hintRes = R.string.channel_bottom_et_hint_def;
        int sendTypeIvImgRes = R.drawable.channel_cate_txt_bg;
        // Picks the hint and idle icon per category. Case 1 and unknown codes keep the default
        // hint and text icon, and case 5 changes only the icon.
        switch (mChannelDetail.getCate()) {
            case 1:
                break;
            case 3:
                sendTypeIvImgRes = R.drawable.channel_cate_music_bg;
                hintRes = R.string.channel_bottom_et_hint_music;
                break;
            case 4:
                sendTypeIvImgRes = R.drawable.channel_cate_movie_bg;
                hintRes = R.string.channel_bottom_et_hint_movie;
                break;
            case 5:
                sendTypeIvImgRes = R.drawable.channel_cate_channel_bg;
                break;
            case 2:
                sendTypeIvImgRes = R.drawable.channel_cate_pic_bg;
                hintRes = R.string.channel_bottom_et_hint_pic;
                break;
            case 11:
                sendTypeIvImgRes = R.drawable.channel_send_add_audio;
                hintRes = R.string.channel_bottom_et_hint_audio;
                break;
            case 13:
                sendTypeIvImgRes = R.drawable.channel_send_video;
                hintRes = R.string.channel_bottom_et_hint_video;
                break;
        }
        mSendEt.setHint(hintRes);

        mSendTypeIv.setImageResource(sendTypeIvImgRes);
        // The type icon starts the category's picker. Every branch except 11 and 13 hides the
        // keyboard first, and categories with no picker open the keyboard instead.
        mSendTypeIv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (3 == mChannelDetail.getCate()) {
                            InputMethodUtils.hideInputMethod(getActivity(), v);
                            // The current channel id is passed along as a long extra, and the
                            // chosen song returns under "choose_music" to onActivityResult.
                            SearchMusicActivity.startForResult(
                                    ChannelInfoBottomInputFragment.this,
                                    REQUEST_CODE_SEARCH_MUSIC,
                                    SearchMusicActivity.prepareIntent(getActivity())
                                            .putExtra("channel_id", (long) mChannelDetail.getId()));
                        } else if (4 == mChannelDetail.getCate()) {
                            InputMethodUtils.hideInputMethod(getActivity(), v);
                            SearchMovieActivity.startForResult(
                                    ChannelInfoBottomInputFragment.this,
                                    REQUEST_CODE_SEARCH_MOVIE,
                                    SearchMovieActivity.prepareIntent(getActivity()));
                        } else if (2 == mChannelDetail.getCate()) {
                            //选择配图
                            InputMethodUtils.hideInputMethod(getActivity(), v);
                            // Camera, gallery, crop and filter switches are copied from the
                            // channel's posting config only when the whole chain is present;
                            // otherwise the options keep their own defaults.
                            Abstract.ImageRequestOptions options = new Abstract.ImageRequestOptions();
                            if (mChannelDetail != null && mChannelDetail.config != null && mChannelDetail.config.posting != null) {
                                options.noBackCamera = mChannelDetail.config.posting.no_back_camera;
                                options.noFrontCamera = mChannelDetail.config.posting.no_front_camera;
                                options.noGallery = mChannelDetail.config.posting.no_gallery;
                                options.noCrop = mChannelDetail.config.posting.no_crop;
                                options.noFilter = mChannelDetail.config.posting.no_filter;
                            }
                            // Both images are requested: the full bitmap becomes the draft's photo
                            // and the thumbnail becomes the preview icon, as
                            // onRequestedCameraOrGalleryImage shows.
                            options.needFullImage = true;
                            options.needThumbnail = true;
                            ((ChannelInfoActivity) getActivity()).requestCameraOrGalleryImage(
                                    options
                            );
                        } else if (5 == mChannelDetail.getCate()) {
                            InputMethodUtils.hideInputMethod(getActivity(), v);
                            ChooseChannelActivity.startForResult(
                                    ChannelInfoBottomInputFragment.this,
                                    REQUEST_CODE_SEARCH_CHANNEL,
                                    ChooseChannelActivity.prepareIntent(getActivity()));
                        } else if (11 == mChannelDetail.getCate()) {
                            Intent i = new Intent(getActivity(), AudioRecordActivity.class);
                            if (mChannelDetail != null && mChannelDetail.config != null && mChannelDetail.config.posting != null) {
                                // Duration limits are added as extras only when positive. A zero
                                // or negative config value leaves the extra absent rather than
                                // passing it on.
                                if (mChannelDetail.config.posting.min_duration > 0) {
                                    i.putExtra(
                                            "min_duration",
                                            mChannelDetail.config.posting.min_duration
                                    );
                                }
                                if (mChannelDetail.config.posting.max_duration > 0) {
                                    i.putExtra(
                                            "max_duration",
                                            mChannelDetail.config.posting.max_duration
                                    );
                                }
                            }
                            startActivityForResult(i, REQUEST_CODE_AUDIO);
                        } else if (13 == mChannelDetail.getCate()) {

                            // Unlike the audio branch, the video recorder always receives a
                            // posting config. When the channel has none, a fresh one with min 1
                            // and max 10 is used.
                            ChannelPostingConfigDto posting;
                            if (mChannelDetail != null && mChannelDetail.config != null && mChannelDetail.config.posting != null) {
                                posting = mChannelDetail.config.posting;
                            } else {
                                // 设置默认值
                                posting = new ChannelPostingConfigDto();
                                posting.min_duration = 1;
                                posting.max_duration = 10;
                            }

                            VideoRecordActivity.startRecord(ChannelInfoBottomInputFragment.this, REQUEST_CODE_VIDEO, posting);
                        } else {
                            //弹出键盘
                            InputMethodUtils.showInputMethod(getActivity(), mSendEt);
                        }
                    }
                });
        // Only categories 1 and 2 tie the send button colour to the typed text. Other categories
        // get their blue colour from the preview methods once an attachment exists.
        mSendEt.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        // Example: typing "a" in a category 1 channel turns the send text blue and
                        // swaps in the highlighted text icon. Clearing it back to "" restores grey
                        // and the idle icon. Category 2 changes only the colour.
                        if ((1 == mChannelDetail.getCate()) || (2 == mChannelDetail.getCate())) {
                            if (s == null || TextUtils.isEmpty(s.toString())) {
                                //数据为空
                                mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                                if (1 == mChannelDetail.getCate()) {
                                    mSendTypeIv.setImageResource(R.drawable.channel_cate_txt_bg);
                                }

                            } else {
                                //数据不为空
                                mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
                                if (1 == mChannelDetail.getCate()) {
                                    mSendTypeIv.setImageResource(R.drawable.channel_sent_txt_hl);
                                }
                            }
                        }
                    }
                }
        );

        mSendTv = (TextView) contentView.findViewById(R.id.send_button_tv);
        mSendTv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A channel recommendation (category 5) needs text even when a channel
                        // preview is already shown. This check runs before any other.
                        if ((5 == mChannelDetail.getCate()) && TextUtils.isEmpty(mSendEt.getEditableText().toString())) {
                            //推荐频道时文字不能为空
                            Toast.makeText(getActivity(), R.string.toast_recommend_channel, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Text posts always get a new draft whose preview title is the text
                        // itself, so any earlier draft is discarded.
                        if (1 == mChannelDetail.getCate()) {
                            if ((mSendEt.getEditableText() == null) || TextUtils.isEmpty(mSendEt.getEditableText().toString())) {
                                Toast.makeText(getActivity(), R.string.toast_sense_sending_no_txt, Toast.LENGTH_LONG).show();
                                return;
                            }

                            mDraftSense = new PostDatas.SenseDraft();
                            mDraftSense.channel_id = mChannelDetail.getId();
                            mDraftSense.txt = mSendEt.getEditableText().toString();
                            mDraftSense.preview_title = mDraftSense.txt;
                        } else {
                            // With no visible preview, only category 2 may still post, as text
                            // alone. Media categories return with a hint toast, so a stale draft
                            // from a cancelled preview is never sent for them.
                            if ((mMediaPreviewLl == null) || (mMediaPreviewLl.getVisibility() != View.VISIBLE)) {
                                if (2 == mChannelDetail.getCate()) {
                                    if ((mSendEt.getEditableText() == null) || TextUtils.isEmpty(mSendEt.getEditableText().toString())) {
                                        Toast.makeText(getActivity(), R.string.toast_sense_sending_no_txt, Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    mDraftSense = new PostDatas.SenseDraft();
                                    mDraftSense.channel_id = mChannelDetail.getId();
                                } else if (3 == mChannelDetail.getCate()) {
                                    Toast.makeText(getActivity(), R.string.toast_sense_sending_no_music, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (4 == mChannelDetail.getCate()) {
                                    Toast.makeText(getActivity(), R.string.toast_sense_sending_no_movie, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (5 == mChannelDetail.getCate()) {
                                    Toast.makeText(getActivity(), R.string.toast_sense_sending_no_channel, Toast.LENGTH_SHORT).show();
                                    return;
                                } else if (11 == mChannelDetail.getCate()) {
                                    ToastUtil.showToast(getActivity(), "你还没有添加录音文件哦", Toast.LENGTH_SHORT);
                                    return;
                                } else if (13 == mChannelDetail.getCate()) {
                                    ToastUtil.showToast(getActivity(), "你还没有添加视频哟", Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                        }

                        // From here on a post is being sent. The draft's text is refreshed from
                        // the box, since the user may have edited it after the preview was built.
                        mMediaPreviewLl.setVisibility(View.GONE);
                        if (mDraftSense != null && mSendEt.getEditableText() != null) {
                            mDraftSense.txt = mSendEt.getEditableText().toString();
                            // Audio and video drafts keep the date-and-username title set by their
                            // preview methods. All other drafts use the text as title.
                            if (mDraftSense.audio == null && mDraftSense.video == null) {
                                mDraftSense.preview_title = mDraftSense.txt;
                            }
                        }
                        // Clearing the box fires the text watcher, which for categories 1 and 2
                        // resets the send colour and text icon. The draft is then passed to the
                        // host activity's draft service.
                        mSendEt.setText("");
                        InputMethodUtils.hideInputMethod(getActivity(), mSendEt);

                        ((ChannelInfoActivity) getActivity()).addTaskToDraftService(PostDatas.createSense(mDraftSense));

                        //统计发送事件，区分是否为自己的频道
                        Map<String, String> params = new HashMap<>();
                        // The analytics event records the category and whether the channel's owner
                        // id equals the logged-in user's id: "1" if they match, "0" otherwise.
                        params.put("key_channel_cate", Integer.toString(mChannelDetail.getCate()));
                        if (mChannelDetail != null && mChannelDetail.getUser() != null &&
                                mChannelDetail.getUser().getUserId() == LocalUserInfoUtils.getSharedInstance().getUserId())
                            params.put("key_is_own_channel", "1");
                        else
                            params.put("key_is_own_channel", "0");
                        // Event name and parameter keys are the identifiers the analytics
                        // dashboard groups by. Renaming them splits the statistics.
                        MobclickAgent.onEvent(
                                SameApplication.sameApp,
                                "event_create_sense",
                                params
                        );
                        //恢复默认图片和颜色
                        if (1 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_txt_bg);
                        } else if (2 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_pic_bg);
                        } else if (3 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_music_bg);
                        } else if (4 == mChannelDetail.getCate()) {
                            mSendTypeIv.setImageResource(R.drawable.channel_cate_movie_bg);
                        }
                        // Categories 1–4 get their idle icon back. For 5, 11 and 13 the icon is
                        // left unchanged, while the send colour is always reset to grey.
                        mSendTv.setTextColor(getResources().getColor(R.color.send_btn_normal));
                    }
                }
        );

        // 第三方App分享进来的文字和图片放进发送框
        ThirdAppShareToSameDto share = getChannelInfoActivity().getThirdAppShareDto();
        // Shared text replaces the box content. A shared picture is decoded from its content URI
        // and previewed with an empty crop info, so the draft's crop info stays unset.
        if (share != null) {
            mSendEt.setText(share.txt);
            if (share.picture_uri != null) {
                InputStream in = null;
                try {
                    in = getActivity().getContentResolver().openInputStream(share.picture_uri);
                    // A null bitmap, from undecodable data, shows no preview. Only IOException
                    // from opening the stream is caught and logged.
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    if (bm != null) {
                        showPicturePreview(bm, bm, "");
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, "cannot read the shared picture", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }

        return contentView;
    }

    /**
     * Receives a camera or gallery image. Its cropInfo is dereferenced directly, so it must not be
     * null here.
     */
    @Override
    public void onRequestedCameraOrGalleryImage(
            String fullImagePath,
            String cropInfo,
            Bitmap fullBitmap,
            Bitmap thumbnailBitmap,
            Abstract.ImageRequestOptions options) {
        showPicturePreview(fullBitmap, thumbnailBitmap, cropInfo.toString());
    }

    /**
     * Only RESULT_OK results are handled. A cancelled picker leaves the preview and draft
     * untouched, and data is assumed non-null for every handled request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEARCH_MUSIC) {
                SearchMusicItemDto resultMusic = (SearchMusicItemDto) data.getSerializableExtra("choose_music");
                showMediaPreview(resultMusic);
            } else if (requestCode == REQUEST_CODE_SEARCH_MOVIE) {
                SearchMovieResultDto resultMovie = (SearchMovieResultDto) data.getSerializableExtra("choose_movie");
                showMediaPreview(resultMovie);
            } else if (requestCode == REQUEST_CODE_SEARCH_CHANNEL) {
                String channelId = data.getStringExtra("channel_id");
                String channelAvatar = data.getStringExtra("channel_icon");
                String channelName = data.getStringExtra("channel_name");
                showChannelPreview(channelId, channelAvatar, channelName);
            } else if (requestCode == REQUEST_CODE_AUDIO) {
                // The "waveform" extra is a file path whose text content becomes the waveform. If
                // reading fails, the user gets a toast but the preview is still shown, with a null
                // waveform.
                String audioPath = data.getStringExtra("audio_path");

                String waveform = null;
                try {
                    waveform = FileUtils.readTextFile(new File(data.getStringExtra("waveform")));
                } catch (IOException e) {
                    LogUtils.e(TAG, "cannot read waveform file", e);
                    ToastUtil.showToast(getActivity(), "咦，波形文件没找到", Toast.LENGTH_SHORT);
                }
                final String meta = data.getStringExtra("meta");
                // The recording time arrives as a double in seconds and defaults to 0.0 when
                // absent.
                double record_at = data.getDoubleExtra("record_at", 0.0);

                // An empty or missing audio path shows a toast instead of a preview, so the draft
                // is not replaced.
                if (!TextUtils.isEmpty(audioPath)) {
                    showAudioPreview(audioPath, waveform, meta, record_at);
                } else {
                    ToastUtil.showToast(getActivity(), "咦，语音文件没找到", Toast.LENGTH_SHORT);
                }
            } else if (requestCode == REQUEST_CODE_VIDEO) {

                // 最后返回的地址
                String videoPath = data.getStringExtra("video_path");

                // 视频预览图地址
                String previewImagePath = data.getStringExtra("video_preview_image_path");

                // The recording time comes in milliseconds and defaults to the current time when
                // absent. The duration also comes in milliseconds and defaults to 0;
                // showVideoPreview converts both to seconds.
                String stickerUrl = data.getStringExtra("video_stricker_url");

                // 原视视频拍摄时间戳  没有则设置为当前时间
                long record_at = data.getLongExtra("video_record_at", System.currentTimeMillis());

                // 视频时长
                int duration = data.getIntExtra("video_duration", 0);

                showVideoPreview(record_at, duration, previewImagePath, videoPath, stickerUrl);
            }
        }
    }

    /**
     * Only categories 3 and 4 fill the draft. For any other category this still replaces
     * mDraftSense and shows an empty preview row.
     */
    private void showMediaPreview(BaseDto item) {
        mDraftSense = new PostDatas.SenseDraft();
        mDraftSense.channel_id = mChannelDetail.getId();

        mMediaPreviewLl.setVisibility(View.VISIBLE);
        // The item is cast by category, so category 3 must receive a SearchMusicItemDto and
        // category 4 a SearchMovieResultDto, or a ClassCastException follows.
        if (mChannelDetail.getCate() == 3) {
            mMediaSummaryTv.setText(((SearchMusicItemDto) item).getTitle());

            String imageUrl = ((SearchMusicItemDto) item).getAlbum_art_url();
            // The icon URL is formatted for a square of PREVIEW_ICON_WIDTH dp. For example, on a
            // 3.0-density screen, 33 dp gives 99 × 99 px. The unformatted URL is the one stored in
            // the draft.
            mMediaIconIv.setImageUrl(
                    ImageUtils.formateImageUrl(
                            imageUrl,
                            DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH),
                            DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH)
                    ),
                    VolleyTool.getInstance(getActivity()).getmImageLoader());

            // Music drafts carry song_id while movie drafts carry media_id. The text is added only
            // when sending.
            mDraftSense.preview_pic_url = imageUrl;
            mDraftSense.song_id = ((SearchMusicItemDto) item).getId();

            if (mSendTypeIv != null)
                mSendTypeIv.setImageResource(R.drawable.channel_sent_music_hl);
            if (mSendTv != null)
                mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
        } else if (mChannelDetail.getCate() == 4) {
            mMediaSummaryTv.setText(((SearchMovieResultDto) item).getTitle());

            String imageUrl = ((SearchMovieResultDto) item).getImg();
            mMediaIconIv.setImageUrl(
                    ImageUtils.formateImageUrl(
                            imageUrl,
                            DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH),
                            DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH)
                    ),
                    VolleyTool.getInstance(getActivity()).getmImageLoader());

            mDraftSense.preview_pic_url = imageUrl;
            mDraftSense.media_id = ((SearchMovieResultDto) item).getId();

            if (mSendTypeIv != null)
                mSendTypeIv.setImageResource(R.drawable.channel_sent_movie_hl);
            if (mSendTv != null)
                mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
        }
    }

    /**
     * Builds the channel-recommendation draft with the chosen channel id as media_id. It takes the
     * current text as both body and title, and the send handler refreshes both.
     */
    private void showChannelPreview(String channelId, String channelAvatar, String channelName) {
        mDraftSense = new PostDatas.SenseDraft();
        mDraftSense.channel_id = mChannelDetail.getId();
        mDraftSense.txt = mSendEt.getEditableText().toString();
        mDraftSense.preview_title = mDraftSense.txt;
        mDraftSense.media_id = channelId;

        mMediaPreviewLl.setVisibility(View.VISIBLE);
        mMediaIconIv.setImageUrl(
                ImageUtils.formateImageUrl(
                        channelAvatar,
                        DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH),
                        DisplayUtils.dip2px(getActivity(), PREVIEW_ICON_WIDTH)
                ),
                VolleyTool.getInstance(getActivity()).getmImageLoader()
        );
        mMediaSummaryTv.setText(channelName);
    }

    /**
     * bm is kept as the draft photo and cropBm is shown as the icon when present. The
     * shared-picture path passes the same bitmap for both.
     */
    private void showPicturePreview(Bitmap bm, Bitmap cropBm, String cropInfo) {
        mDraftSense = new PostDatas.SenseDraft();
        mDraftSense.channel_id = mChannelDetail.getId();
        if (mSendEt != null && mSendEt.getEditableText() != null) {
            mDraftSense.txt = mSendEt.getEditableText().toString();
        }
        mDraftSense.photo_bitmap = bm;
        // An empty cropInfo leaves photo_cropinfo unset instead of storing an empty string.
        if (!TextUtils.isEmpty(cropInfo)) {
            mDraftSense.photo_cropinfo = cropInfo;
        }

        mMediaPreviewLl.setVisibility(View.VISIBLE);
        mMediaIconIv.setLocalImageBitmap(cropBm != null ? cropBm : bm);
        mSendTypeIv.setImageResource(R.drawable.channel_sent_img_hl);
        mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
    }

    /**
     * Builds an audio draft with a placeholder preview bitmap and an AudioDraft holding the file
     * path, waveform text and meta.
     */
    private void showAudioPreview(String audioPath, String waveform, String meta, double record_at) {
        mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
        mDraftSense = new PostDatas.SenseDraft();
        mDraftSense.channel_id = mChannelDetail.getId();
        if (mSendEt != null && mSendEt.getEditableText() != null) {
            mDraftSense.txt = mSendEt.getEditableText().toString();
        }
        // The cast applies to record_at before the multiplication, so fractional seconds are
        // dropped. For example, 12.9 becomes 12, then 12000 ms. The username is appended directly
        // after the formatted time.
        mDraftSense.preview_title = StringUtils.formatDate((long) record_at * 1000, "yyyy/MM/dd HH:mm") + LocalUserInfoUtils.getSharedInstance().getUsername();
        // The summary line shows only the formatted recording time, while the draft title also
        // carries the username.
        mDraftSense.preview_pic_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.audio_holder);

        PostDatas.AudioDraft audioDraft = new PostDatas.AudioDraft();
        audioDraft.audio_path = audioPath;
        audioDraft.waveform = waveform;
        audioDraft.meta = meta;

        mDraftSense.audio = audioDraft;

        mMediaPreviewLl.setVisibility(View.VISIBLE);
        mMediaIconIv.setDefaultImageResId(R.drawable.up_holder);
        mMediaSummaryTv.setText(StringUtils.formatDate((long) record_at * 1000, "yyyy/MM/dd HH:mm"));
    }

    /**
     * Builds a video draft whose preview bitmap is decoded from the preview image file. If that
     * file is missing or unreadable, decodeFile returns null and both the draft and the icon get
     * null.
     */
    private void showVideoPreview(long recordAtMilliseconds, int duration, String previewImagePath,
                                  String videoPath, String stickerUrl) {
        mSendTv.setTextColor(getResources().getColor(R.color.text_blue));
        mDraftSense = new PostDatas.SenseDraft();
        mDraftSense.channel_id = mChannelDetail.getId();
        // Text is copied only when non-empty, so an empty box leaves txt at its default until send
        // time.
        if (!TextUtils.isEmpty(mSendEt.getEditableText().toString())) {
            mDraftSense.txt = mSendEt.getEditableText().toString();
        }
        mDraftSense.preview_title = StringUtils.formatDate(recordAtMilliseconds,
                "yyyy/MM/dd HH:mm") + " " + LocalUserInfoUtils.getSharedInstance()
                .getUsername();

        // 节约内存
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. A 720 × 1280 preview takes
        // 1,843,200 bytes instead of 3,686,400.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        mDraftSense.preview_pic_bitmap = BitmapFactory.decodeFile(previewImagePath, options);

        // The VideoDraft stores seconds. record_at uses integer division, so 12999 ms gives 12.
        // Duration is rounded, so 2600 ms gives 2.6 and then 3, while 2400 ms gives 2.
        PostDatas.VideoDraft videoDraft = new PostDatas.VideoDraft();
        videoDraft.preview_path = previewImagePath;

        // 以秒为单位
        videoDraft.record_at = recordAtMilliseconds / 1000;

        videoDraft.video_path = videoPath;

        // 四舍五入,以秒为单位的，到毫秒的时候就不精确
        videoDraft.duration = Math.round(duration * 1.0f / 1000.f);
        videoDraft.sticker_url = stickerUrl;
        mDraftSense.video = videoDraft;

        // Unlike the audio preview, the summary here shows the full title, with a space between
        // the time and the username.
        mMediaPreviewLl.setVisibility(View.VISIBLE);
        mMediaIconIv.setLocalImageBitmap(mDraftSense.preview_pic_bitmap);
        mMediaSummaryTv.setText(mDraftSense.preview_title);
    }
}
