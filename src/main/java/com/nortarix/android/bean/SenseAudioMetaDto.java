/*
 * Audio metadata as doubles: duration, sample rate and record_dt.
 */
package com.nortarix.android.bean;

public class SenseAudioMetaDto extends BaseDto{

    public double duration;
    public double sample_rate;
    public double record_dt;

}
