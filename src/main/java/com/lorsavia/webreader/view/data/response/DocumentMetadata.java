/*
 * A bean for one document entry that adds an id, a path and a title to WSBase's status and
 * message.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * One document of a collection, found by its url (the document path).
 */
public class DocumentMetadata extends WSBase {
    /**
     * 0 until set.
     */
    private long documentId;
    private String url;
    private String title;

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
