/*
 * A plain bean for one article's id, title and body, set field by field with no checks.
 */
package com.lorsavia.cms.data;

/**
 * One article; the body is left out of article lists.
 */
public class ArticleData {
    private String articleId;
    private String title;
    /**
     * May be null for an entry taken from a list, so callers must not expect text there.
     */
    private String articleBody;

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticleBody() {
        return articleBody;
    }

    public void setArticleBody(String articleBody) {
        this.articleBody = articleBody;
    }
}
