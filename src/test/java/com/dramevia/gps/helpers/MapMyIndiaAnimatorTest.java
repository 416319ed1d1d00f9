/*
 * Runs MapMyIndiaAnimator on a MapView inside a Robolectric activity. The test advances the main
 * looper's clock leg by leg and checks the marker's position, its title and description, the info
 * window text and the map centre. It ends by checking that the marker stops on the last point and
 * nothing stays queued.
 */
package com.dramevia.gps.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.dramevia.gps.R;
import com.mmi.MapView;
import com.mmi.layers.Marker;
import com.mmi.util.GeoPoint;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapMyIndiaAnimatorTest {
    // 1700 ms a leg: the 17 ms frames then fall on each leg's middle and end.
    private static final int LEG_MS = 1700;

    @Test
    public void markerMovesAlongThePointsAndStopsAtTheLast() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity);
        List<GeoPoint> points = Arrays.asList(new GeoPoint(12.90, 77.50), new GeoPoint(12.92, 77.54),
                new GeoPoint(12.96, 77.56), new GeoPoint(12.98, 77.60));
        ArrayList<String> speeds = new ArrayList<>(Arrays.asList("0", "42", "38", "0"));
        ArrayList<String> times = new ArrayList<>(Arrays.asList("08:00:00", "08:02:00", "08:04:00", "08:06:00"));

        // Right away, one marker is placed on the first point and the zoom is 16, before any frame
        // has run.
        new MapMyIndiaAnimator(activity, "Bus line 7").startAnimation(points, mapView, LEG_MS, speeds, times);
        assertEquals(1, mapView.getOverlays().size());
        Marker marker = (Marker) mapView.getOverlays().get(0);
        assertAt(points.get(0), marker.getPosition());
        assertEquals(16, mapView.getZoom());

        // Half of the first leg: the marker is interpolated linearly, (12.90 + 12.92) / 2 = 12.91
        // and (77.50 + 77.54) / 2 = 77.52; the info shows the speed and time of the leg's starting
        // point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LEG_MS / 2));
        assertAt(new GeoPoint(12.91, 77.52), marker.getPosition());
        assertEquals("Bus line 7", marker.getTitle());
        assertEquals("0kph 08:00:00", marker.getDescription());
        assertEquals("0kph 08:00:00", shownInfo(mapView));

        // At 2550 ms the marker is midway through the second leg, (12.92 + 12.96) / 2 = 12.94 and
        // (77.54 + 77.56) / 2 = 77.55, and the info shows the second point's 42 kph.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LEG_MS));
        assertAt(new GeoPoint(12.94, 77.55), marker.getPosition());
        assertEquals("42kph 08:02:00", shownInfo(mapView));
        assertAt(points.get(2), mapView.getCenter());

        // At 5950 ms, past the three legs' 5100 ms, the marker sits on the last point and the
        // looper has nothing left queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LEG_MS * 2));
        assertAt(points.get(3), marker.getPosition());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LEG_MS));
        assertAt(points.get(3), marker.getPosition());
    }

    private static void assertAt(GeoPoint expected, GeoPoint actual) {
        // The coordinates are compared one by one within 1e-9, so interpolation rounding does not
        // fail the check.
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-9);
    }

    // The speed and time line of the one info window open on the map.
    private static String shownInfo(MapView mapView) {
        // Exactly one child view is allowed, so a second info window opened alongside the first
        // would fail here.
        assertEquals(1, mapView.getChildCount());
        return ((TextView) mapView.getChildAt(0).findViewById(R.id.bubble_description)).getText().toString();
    }
}
