/*
 * Per-channel display and check-in configuration read from channel details and channel items:
 * layout mode, check-in limit and time window, units, emoji, skin colours, action lists, posting
 * settings and optional tabs. Helper methods derive display values from the raw strings, such as
 * the first unit and a shortened time window, and answer whether a miscinfo tab or a head image is
 * present. A static factory builds the default configuration for an ordinary check-in channel.
 */
package com.nortarix.android.bean;

import android.text.TextUtils;

import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;

public class ChannelDetailConfigDto extends BaseDto {

    private static final long serialVersionUID = -4975919652381188363L;

    // 1:时间线，2:leaf_out风格(leaf关联最上方)
    public int mode;
    // leaf_out风格下起作用,值不为0时stream里为纯text就不占一张卡片空间以stream_style值的字数展现
    public int stream_style;
    // leaf_out风格下起作用,积攒发送几个senses数量提示
    public int friendly_remind;

    /** 非参数参数 */
    public ChannelRadioColorDto radio_color;

    /**
     * 打卡类频道：普通打卡等
     */
    public ChannelDetailConfigTipDto tip;

    /**
     * 打卡类频道：频道类型,尚不知道有几种,或许也各自不一样需要判断
     */
    public String attr;

    /**
     * 打卡类频道：打卡表情
     */
    public String emoji;

    /**
     * 打卡类频道：打卡限制，多长时间内打卡允许次数
     */
    public int limit_times;

    /**
     * 打卡类频道：打卡限制，多长时间内,例00:00:00-23:59:59
     */
    public String window;

    /**
     * 打卡类频道：alert!type in (morning, noon, evening, night)
     */
    public String alarm_enable;

    /**
     * 打卡类频道：本频道配置页主要链接，用于打开日记
     */
    public String link;

    /**
     * 打卡类频道：打卡单位,以逗号间隔,默认是"次"
     */
    public String unit;

    public SenseActionDto sense;

    public LocalActionDto actions;

    public SkinDto skin;

    public ChannelPostingConfigDto posting;

    private ChannelDetailTabsDto tabs;

    /**
     * Returns the first comma-separated unit, trimmed, or an empty string when unit is empty; e.g.
     * "kg , g" gives "kg". A unit made only of commas splits to an empty array and also gives "".
     */
    public String getUnit1() {
        String result = "";
        if (StringUtils.isEmpty(unit)) {
            result = "";
        } else {
            String[] units = unit.split(",");
            if (units == null || units.length == 0) {
                result = "";
            } else if (units.length >= 0) {
                result = units[0].trim();
            }
        }
        return result;
    }

    public static class ChannelDetailConfigTipDto extends BaseDto {

        private static final long serialVersionUID = -8172526789811648544L;
        public boolean enabled;
        public int amount;
    }

    /**
     * Skin colours and images are kept as raw strings; hasHeadImg reads head_image_src from here.
     */
    public static class SkinDto extends BaseDto {
        public String background_color;
        public String head_image_src;
        public String foreground_type;// solid,gradient
        public String status_bar_content;// white, gray
        public String head_url;

        public String bar_bg_color;
        public String bar_beginning_color;
        public String bar_deactive_color;
        public String bar_major_color;

        public String sense_bg_color;
        public String sense_sub_color;
        public String sense_major_color;
        public String sense_deactive_color;
    }

    /**
     * Holds the action buttons and one footer entry. OneActionDto and FootDto are inner,
     * non-static classes, so they can only be created through an enclosing SenseActionDto
     * instance, which newOneActionDto and newFootDto provide.
     */
    public static class SenseActionDto extends BaseDto {
        public class OneActionDto extends BaseDto {
            public String icon;
            public String action;
            public String title;
            // 自定义的一项,用于以后扩展变bitmask(表示一些状态)
            public String selected_icon;
        };

        public class FootDto extends BaseDto {
            public String icon;
            public String url;
            public String txt;
            public String property;
        };

        public OneActionDto newOneActionDto() {
            return new OneActionDto();
        }

        public FootDto newFootDto() {
            return new FootDto();
        }

        public ArrayList<OneActionDto> actions;// 显示在关系下
        public FootDto footer_num;// 显示在sense列表中，显示在相对robot的right下
    }

    /**
     * 用来构建一般用户打卡频道
     * 
     * @return
     */
    public static ChannelDetailConfigDto createDefaultCardChannelConfig() {
        // Defaults: no emoji, one check-in allowed in the whole-day window, mode 0 and attr
        // "value1"; every other field keeps its Java default, such as null or 0.
        ChannelDetailConfigDto ret = new ChannelDetailConfigDto();

        ret.emoji = "";
        ret.limit_times = 1;
        ret.window = "00:00:00-23:59:59";
        ret.mode = 0;
        ret.attr = "value1";

        return ret;
    }

    /**
     * 显示为00-10:47筛选掉:00
     * 
     * @return
     */
    public String getWindowAsShortTimeString() {
        // Strips a trailing ":00" first and then every ":00" before a hyphen; e.g.
        // "08:30:00-10:47:00" becomes "08:30-10:47", and "00:00:00-23:59:59" becomes
        // "00:00-23:59:59". A null or empty window is returned unchanged.
        String result = window;
        if (!StringUtils.isEmpty(window)) {
            result = window.replaceAll("\\:00$", "").replaceAll(
                    "\\:00\\-", "-");
        }
        return result;
    }

    public ChannelDetailTabsDto getTabs() {
        return tabs;
    }

    /**
     * True only when tabs exist and at least one of them has style "miscinfo".
     */
    public boolean hasMiscinfoTab() {
        return tabs != null && tabs.hasMiscinfoTab();
    }

    /**
     * True when a skin is present and its head_image_src is neither null nor empty.
     */
    public boolean hasHeadImg() {
        return skin != null && !TextUtils.isEmpty(skin.head_image_src);
    }
}
