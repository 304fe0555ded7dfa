package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * The in-app products of one store, grouped by document.
 */
public class InAppProductsMetadata extends WSBase {
    private List<DocumentProductData> documentProducts;

    public List<DocumentProductData> getDocumentProducts() {
        return documentProducts;
    }

    public void setDocumentProducts(List<DocumentProductData> documentProducts) {
        this.documentProducts = documentProducts;
    }
}
