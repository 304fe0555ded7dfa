package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The details of one document, from WSDocument.json.
 */
public class DocumentDetails extends WSBase {
    private long documentId;
    private String url;
    private String title;
    private int pageCount;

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

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
