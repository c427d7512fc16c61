// Stand-in for the Umeng update SDK: the results an update check reports.
package com.umeng.update;

public class UpdateStatus {

    public static final int No = 0;
    public static final int Yes = 1;
    public static final int Timeout = 2;
}
