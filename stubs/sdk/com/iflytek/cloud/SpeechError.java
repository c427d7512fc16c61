// Stand-in for the iFlytek speech SDK: why speaking failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    private static final long serialVersionUID = 1L;

    public SpeechError(String description) {
        super(description);
    }
}
