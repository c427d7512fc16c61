/*
 * Media attachment of a channel entry, holding optional music, movie, channel, vote, sticker,
 * video, product and sound parts, each of which may be null. Six parts are private and reached
 * through getters and setters. product is a public field that also has accessors, while sound is a
 * public field with no accessors at all, so code reaches it only as a field.
 */
package com.nortarix.android.bean;

public class ChannelMediaInfoDto extends BaseDto {

    private static final long serialVersionUID = -3517937601962382329L;
    private ChannelMusicInfoDto music;
    private ChannelMovieInfoDto movie;
    private NewChannelInfoDetailChannelDto channel;
    private VoteInfoDto vote;
    private ChannelStickerInfoDto sticker;
    private ChannelVideoInfoDto video;
    public ProductInfoDto product;
    public SenseAudioDataDto sound;

    public ChannelMusicInfoDto getMusic() {
        return music;
    }

    public void setMusic(ChannelMusicInfoDto music) {
        this.music = music;
    }

    public ChannelMovieInfoDto getMovie() {
        return movie;
    }

    public void setMovie(ChannelMovieInfoDto movie) {
        this.movie = movie;
    }

    public NewChannelInfoDetailChannelDto getChannel() {
        return channel;
    }

    public void setChannel(NewChannelInfoDetailChannelDto channel) {
        this.channel = channel;
    }

    public VoteInfoDto getVote() {
        return vote;
    }

    public void setVote(VoteInfoDto vote) {
        this.vote = vote;
    }

    public ChannelStickerInfoDto getSticker() {
        return sticker;
    }

    public void setSticker(ChannelStickerInfoDto sticker) {
        this.sticker = sticker;
    }

    public ChannelVideoInfoDto getVideo() {
        return video;
    }

    public void setVideo(ChannelVideoInfoDto video) {
        this.video = video;
    }

    public ProductInfoDto getProduct() {
        return product;
    }

    public void setProduct(ProductInfoDto product) {
        this.product = product;
    }

}
