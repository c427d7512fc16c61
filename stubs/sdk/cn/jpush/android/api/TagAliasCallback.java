// Stand-in for the JPush SDK: the answer to an alias request.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    void gotResult(int resultCode, String alias, Set<String> tags);
}
