/*
 * Carries one vote notice: the sense and voter ids, the voter's name and avatar, a photo, the
 * nested VoteInfoDto, the chosen option and a creation time. The transient fields are public and
 * are skipped by Gson by default. A header row is therefore a plain instance whose type, size and
 * header_name are assigned in code.
 */
package com.nortarix.android.bean;

/**
 * 收到的一条投票通知。type、size、header_name 只在本地拼分组标题时使用，不从接口解析
 */
public class VoteNoticeDto extends BaseDto {

    private static final long serialVersionUID = -1942658061290773368L;

    private long sense_id;
    private long user_id;
    private String username;
    private String avatar;
    private String photo;
    private VoteInfoDto vote;
    // 所投选项，从 1 开始
    private int choose;
    // 秒
    private long created_at;

    // 0 通知，1 分组标题
    public transient int type;
    public transient int size;
    public transient String header_name;

    public long getSense_id() {
        return sense_id;
    }

    public long getUser_id() {
        return user_id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhoto() {
        return photo;
    }

    public VoteInfoDto getVote() {
        return vote;
    }

    public int getChoose() {
        return choose;
    }

    public long getCreated_at() {
        return created_at;
    }
}
