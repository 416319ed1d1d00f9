/*
 * Tests the reports screen. Vehicles, range, report type and minimum stop are chosen, then HTML,
 * PDF and XLS files are generated, each with a notification, and the HTML is opened through a
 * content URI. Other cases cover the error path when the network is down and the check for a
 * missing vehicle and a graph type. openReports grants storage permission and waits for the report
 * types to load; chooseType selects a type by its label.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The report's rows come from the daily tracks in stubs/standin-data.json: drives between stops of
 * at least 30 minutes, stops named by the places within 2 km of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsActivityTest {

    private static ReportsActivity openReports(Intent intent) {
        // Granted before the start, so the screen can write report files without asking.
        shadowOf(Application.getApp()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportsActivity reports = TestSupport.start(ReportsActivity.class, intent);
        Spinner types = reports.findViewById(R.id.report_type_spinner);
        // The spinner gets its adapter only once the types have loaded.
        TestSupport.waitUntil("the report types", () -> types.getAdapter() != null);
        return reports;
    }

    private static void chooseType(ReportsActivity reports, String label) {
        Spinner types = reports.findViewById(R.id.report_type_spinner);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < types.getAdapter().getCount(); i++) labels.add(types.getAdapter().getItem(i).toString());
        // Selects by label, so the label must match an item's text exactly.
        types.setSelection(labels.indexOf(label), false);
        // Runs the selection listener posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void twoVehiclesDrivesAndStopsSavedAsHtmlPdfXlsNotifiedAndOpened() throws Exception {
        MainActivity main = TestSupport.openMainAsDemo().get();
        // Set after the main screen opens, so the report range below lies in the server's past.
        TestSupport.server().setClock(new GregorianCalendar(2026, Calendar.FEBRUARY, 12, 12, 0).getTimeInMillis());
        RecyclerView cards = main.findViewById(R.id.devices_recycler_view);
        TestSupport.waitUntil("the vehicle list", () -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 4);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the first card opens a dialog whose reports entry starts ReportsActivity.
        cards.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_reports).performClick();
        ReportsActivity reports = openReports(shadowOf(main).getNextStartedActivity());

        reports.findViewById(R.id.objects_spinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog vehicles = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks items 0 and 2 of the multi-choice list; the spinner then shows the two names
        // joined by a comma.
        shadowOf(vehicles.getListView()).performItemClick(0);
        shadowOf(vehicles.getListView()).performItemClick(2);
        vehicles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Delivery van, Tipper truck", ((Spinner) reports.findViewById(R.id.objects_spinner)).getSelectedItem());
        TestSupport.pickRange(reports.findViewById(R.id.date_rangebutton), reports.findViewById(R.id.time_rangebutton),
                new GregorianCalendar(2026, Calendar.FEBRUARY, 10, 0, 0), new GregorianCalendar(2026, Calendar.FEBRUARY, 11, 0, 0));
        chooseType(reports, "Drives and Stops");
        ((Spinner) reports.findViewById(R.id.stop_spinner)).setSelection(5, false);   // "30 min"
        // Turning on addresses makes stops show place names.
        reports.findViewById(R.id.show_address_switch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) reports.getSystemService(Context.NOTIFICATION_SERVICE);
        int[] buttons = {R.id.gen_fab, R.id.down_pdf_fab, R.id.down_xls_fab};
        // Each button posts one notification once its file is saved; waiting for the count to
        // reach i + 1 runs the three formats one after another.
        for (int i = 0; i < buttons.length; i++) {
            final int posted = i + 1;
            reports.findViewById(buttons[i]).performClick();
            TestSupport.waitUntil("report " + posted, () -> shadowOf(notifications).getAllNotifications().size() == posted);
        }

        File[] saved = new File(reports.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Dramevia GPS").listFiles();
        Arrays.sort(saved);   // html, pdf, xls
        List<String> paths = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            paths.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        // Sorted so the comparison does not depend on the order in which notifications were
        // posted.
        paths.sort(null);
        assertEquals(Arrays.asList("Report Generated: " + saved[0], "Report Generated: " + saved[1], "Report Generated: " + saved[2]), paths);
        assertTrue(saved[0].getName(), saved[0].getName().matches("gps_report_drives_stops_[0-9_]+\\.html"));

        // The PDF is read as text: its header and text strings stay readable.
        String html = read(saved[0]), pdf = read(saved[1]), sheet = read(saved[2]);
        assertTrue(html.contains("<tr><td>Moving</td><td>2026-02-10 07:33:00</td><td>2026-02-10 08:46:02</td><td>1 h 13 min 2 s</td><td>20.34 km</td>"));
        assertTrue(html.contains("<tr><td>Stopped</td><td>2026-02-10 08:59:11</td><td>2026-02-10 09:30:11</td><td>31 min 0 s</td>"
                + "<td>Bannerghatta Road Site Yard, Bengaluru 560076</td>"));
        // Only the ticked vehicles appear; the bus was left unticked.
        assertFalse(html.contains("Bus line 7"));
        assertTrue(pdf.startsWith("%PDF-") && pdf.contains("(Object:  |  Delivery van)") && pdf.contains("(Object:  |  Tipper truck)"));
        assertTrue(sheet.contains("\r\nMoving\t2026-02-10 09:33:32\t2026-02-10 09:54:56\t21 min 24 s\t17.46 km\t"));
        assertTrue(sheet.contains("\r\nMoving\t2026-02-10 11:22:31\t2026-02-10 12:18:27\t55 min 56 s\t26.07 km\t"));

        Intent chooser = shadowOf(reports).getNextStartedActivity();
        // The chooser wraps the view intent for the generated HTML file.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW + " text/html content://" + reports.getString(R.string.fileprovider),
                view.getAction() + " " + view.getType() + " " + view.getData().getScheme() + "://" + view.getData().getAuthority());
        // Left open: closing it reaches into java.io.FileDescriptor, which Java 17 does not open to Robolectric.
        InputStream opened = reports.getContentResolver().openInputStream(view.getData());
        // Reading through the file provider must give back exactly the saved HTML.
        assertEquals(html, new String(opened.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailedReportSaysSoAndGivesTheFormBack() {
        // Opening the main screen logs in and sets the server clock; it is then paused while
        // ReportsActivity is started directly.
        TestSupport.openMainAsDemoAt(TestSupport.today(12, 0)).pause();
        ReportsActivity reports = openReports(new Intent(Application.getApp(), ReportsActivity.class)
                .putExtra("name", "DELIVERY VAN").putExtra("imei", "359632104418276"));
        reports.findViewById(R.id.objects_spinner).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog vehicles = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(vehicles.getListView()).performItemClick(0);
        vehicles.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The network is down: nothing answers where the proxy was.
        String proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            for (int button : new int[]{R.id.gen_fab, R.id.down_pdf_fab, R.id.down_xls_fab}) {
                // Counted before the click, so the wait sees only a new toast.
                int toasts = ShadowToast.shownToastCount();
                reports.findViewById(button).performClick();
                TestSupport.waitUntil("the error", () -> ShadowToast.shownToastCount() > toasts);
                assertEquals("Error Generating Report", ShadowToast.getTextOfLatestToast());
                // After a failure, the progress bar is hidden and the form is shown again.
                assertEquals(View.GONE, reports.findViewById(R.id.report_progressBar).getVisibility());
                assertEquals(View.VISIBLE, reports.findViewById(R.id.reports_RelativeLayout).getVisibility());
            }
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    @Test
    public void noVehicleTickedAndTheFuelGraphsHtmlOnly() {
        TestSupport.server();
        // Logs in without opening the main screen.
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        ReportsActivity reports = openReports(new Intent(Application.getApp(), ReportsActivity.class)
                .putExtra("name", "DELIVERY VAN").putExtra("imei", "359632104418276"));
        // With no vehicle ticked, generation is refused at once with a toast, and the progress bar
        // stays hidden.
        reports.findViewById(R.id.gen_fab).performClick();
        assertEquals("Please Select Vehicle", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, reports.findViewById(R.id.report_progressBar).getVisibility());

        chooseType(reports, "Fuel level graph");
        // One simulated second lets the type change take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A fuel graph offers HTML only, so the PDF and XLS buttons are hidden.
        assertEquals(View.GONE, reports.findViewById(R.id.down_pdf_fab).getVisibility());
        assertEquals(View.GONE, reports.findViewById(R.id.down_xls_fab).getVisibility());
        assertEquals(View.VISIBLE, reports.findViewById(R.id.gen_fab).getVisibility());
    }
}
