/*
 * Audio attached to a sense: id, creation time, source, metadata and waveform.
 */
package com.nortarix.android.bean;

public class SenseAudioDataDto extends BaseDto{

    public long id;

    public long created_at;

    public String src;

    public SenseAudioMetaDto meta;

    public SenseAudioWaveformDto waveform;

}
