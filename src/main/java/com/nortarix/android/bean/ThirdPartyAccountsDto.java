/*
 * Third-party account links holding only a WeChat user record.
 */
package com.nortarix.android.bean;

public class ThirdPartyAccountsDto extends BaseDto {

	private static final long serialVersionUID = 5290318240010315420L;

	public WechatUserDto wechat;
}
