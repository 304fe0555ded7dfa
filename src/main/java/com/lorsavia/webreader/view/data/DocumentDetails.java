/*
 * Adds a page count to the inherited document id, url and title; the count stays 0 until it is
 * set.
 */
package com.lorsavia.webreader.view.data;

import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * The details of one document, from WSDocument.json.
 */
public class DocumentDetails extends DocumentMetadata {
    private int pageCount;

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
