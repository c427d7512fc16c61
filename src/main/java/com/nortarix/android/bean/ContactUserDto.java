/*
 * Builds a contact user view from a UserInfo record and reports whether that view still lacks a
 * name or avatar.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;
import com.ta.utdid2.android.utils.StringUtils;

public class ContactUserDto extends BaseDto {
    private static final long serialVersionUID = 1771968705957627631L;

    public long id;
    public String username;
    public String avatar;

    /**
     * A null info leaves id at 0 and both strings null, so needInfo then returns false.
     */
    public ContactUserDto(UserInfo info) {
        if (info != null) {
            this.id = info.getUserId();
            this.username = info.getUsername();
            this.avatar = info.getAvatar();
        }
    }

    /**
     * @return true if you need to call info API to fill your model.
     */
    public boolean needInfo() {
        // Example: id 42 with username set and avatar empty gives true, while id 0 gives false
        // whatever the strings hold.
        return this.id != 0 && (StringUtils.isEmpty(this.username) || StringUtils.isEmpty(this.avatar));
    }
}
