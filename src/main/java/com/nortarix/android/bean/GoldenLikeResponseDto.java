/*
 * Holds one sense record for a golden like response, with an id, amount, tips_count and reason.
 * The nested class is static, so it can be created on its own.
 */
package com.nortarix.android.bean;

public class GoldenLikeResponseDto extends BaseDto {

    private static final long serialVersionUID = 5955785488232562788L;

    public GoldenLikeSenseDto sense;

    public static class GoldenLikeSenseDto extends BaseDto {

        private static final long serialVersionUID = -621347447102490238L;

        public long id;
        public int amount;
        public String reason;
        public int tips_count;

    }

}
