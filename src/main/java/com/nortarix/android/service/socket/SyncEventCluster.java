/*
 * Sync progress events: a base event carrying a SyncState, and a notice event that adds total and
 * nextMid values through chainable setters.
 */
package com.nortarix.android.service.socket;

public class SyncEventCluster {

    public static class BaseSyncEvent{
        public SyncState state;
        public BaseSyncEvent(SyncState state){
            this.state = state;
        }
    }

    public static class SyncNoticeEvent extends BaseSyncEvent{
        public long nextMid ;
        public int total;
        public SyncNoticeEvent(SyncState state) {
            super(state);
        }
        public SyncNoticeEvent setTotal(int total){
            this.total = total;
            return this;
        }
        public SyncNoticeEvent setNextMid(long nmid){
            this.nextMid = nmid;
            return this;
        }
    }

    /**
     * Sets only total and leaves nextMid at 0; for example, (SYNC_START, 20) gives state
     * SYNC_START and total 20.
     */
    public static SyncNoticeEvent createSyncNoticeEvent(SyncState state , int total){
        return new SyncNoticeEvent(state).setTotal(total);
    }

    public enum SyncState{
        SYNC_START,
        SYNC_FAILED,
        SYNC_SUCCESED,
        SYNC_DONE
    }


}
