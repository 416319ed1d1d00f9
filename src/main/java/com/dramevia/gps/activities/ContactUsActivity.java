/*
 * Shows a support screen with a phone number and an email address that open the dialer or a mail
 * app, and a four-field form that is checked and then sent through SendEmailTask together with the
 * logged-in user's email. While the send runs, a progress dialog is shown. On success a
 * confirmation dialog closes the screen, and on error a toast appears. On every resume the toolbar
 * and the status bar are recolored from the stored theme color.
 */
package com.dramevia.gps.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.SendEmailTask;
import com.dramevia.gps.callbacks.OnEmailSent;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class ContactUsActivity extends AppCompatActivity {

    private EditText nameEditText;
    private EditText phoneEditText;
    private EditText emailEditText;
    private EditText problemEditText;
    private TextView phoneTextView;
    private TextView emailTextView;
    private Context context;
    private static final int REQUEST_PHONE_CALL = 102;
    private SettingsPrefs settingsPrefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this screen, and it
        // has to happen here, before onCreate inflates any layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only because it was set as the action bar just
        // above, so these calls must stay after setSupportActionBar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contact_us);

        Button submitSupportBtn = findViewById(R.id.submit_support_btn);
        nameEditText = findViewById(R.id.name_support_edit_text);
        phoneEditText = findViewById(R.id.phone_support_edit_text);
        emailEditText = findViewById(R.id.email_support_edit_text);
        problemEditText = findViewById(R.id.problem_support_edit_text);
        phoneTextView = findViewById(R.id.phone_text);
        emailTextView = findViewById(R.id.email_text);
        // The activity itself is the context for the dialogs and toasts below, so they belong to
        // this window.
        context = this;
        settingsPrefs = new SettingsPrefs(context);

        phoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // ACTION_DIAL only opens the dialer with the shown number filled in. The user
                    // still places the call, so no call permission is needed here.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneTextView.getText().toString()));
                    startActivity(intent);
                }catch(ActivityNotFoundException e) {
                    Toast.makeText(context, "There is no phone app installed on your device.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        emailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps, and
                    // the recipient is handed over in EXTRA_EMAIL from the shown email text.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTextView.getText().toString()});
                    startActivity(emailIntent);
                }catch(ActivityNotFoundException e) {
                    Toast.makeText(context, "There are no email client installed on your device.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        submitSupportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String name = nameEditText.getText().toString();
                String phone = phoneEditText.getText().toString();
                String emailReceiver = emailEditText.getText().toString();
                // The sender address is read from the login settings at each click, not taken from
                // the form.
                String emailSender = new LoginSettings(context).getEMAIL();
                String problem = problemEditText.getText().toString();

                // Only the first empty field, in the order name, phone, email, problem, gets an
                // error and nothing is sent. For example, with the name filled and both phone and
                // problem empty, only phone is marked. A field holding only spaces counts as
                // filled.
                if (name.isEmpty()) {
                    nameEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (phone.isEmpty()) {
                    phoneEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (emailReceiver.isEmpty()) {
                    emailEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (problem.isEmpty()) {
                    problemEditText.setError(getResources().getString(R.string.error_field_required));
                } else {
                    // Either callback cancels this dialog, so it never outlives the send; one that
                    // comes after the screen was destroyed touches no window of it.
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    // The dialog is shown before its message is set, and the message still updates
                    // on the open dialog.
                    progressDialog.show();
                    progressDialog.setMessage("Sending Mail");
                    //name, phone, emailReceiver, emailSender, problem
                    new SendEmailTask(new OnEmailSent() {
                        @Override
                        public void emailSentSuccessfully() {
                            if (isDestroyed()) return;
                            progressDialog.cancel();
                            showDialog();
                        }

                        @Override
                        public void error() {
                            if (!isDestroyed()) progressDialog.cancel();
                            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }).execute(name, phone, emailReceiver, emailSender, problem);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The theme color is read again on every resume, so a color changed in settings shows when
        // the user comes back here. Color.parseColor throws IllegalArgumentException if the stored
        // value is not a color string.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(settingsPrefs.getTHEME_COLOR())));
        // Status bar coloring needs API 21, so older devices keep only the colored toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor takes effect only while the window draws the system bar
            // backgrounds, which this flag turns on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(settingsPrefs.getTHEME_COLOR()));
        }
    }


    /**
     * Confirms a successful send. Its only button dismisses the dialog and finishes the activity,
     * which returns the user to the previous screen.
     */
    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mail_sent);
        builder.setMessage(R.string.mail_sent_msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }
}
