/*
 * Serializable holder of one channel's guide, filled through setters by a JSON mapper; the nested
 * EpgBean is Serializable too, so the whole guide serializes with it.
 */
package org.welbenix.android.beans;

import java.io.Serializable;
import java.util.List;

/**
 * The provider's EPG of one channel: {chid, epgs:[{id, name, time, endTime, playbackUrl}]}, times in
 * ms. loadTime is set when it is received.
 */
public class EpgBeans implements Serializable {
    private int chid;
    /**
     * Not in the provider's JSON, so it stays 0 until the receiver stores its own time.
     */
    private long loadTime;
    private List<EpgBean> epgs;

    public int getChid() {
        return chid;
    }

    public void setChid(int chid) {
        this.chid = chid;
    }

    public long getLoadTime() {
        return loadTime;
    }

    public void setLoadTime(long loadTime) {
        this.loadTime = loadTime;
    }

    public List<EpgBean> getEpgs() {
        return epgs;
    }

    public void setEpgs(List<EpgBean> epgs) {
        this.epgs = epgs;
    }

    public static class EpgBean implements Serializable {
        private String id;
        private String name;
        /**
         * Boxed, so a missing key gives null rather than 0; unboxing it into a long throws
         * NullPointerException, so check before arithmetic.
         */
        private Long time;
        /**
         * Same null rule as time; a programme's length is endTime minus time, e.g. 3600000 ms for
         * one hour.
         */
        private Long endTime;
        /** Catch-up address; empty when the programme cannot be replayed. */
        private String playbackUrl;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }

        public Long getEndTime() {
            return endTime;
        }

        public void setEndTime(Long endTime) {
            this.endTime = endTime;
        }

        public String getPlaybackUrl() {
            return playbackUrl;
        }

        public void setPlaybackUrl(String playbackUrl) {
            this.playbackUrl = playbackUrl;
        }
    }
}
