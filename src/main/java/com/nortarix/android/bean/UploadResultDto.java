/*
 * Upload response with a url and a key; check passes only when both are non-empty.
 */
package com.nortarix.android.bean;

import com.nortarix.android.utils.StringUtils;

public class UploadResultDto extends BaseDto {

	private static final long serialVersionUID = -5407203334435271932L;

	public String url;
	public String key;

	@Override
	public boolean check() {
		return StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(url);
	}
}
