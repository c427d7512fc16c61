/*
 * Hosts UpdateFragment in the update_fragment_content container and uses the update_channel string
 * as the screen title.
 */
package com.nortarix.android.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.nortarix.android.R;

public class UpdateActivity extends BaseActivity{

    private UpdateFragment mUpdateFt;

    @Override
    protected String getBaseTitle() {
        return getString(R.string.update_channel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        initFragment();
    }


    private void initFragment(){
        mUpdateFt = new UpdateFragment();
        // Marks the fragment as visible to the user before the transaction is committed.
        mUpdateFt.setUserVisibleHint(true);
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Uses replace rather than add, so the container ends up holding only this fragment.
        ft.replace(R.id.update_fragment_content, mUpdateFt, null);
        ft.commit();
    }

}
