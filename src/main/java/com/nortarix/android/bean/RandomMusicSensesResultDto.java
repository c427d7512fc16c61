/*
 * Response carrying a list of sense id strings.
 */
package com.nortarix.android.bean;

import java.util.List;

public class RandomMusicSensesResultDto extends BaseDto {

    public List<String> sense_ids;

}
