/*
 * Adds a token to UserInfo; setId routes through setUserId, and setIs_staff and
 * setThird_party_accounts write inherited fields that SameApplication.doLogin later stores.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

/**
 * 登录/注册接口返回的用户：用户信息之外多一个 token
 */
public class LoginUserDto extends UserInfo {

    private static final long serialVersionUID = 3019385734520771164L;

    public String token;

    public void setId(long id) {
        setUserId(id);
    }

    public void setIs_staff(int is_staff) {
        this.is_staff = is_staff;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setThird_party_accounts(ThirdPartyAccountsDto third_party_accounts) {
        this.third_party_accounts = third_party_accounts;
    }
}
