/*
 * Robolectric tests of LineListActivity that serve the line list from two MockWebServer instances
 * in place of the hosts in Common. Before each test both servers start, Common's URLs are pointed
 * at them, and the test opens the preferences file the activity caches into. launchAndWaitForItems
 * builds the activity and idles the main looper until list rows appear, because answers arrive
 * from OkHttp's thread. The tests cover falling back from the first source to the second, the
 * cache's age limit, failures shown as a toast, and what tapping a free or a VIP line saves.
 */
package me.dortetix.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;

import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import linesource.LineSource;
import me.dortetix.rabbit.core.XiaoHaVpnService;
import me.dortetix.rabbit.util.Common;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LineListActivityTest {

    private final MockWebServer first = new MockWebServer();
    private final MockWebServer second = new MockWebServer();
    private String answer;
    private SharedPreferences spf;

    @Before
    public void setUp() throws Exception {
        // The expected answer is built the same way the line sources build theirs, from
        // stubs/lines.json, so the cached text can be compared with it exactly.
        answer = LineSource.answer(Files.readString(Path.of("stubs/lines.json")));
        first.start();
        second.start();
        // These URLs are static fields and are replaced before every test; the activity tries the
        // first one before the second.
        Common.githubHtmlUrl = first.url("/lines").toString();
        Common.gitlabHtmlUrl = second.url("/lines").toString();
        spf = RuntimeEnvironment.getApplication().getSharedPreferences("alf0T2nIVerdDPOu", 0);
    }

    @After
    public void tearDown() throws Exception {
        first.shutdown();
        second.shutdown();
    }

    @Test
    public void showsLinesFromFirstSourceAndCachesThem() {
        first.enqueue(new MockResponse().setBody(answer));
        List<QMUICommonListItemView> items = launchAndWaitForItems();

        assertEquals(3, items.size());
        assertEquals("Hong Kong 01", items.get(0).getText().toString());
        assertEquals("Free line", items.get(0).getDetailText().toString());
        assertEquals("Japan VIP", items.get(1).getText().toString());
        assertEquals("Singapore 02", items.get(2).getText().toString());
        // The cache holds the raw answer, still encrypted, in Base64, so decoding it must give
        // back exactly what the server sent.
        assertEquals(answer, new String(Base64.decode(spf.getString("lineJson", ""), Base64.DEFAULT)));
        // syn_time must be the time of the fetch; a one-minute margin allows for the test's own
        // run time.
        assertTrue(System.currentTimeMillis() - spf.getLong("syn_time", 0) < 60_000);
        // A usable answer from the first source means the second source is never asked.
        assertEquals(0, second.getRequestCount());
        // Any progress dialog shown during the fetch must have been dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void unusableOrFailedFirstSourceFallsBackToSecond() throws Exception {
        // An answer that isn't the expected JSON counts as unusable, just like the failed
        // connection below.
        first.enqueue(new MockResponse().setBody("<html>moved</html>"));
        second.enqueue(new MockResponse().setBody(answer));
        assertEquals(3, launchAndWaitForItems().size());

        // Clearing the cache makes the second launch fetch again instead of showing the saved
        // lines.
        spf.edit().clear().commit();
        // With the server shut down the connection fails, which goes through the onFailure path.
        first.shutdown();
        second.enqueue(new MockResponse().setBody(answer));
        assertEquals(3, launchAndWaitForItems().size());
        // One request for each launch reached the second source.
        assertEquals(2, second.getRequestCount());
    }

    @Test
    public void bothSourcesFailingShowsMessage() throws Exception {
        first.shutdown();
        second.shutdown();
        Robolectric.buildActivity(LineListActivity.class).setup();
        // Both failures arrive from OkHttp's thread, so the main looper is idled until the toast
        // appears.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(text(R.string.fial_msg1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freshCacheShowsWithoutRequestStaleCacheRefetches() {
        // A cache 59 minutes old is still fresh, so the list shows from it and no request is made.
        cache(answer, System.currentTimeMillis() - 59 * 60_000);
        assertEquals(3, launchAndWaitForItems().size());
        assertEquals(0, first.getRequestCount());

        // At 60 minutes the cache counts as stale, so exactly one fetch goes to the first source.
        cache(answer, System.currentTimeMillis() - 60 * 60_000);
        first.enqueue(new MockResponse().setBody(answer));
        assertEquals(3, launchAndWaitForItems().size());
        assertEquals(1, first.getRequestCount());
    }

    @Test
    public void brokenCacheShowsMessage() {
        // The data is only two bytes, less than one 16-byte AES block, so decryption fails and the
        // same message as a failed fetch appears.
        cache("{\"code\":0,\"data\":\"00ff\"}", System.currentTimeMillis());
        Robolectric.buildActivity(LineListActivity.class).setup();
        // No request is made here, so a single idle pass is enough for the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text(R.string.fial_msg1), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingFreeLineSavesItAndTappingVipLineDoesNot() {
        first.enqueue(new MockResponse().setBody(answer));
        // Set beforehand so the test can check that picking a line clears it.
        XiaoHaVpnService.IsRunning = true;
        List<QMUICommonListItemView> items = launchAndWaitForItems();
        LineListActivity activity = (LineListActivity) items.get(0).getContext();

        // Row 1 is the VIP line: tapping it shows tips2, saves nothing and keeps the screen open.
        items.get(1).performClick();
        assertEquals(text(R.string.tips2), ShadowToast.getTextOfLatestToast());
        assertFalse(spf.contains("now_line_url"));
        assertFalse(activity.isFinishing());

        // Row 2 is a free line: tapping it saves its name, address and flags, stops the running
        // state, broadcasts and closes the screen.
        items.get(2).performClick();
        assertFalse(XiaoHaVpnService.IsRunning);
        assertEquals("Singapore 02", spf.getString("now_line_name", ""));
        assertEquals("ss://sg02.example.com:8388", spf.getString("now_line_url", ""));
        assertEquals(0, spf.getInt("now_is_ban", -1));
        assertEquals(0, spf.getInt("now_is_vip", -1));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, since others may have been sent earlier.
        assertEquals("refreshLine", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseLocaleShowsAndSavesChineseNames() {
        first.enqueue(new MockResponse().setBody(answer));
        List<QMUICommonListItemView> items = launchAndWaitForItems();
        assertEquals("日本 VIP", items.get(1).getText().toString());

        items.get(0).performClick();
        assertEquals("香港 01", spf.getString("now_line_name", ""));
    }

    @Test
    public void backButtonClosesScreen() {
        cache(answer, System.currentTimeMillis());
        LineListActivity activity = Robolectric.buildActivity(LineListActivity.class).setup().get();
        activity.findViewById(com.qmuiteam.qmui.R.id.qmui_topbar_item_left_back).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Collects only QMUICommonListItemView children, since the list may also hold other views;
     * rows are added only in the pass that first finds any, because that pass ends the wait.
     */
    private List<QMUICommonListItemView> launchAndWaitForItems() {
        LineListActivity activity = Robolectric.buildActivity(LineListActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.groupListView);
        List<QMUICommonListItemView> items = new ArrayList<>();
        idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (list.getChildAt(i) instanceof QMUICommonListItemView) {
                    items.add((QMUICommonListItemView) list.getChildAt(i));
                }
            }
            return !items.isEmpty();
        });
        return items;
    }

    /**
     * Writes the cache in the layout the test expects the activity to use, the JSON in Base64
     * under lineJson and its time in milliseconds under syn_time; commit writes synchronously, so
     * the launch that follows sees it.
     */
    private void cache(String json, long synTime) {
        spf.edit().putString("lineJson", Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT))
                .putLong("syn_time", synTime).commit();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // An OkHttp answer is posted to the main looper from OkHttp's thread; idle it until it arrives.
    private static void idleUntil(BooleanSupplier done) {
        // Gives up after at most 1000 rounds of idling and 10 ms sleeps, about ten seconds,
        // without failing; the caller's assertions then fail instead.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
