/*
 * Response holder pairing a numeric status code with an AgentServerResultDto payload.
 */
package com.nortarix.android.bean;

public class AgentServerInfoDto extends BaseDto {

    private static final long serialVersionUID = -9130280316538404442L;

    public int code;

    public AgentServerResultDto results;
}
