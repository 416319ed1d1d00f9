/*
 * Lets the user lock or unlock a tracked device's engine, or send a free-text command, either by
 * SMS to the device's SIM or over GPRS. onCreate reads the SIM number, lock and unlock commands,
 * imei and name from the launching intent, and shows the lock buttons only when both commands are
 * non-empty. Every action runs the same chain: a confirmation dialog for lock/unlock (skipped for
 * custom commands), then verifyPassword against the stored login password, then
 * showOptionChooserDialog. That last dialog either hands the command to an SMS app or sends it
 * with SendCommand and reports the outcome through showCmdSentDialog. onResume reapplies the saved
 * theme colour to the toolbar and status bar.
 */
package com.dramevia.gps.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.SendCommand;
import com.dramevia.gps.callbacks.OnCommandSentListener;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class LockActivity extends AppCompatActivity {
    private final Context context = this;
    private static final String TAG = "LockActivity";
    private String simNo;
    /**
     * The click listeners read these fields at click time, so the '+' stripping at the end of the
     * supported branch changes what actually gets sent.
     */
    private String lock_cmd, unlock_cmd;
    private Toolbar toolbar;
    private SettingsPrefs settingsPrefs;
    private String cmd = "";
    private String imei;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock);
        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        settingsPrefs = new SettingsPrefs(context);

        LinearLayout engineLockBtn = findViewById(R.id.engine_lock_btn);
        LinearLayout engineUnlockBtn = findViewById(R.id.engine_unlock_btn);
        final TextView statusText = findViewById(R.id.statusText);
        final TextView deviceNameTextView = findViewById(R.id.device_name_text);
        final TextView deviceImeiTextView = findViewById(R.id.deviceImei_text);

        simNo = getIntent().getStringExtra("sim_number");
        lock_cmd = getIntent().getStringExtra("lock_cmd");
        unlock_cmd = getIntent().getStringExtra("unlock_cmd");
        imei = getIntent().getStringExtra("imei");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        deviceImeiTextView.setText(imei);
        deviceNameTextView.setText(getIntent().getStringExtra("name"));

        // An empty lock or unlock command marks the device unsupported. Both buttons then keep
        // their layout visibility and get no listeners.
        if (lock_cmd.equals("") || unlock_cmd.equals("")) {
            statusText.setText(R.string.device_not_supported);
            statusText.setTextColor(ContextCompat.getColor(context, R.color.colorUnsuccessful));
        } else {
            Log.i("Sim Number", unlock_cmd + lock_cmd + simNo);
            // The status line appends the SIM number that the SMS option will later address.
            statusText.setText(String.format("%s%s", getString(R.string.device_supported), simNo));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.colorSuccessful));

            engineLockBtn.setVisibility(View.VISIBLE);
            engineLockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation first; "yes" then continues to the password check with
                    // this command.
                    showDialog(R.string.lock_lock_by_gprs, "lock", lock_cmd);
                }
            });

            engineUnlockBtn.setVisibility(View.VISIBLE);
            engineUnlockBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(R.string.lock_unlock_by_gprs, "unlock", unlock_cmd);
                }
            });

            // Strip a trailing '+' from both commands
            if (lock_cmd.charAt(lock_cmd.length() - 1) == '+' && unlock_cmd.charAt(unlock_cmd.length() - 1) == '+') {
                // This runs after the listeners are registered, but they read the fields when
                // clicked, so the stripped value is the one sent. Both commands must end with '+';
                // if only one does, neither is changed. For example, "X+" and "Y+" become "X" and
                // "Y". The empty check above guarantees length ≥ 1 for charAt.
                lock_cmd = lock_cmd.substring(0, lock_cmd.length() - 1);
                unlock_cmd = unlock_cmd.substring(0, unlock_cmd.length() - 1);
            }
        }


        final EditText custom_commandEditText = findViewById(R.id.custom_command_EditText);
        Button send_button = findViewById(R.id.send_Button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String command = custom_commandEditText.getText().toString();
                // Empty input is rejected with a toast. Otherwise the field is cleared and the
                // command goes straight to the password check, with no confirmation dialog.
                if (command.equals("")) {
                    Toast.makeText(context, "Command Cannot be empty", Toast.LENGTH_SHORT).show();
                } else {
                    custom_commandEditText.setText("");
                    verifyPassword(command);
                }
            }
        });


    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The theme colour is read and parsed on every resume, so a colour changed elsewhere shows
        // up when the user returns here.
        toolbar.setBackgroundColor(Color.parseColor(settingsPrefs.getTHEME_COLOR()));
        // setStatusBarColor exists only from Lollipop on, and the window must have
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for that colour to be painted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(settingsPrefs.getTHEME_COLOR()));
        }

    }

    /**
     * Password gate shared by the lock, unlock and custom paths; the command is carried through
     * unchanged to the option chooser.
     */
    private void verifyPassword(final String command) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.verify_password_dialog);
        final EditText pswdEditText = dialog.findViewById(R.id.pswd_editText);
        TextView ok_btn = dialog.findViewById(R.id.ok_btn);
        TextView cancel_btn = dialog.findViewById(R.id.cancel_btn);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginSettings loginSettings = new LoginSettings(context);
                // On a mismatch the dialog stays open with an error so the user can retry; on a
                // match the chooser opens and this dialog closes.
                if (loginSettings.getPSWD().equals(pswdEditText.getText().toString())) {
                    showOptionChooserDialog(command);
                    dialog.dismiss();
                } else
                    pswdEditText.setError(getResources().getString(R.string.pswd_not_matched));
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * `message` is a string resource id shown as the prompt; "no" simply dismisses without sending
     * anything.
     */
    private void showDialog(int message, String type, final String command) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_alert_for_lock);
        TextView messageText = dialog.findViewById(R.id.msg_text);
        TextView yesBtn = dialog.findViewById(R.id.yes_btn);
        TextView noBtn = dialog.findViewById(R.id.no_btn);
        messageText.setText(getResources().getString(message));
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPassword(command);
                dialog.dismiss();
            }
        });
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * `color` tints both the header background and the status text. An empty descText hides the
     * description view (the GPRS success case passes "").
     */
    private void showCmdSentDialog(int color, Drawable img_res, String statusText, String descText) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_cmd_snt);
        RelativeLayout top_layout = dialog.findViewById(R.id.top_layout);
        top_layout.setBackgroundColor(color);
        ImageView msg_img = dialog.findViewById(R.id.img);
        msg_img.setImageDrawable(img_res);
        TextView status_txt_view = dialog.findViewById(R.id.status_text_view);
        status_txt_view.setText(statusText);
        status_txt_view.setTextColor(color);
        TextView desc_txt_view = dialog.findViewById(R.id.desc_text_view);
        if (descText.isEmpty())
            desc_txt_view.setVisibility(View.GONE);

        desc_txt_view.setText(descText);
        ImageButton closeBtn = dialog.findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Three-way choice: the positive button sends by SMS, the negative by GPRS, and the neutral
     * cancels with a toast.
     */
    private void showOptionChooserDialog(final String command) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Choose How to send command");
        alert.setPositiveButton("SMS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                intent_msg_sender(command, simNo);
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("GPRS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sends imei and command through SendCommand on the thread pool. The chooser is
                // dismissed immediately, and the result dialog appears later from whichever
                // callback fires.
                new SendCommand(new OnCommandSentListener() {
                    @Override
                    public void onCommandSent() {
                        showCmdSentDialog(ContextCompat.getColor(context, R.color.colorSuccessful), ContextCompat.getDrawable(context, R.drawable.ic_done), "Successfully Executed", "");
                    }

                    @Override
                    public void onCommandFailed() {
                        showCmdSentDialog(ContextCompat.getColor(context, R.color.colorUnsuccessful), ContextCompat.getDrawable(context, R.drawable.ic_close), "Unsuccessful", "Try Again Later");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imei, command);
                dialog.dismiss();
            }
        });
        alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(context, "Msg Not Sent", Toast.LENGTH_SHORT).show();
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * ACTION_SENDTO with an "smsto:" URI and the "sms_body" extra opens an SMS app with the
     * command drafted to simNo; the user still has to send it there.
     */
    void intent_msg_sender(String command, String simNo) {
        Uri uri = Uri.parse("smsto:" + simNo);
        Intent i = new Intent(Intent.ACTION_SENDTO, uri);
        i.putExtra("sms_body", command);
        startActivity(i);
    }
}
