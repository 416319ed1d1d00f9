package com.dramevia.gps.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.FetchFnSettings;
import com.dramevia.gps.asyncktask.UserLoginTask;
import com.dramevia.gps.callbacks.OnAsyncTaskFinishedListener;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONObject;
import org.jsoup.Connection;

/**
 * Login screen: the server choice is stored as main_pref SERVER_KEY, which Helper.getBaseUrl
 * reads, before UserLoginTask runs. The server answers "OK" and sets the session cookie, or
 * answers "ERROR". On success the vehicles' settings are fetched before MainActivity opens.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private static final String SERVER_2 = "Server 2";
    private Context context;
    private EditText mEmailView;
    private EditText mPasswordView;
    private RadioGroup mServerRadioGroup;
    private Button mSignInButton;
    private ProgressBar mProgressView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;

        mServerRadioGroup = findViewById(R.id.server_radio_group);
        mEmailView = findViewById(R.id.email);
        mPasswordView = findViewById(R.id.password);
        mProgressView = findViewById(R.id.login_progress);
        mSignInButton = findViewById(R.id.email_sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        final String email = mEmailView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // Fields are checked in order, and only the first empty one shows an error.
        if (email.isEmpty()) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
            return;
        }

        final MainPrefs mainPrefs = new MainPrefs(context, "main_pref");
        // Stored before the task runs, because UserLoginTask asks Helper.getBaseUrl for the server.
        if (mServerRadioGroup.getCheckedRadioButtonId() == R.id.server2_radio_button) {
            mainPrefs.setData(MainPrefs.SERVER_KEY, SERVER_2);
        } else {
            mainPrefs.setData(MainPrefs.SERVER_KEY, MainPrefs.SERVER_1);
        }

        showProgress(true);
        new UserLoginTask(email, password, new OnAsyncTaskFinishedListener() {
            @Override
            public void onSuccess(Connection.Response res) {
                // A wrong email or password is answered "ERROR", with no cookie.
                if (!res.body().trim().equals("OK")) {
                    showProgress(false);
                    mPasswordView.setError(getString(R.string.incorrect_pswd));
                    mPasswordView.requestFocus();
                    return;
                }
                LoginSettings loginSettings = new LoginSettings(context);
                loginSettings.putCookie_var(res.cookies());
                loginSettings.setEMAIL(email);
                loginSettings.setPSWD(password);
                mainPrefs.setData(MainPrefs.IS_LOGGED_IN, "true");

                // The token is registered for the email stored above.
                if (new SettingsPrefs(context).getISNOTIFICATION()) {
                    Helper.fetchAndSetToken();
                }

                // MainActivity opens once the settings are stored, so its list has them. A failed
                // fetch opens it too; MainActivity fetches them again while none are stored.
                new FetchFnSettings(new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String data) {
                        openMainActivity();
                    }

                    @Override
                    public void onError(String value) {
                        openMainActivity();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onSuccess(JSONObject jsonObject) {

            }

            @Override
            public void onError(int id) {
                // The server could not be reached.
                showProgress(false);
                Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                showProgress(false);
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openMainActivity() {
        startActivity(new Intent(context, MainActivity.class));
        // finish() keeps Back from returning to the login screen.
        finish();
    }

    // While the task runs the button is disabled, so a second tap cannot start another login.
    private void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignInButton.setEnabled(!show);
    }
}
