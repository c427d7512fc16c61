/*
 * Paged result of chat catalogs, holding a count, the catalog list and a next-page cursor.
 * Personal and group views are split out of the list lazily on the first call to either getter and
 * then cached, so a later setResults does not change lists already built. check() turns a missing
 * list into an empty one.
 */
package com.nortarix.android.bean;

import android.text.TextUtils;

import com.nortarix.android.db.ChatCatalog;
import com.nortarix.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CatalogsInfoResult extends BaseDto {

    private static final long serialVersionUID = 3798355357983117060L;

    public int count;

    public List<ChatCatalog> results;

    public String nextmid;

    private List<ChatCatalog> mPersonalCatalogs;
    private List<ChatCatalog> mGroupCatalogs;

    public boolean hasModeData() {
        // More pages exist only when the cursor is non-empty and not the string "0"; a null, empty
        // or "0" cursor means the last page.
        return StringUtils.isNotEmpty(nextmid) && !nextmid.equals("0");
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ChatCatalog> getResults() {
        return results;
    }

    public void setResults(List<ChatCatalog> results) {
        this.results = results;
    }

    public String getNextmid() {
        return nextmid;
    }

    public void setNextmid(String nextmid) {
        this.nextmid = nextmid;
    }

    public List<ChatCatalog> getPersonResults() {
        if (mPersonalCatalogs == null) {
            handleResults();
        }
        return mPersonalCatalogs;
    }

    public List<ChatCatalog> getGroupResults() {
        if (mGroupCatalogs == null) {
            handleResults();
        }
        return mGroupCatalogs;
    }

    /**
     * Both lists are rebuilt together, so one call fills whichever cache was still null. Ids
     * starting with "P:", plus the single id "S:177", go to personal; ids starting with "G:" go to
     * group; any other id, including null or empty, is left out of both.
     */
    private void handleResults() {
        mPersonalCatalogs = new ArrayList<ChatCatalog>();
        mGroupCatalogs = new ArrayList<ChatCatalog>();
        if (results != null && results.size() > 0) {
            for (ChatCatalog detail : results) {
                String id = detail.id;
                if ((!TextUtils.isEmpty(id) && id.startsWith("P:"))
                        || "S:177".equals(id)) {
                    mPersonalCatalogs.add(detail);
                } else if (!TextUtils.isEmpty(id) && id.startsWith("G:")) {
                    mGroupCatalogs.add(detail);
                }
            }
        }
    }

    @Override
    public boolean check() {
        // Replaces a null list with an empty one and always reports the result as valid.
        if (results == null) {
            results = new ArrayList<ChatCatalog>();
        }
        return true;
    }
}
