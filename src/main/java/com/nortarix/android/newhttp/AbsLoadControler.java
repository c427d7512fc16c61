/*
 * Keeps the bound Volley request so that cancel can stop it once set, and so subclasses can read
 * its URL.
 */
package com.nortarix.android.newhttp;

import com.android.volley.Request;

class AbsLoadControler implements LoadControler {

    protected Request<?> mRequest;

    public void bindRequest(Request<?> request) {
        this.mRequest = request;
    }

    @Override
    public void cancel() {
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    protected String getOriginUrl(){
        return mRequest.getUrl();
    }

}
