package com.nortarix.android.music;

/**
 * Maps Android MediaPlayer error codes to string keys. The TYPE_ codes are "extra" values and the
 * WHAT_ codes are "what" values given to MediaPlayer's error listener.
 */
public class MusicErrorUtils {

    /**
     * MEDIA_ERROR_MALFORMED : Bitstream is not conforming to the relevant standard.
     */
    public static final int TYPE_CODE_MALFORMED = -1007;
    public static final String TYPE_MALFORMED = "music_error_type_malformed";

    /**
     * MEDIA_ERROR_IO : File or network related operation errors.
     */
    public static final int TYPE_CODE_IO = -1004;
    public static final String TYPE_IO = "music_error_type_io";

    /**
     * MEDIA_ERROR_UNSUPPORTED : Bitstream is conforming to the related standard but the container is not supported.
     */
    public static final int TYPE_CODE_UNSUPPORTED = -1010;
    public static final String TYPE_UNSUPPORTED = "music_error_type_unsupported";

    /**
     * MEDIA_ERROR_TIMED_OUT : Some operation takes too long to complete.
     */
    public static final int TYPE_CODE_TIME_OUT = -110;
    /**
     * The string constant is named TIMED_OUT, but its code constant is named TIME_OUT.
     */
    public static final String TYPE_TIMED_OUT = "music_error_type_timed_out";


    /**
     * MEDIA_ERROR_UNKNOWN : Unspecified media player error.
     */
    public static final int WHAT_CODE_UNKNOW = 1;
    public static final String WHAT_UNKNOW = "music_error_what_unknow";

    /**
     * MEDIA_ERROR_SERVER_DIED : Media server died. In this case, the application must release the
     * MediaPlayer object and instantiate a new one.
     */
    public static final int WHAT_CODE_SERVER_DIED = 100;
    public static final String WHAT_SERVER_DIED = "music_error_what_server_died";

}
