/*
 * Drives the routes screen end to end under Robolectric. Each test signs up, grants fine location
 * and starts the app, then opens the "where" screen, feeds a simulated GPS fix as origin and picks
 * a destination through the places dialog. The assertions then read one of three things: the route
 * rows, the route detail's map and itinerary, or the message dialogs raised by the route engine's
 * failure branches. The helpers build on one another in a fixed order: home, then open, then fix
 * and pick, with plan combining the last three. Each helper waits for the UI state it needs before
 * acting on it.
 */
package mx.gob.dalviria.qrobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import mx.gob.dalviria.qrobus.dialogs.MessageDialog;
import mx.gob.dalviria.qrobus.dialogs.PlacesDialog;
import mx.gob.dalviria.qrobus.dialogs.StopDialog;
import mx.gob.dalviria.qrobus.fragments.RouteFragment;
import mx.gob.dalviria.qrobus.fragments.RoutesFragment;

/** A route from the location fix to a searched place, its detail, and RouteEngine's branches. */
public class RoutesTest extends AppTestCase {

    @Test
    public void directRouteFromTheFixToASearchedPlaceOpensItsDetail() {
        MainActivity activity = home();
        View routes = plan(activity, 20.6082, -100.3903, "Mercado");
        // Exactly one route row is expected for this origin and "Mercado". Polling the count
        // instead of asserting it at once lets the route search finish first.
        waitFor(() -> rows(routes).getChildCount() == 1);
        // The origin field shows an address resolved for the fix, not the raw coordinates.
        assertEquals("Terminal Norte, Blvd. Norte 1200, Col. Industrial", text(routes, R.id.fromTextView));
        // "1 Línea" means a direct route with no transfer; the transfer test below expects "2
        // Líneas" for the same origin.
        assertEquals("1 Línea", text(rows(routes), R.id.linesTextView));
        assertEquals("3 km (aprox.)", text(rows(routes), R.id.distanceTextView));

        // Tapping the only row opens RouteFragment for that route.
        rows(routes).getChildAt(0).performClick();
        waitFor(() -> fragment(activity) instanceof RouteFragment);
        Fragment detail = fragment(activity);
        GoogleMap map = map(detail);
        // Four markers are expected on the detail map. They may appear only after the fragment
        // does, so the count is polled rather than asserted.
        waitFor(() -> map.getMarkers().size() == 4);
        assertEquals(1, map.getPolylines().size());
        ViewGroup itinerary = detail.getView().findViewById(R.id.routeLayout);
        // Seven itinerary rows are expected. Index 2 is the boarding stop, 3 the line taken and 4
        // the alighting stop, as the next three asserts check.
        assertEquals(7, itinerary.getChildCount());
        assertEquals("Terminal Norte", text(itinerary.getChildAt(2), R.id.nameTextView));
        assertEquals("12", text(itinerary.getChildAt(3), R.id.idTextView));
        assertEquals("Mercado Juárez", text(itinerary.getChildAt(4), R.id.nameTextView));
        // Finds the marker for stop "S05" through LinesTest's helper; clicking it must open a
        // StopDialog.
        Marker stop = LinesTest.marker(map, "S05");
        map.performMarkerClick(stop);
        assertTrue(ShadowDialog.getLatestDialog() instanceof StopDialog);
    }

    @Test
    public void routeEngineTakesOneTransferWithoutADirectLine() {
        MainActivity activity = home();
        // Same origin as the direct test, but "Estadio" has no direct line. The engine must
        // combine two lines with one transfer, and the distance grows to 4 km.
        View routes = plan(activity, 20.6082, -100.3903, "Estadio");
        waitFor(() -> rows(routes).getChildCount() == 1);
        assertEquals("2 Líneas", text(rows(routes), R.id.linesTextView));
        assertEquals("4 km (aprox.)", text(rows(routes), R.id.distanceTextView));
    }

