/*
 * Runs the app's service operations under Robolectric against the local content server and checks
 * both what the app receives and what the server was sent. Each test builds an operation with a
 * factory method, queues it on the LorsaviaService and reads the answers that the shared
 * Host.Recorder collected. JUnit makes a new instance for every test, so each test starts with an
 * empty recorder. Within one test the recorder's finished list only grows, so later calls pick
 * their answer by how many answers came before. The last test drives the queue directly with Held
 * operations, which end only when the test says so, to check how many run at once, their order,
 * front-of-queue insertion and cancelling by requester.
 */
package com.lorsavia.android.SoundAndPicture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.ecommerce.PurchaseHelper;
import com.lorsavia.android.SoundAndPicture.service.LorsaviaService;
import com.lorsavia.android.SoundAndPicture.service.handlers.JSONServiceHandler;
import com.lorsavia.android.SoundAndPicture.service.operations.JSONServiceOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.ServiceOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSAdvertisementOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSArticleOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSBugReportOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSCollectionOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSDocumentOperation;
import com.lorsavia.android.SoundAndPicture.service.operations.json.WSFeedOperation;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.cms.data.FeedData;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.AdvertisementMetadata;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ServiceOperationsTest {
    private LorsaviaApplication app;
    private LorsaviaService service;
    /**
     * Passed to every operation as the receiver of its answers; successes land in finished and
     * failures in failed, in arrival order, and count() is what run() waits on.
     */
    private final Host.Recorder recorder = new Host.Recorder();

    @Before
    public void bind() {
        // Every test uses the service from Host.install(); the cast on the next line relies on
        // Robolectric building the manifest's LorsaviaApplication.
        service = Host.install();
        app = (LorsaviaApplication) RuntimeEnvironment.getApplication();
        // The server's request log is static and outlives each test, so it is emptied here;
        // otherwise recorded(...).get(0) and size checks would see requests from earlier tests.
        ContentServer.clearRecorded();
    }

    /**
     * Queues the operation with this test as requester and blocks until one more answer, success
     * or failure, reaches the recorder. It returns that same shared recorder, so the caller picks
     * the answer by index: the second run in a test reads finished.get(1).
     */
    private Host.Recorder run(ServiceOperation operation) {
        // Read before queuing, so that an answer arriving at once still counts as new.
        int before = recorder.count();
        service.addOperationToQueue(operation, this);
        Host.waitFor(() -> recorder.count() > before);
        return recorder;
    }

    @Test
    public void collectionIsKeptAndCached() {
        // Before any request there is no cache entry, so a fresh operation gets null from
        // getDataFromCache.
        assertNull(WSCollectionOperation.createCollectionOperation(app, service, recorder).getDataFromCache());
        CollectionMetadata collection = (CollectionMetadata) run(WSCollectionOperation.createCollectionOperation(app, service, recorder)).finished.get(0);
        // The server makes the subscriber id "sub-" plus the phoneId it receives, so this shows
        // the AuthenticationHelper device id was sent as phoneId.
        assertEquals("sub-" + AuthenticationHelper.getDeviceId(), collection.getSubscriberId());
        // The application keeps the very object that was delivered, not a copy.
        assertSame(collection, app.getCollection());
        assertEquals(collection.getSubscriberId(), app.getSubscriberId());
        // A new operation reads back what the first one stored; the cached object is compared by
        // value, through its feeds URL.
        CollectionMetadata cached = WSCollectionOperation.createCollectionOperation(app, service, recorder).getDataFromCache();
        assertEquals(collection.getFeedsNavigationUrl(), cached.getFeedsNavigationUrl());
    }

    @Test
    public void feedsAreDatedAndLimitedByBatchSize() {
        List<FeedData> feeds = ((FeedMetadata) run(WSFeedOperation.createFeedOperation(app, service, recorder)).finished.get(0)).getFeeds();
        assertEquals(5, feeds.size());
        for (FeedData feed : feeds) {
            assertNotNull(feed.getDate());
        }
        // The second answer of this test sits at finished.get(1). The server clamps batchSize to
        // between 0 and the number of stored feeds, so a size of 2 returns the first two.
        assertEquals(2, ((FeedMetadata) run(WSFeedOperation.createFeedOperationWithBatchSize(app, service, recorder, 2)).finished.get(1)).getFeeds().size());
    }

    @Test
    public void articleListLeavesBodiesOutAndContentRepairsEncoding() {
        // Host.document gives metadata for an id and a path; the path must equal a url in the
        // server's documents.json, or the server answers "Unknown document".
        DocumentMetadata summer = Host.document(102, "/issues/summer-2026");
        List<ArticleData> list = ((ArticlesMetadata) run(WSArticleOperation.createArticleOperation(app, service, recorder, summer)).finished.get(0)).getArticles();
        assertEquals(2, list.size());
        // The server drops articleBody only when includeContents is false, so a null body shows
        // the list request asked for no contents.
        assertNull(list.get(0).getArticleBody());
        // Asks for the single article art-102-1 with its content. The test expects the stored
        // summer text to come out as proper "Crème brûlée", while the spring article's already
        // correct text must pass through unchanged.
        ArticleData misread = ((ArticlesMetadata) run(WSArticleOperation.createArticleContentOperation(app, service, recorder, summer, "art-102-1", true)).finished.get(1)).getArticles().get(0);
        assertEquals("Crème brûlée", misread.getArticleBody());
        ArticleData correct = ((ArticlesMetadata) run(WSArticleOperation.createArticleContentOperation(app, service, recorder, Host.document(101, "/issues/spring-2026"), "art-101-2", true)).finished.get(2)).getArticles().get(0);
        assertEquals("Café — naïve", correct.getArticleBody());
    }

    @Test
    public void documentIsCachedEncryptedAndUnknownOneFails() throws Exception {
        WSDocumentOperation first = WSDocumentOperation.createDocumentOperation(app, service, recorder, "/issues/spring-2026", null);
        DocumentDetails details = (DocumentDetails) run(first).finished.get(0);
        assertEquals(101, details.getDocumentId());
        // Lets pending work finish, the cache write included, before the cache file is read.
        Host.settle();
        // The cache file name is derived from the operation's URL and parameter string, so the
        // same request maps to the same file.
        File cache = new File(first.getCacheFileName(first.getUrl(), first.getParamString()));
        // Decoding as ISO-8859-1 maps every byte to one char and can never fail on bytes that are
        // not valid UTF-8. If the plain title does not appear, the cache is not stored as plain
        // text.
        assertFalse(new String(Files.readAllBytes(cache.toPath()), "ISO-8859-1").contains("Spring 2026"));
        // The server's count of document requests is taken now and must not grow, because the
        // second lookup of the same path is answered from the cache.
        int requests = ContentServer.recorded("WSDocument.json").size();
        DocumentDetails again = (DocumentDetails) run(WSDocumentOperation.createDocumentOperation(app, service, recorder, "/issues/spring-2026", null)).finished.get(1);
        assertEquals("Spring 2026", again.getTitle());
        assertEquals(requests, ContentServer.recorded("WSDocument.json").size());
        // For an unknown path the server answers 404 with "Unknown document: ..."; this becomes
        // the test's first failure, and the server's text must appear in its message.
        run(WSDocumentOperation.createDocumentOperation(app, service, recorder, "/issues/nope", null));
        assertTrue(recorder.failed.get(0).getMessage().contains("Unknown document"));
    }

    @Test
    public void answerWithoutPayloadFails() {
        // A bare Message with no payload goes straight to the handler; it must be reported as
        // exactly one failure instead of throwing.
        new JSONServiceHandler(recorder, DocumentDetails.class).handleMessage(new Message());
        assertEquals(1, recorder.failed.size());
    }

    /**
     * The index is taken before running, because finished still holds every earlier answer of the
     * test and the new one is appended at that position.
     */
    private List<Map<String, String>> ads(JSONServiceOperation operation) {
        int index = recorder.finished.size();
        return ((AdvertisementMetadata) run(operation).finished.get(index)).getAdvertisements();
    }

    @Test
    public void advertisementsFollowTheRequest() {
        // The server filters ads by the type parameter, "standard" by default, unless returntype
        // is "all". With this store that gives 2 standard ads, 3 ads in all, and sponsored ads for
        // the third request.
        assertEquals(2, ads(WSAdvertisementOperation.createAdvertisementOperation(app, service, recorder)).size());
        assertEquals(3, ads(WSAdvertisementOperation.createAllAdvertisementOperation(app, service, recorder)).size());
        assertEquals("sponsored", ads(WSAdvertisementOperation.createSponsoredAdvertisementOperation(app, service, recorder)).get(0).get("type"));
        // The sponsored request repeated below is answered from the cache. It must still reach the
        // server once more as a background refresh, yet that refresh must add no second answer, so
        // finished ends at 4: three earlier answers plus this one.
        Host.settle();
        int requests = ContentServer.recorded("WSAdvertisement.json").size();
        assertEquals(1, ads(WSAdvertisementOperation.createSponsoredAdvertisementOperation(app, service, recorder)).size());
        Host.waitFor(() -> ContentServer.recorded("WSAdvertisement.json").size() == requests + 1);
        Host.settle();
        assertEquals("cached answer only, refreshed in the background", 4, recorder.finished.size());
    }

    @Test
    public void productListIsAskedForTheStore() {
        // The collection is fetched first so that app.getSubscriberId() is set for the product
        // list request checked below.
        run(WSCollectionOperation.createCollectionOperation(app, service, recorder));
        PurchaseHelper.getInstance().requestProductList(service, recorder, app);
        // requestProductList does not go through run(), so the test waits itself; the product list
        // is the second answer, after the collection at index 0.
        Host.waitFor(() -> recorder.finished.size() == 2);
        InAppProductsMetadata products = (InAppProductsMetadata) recorder.finished.get(1);
        assertEquals("com.example.issue.spring2026", products.getDocumentProducts().get(0).getProducts().get(0).getProductId());
        Map<String, String> request = ContentServer.recorded("WSInAppProductList.json").get(0);
        // The store sent follows the device manufacturer: "google" for Robolectric's default
        // manufacturer, "amazon" once ShadowBuild reports Amazon.
        assertEquals("google", request.get("store"));
        assertEquals(AuthenticationHelper.getDeviceId(), request.get("phoneId"));
        assertEquals(app.getSubscriberId(), request.get("subscriberId"));
        // The changed manufacturer holds for the rest of this test only, because Robolectric
        // resets ShadowBuild between tests.
        ShadowBuild.setManufacturer("Amazon");
        PurchaseHelper.getInstance().requestProductList(service, recorder, app);
        Host.waitFor(() -> recorder.finished.size() == 3);
        assertEquals("amazon", ContentServer.recorded("WSInAppProductList.json").get(1).get("store"));
    }

    @Test
    public void bugReportArrivesUnchanged() {
        // Creating the bug report sends it without the test queuing anything, so the test waits on
        // the server's request log instead of the recorder.
        WSBugReportOperation.createBugReportOperation(app, "SoundAndPicture", "1.0", "15", "crash",
                "a & b = c + 100%", WSBugReportOperation.BugType.EXCEPTION);
        Host.waitFor(() -> ContentServer.recorded("WSBugReport.json").size() == 1);
        Map<String, String> report = ContentServer.recorded("WSBugReport.json").get(0);
        // The text holds &, =, + and %, each of which a query string could misread. The server
        // decodes once and keeps a literal +, so getting the text back unchanged shows the app
        // encoded every one of them.
        assertEquals("a & b = c + 100%", report.get("bugReport"));
        assertEquals("EXCEPTION", report.get("bugReportType"));
    }

    /** An operation that runs until the test ends it. */
    static class Held implements ServiceOperation {
        /**
         * Set when the service calls startOperation or stopOperation; the queue test reads them to
         * see which operations were started and which were cancelled.
         */
        boolean started;
        boolean stopped;
        String requester;

        public void startOperation() {
            started = true;
        }

        public boolean stopOperation() {
            stopped = true;
            return true;
        }

        public void setHttpClient(HttpClient httpClient) {
        }

        public String getRequester() {
            return requester;
        }

        public void setRequester(String requester) {
            this.requester = requester;
        }

        public String getUrl() {
            return null;
        }
    }

    @Test
    public void queueRunsTwoAtOnceInOrderAndCancels() {
        List<Held> held = new ArrayList<Held>();
        for (int i = 0; i < 5; i++) {
            held.add(new Held());
        }
        // Requesters "a" and "b" tag the operations so that cancelRequests can pick them; 0 and 1
        // are queued first.
        service.addOperationToQueue(held.get(0), "a");
        service.addOperationToQueue(held.get(1), "b");
        service.addOperationToQueue(held.get(2), "a");
        service.addOperationToQueue(held.get(3), "b");
        // Queued last but placed at the front, so it must start before 2 and 3.
        service.addOperationToFrontOfQueue(held.get(4), "b");
        // With 0 and 1 still running nothing else may start, which shows that at most two
        // operations run at once.
        assertFalse(held.get(2).started || held.get(3).started || held.get(4).started);
        // Ending 1 frees one slot, and 4, at the front of the queue, must take it instead of 2.
        service.operationEnded(held.get(1));
        assertTrue("front of queue goes first", held.get(4).started);
        // Cancelling "a" must stop both 0, which is running, and 2, which is still waiting.
        service.cancelRequests("a");
        assertTrue(held.get(0).stopped);
        assertTrue(held.get(2).stopped);
        // Ending 0 frees a slot; since 2 was cancelled, 3 takes it.
        service.operationEnded(held.get(0));
        assertFalse("cancelled pending operation never starts", held.get(2).started);
        assertTrue(held.get(3).started);

        WSFeedOperation stopped = WSFeedOperation.createFeedOperation(app, service, recorder);
        WSFeedOperation next = WSFeedOperation.createFeedOperation(app, service, recorder);
        WSFeedOperation last = WSFeedOperation.createFeedOperation(app, service, recorder);
        // Stopped before it is queued, this operation must deliver nothing, while the two after it
        // deliver one answer each.
        stopped.stopOperation();
        service.addOperationToQueue(stopped, this);
        service.addOperationToQueue(next, this);
        service.addOperationToQueue(last, this);
        // Waits for the two live answers, then settles so that a late answer from the stopped
        // operation would still be counted before the check.
        Host.waitFor(() -> recorder.count() == 2);
        Host.settle();
        assertEquals("the stopped operation delivers nothing", 2, recorder.count());
    }
}
