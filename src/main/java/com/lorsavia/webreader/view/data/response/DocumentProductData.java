/*
 * Pairs a document's url with the list of its products, one entry of InAppProductsMetadata's list;
 * unlike the response types, it does not extend WSBase.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The in-app products sold for one document.
 */
public class DocumentProductData {
    private String documentUrl;
    private List<InAppProductData> products;

    public String getDocumentUrl() {
        return documentUrl;
    }

    public void setDocumentUrl(String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public List<InAppProductData> getProducts() {
        return products;
    }

    public void setProducts(List<InAppProductData> products) {
        this.products = products;
    }
}
