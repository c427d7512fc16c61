// Stand-in for the Umeng update SDK: the description of an available update.
package com.umeng.update;

public class UpdateResponse {

    public String version;
    public String updateLog;
}
