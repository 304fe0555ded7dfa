/*
 * Fetches articles from the article endpoint and turns the JSON reply into an ArticlesMetadata
 * holding a LinkedList of ArticleData. The factories build url from the endpoint, an optional
 * document URL and the parameter map. The content factory also decides whether the request is
 * secure. The nested ArticleHandler, installed by the constructor, parses either of two reply
 * shapes: a keyed list of many articles, or a single article keyed by ArticleData.
 */
package com.lorsavia.android.SoundAndPicture.service.operations.json;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.lorsavia.android.SoundAndPicture.service.ServiceDelegate;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.util.StringUtils;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.LinkedList;
import java.util.Map;

public class WSArticleOperation extends JSONServiceOperation {
    private static final String logTag = "ArticleOperation";

    private static final String endpointName = "WSArticle.json";

    private static final String feedEndpointName = "WSFeed.json";
    
    private static final Class metadataClass = ArticlesMetadata.class;

    public WSArticleOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata docMetadata) {
        super(service, 5);
        this.handler = new ArticleHandler(delegate);
    }

    public static WSArticleOperation createArticleOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document) {
        WSArticleOperation operation = new WSArticleOperation(context, service, delegate, document);
        Map<String, String> paramMap = operation.getParamMap();
        paramMap.put("includeContents", "false");
        // With a document, the URL is built from the document's URL and includeContents=false.
        // With no document, null goes in for both, so the includeContents flag is left out.
        if (document != null) {
            operation.url = operation.createServiceUrl(context, endpointName, document.getUrl(), paramMap);
        } else {
            operation.url = operation.createServiceUrl(context, endpointName, null, null);
        }
        return operation;
    }
    
    public static WSArticleOperation createArticleContentOperation(Context context, LorsaviaService service, ServiceDelegate delegate, DocumentMetadata document, String articleId, boolean restoreFromKiosk) {
        WSArticleOperation operation = new WSArticleOperation(context, service, delegate, document);
        Map<String, String> paramMap = operation.getParamMap();
        // A null articleId adds no articleId parameter, but the map is still passed on both
        // branches below.
        if (articleId != null) {
            paramMap.put("articleId", articleId);
        }
        if (document != null) {
            operation.url = operation.createServiceUrl(context, endpointName, document.getUrl(), paramMap);
        } else {
            operation.url = operation.createServiceUrl(context, endpointName, null, paramMap);
        }
        // secure request unless restoring from the kiosk
        operation.setSecure(!restoreFromKiosk);
        return operation;
    }
    
    static class ArticleHandler extends JSONServiceHandler {
        
        public ArticleHandler(ServiceDelegate delegate) {
            super(delegate, metadataClass);
        }
        
        @Override
        public WSBase populatePayload(String jsonData, ObjectMapper mapper) throws Exception {
            
            LinkedList<ArticleData> articles;
            
            // The mapper's own type factory is used when a mapper is given, so the constructed
            // types match that mapper; otherwise Jackson's default factory is used.
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            if (mapper != null) {
                typeFactory = mapper.getTypeFactory();
            }
            
            // The shape is chosen by an exact text prefix, so the list form must begin with
            // {"linked-list" and have no leading whitespace. For example,
            // {"linked-list":[{...},{...}]} yields two articles, while {"ArticleData":{...}} falls
            // to the single-article branch.
            if (jsonData.startsWith("{\"linked-list\"")) {
                //  We've got multiple articles in the result, so 
                // create a map for the response holding a MapType...
                CollectionType listType = typeFactory.constructCollectionType(LinkedList.class, ArticleData.class);
                MapType mapType = typeFactory.constructMapType(Map.class, typeFactory.uncheckedSimpleType(String.class), listType);
                
                // read value into linked list
                Map<String, LinkedList<ArticleData>> resultMap = mapper.readValue(jsonData, mapType);
                // If the key is absent, articles is null, and setArticles receives that null.
                articles = resultMap.get("linked-list");
            } else {
                MapType mapType = typeFactory.constructMapType(Map.class, typeFactory.uncheckedSimpleType(String.class), typeFactory.constructType(ArticleData.class));
                
                // read the JSON into the data object
                Map<String, ArticleData> result = mapper.readValue(jsonData, mapType);
                // This branch produces a list of zero or one article: a reply without an
                // ArticleData key gives an empty list, not null.
                articles = new LinkedList<ArticleData>();
                ArticleData articleData = result.get("ArticleData");
                if (articleData != null) {
                    // Only this single-article path passes the body through
                    // StringUtils.fixCharEncoding; bodies from the list path are kept as parsed.
                    if (articleData.getArticleBody() != null) {
                        articleData.setArticleBody(StringUtils.fixCharEncoding(articleData.getArticleBody()));
                    }
                    articles.add(articleData);
                }
            }
            ArticlesMetadata articlesMetadata = new ArticlesMetadata();
            articlesMetadata.setArticles(articles);
            return articlesMetadata;
        }

    }
    

}
