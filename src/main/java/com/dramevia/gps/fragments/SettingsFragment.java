/*
 * Builds the settings screen from R.xml.pref_activity and attaches a handler to each preference by
 * key: sign-out, three vehicle colors and a theme color through one color picker, notification and
 * parking switches, per-name icon choice, language, time zone and password change. Choices are
 * written through SettingsPrefs. Password and time zone changes go to ChangeSettingsTask, and a
 * language change goes to LanguageChangedTask; all of these run on the thread-pool executor. Those
 * tasks report back through the OnSettingsChanged and OnLanguageChanged methods at the end of the
 * class, which show toasts. The handlers and callbacks share two fields: context, set in onCreate,
 * and newPswdEditText, set each time the password dialog opens.
 */
package com.dramevia.gps.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.ChangeSettingsTask;
import com.dramevia.gps.asyncktask.LanguageChangedTask;
import com.dramevia.gps.callbacks.OnLanguageChanged;
import com.dramevia.gps.callbacks.OnSettingsChanged;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.sharedPrefs.LoginSettings;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The fragment is its own callback for settings and language tasks, so the tasks it starts get
 * SettingsFragment.this to reach settingsChangedSuccessfully, settingsChangedFailed and
 * languageChangedSUccessfully.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements OnSettingsChanged, OnLanguageChanged {

    private LoginSettings loginSettings;
    /**
     * Activity captured in onCreate; every dialog, toast, prefs wrapper and task in this class is
     * built with it, so it must be set before any handler runs.
     */
    private Context context;
    /**
     * Kept as a field, unlike the other two password inputs, because settingsChangedSuccessfully
     * reads its text on an OK status to store the new password; it holds the input of the most
     * recently opened password dialog.
     */
    private EditText newPswdEditText;
    /**
     * Local store read for the initial switch states, the name list and the icon choices, and
     * written by every color, icon, switch and language handler.
     */
    private SettingsPrefs settingsPrefs;

    /**
     * All setup happens here: the preference XML is loaded, then each preference is looked up by
     * key and wired. Each findPreference result is used directly, so every key below has to exist
     * in R.xml.pref_activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: context must be assigned before LoginSettings and SettingsPrefs are built
        // from it.
        context = getActivity();
        loginSettings = new LoginSettings(context);
        addPreferencesFromResource(R.xml.pref_activity);
        settingsPrefs = new SettingsPrefs(context);

        //Sign Out button---------------------
        final Preference signout = findPreference("log_out");
        signout.setTitle(loginSettings.getEMAIL() + " - Logout");
        // Sign-out is delegated to Helper with the activity context; returning true marks the
        // click as handled.
        signout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // perform signout
                Helper.signout(context);
                return true;
            }
        });


        //---Choosing Offline vehicle color---
        Preference colorPref = findPreference("offline_color");
        colorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Color type 0 picks the offline-vehicle setter in setColor's positive handler.
                setColor(0);
                return true;
            }
        });

        //---choosing online vehicle color---
        Preference movingColorPref = findPreference("online_color");
        movingColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Type 1 stores the moving-vehicle color.
                setColor(1);
                return true;
            }
        });

        //---choosing stopped vehicle color---
        Preference stoppedVehicleColorPref = findPreference("stopped_color");
        stoppedVehicleColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Type 2 stores the stopped-vehicle color.
                setColor(2);
                return true;
            }
        });

        //change password button-----------------------------------------------------------------------
        Preference changePasswordPref = findPreference("change_password");
        changePasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each click builds a fresh dialog, which also rebinds the newPswdEditText field
                // to that dialog's input.
                showChangePasswordDialog();
                return true;
            }
        });

        //Notification ON/OFF Button
        final LoginSettings loginSettings = new LoginSettings(Application.getApp());
        // The local loginSettings just above, built from the application context, shadows the
        // field inside the listener below. The switch is first set from the stored flag so its
        // shown state matches SettingsPrefs.
        SwitchPreference switchPreference = (SwitchPreference) findPreference("notification_switch_preference_1");
        switchPreference.setChecked(settingsPrefs.getISNOTIFICATION());
        switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning on fetches and sets a token; turning off removes the token stored under
                // the signed-in email. The flag is saved after either call, and returning true
                // lets the switch take the new value.
                boolean state = (boolean) newValue;
                if (state) {
                    Helper.fetchAndSetToken();
                } else {
                    Helper.removeToken(loginSettings.getEMAIL());
                }
                settingsPrefs.setISNOTIFICATION(state);
                return true;
            }
        });

        //Parking Notification ON/OFF Button
        SwitchPreference parkingNotTificationSwitchPreference = (SwitchPreference)
                findPreference("parking_notification_switch_preference_1");
        // Initial state comes from SettingsPrefs, as with the notification switch.
        parkingNotTificationSwitchPreference.setChecked(settingsPrefs.getIsParkingNotification());
        parkingNotTificationSwitchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean state = (boolean) newValue;

                // Starts or stops the parking service to match the new state before saving the
                // flag; returning true accepts the change.
                if (state){
                    Helper.startParkingService();
                }else {
                    Helper.stopParkingService();
                }

                settingsPrefs.setIsParkingNotification(state);
                return true;
            }
        });

        //choose Theme Button
        Preference chooseThemePref = findPreference("choose_theme");
        chooseThemePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Type 3 goes to the theme-color setter; as with the vehicle colors, setColor
                // refuses a light pick and saves nothing.
                setColor(3);
                return true;
            }
        });

//=====================================================================================
        Preference iconCHooser = findPreference("choose_icon");
        iconCHooser.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Two-step chooser: first a list of names parsed from the SettingsPrefs data, then
                // a per-name dialog of five icon buttons whose choice is stored under that name.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setIcon(R.drawable.ic_launcher_web_custom);
                builderSingle.setTitle(R.string.select_one_name);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                        android.R.layout.select_dialog_item);

                try {
                    // getDATA is parsed as a JSON array of strings, e.g. ["A","B"] gives two rows.
                    // On a JSONException the entries added so far stay in the list, and the error
                    // is only printed.
                    JSONArray ja = new JSONArray(settingsPrefs.getDATA());
                    for (int i = 0; i < ja.length(); i++) {
                        arrayAdapter.add(ja.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // Picking a row builds a new icon dialog every time, so its selection state always
                // starts from the value stored for that name.
                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen row's text is both the key for reading and writing the icon
                        // name and the dialog header.
                        final String strName = arrayAdapter.getItem(which);

                        /*open dialog with icon choices*/
                        final Dialog iconDialog = new Dialog(context);
                        // The layout has to supply the header text view and the five icon views
                        // looked up below.
                        iconDialog.setContentView(R.layout.choose_icon_dialog);
                        TextView headerTextview = iconDialog.findViewById(R.id.choose_icon_header_TextView);
                        headerTextview.setText(strName);
                        //icons
                        final ImageView carImageButton, bikeImageButton, truckImageButton, busImageButton, defaultImageButton;

                        //icon Buttons
                        carImageButton = iconDialog.findViewById(R.id.icon_carImageButton);
                        bikeImageButton = iconDialog.findViewById(R.id.icon_bike_imageButton);
                        truckImageButton = iconDialog.findViewById(R.id.icon_truckImageButton);
                        busImageButton = iconDialog.findViewById(R.id.icon_busImageButton);
                        defaultImageButton = iconDialog.findViewById(R.id.icon_defaultImageButton);

                        // selecting icon--------------------------------------------------
                        String iconName = settingsPrefs.getCHOOSE_ICON(strName);
                        // Maps the stored name to a button index. A name other than car, bike,
                        // truck, bus or default leaves -1, so no button starts selected.
                        int iconToBeSelected = -1;
                        switch (iconName) {
                            case "car":
                                iconToBeSelected = 0;
                                break;
                            case "bike":
                                iconToBeSelected = 1;
                                break;
                            case "truck":
                                iconToBeSelected = 2;
                                break;
                            case "bus":
                                iconToBeSelected = 3;
                                break;
                            case "default":
                                iconToBeSelected = 4;
                                break;
                        }
                        // Only the stored icon's button is marked, e.g. "truck" gives index 2 and
                        // selects truckImageButton.
                        switch (iconToBeSelected) {
                            case 0:
                                carImageButton.setSelected(true);
                                break;
                            case 1:
                                bikeImageButton.setSelected(true);
                                break;
                            case 2:
                                truckImageButton.setSelected(true);
                                break;
                            case 3:
                                busImageButton.setSelected(true);
                                break;
                            case 4:
                                defaultImageButton.setSelected(true);
                                break;
                        }

                        //                      Icon seting Button functions
                        carImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Each button handler saves its own name for strName, selects
                                // itself, clears the other four and closes the dialog; the four
                                // handlers below follow the same pattern with their own names.
                                settingsPrefs.setCHOOSE_ICON(strName, "car");
                                carImageButton.setSelected(true);
                                bikeImageButton.setSelected(false);
                                truckImageButton.setSelected(false);
                                busImageButton.setSelected(false);
                                defaultImageButton.setSelected(false);
                                iconDialog.dismiss();
                            }
                        });

                        bikeImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                settingsPrefs.setCHOOSE_ICON(strName, "bike");
                                carImageButton.setSelected(false);
                                bikeImageButton.setSelected(true);
                                truckImageButton.setSelected(false);
                                busImageButton.setSelected(false);
                                defaultImageButton.setSelected(false);
                                iconDialog.dismiss();
                            }
                        });

                        truckImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                settingsPrefs.setCHOOSE_ICON(strName, "truck");
                                carImageButton.setSelected(false);
                                bikeImageButton.setSelected(false);
                                truckImageButton.setSelected(true);
                                busImageButton.setSelected(false);
                                defaultImageButton.setSelected(false);
                                iconDialog.dismiss();

                            }
                        });

                        busImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                settingsPrefs.setCHOOSE_ICON(strName, "bus");
                                carImageButton.setSelected(false);
                                bikeImageButton.setSelected(false);
                                truckImageButton.setSelected(false);
                                busImageButton.setSelected(true);
                                defaultImageButton.setSelected(false);
                                iconDialog.dismiss();

                            }
                        });

                        defaultImageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                settingsPrefs.setCHOOSE_ICON(strName, "default");
                                carImageButton.setSelected(false);
                                bikeImageButton.setSelected(false);
                                truckImageButton.setSelected(false);
                                busImageButton.setSelected(false);
                                defaultImageButton.setSelected(true);
                                iconDialog.dismiss();

                            }
                        });

                        // Shown from inside the list's click handler, so the icon dialog opens
                        // only after a name is picked.
                        iconDialog.show();
                    }
                });
                builderSingle.show();
                return false;
            }
        });

