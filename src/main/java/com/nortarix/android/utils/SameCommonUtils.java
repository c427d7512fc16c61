/*
 * Maps channel category codes to icon drawables, formats money amounts given in fen (hundredths of
 * a yuan) either as spoken Chinese units or as a plain decimal yuan string, and builds a
 * recoloured copy of a drawable resource. The methods are static and keep no state.
 */
package com.nortarix.android.utils;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nortarix.android.R;

public class SameCommonUtils {

	/**
	 * An empty or non-numeric string leaves category at 0, which matches no case in the int
	 * overload, so the result is 0 rather than an icon.
	 */
	public static int getChannelCateIconRes(String strCategory) {
		int category = 0;
		if(!TextUtils.isEmpty(strCategory)) {
			try {
				category = Integer.parseInt(strCategory);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return getChannelCateIconRes(category);
	}

	/**
	 * Codes 8 and 11 share the audio icon, and codes with no case (for example 5, 9 or 10) return
	 * 0, so callers must check for 0 before using the value as a resource id.
	 */
	public static int getChannelCateIconRes(int category) {
		int resid = 0;
		switch (category) {
		case 1:
			//字
			resid = R.drawable.channel_cate_txt;
			break;
		case 2:
			// 图
			resid = R.drawable.channel_cate_img;
			break;
		case 3:
			resid = R.drawable.channel_cate_music;
			break;
		case 4:
			resid = R.drawable.channel_cate_movie;
			break;
		case 6:
			//投票
			resid = R.drawable.channel_cate_vote;
			break;
		case 7:
			//打卡
			resid = R.drawable.channel_cate_punch;
			break;
		case 8:
        case 11:
        	//声音
			resid = R.drawable.channel_cate_audio;
			break;
		case 12:
			//电台
			resid = R.drawable.channel_cate_radio;
            break;
		}
		return resid;
	}

	/**
	 * Example: 1234 gives yuan 12, which has no single numeral, so it is written as "12", then
	 * "块"; jiao 3 gives "三毛"; fen 4 gives "四分"; the result is " 12块三毛四分", with a leading space.
	 * Zero units are skipped, so 1005 gives " 10块五分".
	 */
	public static String formatLocalMoney(int money) {
		if(money <= 0) {
			return "0分";
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append(" ");
			int yuan = money / 100;
			if(yuan > 0) {
				sb.append(formatChineseMoney(yuan)).append("块");
			}
			int jiao = (money % 100) / 10;
			if(jiao > 0) {
				sb.append(formatChineseMoney(jiao)).append("毛");
			}
			int fen = money % 10;
			if(fen > 0) {
				sb.append(formatChineseMoney(fen)).append("分");
			}
			return sb.toString();
		}
	}

	/**
	 * Only 1 to 9 become Chinese numerals; any other value, including 0 or values of 10 and above,
	 * falls back to its decimal digits.
	 */
	private static String formatChineseMoney(int money) {
		String result = "";
		switch (money) {
		case 1:
			result = "一";
			break;
		case 2:
			result = "二";
			break;
		case 3:
			result = "三";
			break;
		case 4:
			result = "四";
			break;
		case 5:
			result = "五";
			break;
		case 6:
			result = "六";
			break;
		case 7:
			result = "七";
			break;
		case 8:
			result = "八";
			break;
		case 9:
			result = "九";
			break;
		default:
			result = String.valueOf(money);
		}
		return result;
	}

	/**
	 * Example: 1234 becomes 12.34f and then "12.34 元"; a negative input keeps its sign.
	 */
	public static String formatNormalMoney(int money) {
		float yuan = money / 100f;
		String str = String.format("%.2f", yuan);
		return new StringBuffer(str).append(" 元").toString();
	}

    /**
     * SRC_IN paints colorInt only where the source drawable has pixels, so the icon keeps its
     * shape and alpha but takes on the single new color.
     */
    public static Drawable tintDrawable(Context ctx, int drawableRes, int colorInt) {
        Drawable origin = ctx.getResources().getDrawable(drawableRes);
        Drawable bgDrawable = origin.mutate().getConstantState().newDrawable();
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(colorInt, PorterDuff.Mode.SRC_IN);
        bgDrawable.setColorFilter(colorFilter);
        return bgDrawable;
    }
}
