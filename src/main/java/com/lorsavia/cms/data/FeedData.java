/*
 * A mutable holder for a feed's id, title, link and date, set through setters with no checks.
 */
package com.lorsavia.cms.data;

import java.util.Date;

/**
 * One feed of the feed list.
 */
public class FeedData {
    private String feedId;
    private String title;
    private String url;
    /**
     * getDate returns the stored Date itself, so a caller that changes it changes this feed.
     */
    private Date date;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
