/*
 * Wraps a list of contact id pairs: each ContactIdDto pairs a numeric userid with a String
 * catalogid, and both nested classes are static.
 */
package com.nortarix.android.bean;

import java.util.List;

public class ContactDtoCluster {

    public static class AllContactIdsDto extends BaseDto {
        private static final long serialVersionUID = 1882212747303150378L;
        public List<ContactIdDto> results;
    }

    public static class ContactIdDto extends BaseDto {
        private static final long serialVersionUID = -946121698423522937L;
        public long userid;
        public String catalogid;
    }
}
