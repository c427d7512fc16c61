/*
 * List of UserInfo records, read through getUsers and written through setResults, both on the same
 * field.
 */
package com.nortarix.android.bean;

import com.nortarix.android.db.UserInfo;

import java.util.List;

public class SenseLikerDto extends BaseDto {

    private List<UserInfo> results;

    public List<UserInfo> getUsers() {
        return results;
    }

    public void setResults(List<UserInfo> users) {
        this.results = users;
    }

}
