/*
 * Describes a vote: title, photo, total, my_choice and the list of choices. Only total and
 * my_choice have setters, so those two can be changed in code while the rest stay as parsed.
 */
package com.nortarix.android.bean;

import java.util.List;

public class VoteInfoDto extends BaseDto {

    private static final long serialVersionUID = 3432801023218371614L;

    private String title;
    private String photo;
    private int total;
    // 0 未投票，否则为所选项的 order
    private int my_choice;
    private List<ChoicesItemDto> choices;

    public String getTitle() {
        return title;
    }

    public String getPhoto() {
        return photo;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getMy_choice() {
        return my_choice;
    }

    public void setMy_choice(int my_choice) {
        this.my_choice = my_choice;
    }

    public List<ChoicesItemDto> getChoices() {
        return choices;
    }
}