    @Test
    public void noStopsNearAndTooClosePairsShowTheirMessages() {
        MainActivity activity = home();
        // An origin at 20.65, -100.39 is expected to have no stop nearby, which raises the
        // no-stops message.
        plan(activity, 20.65, -100.39, "Mercado");
        waitFor(() -> message(activity, R.string.there_are_no_stops_near_your_location_or_destination));
        // Steps back before the second plan so that open can find whereLayout on home again.
        activity.getSupportFragmentManager().popBackStack();
        // This fix lies close enough to the Mercado destination that the engine refuses the pair.
        plan(activity, 20.5843, -100.3904, "Mercado");
        waitFor(() -> message(activity, R.string.your_origin_and_destination_are_too_close));
    }

    /** An origin picked by hand stays when the first location fix arrives after it. */
    @Test
    public void originPickedByHandIsKeptWhenTheFixArrives() throws Exception {
        MainActivity activity = home();
        View routes = open(activity);
        // The origin is chosen by hand before any fix exists.
        pick(activity, routes.findViewById(R.id.fromTextView), "Mercado");
        String picked = text(routes, R.id.fromTextView);
        // The fix arrives only after the hand-picked origin is set.
        fix(activity, 20.6082, -100.3903);
        // No UI change is expected, so there is no condition to wait for. Instead the loop gives
        // the fix about one second (50 × 20 ms) to take effect, idling the main looper each time
        // before the origin is checked.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(picked, text(routes, R.id.fromTextView));
    }

    private static MainActivity home() {
        signUp();
        // Granted before startApp so that the app may read the fixes simulated later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return startApp();
    }

    /**
     * From home, opens "where do you want to go" with a location fix as origin, then picks the
     * first place that the search for term predicts as destination.
     */
    private static View plan(MainActivity activity, double latitude, double longitude, String term) {
        View routes = open(activity);
        fix(activity, latitude, longitude);
        // Waits until the fix has filled the origin field; picking the destination earlier could
        // plan from an empty origin.
        waitFor(() -> text(routes, R.id.fromTextView).length() > 0);
        pick(activity, routes.findViewById(R.id.toTextView), term);
        return routes;
    }

    /** Opens "where do you want to go" from home. */
    private static View open(MainActivity activity) {
        // Right after start the top fragment may have no view yet, so both the view and its
        // whereLayout are polled before clicking.
        waitFor(() -> fragment(activity).getView() != null && fragment(activity).getView().findViewById(R.id.whereLayout) != null);
        fragment(activity).getView().findViewById(R.id.whereLayout).performClick();
        waitFor(() -> fragment(activity) instanceof RoutesFragment);
        return fragment(activity).getView();
    }

    private static void fix(MainActivity activity, double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow delivers this fix to the listeners the app has
        // registered.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Taps the place field and picks the first place that the search for term predicts. */
    private static void pick(MainActivity activity, View field, String term) {
        field.performClick();
        // A one-element array lets the lambda below assign the dialog it finds.
        PlacesDialog[] places = new PlacesDialog[1];
        waitFor(() -> {
            // Scans every fragment because the dialog is found only by type; the last PlacesDialog
            // with a created dialog wins.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof PlacesDialog && ((PlacesDialog) f).getDialog() != null) places[0] = (PlacesDialog) f;
            }
            // Typing waits until the search field is enabled.
            return places[0] != null && places[0].getDialog().findViewById(R.id.searchEditText).isEnabled();
        });
        ((EditText) places[0].getDialog().findViewById(R.id.searchEditText)).setText(term);
        ListView list = places[0].getDialog().findViewById(R.id.listView);
        // Predictions arrive later, so the wait covers both the list showing and having at least
        // one item. Position 0 is the first prediction.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        // Callers rely on the field being filled when this returns.
        waitFor(() -> ((TextView) field).getText().length() > 0);
    }

    private static ViewGroup rows(View routes) {
        return routes.findViewById(R.id.routesLayout);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * True when any MessageDialog with a created dialog shows exactly the given string resource;
     * tests use it as a waitFor condition.
     */
    private static boolean message(MainActivity activity, int messageId) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // getDialog() is checked first because the fragment may exist before its dialog is
            // created.
            if (f instanceof MessageDialog && ((MessageDialog) f).getDialog() != null && activity.getString(messageId)
                    .equals(text(((MessageDialog) f).getDialog().getWindow().getDecorView(), R.id.messageTextView))) {
                return true;
            }
        }
        return false;
    }
}
