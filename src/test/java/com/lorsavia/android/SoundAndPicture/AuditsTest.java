/*
 * Robolectric tests of AuditsHelper.sendAudit and uploadOfflineAudits. They read the local audits
 * table through AuditsDatabaseAdapter and the WSAudit.json requests recorded by ContentServer.
 * Each test sends documents by path, waits on Host for the background work, then checks which
 * paths reached the server and which rows remain. Row columns are used as id, path, access time
 * and offline flag ("0" online, "1" offline).
 */
package com.lorsavia.android.SoundAndPicture;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.lorsavia.android.SoundAndPicture.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.SoundAndPicture.auth.AuthenticationHelper;
import com.lorsavia.android.SoundAndPicture.util.AuditsHelper;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

import contentserver.ContentServer;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuditsTest {
    static final String SPRING = "/issues/spring-2026";
    static final String SUMMER = "/issues/summer-2026";
    /**
     * Used as a backdated access time, so a row whose time moves away from it shows that a later
     * write happened.
     */
    static final String OLD = "2020-01-02 03:04:05";
    private AuditsHelper audits;
    private AuditsDatabaseAdapter table;

    @Before
    public void bind() {
        audits = new AuditsHelper(RuntimeEnvironment.getApplication(), Host.install());
        table = new AuditsDatabaseAdapter(RuntimeEnvironment.getApplication());
        // Clears the recorded requests so that each test sees only its own.
        ContentServer.clearRecorded();
    }

    private void send(String url, boolean offline) {
        DocumentMetadata doc = new DocumentMetadata();
        doc.setUrl(url);
        audits.sendAudit(doc, offline);
    }

    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<String[]>();
        Cursor c = table.getAudits();
        // The loop also stops on a closed cursor, so a cursor that comes back already closed
        // yields an empty list.
        for (; !c.isClosed() && !c.isAfterLast(); c.moveToNext()) {
            rows.add(new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
        }
        c.close();
        return rows;
    }

    private static List<Map<String, String>> sent() {
        return ContentServer.recorded("WSAudit.json");
    }

    private static List<String> sentPaths() {
        List<String> paths = new ArrayList<String>();
        for (Map<String, String> audit : sent()) {
            paths.add(audit.get("path"));
        }
        // Sorted so that the check does not depend on the order in which uploads finish.
        Collections.sort(paths);
        return paths;
    }

    @Test
    public void onlineAuditIsSentAndItsRowKeptUpToDate() {
        send(SPRING, false);
        String[] row = rows().get(0);
        assertEquals(Arrays.asList(SPRING, "0"), Arrays.asList(row[1], row[3]));
        // The row is backdated so that the wait below ends only once the background send has
        // rewritten its time.
        table.updateAccessTime(Long.parseLong(row[0]), OLD);
        Host.waitFor(() -> !rows().get(0)[2].equals(OLD));
        Map<String, String> audit = sent().get(0);
        assertEquals(SPRING, audit.get("path"));
        assertEquals(AuthenticationHelper.getDeviceId(), audit.get("phoneId"));
        List<String[]> now = rows();
        assertEquals(1, now.size());
        // Compared as strings, which orders correctly for the fixed-width form used by OLD; the
        // stored time must not be earlier than the time sent.
        assertTrue(now.get(0)[2].compareTo(audit.get("accessedTime")) >= 0);
    }

    @Test
    public void offlineAuditsWaitForUploadAndAreThenDeleted() {
        send(SPRING, true);
        send(SUMMER, true);
        // Gives background work a chance to run, so the empty check shows the offline audits were
        // not sent at all, not merely not sent yet.
        Host.settle();
        assertTrue(sent().isEmpty());
        for (String[] row : rows()) {
            assertEquals("1", row[3]);
            table.updateAccessTime(Long.parseLong(row[0]), OLD);
        }
        // Every offline row is now backdated to OLD, so the assertions below can tell that the
        // stored time was sent.
        audits.uploadOfflineAudits();
        Host.waitFor(() -> rows().isEmpty());
        assertEquals(Arrays.asList(SPRING, SUMMER), sentPaths());
        for (Map<String, String> audit : sent()) {
            // The upload sends each row's stored access time, not the time of the upload.
            assertEquals(OLD, audit.get("accessedTime"));
        }
    }

    @Test
    public void repeatedAuditIsNeitherStoredNorSent() {
        send(SPRING, false);
        send(SPRING, false);
        send(SUMMER, false);
        send(SPRING, true);
        Host.waitFor(() -> sent().size() >= 2);
        // Settling after the wait lets a third, wrong send show up before the counts are checked.
        Host.settle();
        assertEquals(Arrays.asList(SPRING, SUMMER), sentPaths());
        // Traced: the first SPRING is stored and sent, the second SPRING neither, SUMMER is stored
        // and sent, and the offline SPRING is stored but not sent, which gives three rows and two
        // sent paths.
        assertEquals(3, rows().size());
    }
}