//       Change languages
        Preference languagePref = findPreference("lang");
        // If the localized R.string.lang is anything but the literal Language, the title shows
        // both, e.g. Language / X for a value X; otherwise the title from the XML stays.
        String lang = getResources().getString(R.string.lang);
        if (!lang.equals("Language"))
            languagePref.setTitle("Language / " + lang);
        //Show dialog box to select language on clicking language
        languagePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle(R.string.select_language);
                // Rows come from R.array.lang. The switch below maps positions 0 to 3 to
                // english/en, arabic/ar, vietnamese/vi and thai/th. Any other position keeps an
                // empty name and the code en.
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                        android.R.layout.select_dialog_item, getResources().getStringArray(R.array.lang));

                builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list is dismissed before the position is mapped, so the rest of this
                        // handler runs with no dialog open.
                        dialog.dismiss();
                        String nameToBePassed = "";
                        String langCode = "en";   //default language(e.g."en" for english)

                        switch (which) {
                            case 0:
                                nameToBePassed = "english";
                                langCode = "en";
                                break;
                            case 1:
                                nameToBePassed = "arabic";
                                langCode = "ar";
                                break;
                            case 2:
                                nameToBePassed = "vietnamese";
                                langCode = "vi";
                                break;
                            case 3:
                                nameToBePassed = "thai";
                                langCode = "th";
                                break;
                        }

                        // The task gets the language name and reports through
                        // languageChangedSUccessfully. It runs on the thread pool while the locale
                        // change below goes ahead at once on the UI thread, so neither waits for
                        // the other.
                        LanguageChangedTask languageChangedTask = new LanguageChangedTask(context, nameToBePassed, SettingsFragment.this);
                        languageChangedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        //-----------methods to change language
                        String languageToLoad = langCode; // language code of the item selected by the user
                        // Applies the code to the shared Resources configuration, using setLocale
                        // from API 17 onward and the public locale field before that.
                        // updateConfiguration makes later lookups through these resources use it,
                        // and the code is then saved through SettingsPrefs.
                        Resources resources = getResources();
                        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                        Configuration conf = resources.getConfiguration();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            conf.setLocale(new Locale(languageToLoad));
                        } else {
                            conf.locale = new Locale(languageToLoad);
                        }

                        resources.updateConfiguration(conf, displayMetrics);
                        settingsPrefs.setLOCALE(languageToLoad);
                        //---------------

                    }
                });
                builderSingle.show();
                return false;
            }
        });

