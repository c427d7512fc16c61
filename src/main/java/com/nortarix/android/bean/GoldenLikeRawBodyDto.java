/*
 * Wraps a single int amount; unlike most holders here, it does not extend BaseDto.
 */
package com.nortarix.android.bean;

public class GoldenLikeRawBodyDto {
    public int amount;

    public GoldenLikeRawBodyDto(int amount) {
        this.amount = amount;
    }

}
