/*
 * A bean for the collection answer. On top of WSBase's status and message, it holds the
 * collection's id and title, the subscriber id, the address of the feeds page, a subscription flag
 * and the list of documents. Every field keeps whatever value is set, with no checks.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The collection this device reads: its documents, the feeds page and the subscriber.
 */
public class CollectionMetadata extends WSBase {
    private String collectionId;
    private String title;
    private String subscriberId;
    private String feedsNavigationUrl;
    /**
     * False until set.
     */
    private boolean currentInAppSubscription;
    /**
     * Null until set. getDocuments hands out the stored list itself, so changes made through it
     * show here.
     */
    private List<DocumentMetadata> documents;

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getFeedsNavigationUrl() {
        return feedsNavigationUrl;
    }

    public void setFeedsNavigationUrl(String feedsNavigationUrl) {
        this.feedsNavigationUrl = feedsNavigationUrl;
    }

    public boolean isCurrentInAppSubscription() {
        return currentInAppSubscription;
    }

    public void setCurrentInAppSubscription(boolean currentInAppSubscription) {
        this.currentInAppSubscription = currentInAppSubscription;
    }

    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }
}
