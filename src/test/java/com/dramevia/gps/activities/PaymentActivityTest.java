/*
 * Checks that the billing screen, opened from the main screen's payment menu item, lists each plan
 * in the billing_plans array of the test data file. It also checks that each plan's pay button
 * opens that plan's URL. The expected texts are built from the same JSON the server answers with,
 * so the test follows whatever plans the file holds.
 */
package com.dramevia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dramevia.gps.R;
import com.dramevia.gps.TestSupport;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    @Test
    public void plansFromTheServerOpenTheirPayPage() throws Exception {
        // Read from a path relative to the working directory the tests run in.
        JSONArray plans = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin-data.json")),
                StandardCharsets.UTF_8)).getJSONArray("billing_plans");
        MainActivity main = TestSupport.openMainAsDemo().get();
        shadowOf(main).clickMenuItem(R.id.action_payment);
        Intent billing = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), billing.getComponent().getClassName());

        PaymentActivity payment = TestSupport.start(PaymentActivity.class, billing);
        RecyclerView list = payment.findViewById(R.id.payment_RecyclerView);
        // Waits for the adapter to hold exactly as many items as the file has plans.
        TestSupport.waitUntil("the plans", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == plans.length());
        // Measures and lays out the list at 480 by 1600; findViewHolderForAdapterPosition returns
        // null for positions that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(plan.getString("name"), text(row, R.id.name_textView));
            // A description such as "2 object(s) for" followed by the period string.
            assertEquals(plan.getInt("objects") + " object(s) for " + plan.getString("period"), text(row, R.id.desc_text_view));
            assertEquals("Pay " + plan.getInt("amount") + " INR", text(row, R.id.pay_button));
            row.findViewById(R.id.pay_button).performClick();
            // Each click starts one intent, which is read and consumed before the next plan is
            // clicked.
            Intent pay = shadowOf(payment).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, pay.getAction());
            assertEquals(plan.getString("url"), pay.getDataString());
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
