/*
 * Shows a departures board for the saved station, sorted by arrival time and refreshed once a
 * minute while the screen is visible. onResume reads the board name and stop ids that Settings
 * stored through Prefs, or opens Settings when no stops are stored. A Timer posts each tick to the
 * main thread, where a loading dialog is shown, fetchStopDetails is started on a background thread
 * and an ad is loaded or hidden. fetchStopDetails posts a GraphQL query for the stops and hands
 * the returned stops array to updateStops, which runs on the UI thread, turns every stop time into
 * a DataModel and shows them through StopCustomAdapter. onPause cancels the timer.
 */
package fi.fenvivio.hsltimetables;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pixplicity.easyprefs.library.Prefs;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

@EActivity(R.layout.activity_time_tables)
public class TimeTables extends AppCompatActivity {


    /**
     * Rebuilt from scratch on every successful response, so departures from an earlier fetch do
     * not carry over.
     */
    private ArrayList<DataModel> dataModels;
    @ViewById
    ListView board;

    /**
     * A new adapter replaces it on every update instead of the old one's data being changed.
     */
    private static StopCustomAdapter adapter;
    /**
     * Holds only the most recently shown dialog; hideLoading dismisses that one.
     */
    SweetAlertDialog pDialog;
    /**
     * JSON array text of stop ids, read from preferences in onResume and spliced into the query.
     */
    private String board_stops;
    private AdView mAdView;
    /**
     * Only one refresh timer runs at a time: refreshCurrentStation cancels the old one before
     * making a new one.
     */
    Timer timer;

    void hideLoading() {
        // Null before the first showLoading call.
        if (pDialog != null) {

            pDialog.dismiss();
        }
    }

