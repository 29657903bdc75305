/*
 * Serializable bean tree for one channel or VOD title: a JSON mapper fills each private field
 * through its setter, and the nested static classes hold the name, the sources with their subtitle
 * tracks, the logo images and the tags. Every nested class is Serializable too, which Java
 * serialization of the root needs, since each non-transient field is written with it.
 */
package org.welbenix.android.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A live channel or VOD title as the provider sends it (parsed with fastjson):
 * {chid, sid, level, name{init}, epgSameAs, hasPlayBack, logo{image{big, small}},
 * sources:[{id, address, subTitle, duration, subtitles:[{code, type}]}], tags:[...]}.
 */
public class ChannelBean implements Serializable {
    /**
     * HistoryBean and EpgBeans each keep a chid field of the same name, and epgSameAs points at
     * another channel's chid.
     */
    private int chid;
    private int sid;
    private int level;
    /**
     * Primitive, so a missing key leaves 0, which by the getter's rule names no other channel.
     */
    private int epgSameAs;
    private boolean hasPlayBack;
    private NameBean name;
    private List<SourcesBean> sources;
    /**
     * Null when the provider sends no logo; ChannelPanel.logo checks logo, then image, for null
     * before reading them.
     */
    private LogoBean logo;
    private List<TagsBean> tags;

    public int getChid() {
        return chid;
    }

    public void setChid(int chid) {
        this.chid = chid;
    }

    public int getSid() {
        return sid;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * A positive value is the chid whose EPG this channel shows.
     */
    public int getEpgSameAs() {
        return epgSameAs;
    }

    public void setEpgSameAs(int epgSameAs) {
        this.epgSameAs = epgSameAs;
    }

    /**
     * The is prefix over the field name keeps the property name hasPlayBack, the JSON key, for
     * mappers that derive names from getters.
     */
    public boolean isHasPlayBack() {
        return hasPlayBack;
    }

    public void setHasPlayBack(boolean hasPlayBack) {
        this.hasPlayBack = hasPlayBack;
    }

    public NameBean getName() {
        return name;
    }

    public void setName(NameBean name) {
        this.name = name;
    }

    /**
     * Null, not empty, when the key is absent, so iterate only after a null check.
     */
    public List<SourcesBean> getSources() {
        return sources;
    }

    public void setSources(List<SourcesBean> sources) {
        this.sources = sources;
    }

    public LogoBean getLogo() {
        return logo;
    }

    public void setLogo(LogoBean logo) {
        this.logo = logo;
    }

    public List<TagsBean> getTags() {
        return tags;
    }

    public void setTags(List<TagsBean> tags) {
        this.tags = tags;
    }

    /**
     * Holds the display text under init; a reader goes getName().getInit(), and either level can
     * be null.
     */
    public static class NameBean implements Serializable {
        private String init;

        public String getInit() {
            return init;
        }

        public void setInit(String init) {
            this.init = init;
        }
    }

    /**
     * One entry of sources; id and duration are primitives, so absent keys read 0, while address
     * and subTitle read null.
     */
    public static class SourcesBean implements Serializable {
        private int id;
        private String address;
        private String subTitle;
        /** Length in seconds. */
        private long duration;
        private List<SubtitlesBean> subtitles;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public List<SubtitlesBean> getSubtitles() {
            return subtitles;
        }

        public void setSubtitles(List<SubtitlesBean> subtitles) {
            this.subtitles = subtitles;
        }

        public static class SubtitlesBean implements Serializable {
            private String code;
            private String type;

            public String getCode() {
                return code;
            }

            public void setCode(String code) {
                this.code = code;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }
        }
    }

    /**
     * ChannelPanel.logo takes small and falls back to big, while Cinema139.poster takes big, then
     * small; with small "" and big "b.png", both end on b.png.
     */
    public static class LogoBean implements Serializable {
        private ImageBean image;

        public ImageBean getImage() {
            return image;
        }

        public void setImage(ImageBean image) {
            this.image = image;
        }

        /**
         * big and small are plain URL strings; the readers named on LogoBean treat an empty string
         * like null when choosing between them.
         */
        public static class ImageBean implements Serializable {
            private String big;
            private String small;

            public String getBig() {
                return big;
            }

            public void setBig(String big) {
                this.big = big;
            }

            public String getSmall() {
                return small;
            }

            public void setSmall(String small) {
                this.small = small;
            }
        }
    }

    /**
     * A VOD folder (an item of a GroupBeanModel): {id, name{init}, url, restrictedAccess}.
     * url is read as a field by its callers.
     */
    public static class TagsBean implements Serializable {
        private int id;
        private NameBean name;
        /**
         * The only public field of the bean tree; Group carries url and restrictedAccess under the
         * same names.
         */
        public String url;
        private boolean restrictedAccess;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public NameBean getName() {
            return name;
        }

        public void setName(NameBean name) {
            this.name = name;
        }

        public boolean isRestrictedAccess() {
            return restrictedAccess;
        }

        public void setRestrictedAccess(boolean restrictedAccess) {
            this.restrictedAccess = restrictedAccess;
        }
    }
}
