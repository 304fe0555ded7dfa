/*
 * A bean with no WSBase parent. It carries a product's store id and type, the id and url of its
 * document, and its basename. Values are stored as given, with no checks, and the id stays 0 until
 * set.
 */
package com.lorsavia.webreader.view.data.response;

/**
 * One in-app product: a single issue of a document, or the subscription.
 */
public class InAppProductData {
    private String productId;
    private String productType;
    private long documentId;
    private String documentUrl;
    private String basename;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getBasename() {
        return basename;
    }

    public void setBasename(String basename) {
        this.basename = basename;
    }
}
