/*
 * Pairs a first blood record with a sense record. The data part reuses the HongbaoStatusDto user
 * and info holders for love_user and love_user_hongbao, and adds a claimed flag and a reason. The
 * sense part holds an id, a tipped flag, an amount and a tips_count.
 */
package com.nortarix.android.bean;

public class FirstBloodDto extends BaseDto {
    private static final long serialVersionUID = 888923055773006126L;

    public FirstBloodDataDto firstblood;
    public FirstBloodSenseDto sense;

    public static class FirstBloodDataDto extends BaseDto {
        private static final long serialVersionUID = 8881206082239003931L;

        public HongbaoStatusDto.HongbaoUserInfoDto love_user;
        public boolean claimed;
        public String reason;
        public HongbaoStatusDto.HongbaoInfoDto love_user_hongbao;
    }

    public static class FirstBloodSenseDto extends BaseDto {

        private static final long serialVersionUID = -4960316311084722033L;

        public long id;
        public boolean tipped;
        public int amount;
        public int tips_count;
    }

}
