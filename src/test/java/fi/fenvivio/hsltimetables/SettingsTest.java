/*
 * Checks the Settings_ station picker under Robolectric: the list's size and order, and that a tap
 * writes the station name, its list position and a JSON array of stop ids to the default shared
 * preferences, then finishes the picker. It also checks that a freshly opened picker shows the
 * stored station as checked, and that the up arrow closes the picker.
 */
package fi.fenvivio.hsltimetables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void tappingAStationSavesItClosesAndIsCheckedWhenReopened() throws Exception {
        Settings_ settings = Robolectric.setupActivity(Settings_.class);
        ListView stations = settings.findViewById(R.id.stations);
        assertEquals(35, stations.getAdapter().getCount());
        assertEquals("Ala-Malmin tori", stations.getAdapter().getItem(0));
        assertEquals("Kamppi", stations.getAdapter().getItem(9));
        assertEquals("Westendinasema", stations.getAdapter().getItem(34));

        // Simulates a tap on the tenth row, Kamppi, through the list's item click handling.
        shadowOf(stations).performItemClick(9);

        // The default shared preferences are the same store that TimeTablesTest seeds with
        // board_name and board_stops before starting the board.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals("Kamppi", prefs.getString("board_name", null));
        assertEquals(9, prefs.getInt("position", -1));
        JSONArray stops = new JSONArray(prefs.getString("board_stops", null));
        assertEquals(16, stops.length());
        assertEquals("HSL:1040276", stops.getString(0));
        assertTrue(settings.isFinishing());

        // A new activity instance holds none of the first one's state, so the checked row must
        // come from the stored position.
        Settings_ reopened = Robolectric.setupActivity(Settings_.class);
        assertEquals(9, ((ListView) reopened.findViewById(R.id.stations)).getCheckedItemPosition());
    }

    @Test
    public void upArrowClosesThePicker() {
        Settings_ settings = Robolectric.setupActivity(Settings_.class);
        // android.R.id.home is the id the action bar's up arrow reports.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }
}
