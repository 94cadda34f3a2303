/*
 * Robolectric tests for the lines tab: the searchable list of lines, a line's detail with its two
 * directions of stops and its polled bus markers, the around-you map whose per-stop line switches
 * draw polylines and buses, and the guide link. Each test starts through openLines, which signs
 * up, starts the app and selects the lines tab. Later steps read the Google Map markers by their
 * tag: stop markers carry a Stop and bus markers a Bus. The map's progress bar going GONE is the
 * signal that its pending loads have finished.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.gob.dalviria.qrobus.data.Bus;
import mx.gob.dalviria.qrobus.data.Database;
import mx.gob.dalviria.qrobus.data.Stop;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.fragments.AroundFragment;
import mx.gob.dalviria.qrobus.fragments.LineFragment;
import mx.gob.dalviria.qrobus.fragments.LinesFragment;

/** The lines tab, a line's detail with its buses, around you and the landing guide. */
public class LinesTest extends AppTestCase {

    @Test
    public void linesListFiltersByNameOrIdAndOpensTheLine() {
        MainActivity activity = openLines();
        ListView list = fragment(activity).getView().findViewById(R.id.listView);
        // The unfiltered list holds four lines in this order. Each later search narrows it by a
        // line's name or by its id.
        assertEquals(Arrays.asList("12", "25", "31", "47"), ids(list));
        search(activity, "Colonia Poniente");
        assertEquals(Arrays.asList("25"), ids(list));
        search(activity, "Terminal Sur - Plaza");
        assertEquals(Arrays.asList("47"), ids(list));
        search(activity, "31");
        assertEquals(Arrays.asList("31"), ids(list));
        shadowOf(list).performItemClick(0);
        waitFor(() -> fragment(activity) instanceof LineFragment);
    }

