/*
 * Collects a name, phone number, contact email and problem text, checks that none is empty, and
 * hands them with the email kept in LoginSettings to SendEmailTask. A progress dialog covers the
 * send; the OnEmailSent callback cancels it and then shows either the confirmation from showDialog
 * or a short error toast. Validation stops at the first empty field, so each click marks at most
 * one field with an error.
 */
package com.dramevia.gps.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.SendEmailTask;
import com.dramevia.gps.callbacks.OnEmailSent;
import com.dramevia.gps.sharedPrefs.LoginSettings;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SupportActivity extends AppCompatActivity {

    private EditText nameEditText, emailEditText, problemEditText, phoneEditText;
    private Context context;
    /**
     * Wrapping the base context with ViewPump makes views inflated by this activity pass through
     * ViewPump's inflation interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Button submitMailButton = (Button) findViewById(R.id.submit_support_btn);
        nameEditText = (EditText) findViewById(R.id.name_support_edit_text);
        phoneEditText = (EditText) findViewById(R.id.phone_support_edit_text);
        emailEditText = (EditText) findViewById(R.id.email_support_edit_text);
        problemEditText = (EditText) findViewById(R.id.problem_support_edit_text);
        // Kept in a field because inside the anonymous listeners below, this refers to the
        // listener, not the activity, and the dialogs and toasts need the activity.
        context = this;
        submitMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = nameEditText.getText().toString();
                String phoneNo = phoneEditText.getText().toString();
                String email = emailEditText.getText().toString();
                // Read on each click rather than once in onCreate.
                String loginEmail = new LoginSettings(context).getEMAIL();
                String problem = problemEditText.getText().toString();

                // A field holding only spaces is not empty and passes this check.
                if (name.isEmpty()) {
                    nameEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (phoneNo.isEmpty()) {
                    phoneEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (email.isEmpty()) {
                    emailEditText.setError(getResources().getString(R.string.error_field_required));
                } else if (problem.isEmpty()) {
                    problemEditText.setError(getResources().getString(R.string.error_field_required));
                } else {
                    final ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.show();
                    progressDialog.setMessage("Sending Mail");

                    SendEmailTask sendEmailTask = new SendEmailTask(new OnEmailSent() {
                        @Override
                        public void emailSentSuccessfully() {
                            // The progress dialog is cancelled in both outcomes before anything
                            // else is shown, so it never stays on top of the result.
                            progressDialog.cancel();
                            showDialog();
                        }

                        @Override
                        public void error() {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The five strings go in this fixed order: name, phone, contact email, login
                    // email, problem; execute queues the task on AsyncTask's default serial
                    // executor.
                    sendEmailTask.execute(name, phoneNo, email, loginEmail, problem);
                }
            }
        });
    }

    /**
     * Shows the sent confirmation. Pressing OK also finishes this activity.
     */
    private void showDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mail_sent);
        builder.setMessage(R.string.mail_sent_msg);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });

        builder.show();
    }
}
