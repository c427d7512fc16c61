/*
 * Wraps announcement results as a list of LocalActionDto entries, without extending BaseDto.
 */
package com.nortarix.android.bean;

import java.util.List;

public class AnnouncementsDto {

    public List<LocalActionDto> results;

}
