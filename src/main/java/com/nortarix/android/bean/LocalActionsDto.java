/*
 * Holds the local actions as a plain array of LocalActionDto entries.
 */
package com.nortarix.android.bean;

public class LocalActionsDto extends BaseDto {

	private static final long serialVersionUID = -1392934394880437778L;

	public LocalActionDto[] actions;
}
