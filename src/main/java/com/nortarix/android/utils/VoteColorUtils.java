/*
 * Maps a vote option's index to drawable resources, cycling yellow, blue and red by index modulo
 * 3. The full palettes share their first two drawables. Each OTHER array starts with its color's
 * last drawable and then lists the two shared ones in reverse. Each MY_COLOR value is the third
 * entry of its palette.
 */
package com.nortarix.android.utils;

import com.nortarix.android.R;

public class VoteColorUtils {

    public static final Integer[] COLOR_YELLOW = new Integer[] {R.drawable.progress_vote_color_1, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_3, R.drawable.progress_vote_color_4};
    public static final Integer[] COLOR_BLUE = new Integer[] {R.drawable.progress_vote_color_1, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_5, R.drawable.progress_vote_color_6};
    public static final Integer[] COLOR_RED = new Integer[] {R.drawable.progress_vote_color_1, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_7, R.drawable.progress_vote_color_8};

    public static final Integer[] COLOR_YELLOW_OTHER = new Integer[] {R.drawable.progress_vote_color_4, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_1};
    public static final Integer[] COLOR_BLUE_OTHER = new Integer[] {R.drawable.progress_vote_color_6, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_1};
    public static final Integer[] COLOR_RED_OTHER = new Integer[] {R.drawable.progress_vote_color_8, R.drawable.progress_vote_color_2, R.drawable.progress_vote_color_1};

    public static final Integer MY_COLOR_YELLOW = R.drawable.progress_vote_color_3;
    public static final Integer MY_COLOR_BLUE = R.drawable.progress_vote_color_5;
    public static final Integer MY_COLOR_RED = R.drawable.progress_vote_color_7;

    /**
     * For example, index 4 gives 4 % 3 = 1, which is blue; a negative index such as -1 gives -1,
     * matches no case and falls back to yellow.
     */
    public static Integer getMyVoteColor(int index) {
        return (index % 3) == 0 ? MY_COLOR_YELLOW : (index % 3) == 1 ? MY_COLOR_BLUE : (index % 3) == 2 ? MY_COLOR_RED : MY_COLOR_YELLOW;
    }

    public static Integer[] getOtherVoteColor(int index) {
        return (index % 3) == 0 ? COLOR_YELLOW_OTHER : (index % 3) == 1 ? COLOR_BLUE_OTHER : (index % 3) == 2 ? COLOR_RED_OTHER : COLOR_YELLOW_OTHER;
    }
}
