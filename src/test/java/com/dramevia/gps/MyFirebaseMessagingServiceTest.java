/*
 * Checks MyFirebaseMessagingService against StandInServer after a real login. It delivers two data
 * messages and one with an empty data map, then checks that exactly two notifications appear with
 * the right title, text, channel and opening intent. Last, it hands the service a new token and
 * polls the server until that token is listed under the logged-in account.
 */
package com.dramevia.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dramevia.gps.activities.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void dataMessagesBecomeNotificationsAndANewTokenGoesToTheRegistry() {
        StandInServer server = TestSupport.server();
        // The same email is the account the registry is queried under at the end, so the token
        // must be sent for the user stored by this login.
        TestSupport.logIn("fleet@example.com", "fleet456", R.id.server1_radio_button);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);

        service.onMessageReceived(message("Overspeed", "Bus line 7 at 54 km/h"));
        // Each message's id is the time in milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        service.onMessageReceived(message("Ignition on", "Tipper truck"));
        // No title or body: the count of two below shows this message posts nothing.
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>()));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(2, shown.size());
        Notification overspeed = titled(shown, "Overspeed");
        assertEquals("Bus line 7 at 54 km/h", overspeed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Tipper truck", titled(shown, "Ignition on").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(service.getString(R.string.channel_id), overspeed.getChannelId());
        Intent open = shadowOf(overspeed.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Compared with equals, so any extra flag on the intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, open.getFlags());

        service.onNewToken("token-after-reinstall");
        // Polls instead of checking at once, running the main looper until the server lists the
        // token or waitUntil's timeout ends the test.
        TestSupport.waitUntil("the token at the registry", () -> server.tokens("fleet@example.com").contains("token-after-reinstall"));
    }

    /**
     * Gives the first notification whose title extra matches, and fails naming the title when none
     * does.
     */
    private static Notification titled(List<Notification> shown, String title) {
        for (Notification n : shown) {
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /**
     * A data-only message; the title and text assertions show the service reads the keys "title"
     * and "body".
     */
    private static RemoteMessage message(String title, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        return new RemoteMessage(data);
    }
}
