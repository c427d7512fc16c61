/*
 * Radio permission settings: per-user rules plus a list of target type strings.
 */
package com.nortarix.android.bean;

import java.util.ArrayList;

public class RadioPermissionsDto extends BaseDto {

	public RadioPermissionsUsersDto to_users;

	public ArrayList<String> target_types;

}
