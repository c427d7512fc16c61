/*
 * Audio waveform carried as a single samples string.
 */
package com.nortarix.android.bean;

public class SenseAudioWaveformDto extends BaseDto{

    public String samples;

}
