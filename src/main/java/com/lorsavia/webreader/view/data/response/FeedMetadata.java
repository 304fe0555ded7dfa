/*
 * Wraps the feed list in WSBase's status-and-message shape.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.FeedData;

import java.util.LinkedList;

/**
 * The feed list of WSFeed.json.
 */
public class FeedMetadata extends WSBase {
    /**
     * Null until set; the getter returns this list itself.
     */
    private LinkedList<FeedData> feeds;

    public LinkedList<FeedData> getFeeds() {
        return feeds;
    }

    public void setFeeds(LinkedList<FeedData> feeds) {
        this.feeds = feeds;
    }
}
