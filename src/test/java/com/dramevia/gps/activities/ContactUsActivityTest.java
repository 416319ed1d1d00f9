package com.dramevia.gps.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    @Test
    public void rowsCallAndMailAndTheFormIsSentOnceEveryFieldIsFilled() {
        // The server's mail list may already hold mails, so counts are taken relative to
        // mailsBefore rather than zero.
        StandInServer server = TestSupport.server();
        MainActivity main = TestSupport.openMainAsDemo().get();
        // The menu click only records the started intent; the screen is then started by hand from
        // that intent.
        shadowOf(main).clickMenuItem(R.id.action_contact_us);
        Intent contactIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactUsActivity.class.getName(), contactIntent.getComponent().getClassName());
        ContactUsActivity contact = TestSupport.start(ContactUsActivity.class, contactIntent);

        contact.findViewById(R.id.phone_text).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        contact.findViewById(R.id.email_text).performClick();
        Intent mailApp = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailApp.getAction());
        assertEquals("mailto:", mailApp.getDataString());
        // The mail app's recipients travel as a String array in EXTRA_EMAIL, not in the mailto:
        // data.
        assertArrayEquals(new String[]{"support@example.com"}, mailApp.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Each empty field in turn is refused with the code's message; nothing is sent.
        int mailsBefore = server.mails().size();
        // LinkedHashMap keeps the form's order. On each pass, submit flags the first still-empty
        // field, which is then filled. For example, pass one flags the name, pass two the phone,
        // and pass four the problem.
        Map<Integer, String> form = new LinkedHashMap<>();
        form.put(R.id.name_support_edit_text, "Asha Rao");
        form.put(R.id.phone_support_edit_text, "+919800011122");
        form.put(R.id.email_support_edit_text, "asha@example.com");
        form.put(R.id.problem_support_edit_text, "The bus shows no fuel level");
        for (Map.Entry<Integer, String> field : form.entrySet()) {
            EditText editText = contact.findViewById(field.getKey());
            contact.findViewById(R.id.submit_support_btn).performClick();
            // The error is read from the field of the current pass, so a check that flags a
            // different field fails here.
            assertEquals(contact.getString(R.string.error_field_required), editText.getError().toString());
            editText.setText(field.getValue());
        }
        assertEquals(mailsBefore, server.mails().size());

        // Blanks pass the form's check but not the mail service's.
        EditText problem = contact.findViewById(R.id.problem_support_edit_text);
        // Three spaces make the field non-empty, so the form submits, and the refusal comes back
        // as a toast.
        problem.setText("   ");
        contact.findViewById(R.id.submit_support_btn).performClick();
        // The send runs off the main thread, so the toast is polled for rather than read at once.
        TestSupport.waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(contact.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(mailsBefore, server.mails().size());

        problem.setText(form.get(R.id.problem_support_edit_text));
        contact.findViewById(R.id.submit_support_btn).performClick();
        TestSupport.waitUntil("the mail", () -> server.mails().size() == mailsBefore + 1);
        Map<String, String> mail = server.mails().get(mailsBefore);
        assertEquals("Asha Rao", mail.get("name"));
        assertEquals("+919800011122", mail.get("phone"));
        assertEquals("asha@example.com", mail.get("email_id"));
        // user_id is not typed into the form; it comes from the logged-in demo user.
        assertEquals(TestSupport.USER, mail.get("user_id"));
        assertEquals("The bus shows no fuel level", mail.get("problem"));
        // The "Sending Mail" progress dialog is an AlertDialog too: wait for the confirmation itself.
        TestSupport.waitUntil("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && contact.getString(R.string.mail_sent).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(contact.getString(R.string.mail_sent), shadowOf(sent).getTitle().toString());
        assertEquals(contact.getString(R.string.mail_sent_msg), shadowOf(sent).getMessage().toString());
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click handling is posted to the main looper, so it must run before
        // finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(contact.isFinishing());
    }

    @Test
    public void noDialerAppAndAMailSentAfterTheScreenClosed() {
        StandInServer server = TestSupport.server();
        // Logging in directly skips the main screen; the contact screen is built on its own.
        TestSupport.logIn(TestSupport.USER, TestSupport.PASSWORD, R.id.server1_radio_button);
        ActivityController<ContactUsActivity> controller = Robolectric.buildActivity(ContactUsActivity.class).setup();
        ContactUsActivity contact = controller.get();
        // A tablet without telephony: no app takes the dial intent.
        shadowOf(contact.getApplication()).checkActivities(true);
        contact.findViewById(R.id.phone_text).performClick();
        assertEquals("There is no phone app installed on your device.", ShadowToast.getTextOfLatestToast());

        // The screen is closed while its mail is sent: the mail goes, and nothing is shown on the closed screen.
        int mailsBefore = server.mails().size();
        // Every field except email gets the name text; a letter-only phone still passes the form's
        // check.
        for (int id : new int[]{R.id.name_support_edit_text, R.id.phone_support_edit_text, R.id.email_support_edit_text, R.id.problem_support_edit_text}) {
            ((EditText) contact.findViewById(id)).setText(id == R.id.email_support_edit_text ? "asha@example.com" : "Asha Rao");
        }
        contact.findViewById(R.id.submit_support_btn).performClick();
        // The screen is destroyed right after submit, while the send is still running.
        controller.pause().stop().destroy();
        CountDownLatch sent = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown runs only after the send
        // task queued ahead of it.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);   // runs once the send task has posted its result
        TestSupport.waitUntil("the send", () -> sent.getCount() == 0);
        // The send's result is delivered on the main looper, so it is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mailsBefore + 1, server.mails().size());
        // The latest dialog is still the progress dialog, so no confirmation was shown on the
        // destroyed screen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }
}