    @Test
    public void lineShowsTheStopsOfEachDirectionInOrderWithItsName() {
        View view = openLine("12").getView();
        TextView name = view.findViewById(R.id.nameTextView);
        ViewGroup stops = view.findViewById(R.id.stopsLayout);
        waitFor(() -> stops.getChildCount() == 7);
        assertEquals("Terminal Norte - Terminal Sur", name.getText().toString());
        assertEquals("Terminal Norte", stopName(stops, 0));
        assertEquals("Terminal Sur", stopName(stops, 6));

        // The direction toggle reverses both the stop order and the "A - B" name.
        view.findViewById(R.id.directionImageView).performClick();
        waitFor(() -> stopName(stops, 0).equals("Terminal Sur"));
        assertEquals("Terminal Sur - Terminal Norte", name.getText().toString());
        assertEquals("Terminal Norte", stopName(stops, 6));

        // Tapping any stop row opens a StopDialog for that stop.
        stops.getChildAt(3).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof StopDialog);
    }

    @Test
    public void lineBusesAppearOnceEachAndMoveBetweenPolls() throws Exception {
        GoogleMap map = map(openLine("12"));
        waitFor(() -> buses(map).size() == 3);
        Map<String, Marker> first = buses(map);
        String before = first.get("1201").getPosition().toString();
        // Sleeps until 50 ms past the next 10-second wall-clock boundary. For example, at 3000 ms
        // into a slot it sleeps 7050 ms; the range is 51 to 10050 ms. The looper is then advanced
        // 10 s so that delayed callbacks such as the next poll run.
        Thread.sleep(10050 - System.currentTimeMillis() % 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> !first.get("1201").getPosition().toString().equals(before));
        // The same Marker objects, keyed by economico, must remain: a poll moves the existing
        // markers instead of adding new ones.
        assertEquals(first, buses(map));

        // Paused, the line polls no more; resumed, it polls again at once.
        View polling = fragment(main.get()).getView().findViewById(R.id.lastUpdateProgressBar);
        // Waits for the poll in progress to finish, so the bar's later visibility shows only
        // whether a new poll started.
        waitFor(() -> polling.getVisibility() == View.GONE);
        main.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, polling.getVisibility());
        main.resume();
        assertEquals(View.VISIBLE, polling.getVisibility());
    }

    @Test
    public void aroundYouChecksAndUnchecksTheLinesOfAStop() throws Exception {
        MainActivity activity = openLines();
        View view = aroundYou(activity);
        GoogleMap map = map(fragment(activity));
        Marker stop = marker(map, "S04");
        // Selecting S04 (Plaza Central) starts loading that stop's lines.
        map.performMarkerClick(stop);
        // The camera idles before the stop's lines have arrived.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop.getPosition(), 15));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Plaza Central", ((TextView) view.findViewById(R.id.stopNameTextView)).getText().toString());
        ViewGroup lines = view.findViewById(R.id.linesLayout);
        // Plaza Central is served by six lines. settled() also waits for the map's own loads to
        // finish.
        waitFor(() -> lines.getChildCount() == 6 && settled(view));
        CompoundButton line12 = null;
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (((TextView) lines.getChildAt(i).findViewById(R.id.idTextView)).getText().toString().equals("12")) {
                line12 = lines.getChildAt(i).findViewById(R.id.checkSwitch);
            }
        }

        line12.setChecked(true);
        // Asserted with no wait: checking a line adds its polyline at once.
        assertEquals(1, map.getPolylines().size());
        waitFor(() -> settled(view));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stop.getPosition(), 14));
        waitFor(() -> buses(map).size() == 3 && marker(map, "S02") != null && settled(view));
        assertNull(marker(map, "S10"));
        View lastUpdate = view.findViewById(R.id.lastUpdateCardView);
        assertEquals(View.VISIBLE, lastUpdate.getVisibility());
        // Last update shows a time such as 9:05:12 (one or two hour digits, then two-digit minutes
        // and seconds) followed by at least one more character.
        assertTrue(((TextView) view.findViewById(R.id.lastUpdateTextView)).getText().toString().matches("\\d{1,2}:\\d{2}:\\d{2}.+"));
        line12.setChecked(false);
        waitFor(() -> marker(map, "S02") == null && settled(view));
        assertEquals(0, map.getPolylines().size());
        assertEquals(0, buses(map).size());
        // Ten seconds after the last line is unchecked, the last-update card must have hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, lastUpdate.getVisibility());

        line12.setChecked(true);
        waitFor(() -> buses(map).size() == 3 && settled(view));
        // The clear button unchecks every line. S10 showing again marks that the map has reloaded
        // its stops.
        view.findViewById(R.id.clearImageView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> marker(map, "S10") != null);
        // Real time passes, then the looper runs, so that work still running on other threads can
        // post its results before the empty map is asserted.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.getPolylines().size());
        assertEquals(0, buses(map).size());
    }

    /**
     * A direction whose polyline gives no points: its line opens with its stops, and around you
     * checks and unchecks it.
     */
    @Test
    public void directionWithoutPointsOpensAndIsCheckedAroundYou() {
        MainActivity activity = openLines();
        ContentValues noPoints = new ContentValues();
        noPoints.put("forthEncodedPolyline", "");
        Database.getInstance(activity).getWritableDatabase().update("Line", noPoints, "id = ?", new String[]{"31"});
        Database.getInstance(activity).releaseWritableDatabase();
        search(activity, "31");
        shadowOf((ListView) fragment(activity).getView().findViewById(R.id.listView)).performItemClick(0);
        waitFor(() -> fragment(activity) instanceof LineFragment);
        ViewGroup stops = fragment(activity).getView().findViewById(R.id.stopsLayout);
        waitFor(() -> stops.getChildCount() == 6);
        assertEquals(0, map(fragment(activity)).getPolylines().size());

        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> fragment(activity) instanceof LinesFragment && fragment(activity).getView() != null);
        View view = aroundYou(activity);
        GoogleMap map = map(fragment(activity));
        map.performMarkerClick(marker(map, "S04"));
        ViewGroup lines = view.findViewById(R.id.linesLayout);
        waitFor(() -> lines.getChildCount() == 6 && settled(view));
        for (int i = 0; i < lines.getChildCount(); i++) {
            if (((TextView) lines.getChildAt(i).findViewById(R.id.nameTextView)).getText().toString().equals("Universidad Tecnológica - Las Lomas")) {
                CompoundButton line31 = lines.getChildAt(i).findViewById(R.id.checkSwitch);
                line31.setChecked(true);
                line31.setChecked(false);
            }
        }
        assertEquals(0, map.getPolylines().size());
    }

    /** Around you from the lines tab, once its map shows Plaza Central (S04) and has settled. */
    private static View aroundYou(MainActivity activity) {
        // Opens around you and waits until its map shows S04 and has settled.
        fragment(activity).getView().findViewById(R.id.aroundYouLayout).performClick();
        waitFor(() -> fragment(activity) instanceof AroundFragment);
        View view = fragment(activity).getView();
        GoogleMap map = map(fragment(activity));
        waitFor(() -> marker(map, "S04") != null && settled(view));
        return view;
    }

    /**
     * True once the map progress bar is GONE, meaning no map load is pending.
     */
    private static boolean settled(View around) {
        return around.findViewById(R.id.mapProgressBar).getVisibility() == View.GONE;
    }

    @Test
    public void guideLinkOpensTheLandingPage() {
        MainActivity activity = openLines();
        fragment(activity).getView().findViewById(R.id.mapsPdfLayout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected page is the server's run URL with its "run/" segment replaced by
        // "pages/guia.html".
        assertEquals(server.urlRun().replace("run/", "pages/guia.html"), intent.getDataString());
    }

    private static MainActivity openLines() {
        signUp();
        MainActivity activity = startApp();
        // Tab index 1 is the lines tab. The list is ready once its adapter is set.
        activity.getTabLayout().getTabAt(1).select();
        waitFor(() -> fragment(activity) instanceof LinesFragment
                && ((ListView) fragment(activity).getView().findViewById(R.id.listView)).getAdapter() != null);
        return activity;
    }

    private static Fragment openLine(String id) {
        MainActivity activity = openLines();
        ListView list = fragment(activity).getView().findViewById(R.id.listView);
        // The row position comes from the id order that ids() reads.
        shadowOf(list).performItemClick(ids(list).indexOf(id));
        waitFor(() -> fragment(activity) instanceof LineFragment);
        return fragment(activity);
    }

    /**
     * Sets the search text and waits until the list is visible again, which ends the filtering.
     */
    private static void search(MainActivity activity, String text) {
        ListView list = fragment(activity).getView().findViewById(R.id.listView);
        ((EditText) fragment(activity).getView().findViewById(R.id.searchEditText)).setText(text);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
    }

    /**
     * Builds each row through the adapter with no recycled view and reads its id text, so the list
     * reflects the current filtered count.
     */
    private static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.idTextView)).getText().toString());
        }
        return ids;
    }

    private static String stopName(ViewGroup stops, int index) {
        return ((TextView) stops.getChildAt(index).findViewById(R.id.nameTextView)).getText().toString();
    }

    /**
     * Returns the first marker whose Stop tag has the given id, or null when that stop is not on
     * the map.
     */
    static Marker marker(GoogleMap map, String stopId) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof Stop && ((Stop) marker.getTag()).getId().equals(stopId)) {
                return marker;
            }
        }
        return null;
    }

    /** The bus markers by economico; a repeated economico fails. */
    private static Map<String, Marker> buses(GoogleMap map) {
        Map<String, Marker> buses = new HashMap<>();
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof Bus) {
                // Map.put returns the earlier marker for a repeated economico, so the assertion
                // fails on any duplicate bus.
                assertEquals(null, buses.put(((Bus) marker.getTag()).getEconomico(), marker));
            }
        }
        return buses;
    }
}
