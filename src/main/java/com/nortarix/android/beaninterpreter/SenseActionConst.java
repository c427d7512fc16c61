/*
 * String keys for sense action buttons and footer kinds; SenseActionInterpreter implements this
 * interface so it can use the keys unqualified.
 */
package com.nortarix.android.beaninterpreter;

public interface SenseActionConst {

	// action button
	public static final String ACTION_LIKE = "like";
	public static final String ACTION_GIFT = "gift";
	public static final String ACTION_TALK = "talk";
	public static final String ACTION_SHARE = "share";
	public static final String ACTION_REPLY = "reply";
	public static final String ACTION_BUY = "buy";
	public static final String ACTION_ADD_STICKER = "add-sticker";
	public static final String ACTION_GOLDEN_LIKE = "golden-like";
	/**
	 * A compound key whose bracketed form is kept verbatim; nothing shown here splits it.
	 */
	public static final String ACTION_LIKE_AND_CREATE_STICKER = "[like]&&[create-sticker]";

	// footer
    public static final String FOOTER_LIKE = "like";
    public static final String FOOTER_GIFT = "gift";
    public static final String FOOTER_SHARE = "share";
    public static final String FOOTER_REPLY = "reply";
    public static final String FOOTER_BUY = "buy";
    public static final String FOOTER_VOTE = "vote";
    public static final String FOOTER_VIEW = "view";
    /**
     * The interpreter's footer code matches this same literal and builds a like view and a
     * view-count view for it.
     */
    public static final String FOOTER_LIKE_AND_VIEW = "like&&view";
    public static final String FOOTER_STICKER_COLLECTS = "sticker-collects";
}