    void showLoading() {
        // A new dialog is made on every refresh tick, and the field then points at it instead of
        // the previous one.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        pDialog.setTitleText(getResources().getString(R.string.dialog_loading_title));
        // Cancelable, so the user can close it with back while a fetch is still running.
        pDialog.setCancelable(true);
        pDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.navigation_share:
                // Opens the station picker; Settings_ is the AndroidAnnotations subclass that has
                // to be started in place of Settings.
                startActivity(new Intent(getApplicationContext(), Settings_.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The navigation_share item in this menu is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.top, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Fabric.with(this, new Crashlytics());
        // Built on every resume before any Prefs call, with the same settings as in Settings so
        // both screens use one store.
        new Prefs.Builder().setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        // The title stays empty until a station has been chosen.
        setTitle(Prefs.getString("board_name", ""));

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.colorPrimary)));
        Answers.getInstance().logCustom(new CustomEvent("Activity_TimeTables"));
        // null means no station has been chosen yet.
        board_stops = Prefs.getString("board_stops", null);
        if (board_stops == null) {
            // No timer is started on this path; Settings finishes after a pick, this screen
            // resumes again and then finds board_stops set.
            startActivity(new Intent(getApplicationContext(), Settings_.class));
        } else {
            // The refresh fires at once, so each resume shows fresh data.
            refreshCurrentStation();
        }
    }

    /**
     * Stops the minute refresh while the board is not shown; onResume starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void refreshCurrentStation() {
        // Cancels any earlier timer so that a second resume does not start a second refresh loop.
        if (timer != null) {
            timer.cancel();
        }
        // Created on the main thread during onResume, so runnables posted to it run there; the
        // TimerTask runs on the Timer's own thread, where dialogs and views must not be touched.
        final Handler handler = new Handler();
        timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The dialog is shown first; fetchStopDetails returns at once because
                            // it runs in the background, and updateStops or the error path
                            // dismisses the dialog later.
                            showLoading();
                            fetchStopDetails();
                            loadAds();
                        } catch (Exception error) {
                            // An error here is only printed; the next tick tries again.
                            error.printStackTrace();
                        }
                    }
                });
            }
        };
        // Delay 0 runs the first refresh at once, then every 60000 ms, that is once a minute.
        timer.schedule(doAsynchronousTask, 0, 60000);
    }

    private void loadAds() {
        // Called on every tick, so a new ad is requested once a minute along with the data.
        mAdView = findViewById(R.id.adView);
        // Ads are shown unless the showAds preference is set to false.
        if (Prefs.getBoolean("showAds", true)) {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad view is made visible only after an ad has loaded.
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                }

            });
        } else {
            // GONE also frees the space the banner would take.
            mAdView.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen instead of going to a parent activity.
        finish();
        return true;
    }

    /**
     * Runs on a background thread, so the blocking HTTP call below does not freeze the UI; the
     * result goes to updateStops, which switches back to the UI thread.
     */
    @Background
    void fetchStopDetails() {


        // With no stops, updateStops(null) leaves the list and the loading dialog as they
        // are.
        if (board_stops == null) {
            updateStops(null);

        } else {
            OkHttpClient client = new OkHttpClient();

            // board_stops is JSON array text such as ["HSL:1020117","HSL:1020123"], which is also
            // a valid GraphQL list, so it becomes ids:[...] unchanged. updateStops reads only
            // platformCode and, from each stop time, serviceDay, scheduledArrival, the trip
            // headsign and the route's shortName and gtfsId.
            String query = "{stops(ids:" + board_stops + "){gtfsId,name,lat,lon,platformCode,routes{shortName,longName,mode},stoptimesWithoutPatterns{serviceDay,scheduledArrival,trip{tripShortName,tripHeadsign,route{shortName, gtfsId}}}}}";

            // The body carries no media type; the header added to the request below supplies the
            // content type.
            RequestBody body = RequestBody.create(null, query);
            // Nothing in the app sets "api_url", so this is the Digitransit address unless a host
            // points it at another server.
            String url = Prefs.getString("api_url", "https://api.digitransit.fi/routing/v1/routers/hsl/index/graphql");
            try {


                Request request = new Request.Builder()
                        .addHeader("Content-Type", "application/graphql")
                        .url(url)
                        .post(body)
                        .build();

                // execute blocks until the response arrives, which is why this method runs in the
                // background.
                Response response = client.newCall(request).execute();
                // The whole body is read as text; a network error or a body that is not a JSON
                // object ends in the catch below.
                String data = response.body().string();
                JSONObject obj = new JSONObject(data);

                // The reply is expected as {"data":{"stops":[...]}}; getString turns the data
                // object back into text, which is parsed again to reach stops, and a reply without
                // a data key throws here.
                data = obj.getString("data");
                obj = new JSONObject(data);

                JSONArray stops = obj.getJSONArray("stops");
                updateStops(stops);
            } catch (Exception error) {
                error.printStackTrace();
                // Any failure only dismisses the dialog; the list keeps the departures from the
                // last successful fetch until the next tick tries again.
                hideLoading();
            }
        }
    }

    /**
     * Runs on the UI thread because it touches board and the dialog; AndroidAnnotations posts the
     * call here from the background fetch.
     */
    @UiThread
    void updateStops(JSONArray stops) {

        if (stops != null) {
            try {

                dataModels = new ArrayList<>();

                for (int i = 0; i < stops.length(); i++) {
                    String platformCode = "";
                    // A stop without a platform code gets an empty second line; otherwise code 3
                    // gives the platform string, a dash and 3.
                    if (!stops.getJSONObject(i).isNull("platformCode")) {
                        platformCode = getResources().getString(R.string.platform) + "-" + stops.getJSONObject(i).getString("platformCode");
                    }
                    // Every stop time of every stop becomes one row, so rows from all stops of the
                    // station are mixed together before the sort.
                    JSONArray stopTimes = stops.getJSONObject(i).getJSONArray("stoptimesWithoutPatterns");
                    for (int j = 0; j < stopTimes.length(); j++) {
                        JSONObject stopTime = stopTimes.getJSONObject(j);
                        // Both fields are in seconds, hence the * 1000
                        // below. Example: serviceDay 1500000000 + scheduledArrival 30600 =
                        // 1500030600 s, which is 8:30 after the service day start.
                        long timeInSeconds = stopTime.getLong("serviceDay") + stopTime.getLong("scheduledArrival");
                        PrettyTime prettyTime = new PrettyTime(Locale.getDefault());

                        Date date = new Date(timeInSeconds * 1000);
                        // GregorianCalendar.getInstance uses the device's default time zone, so
                        // the hour and minute below follow that zone.
                        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
                        calendar.setTime(date);   // assigns calendar to given date
                        // The 24-hour time, e.g. "14:05". The second line is a relative phrase in
                        // the device locale.
                        String item_time = doubleDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + doubleDigits(calendar.get(Calendar.MINUTE)) + "\n";
                        // The relative phrase is measured from the moment of this update, so it
                        // grows stale until the next refresh.
                        item_time += prettyTime.format(new Date(timeInSeconds * 1000));

                        // A trip without a route or shortName throws, and the catch below then
                        // drops this whole update.
                        String routeNumber = stopTime.getJSONObject("trip").getJSONObject("route").getString("shortName");
                        String routeid = stopTime.getJSONObject("trip").getJSONObject("route").getString("gtfsId");

                        // timeInSeconds goes first; the sort below orders rows by the model's
                        // getSeconds value.
                        DataModel itemModel = new DataModel(
                                timeInSeconds,
                                routeid,
                                routeNumber,
                                stopTime.getJSONObject("trip").getString("tripHeadsign") + "\n" + platformCode, item_time, "September 23, 2008", false
                        );
                        dataModels.add(itemModel);
                    }
                }


                Collections.sort(dataModels, new Comparator<DataModel>() {
                    @Override
                    public int compare(DataModel o1, DataModel o2) {
                        // Ascending, earliest first: arrivals at 1500030600 and 1500030000 give
                        // 600, a positive result, so the first goes after the second.
                        return (int) (o1.getSeconds() - o2.getSeconds());
                    }
                });
                // A new adapter on the new list replaces whatever the board showed before.
                adapter = new StopCustomAdapter(dataModels, getApplicationContext());
                board.setAdapter(adapter);
            } catch (Exception err) {
                // One malformed stop or stop time drops the whole update, and the board keeps its
                // previous rows.
                err.printStackTrace();
            }
            // Outside the try, so the dialog is dismissed even when parsing fails.
            hideLoading();
        }
    }

    /**
     * Pads hours and minutes to two digits: 5 gives "05" and 14 stays "14".
     */
    String doubleDigits(int digit) {
        if (digit <= 9) {
            return "0" + digit;
        }
        return digit + "";
    }

}
