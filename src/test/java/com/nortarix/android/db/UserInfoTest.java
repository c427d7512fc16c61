/*
 * Checks the user cache table directly against an ActiveAndroid database on a plain Application.
 * Two saves with the same uid leave one row holding the later values, and a uid never saved reads
 * as null.
 */
package com.nortarix.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The user cache table: a user saved is found by uid, and a later save of the same uid replaces it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserInfoTest {

    @Before
    public void openDatabase() {
        // ActiveAndroid must be initialized before any save or get; the plain Application set in
        // @Config keeps the app's own startup out of this test.
        ActiveAndroid.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savedUserIsFoundByUidAndReplacedBySameUid() {
        UserInfo first = new UserInfo();
        first.setUserId(42);
        first.setUsername("小明");
        first.meta = new UserInfo.UserMetaDto(1500L);
        first.save();

        UserInfo renamed = new UserInfo();
        renamed.setUserId(42);
        renamed.setUsername("小红");
        renamed.meta = new UserInfo.UserMetaDto(1600L);
        renamed.save();

        // Both the username and the meta come from the second save, so the lookup cannot be
        // returning the first row.
        UserInfo read = UserInfo.get(42);
        assertEquals("小红", read.getUsername());
        assertEquals(1600L, read.meta.firstblood);
        assertNull(UserInfo.get(43));
    }
}
