/*
 * Reads contacts from the Android contacts provider: a picked contact's name, first phone number
 * and photo, or every contact that has both a name and a number. requestContactForResult opens the
 * system picker, and the contact Uri it returns is what parseContactAndNumber and
 * parseContactAvatar query. Each query method opens its own cursor and closes it before returning.
 * queryPhoneWithContactId is the shared phone lookup that parseContactAndNumber and
 * getAllMobileContacts call once per contact id.
 */
package com.nortarix.android.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ContactUtils {

    /**
     * Holder for one contact built by getAllMobileContacts, where both fields are always set to
     * non-empty text.
     */
    public static class MobileContactBean {
        public String name;
        public String number;
    }

    /**
     * 根据uri解析联系人的名字和电话号码
     *
     * @param context
     * @param uri
     */
    public static String[] parseContactAndNumber(Context context, Uri uri) {
        // Only the first row of the uri's result is read. Slot 0 holds the display name and slot 1
        // the number, and either stays null when the cursor is empty or the contact has no phone.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        String nameAndNumber[] = new String[2];
        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            nameAndNumber[0] = name;

            // 获取联系人是否有电话
            String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The provider gives HAS_PHONE_NUMBER as text, and only "1" triggers the second query
            // on the phone table, so a contact without a phone yields {name, null}.
            if (hasPhone.equals("1")) {
                nameAndNumber[1] = queryPhoneWithContactId(context, contactId);

            }

        }

        // Runs whether or not a row was read, so a null or empty cursor still returns the two-slot
        // array.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return nameAndNumber;

    }

    /**
     * Queries the phone table for one contact id and returns the NUMBER of the first row, passed
     * through StringUtils.removeSpace, or the empty string when there is no row.
     */
    public static String queryPhoneWithContactId(Context context, long contactId) {
        String number = "";

        // The selection is the id appended after CONTACT_ID; for example, id 42 gives
        // contact_id=42.
        Cursor phoneCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, // phoneNumber表对应的URL
                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);

        if (phoneCursor != null && phoneCursor.moveToFirst()) {
            number = phoneCursor
                    .getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // A null or empty NUMBER skips removeSpace and is returned unchanged.
            if (!TextUtils.isEmpty(number)) {
                number = StringUtils.removeSpace(number);
            }

        }

        if (phoneCursor != null && !phoneCursor.isClosed()) {
            phoneCursor.close();
        }

        return number;
    }

    /**
     * 通过uri获取联系人头像
     *
     * @param context
     * @param uri
     * @return
     */
    public static Bitmap parseContactAvatar(Context context, Uri uri) {
        // The contact's content Uri is rebuilt from its _ID so that openContactPhotoInputStream
        // can read the photo. An empty cursor leaves the result null.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        Bitmap bm = null;
        if (cursor != null && cursor.moveToFirst()) {
            long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            Uri u = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), u);
            bm = NBSBitmapFactoryInstrumentation.decodeStream(input);
            // The photo stream is closed right after decoding, and a failing close is only
            // printed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return bm;
    }

    /**
     * 获取所有手机联系人
     *
     * @return
     */
    public static List<MobileContactBean> getAllMobileContacts(Context context) {
        List<MobileContactBean> beans = new ArrayList<ContactUtils.MobileContactBean>();
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);
        // A null or empty cursor skips the loop and leads to the null return below.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long contactId = cursor.getLong(cursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // One extra phone query runs per contact, and a contact lacking either a display
                // name or a number is dropped.
                String number = queryPhoneWithContactId(context, contactId);
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number)) {
                    MobileContactBean bean = new MobileContactBean();
                    bean.name = name;
                    bean.number = number;
                    beans.add(bean);
                }
                cursor.moveToNext();
            }
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Callers get null, not an empty list, when no contact qualified.
        return beans.size() == 0 ? null : beans;

    }

    /**
     * 跳转到联系人
     */

    public static void requestContactForResult(Activity activity,
                                               int requestCode) {

        // ACTION_PICK on Contacts.CONTENT_URI lets the user choose one contact. The chosen
        // contact's Uri comes back in onActivityResult under requestCode.
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);

        activity.startActivityForResult(intent, requestCode);

    }
}
