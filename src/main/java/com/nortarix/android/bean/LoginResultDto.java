/*
 * Wraps a single LoginUserDto under the user field and holds nothing else.
 */
package com.nortarix.android.bean;

public class LoginResultDto extends BaseDto {

    private static final String TAG = LoginResultDto.class.getSimpleName();

    private static final long serialVersionUID = 535378882553106401L;

    public LoginUserDto user;

}
