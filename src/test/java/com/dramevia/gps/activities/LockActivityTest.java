/*
 * Exercises LockActivity opened from a vehicle's action sheet: lock and unlock pass a confirm
 * dialog, then every command passes the password dialog, checked against the login password, and a
 * chooser whose negative button sends by GPRS to the server while its positive button starts an
 * SMS intent to the device's number. GPRS commands are read back from server.commands per IMEI,
 * and the SMS path leaves that list untouched. The second test covers a vehicle without commands,
 * an empty command and a wrong password.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * IMEIs under which server.commands keeps what each vehicle was sent by GPRS.
     */
    private static final String VAN = "359632104418276";
    private static final String BUS = "359632104418284";
    private static final String TRUCK = "359632104418292";
    /**
     * Set in setUp and read after each send to see which commands reached which vehicle.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        server = TestSupport.server();
    }

    @Test
    public void lockUnlockAndCustomCommandsGoByGprsOrSmsAfterThePassword() {
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(9, 0)).get();
        LockActivity van = openLock(main, "DELIVERY VAN");
        // A supported device shows R.string.device_supported followed by the number SMS commands
        // go to.
        assertEquals(van.getString(R.string.device_supported) + "+919845012345", text(van, R.id.statusText));

        van.findViewById(R.id.engine_lock_btn).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(van.getString(R.string.lock_lock_by_gprs), ((TextView) confirm.findViewById(R.id.msg_text)).getText().toString());
        confirm.findViewById(R.id.yes_btn).performClick();
        // Negative button: GPRS, after which the van must hold exactly this one command.
        sendAfterPassword(DialogInterface.BUTTON_NEGATIVE);
        TestSupport.waitUntil("the lock command", () -> server.commands(VAN).equals(Collections.singletonList("setdigout 1")));
        TestSupport.waitUntil("the success dialog", () -> "Successfully Executed".equals(statusOfLatestDialog()));

        van.findViewById(R.id.engine_unlock_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        // Positive button: SMS, an ACTION_SENDTO intent to the device number with the command as
        // sms_body.
        sendAfterPassword(DialogInterface.BUTTON_POSITIVE);
        Intent sms = shadowOf(van).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+919845012345", sms.getDataString());
        assertEquals("setdigout 0", sms.getStringExtra("sms_body"));

        LockActivity bus = openLock(main, "BUS LINE 7");
        ((EditText) bus.findViewById(R.id.custom_command_EditText)).setText("getgps");
        bus.findViewById(R.id.send_Button).performClick();
        sendAfterPassword(DialogInterface.BUTTON_NEGATIVE);
        // A custom command typed in the field is sent as typed.
        TestSupport.waitUntil("the custom command", () -> server.commands(BUS).equals(Collections.singletonList("getgps")));
        bus.findViewById(R.id.engine_lock_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        sendAfterPassword(DialogInterface.BUTTON_POSITIVE);
        // The bus's lock command by SMS is "RELAY,1#" rather than the van's "setdigout 1", so the
        // text is chosen per vehicle.
        assertEquals("RELAY,1#", shadowOf(bus).getNextStartedActivity().getStringExtra("sms_body"));
        // The van's list still holds only its first command: neither SMS sends nor the bus's
        // commands added to it.
        assertEquals(Collections.singletonList("setdigout 1"), server.commands(VAN));
    }

    @Test
    public void wrongPasswordEmptyCommandAndAVehicleWithoutCommandsGetTheCodesMessages() {
        MainActivity main = TestSupport.openMainAsDemoAt(TestSupport.today(9, 0)).get();
        LockActivity truck = openLock(main, "TIPPER TRUCK");
        // A vehicle without supported commands shows R.string.device_not_supported and hides lock
        // and unlock.
        assertEquals(truck.getString(R.string.device_not_supported), text(truck, R.id.statusText));
        assertEquals(View.GONE, truck.findViewById(R.id.engine_lock_btn).getVisibility());
        assertEquals(View.GONE, truck.findViewById(R.id.engine_unlock_btn).getVisibility());

        // Whatever dialog is latest now; an empty command shows only a toast, so it must stay the
        // latest.
        Dialog sheet = ShadowDialog.getLatestDialog();
        truck.findViewById(R.id.send_Button).performClick();
        assertEquals("Command Cannot be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == sheet);

        ((EditText) truck.findViewById(R.id.custom_command_EditText)).setText("getgps");
        truck.findViewById(R.id.send_Button).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        EditText field = password.findViewById(R.id.pswd_editText);
        field.setText("wrong");
        password.findViewById(R.id.ok_btn).performClick();
        // A wrong password sets an error on the field and keeps the dialog open; no chooser is
        // ever shown and nothing reaches the server.
        assertEquals(truck.getString(R.string.pswd_not_matched), field.getError().toString());
        assertTrue(password.isShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.commands(TRUCK).isEmpty());
    }

    /** Opens the lock screen from the vehicle's action sheet, with the intent the sheet builds. */
    private static LockActivity openLock(MainActivity main, String name) {
        // Clicks the sheet's lock item and starts LockActivity with the intent MainActivity
        // recorded.
        TestSupport.actionSheet(main, name).findViewById(R.id.ll_lock).performClick();
        return TestSupport.start(LockActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Gives the login password in the password dialog and picks SMS (positive) or GPRS (negative). */
    private static void sendAfterPassword(int how) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pswd_editText)).setText(TestSupport.PASSWORD);
        dialog.findViewById(R.id.ok_btn).performClick();
        // The password dialog must close on a match before the chooser appears.
        assertFalse(dialog.isShowing());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose How to send command", shadowOf(chooser).getMessage().toString());
        chooser.getButton(how).performClick();
        // Runs the send the chooser button posted, so GPRS requests or the SMS intent are under
        // way before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String statusOfLatestDialog() {
        TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.status_text_view);
        // Null when the latest dialog has no status view, so waitUntil keeps waiting while another
        // dialog is on top.
        return status == null ? null : status.getText().toString();
    }

    private static String text(LockActivity lock, int id) {
        return TestSupport.text(lock.getWindow().getDecorView(), id);
    }
}
