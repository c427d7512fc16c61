/*
 * Describes a hongbao and the users tied to it: HongbaoStatusDto wraps one HongbaoInfoDto, whose
 * payer and recipients are HongbaoUserInfoDto records. HongbaoInfoDto finds the signed-in user
 * among the recipients by comparing each recipient id with the id from
 * LocalUserInfoUtils.getUserInfo(). It also picks the message text from remarks or title.
 */
package com.nortarix.android.bean;

import android.net.Uri;

import com.nortarix.android.utils.LocalUserInfoUtils;
import com.nortarix.android.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

public class HongbaoStatusDto extends BaseDto {
    private static final long serialVersionUID = 2083298147347630642L;

    public HongbaoInfoDto hongbao;

    public static class HongbaoInfoDto extends BaseDto {
        /**
         * Known values for state; since state is a plain String, any other value is kept as it
         * arrives.
         */
        public static final String STATE_READY = "ready";
        public static final String STATE_FINISHED = "finished";
        public static final String STATE_EXPIRED = "error-expired";
        public static final String STATE_ERROR_PAYMENT_FAILED = "error-payment-failed";
        public static final String STATE_UNKNOWN = "error-unknown";
        private static final long serialVersionUID = -8889191623729423737L;

        public String uuid;
        public int amount;
        public HongbaoUserInfoDto payer;
        public int maximum_recipients;
        public String remarks;
        public String title;
        public long created_at;
        public String state;
        public String errorMessage;
        /**
         * Marked transient, so Java serialization skips it and it is null after deserialization.
         */
        public transient Uri hongbaoUri;

        public List<HongbaoUserInfoDto> recipients;

        /**
         * Returns remarks unless StringUtils.isNotEmpty rejects it, and otherwise returns title,
         * which may itself be null.
         */
        public String getMessage() {
            return StringUtils.isNotEmpty(remarks) ? remarks : title;
        }

        public boolean isRecipientsContainsCurrentUser() {
            return (findCurrentUser() != null);
        }

        public HongbaoUserInfoDto findCurrentUser() {
            if (recipients != null && recipients.size() > 0) {
                Iterator<HongbaoUserInfoDto> iterator = recipients.iterator();
                while (iterator.hasNext()) {
                    HongbaoUserInfoDto recipient = iterator.next();
                    // getUserInfo() is called once per recipient, and the first matching id wins,
                    // so any later duplicates are ignored.
                    if (recipient.id == LocalUserInfoUtils.getUserInfo().getUserId()) {
                        return recipient;
                    }
                }
            }
            // A null result covers both a null or empty recipients list and a list with no match;
            // isRecipientsContainsCurrentUser turns either case into false.
            return null;
        }
    }

    public static class HongbaoUserInfoDto extends BaseDto {
        private static final long serialVersionUID = 5513832821614157888L;

        public long claimed_at;
        public int claimed_amount;
        public String username;
        public String avatar;
        public long id;
        public String created_at;
    }

}
