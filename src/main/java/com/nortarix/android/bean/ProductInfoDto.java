/*
 * Holds a product listing with its price in hundredths, comma-separated picture URLs and an
 * optional start time. Price getters format the value with a yuan sign and two decimals. Start
 * checks compare `start_at`, in seconds, with a millisecond clock from `TimeKeeper`, and the buyer
 * checks combine sales with that start state.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;
import com.nortarix.android.utils.TimeKeeper;
import com.nortarix.android.utils.TimeUtils;

public class ProductInfoDto extends BaseDto{
    public  int price;
    public  String title;
    public  int count_sold;
    public  long created_at;
    public  String description;
    public  String express_message;
    public  long updated_at;
    public  String pictures;
    public  long user_id;
    public  long start_at;
    public	ProductFeaturesDto features;
    public  int count_remaining;
    public  int is_active;
    public  String buyers_copy;
    public  String start_copy;

    public long id;
    private static final long serialVersionUID = -5187405425713543707L;
    
    /**
     * For example, 1999 gives "￥19.99" and 5 gives "￥0.05".
     */
    public String getPriceFull(){
    	return String.format("￥%d.%02d",price/100,price%100);
    }
    
    public String getExpressMessage(){
    	// Falls back to a fixed default text when no express message is set.
    	return StringUtils.isEmpty(express_message)?"免运费":express_message;
    }

    /**
     * This method and `getPricePart2` split the formatted price, for example "￥19" and ".99", so
     * the parts can be displayed separately.
     */
    public String getPricePart1(){
        return String.format("￥%d",price/100);
    }

    public String getPricePart2(){
        return String.format(".%02d",price%100);
    }

    public String getPicture(){
    	String[] ps = getPictures();
    	if(ps == null || ps.length==0){
    		return null;
    	}
        return ps[0];
    }

    public String[] getPictures(){
        // Returns null when empty; `split` drops trailing empty entries, so "a,b," gives two
        // pictures.
        return StringUtils.isNotEmpty(pictures)?pictures.split("\\,"):null;
    }

    public boolean isStarted(){
        return start_at == 0 || isStarted(TimeKeeper.getTimeKeeper(":payment:/serverinfo").getTime());
    }

    boolean isStarted(long currentTime){
        // A `start_at` of 0 means no start restriction. The clock is divided to seconds, so
        // `start_at` 1000 with a time of 999500 ms gives 999, which means not started.
        return start_at == 0 || currentTime/1000L >= start_at;
    }

    /**
     * Returns null when there is no start time or it has passed; otherwise it passes the remaining
     * seconds to `TimeUtils.timeInterval`.
     */
    public String getTimeTtoStart(){
        String ret = null;
        if(start_at != 0){
            long currentTime = TimeKeeper.getTimeKeeper(":payment:/serverinfo").getTime();
            if(!isStarted(currentTime)){
                long delta = start_at-currentTime/1000L;
                ret = TimeUtils.timeInterval(delta);
            }
        }
        return ret;
    }
    
    public boolean showBuyersCopy(){
    	// The buyers text shows only after at least one sale, and only when a start time or buyers
    	// text exists.
    	return count_sold>0&&(start_at!=0||StringUtils.isNotEmpty(buyers_copy));
    }
    
    public boolean canViewBuyersUsers(){
        return showBuyersCopy()&&isStarted();
    }
}
