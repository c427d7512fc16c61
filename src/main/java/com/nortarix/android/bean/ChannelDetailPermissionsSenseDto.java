/*
 * Sense-level permission flags for ignoring, indicting, deleting, folding and marking as spam.
 */
package com.nortarix.android.bean;

public class ChannelDetailPermissionsSenseDto extends BaseDto {

    private static final long serialVersionUID = 2259425764321930348L;

    public boolean ignore;
    public boolean indict;
    public boolean delete;
    public boolean fold;
    public boolean mark_as_spam;
}
