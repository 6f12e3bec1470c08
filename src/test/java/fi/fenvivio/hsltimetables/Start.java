/*
 * Runs the app headlessly from the command line and prints the board. It stores the GraphQL
 * endpoint and opens the board. If the board asks for the picker, it taps the station named by the
 * station property and brings the board back. It then waits for the load to finish and prints the
 * title and one line per departure row.
 */
package fi.fenvivio.hsltimetables;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: plays Android's part. Run with mvn test -Dtest=Start -Dstation=NAME [-Dapi=URL].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The endpoint comes from -Dapi and defaults to a local server on port 8080. commit()
        // writes synchronously, so the value is stored before the board reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("api_url", System.getProperty("api", "http://localhost:8080/routing/v1/routers/hsl/index/graphql"))
                .commit();
        ActivityController<TimeTables_> board = Robolectric.buildActivity(TimeTables_.class).setup();
        TimeTables_ activity = board.get();
        // A started intent means the board sent the user to the picker, as on a first start with
        // no station stored.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            // The board is paused and stopped as if covered by the picker, which is built from the
            // very intent the board sent.
            board.pause().stop();
            Settings_ settings = Robolectric.buildActivity(Settings_.class, next).setup().get();
            ListView stations = settings.findViewById(R.id.stations);
            for (int i = 0; i < stations.getAdapter().getCount(); i++) {
                // Names must match exactly; if none matches, nothing is clicked and the board
                // returns without a station.
                if (stations.getAdapter().getItem(i).equals(System.getProperty("station"))) {
                    shadowOf(stations).performItemClick(i);
                }
            }
            // Resuming the board starts a fresh fetch, as the pause and resume in TimeTablesTest
            // shows with its second request.
            board.restart().resume();
        }
        // pDialog is tested for null first because the condition can run before the dialog exists.
        TimeTablesTest.idleUntil(() -> activity.pDialog != null && !activity.pDialog.isShowing());
        System.out.println(activity.getTitle());
        ListAdapter rows = activity.board.getAdapter();
        // The adapter can be null when no answer arrived, and then no rows are printed.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            View row = rows.getView(i, null, activity.board);
            // Destination and time hold line breaks, which become spaces so each departure prints
            // on one line.
            System.out.println((TimeTablesTest.row(row, R.id.route) + "  " + TimeTablesTest.row(row, R.id.destination) + "  "
                    + TimeTablesTest.row(row, R.id.time)).replace('\n', ' '));
        }
        // Cancels the board's refresh timer so no scheduled work runs after the output.
        activity.timer.cancel();
    }
}