//=====================================================================================
        //time zone
        Preference timeZone = findPreference("time_zone");
        timeZone.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Rows come from R.array.time_zone; the switch turns the picked position into an
                // offset string for ChangeSettingsTask.
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
                builderSingle.setTitle(R.string.time_zone);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                        android.R.layout.select_dialog_item, getResources().getStringArray(R.array.time_zone));

                builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        String timeZoneName = "";
                        // Positions 0 to 38 each give a fixed offset text, e.g. position 24 gives
                        // "+ 5 hours + 30 minutes". A position outside that range leaves the empty
                        // string, which is still passed on.
                        switch (which) {
                            case 0:
                                timeZoneName = "- 12 hours";
                                break;
                            case 1:
                                timeZoneName = "- 11 hours";
                                break;
                            case 2:
                                timeZoneName = "- 10 hours - 30 minutes";
                                break;
                            case 3:
                                timeZoneName = "- 10 hours";
                                break;
                            case 4:
                                timeZoneName = "- 9 hours";
                                break;
                            case 5:
                                timeZoneName = "- 8 hours";
                                break;
                            case 6:
                                timeZoneName = "- 7 hours";
                                break;
                            case 7:
                                timeZoneName = "- 6 hours";
                                break;
                            case 8:
                                timeZoneName = "- 5 hours";
                                break;
                            case 9:
                                timeZoneName = "- 4 hours - 30 minutes";
                                break;
                            case 10:
                                timeZoneName = "- 4 hours";
                                break;
                            case 11:
                                timeZoneName = "- 3 hours - 30 minutes";
                                break;
                            case 12:
                                timeZoneName = "- 3 hours";
                                break;
                            case 13:
                                timeZoneName = "- 2 hours";
                                break;
                            case 14:
                                timeZoneName = "- 1 hour";
                                break;
                            case 15:
                                timeZoneName = "+ 0 Hour";
                                break;
                            case 16:
                                timeZoneName = "+ 1 hour";
                                break;
                            case 17:
                                timeZoneName = "+ 2 hours";
                                break;
                            case 18:
                                timeZoneName = "+ 3 hours";
                                break;
                            case 19:
                                timeZoneName = "+ 3 hours + 30 minutes";
                                break;
                            case 20:
                                timeZoneName = "+ 4 hours";
                                break;
                            case 21:
                                timeZoneName = "+ 4 hours + 30 minutes";
                                break;
                            case 22:
                                timeZoneName = "+ 4 hours + 45 minutes";
                                break;
                            case 23:
                                timeZoneName = "+ 5 hours";
                                break;
                            case 24:
                                timeZoneName = "+ 5 hours + 30 minutes";
                                break;
                            case 25:
                                timeZoneName = "+ 5 hours + 45 minutes";
                                break;
                            case 26:
                                timeZoneName = "+ 6 hours";
                                break;
                            case 27:
                                timeZoneName = "+ 6 hours + 30 minutes";
                                break;
                            case 28:
                                timeZoneName = "+ 7 hours";
                                break;
                            case 29:
                                timeZoneName = "+ 8 hours";
                                break;
                            case 30:
                                timeZoneName = "+ 9 hours";
                                break;
                            case 31:
                                timeZoneName = "+ 9 hours + 30 minutes";
                                break;
                            case 32:
                                timeZoneName = "+ 10 hours";
                                break;
                            case 33:
                                timeZoneName = "+ 10 hours + 30 minutes";
                                break;
                            case 34:
                                timeZoneName = "+ 11 hours";
                                break;
                            case 35:
                                timeZoneName = "+ 12 hours";
                                break;
                            case 36:
                                timeZoneName = "+ 12 hours + 45 minutes";
                                break;
                            case 37:
                                timeZoneName = "+ 13 hours";
                                break;
                            case 38:
                                timeZoneName = "+ 14 hours";
                                break;
                        }

                        // The task gets empty old and new password arguments and a time zone text.
                        // The fragment itself receives the result, so any status goes through
                        // settingsChangedSuccessfully.
                        ChangeSettingsTask asynkTask = new ChangeSettingsTask(context, SettingsFragment.this, "", "", timeZoneName);
                        asynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                builderSingle.show();
                return false;
            }
        });
    }

    /**
     * Kept empty; the preference hierarchy is added in onCreate instead.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

//========================================================================

    private void showChangePasswordDialog() {
        // Builds a title-less password dialog, checks the three inputs on submit and starts
        // ChangeSettingsTask with a callback of its own. newPswdEditText is assigned to the field
        // here, replacing any earlier dialog's input.
        final EditText oldPswdEditText, newPswdEditText2;
        TextView submit_pswd, cancel;
        CheckBox showCheckBox;

        final Dialog dialog = new Dialog(context);
        // requestWindowFeature has to come before setContentView, because the platform rejects
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_password_dialog);

        //----------------find views--------
        oldPswdEditText = dialog.findViewById(R.id.old_pswd_edit_text);
        newPswdEditText = dialog.findViewById(R.id.new_pswd_edit_text);
        newPswdEditText2 = dialog.findViewById(R.id.new_pswd_edit_text2);
        showCheckBox = dialog.findViewById(R.id.show_pass_checkbox);
        cancel = dialog.findViewById(R.id.cancel_button);
        submit_pswd = dialog.findViewById(R.id.submit_button);

        //on cancel pressed, dismiss dailog
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //onCheckBoxClicked
        showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows all three fields as plain text by removing the transformation;
                // unchecked puts a new PasswordTransformationMethod back on each.
                if (b) {
                    oldPswdEditText.setTransformationMethod(null);
                    newPswdEditText.setTransformationMethod(null);
                    newPswdEditText2.setTransformationMethod(null);
                } else {
                    oldPswdEditText.setTransformationMethod(new PasswordTransformationMethod());
                    newPswdEditText.setTransformationMethod(new PasswordTransformationMethod());
                    newPswdEditText2.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        //onSubmit button clicked
        submit_pswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first three checks set an error on every empty field so all of them show at
                // once. Only an empty confirm field returns there; an empty old field returns just
                // after.
                if (oldPswdEditText.getText().toString().equals(""))
                    oldPswdEditText.setError(getString(R.string.enter_old_pswd));
                if (newPswdEditText.getText().toString().equals(""))
                    newPswdEditText.setError(getString(R.string.enter_new_pswd));
                if (newPswdEditText2.getText().toString().equals("")) {
                    newPswdEditText2.setError(getString(R.string.enter_new_pswd));
                    return;
                }
                if (oldPswdEditText.getText().toString().equals(""))
                    return;
                // This check covers the new field only. For example, old "abc" with new and
                // confirm "12345" passes the empty checks and stops here, since length 5 is below
                // 6. An empty new field with filled old and confirm fields also ends here, with
                // the length error replacing the empty error.
                if (newPswdEditText.getText().toString().length() < 6) {
                    newPswdEditText.setError(getString(R.string.pswd_length_constraint));
                    return;
                }

                // Only a match closes the dialog and starts the task with the old and new
                // passwords and an empty time zone. A mismatch keeps the dialog open and shows a
                // toast.
                if (newPswdEditText.getText().toString().equals(newPswdEditText2.getText().toString())) {
                    dialog.dismiss();
                    // Dedicated callback: on OK it toasts and signs out, so the fragment's own OK
                    // branch, which stores the password locally, is not reached from this path.
                    ChangeSettingsTask asynkTask = new ChangeSettingsTask(context, new OnSettingsChanged() {
                        @Override
                        public void settingsChangedSuccessfully(String status) {
                            // Anything but OK (a wrong old password, say) is told as the fragment tells it.
                            if (!status.equals("OK")) {
                                SettingsFragment.this.settingsChangedSuccessfully(status);
                                return;
                            }
                            // Signs out right after the toast, so the next login has to use the
                            // new password.
                            Toast.makeText(context, "Password changed, Please login again", Toast.LENGTH_SHORT).show();
                            Helper.signout(context);
                        }

                        @Override
                        public void settingsChangedFailed(String message) {
                            // Failures go to the fragment's toast, as on the time zone path.
                            SettingsFragment.this.settingsChangedFailed(message);
                        }

                    }, oldPswdEditText.getText().toString(), newPswdEditText.getText().toString(), "");
                    asynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    Toast.makeText(context, getString(R.string.pswd_not_matched), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Opens a flower-wheel color picker. On OK the chosen ARGB int is saved as lower-case hex
     * according to colorType (0 offline, 1 moving, 2 stopped, 3 theme), e.g. opaque red 0xFFFF0000
     * is stored as ffff0000. Cancel does nothing.
     */
    private void setColor(final int colorType) {
        ColorPickerDialogBuilder
                .with(context)
                .setTitle(R.string.choose_color)
                .showColorPreview(true)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(getString(R.string.ok), new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                       // The light check comes before the type branches, so a light color is
                       // refused for all four types and nothing is saved; a colorType outside 0 to
                       // 3 also saves nothing.
                       if(Helper.isColorLight(selectedColor)){
                            dialogMaker(colorType);
                        }
                        else if (colorType == 0)
                            settingsPrefs.setOFFLINE_VEHICLE(Integer.toHexString(selectedColor));
                        else if (colorType == 1)
                            settingsPrefs.setMOVING_VEHICLE(Integer.toHexString(selectedColor));
                        else if (colorType == 2)
                            settingsPrefs.setSTOPPED_VEHICLE(Integer.toHexString(selectedColor));
                        else if (colorType == 3) {
                            settingsPrefs.setTHEME_COLOR(Integer.toHexString(selectedColor));
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    //if a Light color is chosen, OK opens the picker again for the same color
    private void dialogMaker(final int colorType) {

        // Shown after a light pick for any colorType. The neutral button only closes the dialog,
        // and the color stored earlier stays in place.
        new AlertDialog.Builder(context).setMessage("Light color cannot be used as theme color. Please choose another color.").setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setColor(colorType);
                        dialog.cancel();
                    }
                }).create().show();
    }

    //----------------------interface functions---------------------------------
    @Override
    public void settingsChangedSuccessfully(String status) {
        // Shared outcome handler. OK shows a toast and stores the text of newPswdEditText as the
        // local password, ERROR_INCORRECT_PASSWORD gets its own toast, and any other status asks
        // the user to log in again. The time zone task calls it for every status; the password
        // callback calls it only for non-OK statuses.
        if (status.equals("OK")) {
            Toast.makeText(context, getString(R.string.pswd_changed), Toast.LENGTH_SHORT).show();
            //---saving locally----
            LoginSettings loginSettings = new LoginSettings(context);
            // Reads the field set by showChangePasswordDialog, so the stored value is whatever
            // that input holds when the status arrives.
            loginSettings.setPSWD(newPswdEditText.getText().toString());
            //----------------------
        } else if (status.equals("ERROR_INCORRECT_PASSWORD")) {
            Toast.makeText(context, getString(R.string.incorrect_pswd), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, getString(R.string.relogin_toast), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void settingsChangedFailed(String message) {
        // Shows the failure message as given, whichever task reported it.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void languageChangedSUccessfully() {
        // Called when LanguageChangedTask reports success; the toast asks the user to log in
        // again.
        Toast.makeText(context, getString(R.string.relogin_toast), Toast.LENGTH_SHORT).show();
    }
}
