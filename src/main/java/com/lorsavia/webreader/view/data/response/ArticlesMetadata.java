package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;

import java.util.LinkedList;

/**
 * The articles of one document, or the one article asked for.
 */
public class ArticlesMetadata extends WSBase {
    private LinkedList<ArticleData> articles;

    public LinkedList<ArticleData> getArticles() {
        return articles;
    }

    public void setArticles(LinkedList<ArticleData> articles) {
        this.articles = articles;
    }
}
