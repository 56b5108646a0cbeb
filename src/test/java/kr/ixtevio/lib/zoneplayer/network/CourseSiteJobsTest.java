/*
 * Runs IntentDataParser against CourseSiteServer on a free local port that serves a temporary
 * folder holding L1.mp4 and L2.mp4. Each test parses an ACTION_VIEW link. The listener turns every
 * failure and message into a string in parseResults, so a test can check what the parser reported
 * along with what it returned. One test covers a play link for a lecture with no file. The other
 * covers a Base64 download link with two ids.
 */
package kr.ixtevio.lib.zoneplayer.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.IntentDataParser;
import kr.ixtevio.lib.zoneplayer.data.IntentDataParserListener;
import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadReqData;
import kr.ixtevio.stub.server.CourseSiteServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parser's requests to the course site: its stand-in server, running in-process. */
@RunWith(RobolectricTestRunner.class)
public class CourseSiteJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CourseSiteServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Entries read "fail <code>" from onParseFail and "<code> <message>" from onParseMessage, in
     * the order the parser called them.
     */
    private final List<String> parseResults = new ArrayList<>();
    private final IntentDataParserListener listener = new IntentDataParserListener() {
        @Override
        public void onParseFail(int code) {
            parseResults.add("fail " + code);
        }

        @Override
        public void onParseMessage(int code, String message) {
            parseResults.add(code + " " + message);
        }
    };

    @Before
    public void startServer() throws Exception {
        // Four bytes are enough for the files to exist for the server.
        for (String lecture : new String[] {"L1", "L2"})
            Files.write(new File(folder.getRoot(), lecture + ".mp4").toPath(), new byte[] {0, 0, 0, 24});
        server = new CourseSiteServer(0, folder.getRoot());
        server.start();
        base = server.getBaseURL();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * parseIntentData returns a plain Object: null, or a value whose type depends on the link.
     */
    private Object parse(String link) {
        return new IntentDataParser(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)), listener).parseIntentData();
    }

    private String playLink(String pid) {
        // The info URL is encoded so its slashes and colon stay inside the infourl value.
        return "zoneplayer://play?infourl=" + Uri.encode(base + "/info") + "&siteid=59&userid=guest&pid=" + pid;
    }

    @Test
    public void playInfoAnswerWithCodeZeroReachesOnParseMessage() {
        // No P9 file exists: the parse returns null, and the server's code-0 answer reaches
        // onParseMessage.
        assertNull(parse(playLink("P9")));
        assertEquals(List.of("0 No lecture P9"), parseResults);
    }

    @Test
    public void downloadLinkWithInfoURLYieldsOneRequestItemPerId() {
        String json = "{\"siteid\":\"59\",\"userid\":\"guest\",\"infourl\":\"" + base + "/dlinfo\","
                + "\"ids\":[{\"lectureid\":\"L1\"},{\"lectureid\":\"L2\"}]}";
        // NO_WRAP keeps the Base64 on one line. Uri.encode then escapes the '+', '/' and '=' that
        // Base64 can contain.
        String link = "zoneplayer://download?data="
                + Uri.encode(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // The cast is unchecked because parse returns Object.
        @SuppressWarnings("unchecked")
        List<ZoneDownloadReqData> items = (List<ZoneDownloadReqData>) parse(link);
        assertEquals(2, items.size());
        assertEquals("L1", items.get(0).lectureID);
        assertEquals("L2", items.get(1).lectureID);
        // The file name keeps a leading slash, as in "/L2.mp4".
        assertEquals("/L2.mp4", items.get(1).fileName);
        assertEquals(base + "/download", items.get(1).downURL);
        assertEquals("59", items.get(1).siteID);
    }
}
