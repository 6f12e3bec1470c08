/*
 * Tests the TimeTables_ board under Robolectric against a MockWebServer that returns canned
 * GraphQL answers. Each board test stores the server's URL, a station name, stop ids and the ad
 * flag in the default shared preferences, queues answers and starts the activity. It then drives
 * the main looper until the load is done. The tests cover the first-start picker, departure order
 * and text, an answer without data, the refresh timer stopping on destroy, and the ad flag.
 * idleUntil and row are also used by Start.
 */
package fi.fenvivio.hsltimetables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TimeTablesTest {

    private final MockWebServer server = new MockWebServer();
    private TimeTables_ activity;

    /** Runs the main looper, where Timer, @Background and @UiThread post their work, until done. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The condition gets 20 seconds before the test fails. Each pass sleeps 10 ms so
        // background threads can progress, then runs whatever they posted to the main looper.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() throws Exception {
        // activity stays null if a test failed before starting it. The timer is cancelled so its
        // thread does not outlive the test.
        if (activity != null && activity.timer != null) {
            activity.timer.cancel();
        }
        server.shutdown();
    }

    @Test
    public void firstStartOpensThePickerAndSoDoesTheMenu() {
        activity = Robolectric.setupActivity(TimeTables_.class);
        // With nothing stored in a fresh Robolectric run, the first start goes to the picker.
        // getNextStartedActivity consumes the intent, so the null that follows shows only one
        // start.
        assertEquals(Settings_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The navigation_share menu item also opens the picker.
        shadowOf(activity).clickMenuItem(R.id.navigation_share);
        assertEquals(Settings_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivityController<TimeTables_> startBoard(boolean showAds, String... answers) {
        // Answers are served in queue order, one for each request the board makes.
        for (String answer : answers) {
            server.enqueue(new MockResponse().setBody(answer));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", server.url("/routing/v1/routers/hsl/index/graphql").toString())
                .putString("board_name", "Kamppi")
                .putString("board_stops", "[\"HSL:1040276\",\"HSL:1040277\"]")
                .putBoolean("showAds", showAds)
                .commit();
        // setup() runs the activity through create, start and resume, which starts the first
        // fetch.
        ActivityController<TimeTables_> controller = Robolectric.buildActivity(TimeTables_.class).setup();
        activity = controller.get();
        return controller;
    }

    private void waitForBoard() throws InterruptedException {
        idleUntil(() -> activity.board.getAdapter() != null && !activity.pDialog.isShowing());
    }

    private static String stopTime(long serviceDay, int hour, int minute, String headsign, String route) {
        // scheduledArrival is seconds after the service day's midnight, so 14:05 gives 14*3600 +
        // 5*60 = 50700.
        return "{\"serviceDay\":" + serviceDay + ",\"scheduledArrival\":" + (hour * 3600 + minute * 60)
                + ",\"trip\":{\"tripHeadsign\":\"" + headsign + "\",\"route\":{\"shortName\":\"" + route + "\",\"gtfsId\":\"HSL:" + route + "\"}}}";
    }

    static String row(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void boardShowsTheDeparturesOfAllStopsSoonestFirst() throws Exception {
        // Today's local midnight; the milliseconds left in the Calendar are dropped by the
        // division to seconds.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long day = midnight.getTimeInMillis() / 1000;
        // The first stop has platform 12 with 14:05 to Espoo and 09:07 to Eira. The second stop
        // has no platform and 12:30 to Pasila.
        startBoard(true, "{\"data\":{\"stops\":["
                + "{\"platformCode\":\"12\",\"stoptimesWithoutPatterns\":[" + stopTime(day, 14, 5, "Espoo", "550") + "," + stopTime(day, 9, 7, "Eira", "14") + "]},"
                + "{\"platformCode\":null,\"stoptimesWithoutPatterns\":[" + stopTime(day, 12, 30, "Pasila", "65") + "]}]}}");

        waitForBoard();

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/graphql", request.getHeader("Content-Type"));
        // The request body lists the stored stop ids in their stored order.
        assertTrue(request.getBody().readUtf8().contains("stops(ids:[\"HSL:1040276\",\"HSL:1040277\"])"));
        assertEquals("Kamppi", activity.getTitle());
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), activity.pDialog.getProgressHelper().getBarColor());
        ListAdapter adapter = activity.board.getAdapter();
        assertEquals(3, adapter.getCount());
        // Departures from both stops are merged by time: 09:07, 12:30, then 14:05. A null platform
        // leaves an empty label after the line break. Time rows are checked only by prefix because
        // the relative phrase after the clock depends on the current time.
        String[][] expected = {{"14", "Eira\nPlatform-12", "09:07\n"}, {"65", "Pasila\n", "12:30\n"}, {"550", "Espoo\nPlatform-12", "14:05\n"}};
        for (int i = 0; i < expected.length; i++) {
            View row = adapter.getView(i, null, activity.board);
            assertEquals(expected[i][0], row(row, R.id.route));
            assertEquals(expected[i][1], row(row, R.id.destination));
            assertTrue(row(row, R.id.time), row(row, R.id.time).startsWith(expected[i][2]));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void anAnswerWithoutDataLeavesTheBoardAsItWas() throws Exception {
        // The first answer has an empty stops list; the second, fetched after the resume, carries
        // only errors.
        ActivityController<TimeTables_> controller = startBoard(true, "{\"data\":{\"stops\":[]}}", "{\"errors\":[{\"message\":\"Syntax Error\"}]}");
        waitForBoard();
        ListAdapter before = activity.board.getAdapter();

        controller.pause().resume();
        idleUntil(() -> server.getRequestCount() == 2 && !activity.pDialog.isShowing());
        // The same adapter object remains, so the error answer did not replace the board.
        assertSame(before, activity.board.getAdapter());
    }

    @Test
    public void leavingTheBoardStopsTheMinuteRefresh() throws Exception {
        ActivityController<TimeTables_> controller = startBoard(true, "{\"data\":{\"stops\":[]}}");
        waitForBoard();
        // The timer is captured before destroy so it can still be probed afterwards.
        Timer timer = activity.timer;

        controller.pause().stop().destroy();
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail
            // means the timer was never cancelled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the refresh timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void adsAreGoneWhenShowAdsIsStoredAsFalse() throws Exception {
        // With showAds stored as false, the banner is hidden; the board test above expects it
        // visible when the flag is true.
        startBoard(false, "{\"data\":{\"stops\":[]}}");
        waitForBoard();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
    }
}
