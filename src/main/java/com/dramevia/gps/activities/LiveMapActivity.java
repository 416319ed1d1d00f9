/*
 * Shows one tracked device on a Google Map and keeps it current. Intent extras give the name, IMEI
 * and first position. onResume starts a 5000 ms loop that runs FetchFnObject, and each successful
 * result makes updateUI reread the device's cached JSON from the fn_objects preferences, refresh
 * lat, lng and speed, rebuild sensor rows and labels, and redraw the marker. A moving state glides
 * the marker to the new point while the camera follows and a polyline records the path. onPause
 * and the back button stop both the polling and the animation.
 */
package com.dramevia.gps.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dramevia.gps.Application;
import com.dramevia.gps.R;
import com.dramevia.gps.asyncktask.FetchAddress;
import com.dramevia.gps.asyncktask.FetchFnObject;
import com.dramevia.gps.asyncktask.FetchWeatherDetails;
import com.dramevia.gps.callbacks.OnDataLoadedListener;
import com.dramevia.gps.callbacks.OnWeatherFetched;
import com.dramevia.gps.helpers.Helper;
import com.dramevia.gps.helpers.LatLngInterpolator;
import com.dramevia.gps.model.FnSettingsModel;
import com.dramevia.gps.sharedPrefs.MainPrefs;
import com.dramevia.gps.sharedPrefs.ParkingEnablePref;
import com.dramevia.gps.sharedPrefs.SettingsPrefs;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The position is held as the lat and lng strings, and updateUI overwrites them on each refresh,
 * so the directions, Street View and address actions use the latest known point rather than the
 * one passed in the intent.
 */
public class LiveMapActivity extends AppCompatActivity {

    private static final String TAG = "LiveMapActivity";
    /**
     * Posts the sendData polling loop. It is created with the activity, so it runs on the main
     * thread, where the UI updates in updateUI must happen.
     */
    private final Handler handler = new Handler();
    private String speed, imei;
    private String name;
    /**
     * These start as the intent's strings and are parsed with Double.parseDouble in onMapReady and
     * updateUI, so they must hold decimal numbers or those calls throw NumberFormatException.
     */
    String lat, lng;
    /**
     * Tracks whether the traffic layer is on, so the traffic button can switch both the layer and
     * its own icon on each tap.
     */
    boolean isTrafficOn = false;
    SupportMapFragment mapFragment;
    private Marker marker;
    private TextView weatherTextview;
    FloatingActionButton imageView_directions;
    private TextView textView_odometer, textView_popup_speed, textView_duration, textView_view_address;
    String color;
    private ImageView imageView_ign, imageView_gps, imageView_view_address;
    private TextView textView_gps, textView_ign;
    private TextView speed_textView;
    private GoogleMap googleMap;
    private FnSettingsModel fnSettingsModel;
    /**
     * Holds the "cn" value from the cached object. updateUI shows GPS OFF for "1" and GPS ON for
     * "2"; any other value leaves the GPS indicator as it was.
     */
    String gps_cn;
    LinearLayout linearLayout_ign;
    LinearLayout mapViewLinearLayout;
    /**
     * prevLatLng is set only once, on the first updateUI that finds a marker, and its null check
     * is what keeps the polyline from being created more than once.
     */
    private LatLng prevLatLng, currLatLng;
    /**
     * Created on the first updateUI after the marker exists. Each animation frame then appends a
     * point to it through updatePolyLine.
     */
    Polyline polyline;
    /**
     * Whether the dashboard panel is showing. Each map tap hides or shows the panel and then flips
     * this flag.
     */
    boolean isDashVisible = true;
    private SettingsPrefs settingsPrefs;
    MainPrefs fnSettingsMainPrefs, fnObjectMainPrefs;
    private FloatingActionButton traffic_Button;
    /**
     * The bottom_up and bottom_down animations that play when a map tap shows or hides the
     * dashboard.
     */
    private Animation animShow, animHide;
    private Animation startAnimation;
    private LinearLayout dashboardLinearLayout;
    private FloatingActionButton parking_fab;

    Handler animHandler = new Handler();
    private ImageView weatherImageView;
    private LinearLayout weatherLinearLayout;
    private FloatingActionButton floatingActionButton_maps;
    /**
     * Empty until the user picks a map type from the popup. It then holds "normal" or "hybrid",
     * and updatePolyLine colors the trail from it; while empty, the trail keeps its default color.
     */
    String mapType = "";
    private Context context;
    /**
     * Whether the address row shows a fetched address (true) or the view-address prompt (false).
     */
    private boolean isAddressShowing = false;

    /**
     * Tilt used by the follow camera during marker animation. Nothing in this class changes it, so
     * the camera stays at a tilt of 0.
     */
    private int tiltvar = 0;
    private boolean isCustomMarker = false;
    LinearLayout sensorsLinearLayout;
    /**
     * The newest marker animation frame task. It stays set after the animation stops, so
     * stopMarkerAnimation can still remove its queued frames.
     */
    private Runnable animRunnable;
    /** Where the running animation takes the marker; null when none runs. */
    private LatLng animTarget;
    /**
     * Bearing from the animation's start point to its target, in degrees. It is recomputed for
     * each new animation and applied to the marker only when a non-default icon is chosen.
     */
    private float bearing;
    /**
     * The map's built-in my-location button, hidden in onMapReady. It is kept so the app's own
     * location action and onActivityResult can still trigger it.
     */
    private View locationButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump's inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = LiveMapActivity.this;

        setContentView(R.layout.activity_live_map);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The name extra is required here: without it, getStringExtra returns null and toUpperCase
        // throws. The upper-cased name labels the marker and selects the chosen icon through
        // settingsPrefs.
        name = (getIntent().getStringExtra("name")).toUpperCase();
        imei = getIntent().getStringExtra("imei");
        // lat, lng and speed come in as strings, in the same form updateUI later reads them from
        // the cached row.
        lat = getIntent().getStringExtra("lat");
        lng = getIntent().getStringExtra("lng");
        speed = getIntent().getStringExtra("speed");
        animShow = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        animHide = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        dashboardLinearLayout = findViewById(R.id.dashboard_linearLayout);
        // Blinking animation that runs on the speed text each time updateUI handles a moving
        // state.
        startAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blinking_animation);
        traffic_Button = findViewById(R.id.fab_traffic_button);
        parking_fab = findViewById(R.id.fab_parking);
        LinearLayout ll_address = findViewById(R.id.ll_address);
        linearLayout_ign = findViewById(R.id.ll_ign);
        sensorsLinearLayout = findViewById(R.id.sensors_linearLayout);
        imageView_view_address = findViewById(R.id.ic_img_view_address);
        textView_view_address = findViewById(R.id.txt_view_address);
        imageView_directions = findViewById(R.id.fab_direction);
        textView_gps = findViewById(R.id.gps_text);
        textView_ign = findViewById(R.id.ign_text);
        imageView_directions.bringToFront();
        weatherImageView = findViewById(R.id.weather_icon_imageView);
        weatherTextview = (TextView) findViewById(R.id.weather_textView);
        weatherLinearLayout = findViewById(R.id.weather_ll);
        // Two preference stores are used: fn_settings holds per-IMEI settings plus an "imei" key
        // with a JSON array of IMEIs, and fn_objects holds each IMEI's latest object JSON.
        fnSettingsMainPrefs = new MainPrefs(context, "fn_settings");
        fnObjectMainPrefs = new MainPrefs(context, "fn_objects");
        imageView_directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Builds a Google Maps directions link to the current lat and lng. setPackage
                // sends the intent to the Google Maps app alone.
                String uri = "http://maps.google.com/maps?daddr=" + lat + "," + lng;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setPackage("com.google.android.apps.maps");
                startActivity(intent);

            }
        });

        ll_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap swaps the row: the first starts an address lookup for the current
                // point, and the next puts back the view-address prompt.
                if (!isAddressShowing) {
                    imageView_view_address.setVisibility(View.GONE);
                    textView_view_address.setText(R.string.loading);
                    new FetchAddress(lat, lng, new OnDataLoadedListener() {
                        @Override
                        public void onSuccess(String status) {
                            textView_view_address.setText(status);
                            // A reply made of just two quote characters shows the not-available
                            // text; any other reply is shown after passing through
                            // Helper.addressfilter. The setText just above is replaced at once
                            // either way.
                            if (status.equals("\"\""))
                                textView_view_address.setText(R.string.address_not_available);
                            else
                                textView_view_address.setText(Helper.addressfilter(status));
                        }

                        @Override
                        public void onError(String error) {

                        }
                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    imageView_view_address.setVisibility(View.VISIBLE);
                    textView_view_address.setText(R.string.view_address);
                }

                // The flag flips as soon as the tap is handled, before the lookup answers. A
                // second tap restores the prompt, and a reply that arrives later then overwrites
                // it.
                isAddressShowing = !isAddressShowing;
            }
        });

        imageView_gps = findViewById(R.id.img_popup_gps);
        imageView_ign = findViewById(R.id.img_popup_ign);
        textView_odometer = findViewById(R.id.txt_popup_odometer);
        textView_popup_speed = findViewById(R.id.txt_popup_speed);
        textView_duration = findViewById(R.id.txt_duration);
        settingsPrefs = new SettingsPrefs(context);
        floatingActionButton_maps = findViewById(R.id.fab_maps);
        // The map arrives asynchronously through getMapAsync below. Until onMapReady runs,
        // googleMap and marker stay null, which is what the null checks elsewhere allow for.
        mapFragment =

                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map2);
        mapViewLinearLayout = findViewById(R.id.mapViewLinearLayout);

        FloatingActionButton fab_street = findViewById(R.id.fab_street);
        fab_street.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens Street View at the current point. Any failure to start it is caught
                    // and only printed.
                    Uri gmmIntentUri = Uri.parse("google.streetview:cbll=" + lat + "," + lng);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    startActivity(mapIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        speed_textView = findViewById(R.id.speed_textView);
        speed_textView.bringToFront();
        TextView name_textview = findViewById(R.id.name_textView);
        name_textview.setText(name);
        // Built once from this IMEI's fn_settings entry. updateUI reads its sensor definitions on
        // every refresh, so settings changed after the screen opens are not picked up.
        fnSettingsModel = new FnSettingsModel(fnSettingsMainPrefs.getData(imei));


        ImageButton fab_back = findViewById(R.id.fab);
        fab_back.bringToFront();
        fab_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity is started first, then the polling callback and marker frames are
                // removed before finish, so no timer work runs against this screen after it
                // closes.
                startActivity(new Intent(context, MainActivity.class));
                handler.removeCallbacks(sendData);
                stopMarkerAnimation();
                finish();
            }
        });

        floatingActionButton_maps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup reports the chosen type as a string. normal and terrain become
                // "normal" with black speed text; satellite and hybrid become "hybrid" with red
                // speed text, and mapType later sets the trail color.
                Helper.makePopupMap(context, floatingActionButton_maps, googleMap, new OnDataLoadedListener() {
                    @Override
                    public void onSuccess(String status) {
                        if (status.equalsIgnoreCase("normal") || status.equalsIgnoreCase("terrain")) {
                            speed_textView.setTextColor(Color.BLACK);
                            mapType = "normal";

                        } else if (status.equalsIgnoreCase("satellite") || status.equalsIgnoreCase("hybrid")) {
                            speed_textView.setTextColor(Color.RED);
                            mapType = "hybrid";
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });


            }
        });

        FloatingActionButton fab_switch = findViewById(R.id.fab_switch);
        fab_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle(R.string.choose_device);

                // Device names come from settingsPrefs as a JSON array, and IMEIs from the "imei"
                // key of fn_settings. The two arrays are paired by index, and the loop runs over
                // the names, so if the IMEI array is shorter getString throws, the catch below
                // prints it, and no dialog appears.
                String imeiJson = new MainPrefs(context, "fn_settings").getData("imei");
                try {
                    JSONArray arrayNames = new JSONArray(settingsPrefs.getDATA());
                    JSONArray arrayImei = new JSONArray(imeiJson);
                    final String names[] = new String[arrayNames.length()];
                    final String imeiArr[] = new String[arrayImei.length()];

                    for (int i = 0; i < arrayNames.length(); i++) {
                        names[i] = arrayNames.getString(i);
                        imeiArr[i] = arrayImei.getString(i);
                    }
                    alertDialog.setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reads the chosen device's cached object and takes row 0 of "d":
                            // index 2 is lat, 3 is lng and 6 is speed, the same layout updateUI
                            // reads. A fresh LiveMapActivity opens for that device and this one
                            // finishes; a JSON error leaves the current screen open.
                            String data = new MainPrefs(Application.getApp(), "fn_objects").getData(imeiArr[which]);
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(data);
                                Intent i = new Intent(context, LiveMapActivity.class);
                                i.putExtra("name", names[which]);
                                i.putExtra("imei", imeiArr[which]);
                                i.putExtra("lat", jsonObject.getJSONArray("d").getJSONArray(0).getString(2));
                                i.putExtra("lng", jsonObject.getJSONArray("d").getJSONArray(0).getString(3));
                                i.putExtra("speed", jsonObject.getJSONArray("d").getJSONArray(0).getString(6));
                                startActivity(i);
                                finish();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    alertDialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
        // Sets up the map once it is ready: it stores googleMap, adds the marker at the intent's
        // position and centers the camera on it.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                LiveMapActivity.this.googleMap = googleMap;
                MarkerOptions options = new MarkerOptions();
                options.position(new LatLng(
                        Double.parseDouble(lat),
                        Double.parseDouble(lng)));
                // The first icon is built with the name alone and an empty state. updateUI
                // replaces it with a label and state-specific icon on its next run.
                options.icon(BitmapDescriptorFactory.fromBitmap(Helper.createBitmapFromLayoutWithText(name, false, "", Helper.getMarker("m", settingsPrefs.getCHOOSE_ICON(name)))));
                marker = LiveMapActivity.this.googleMap.addMarker(options);
                // The camera starts at zoom 16 on the intent's position. Later camera moves during
                // animation keep whatever zoom the user has set.
                LiveMapActivity.this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)))
                        .zoom(16).build()));

                // If neither location permission is granted, it is asked for (request 1001) and
                // this returns early; the UI settings and the marker and map click listeners set
                // below come once it is granted.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(LiveMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
                    return;
                }
                // My-location is turned on, but the built-in button is hidden below. Compass and
                // map toolbar are turned off.
                LiveMapActivity.this.googleMap.setMyLocationEnabled(true);
                LiveMapActivity.this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                LiveMapActivity.this.googleMap.getUiSettings().setCompassEnabled(false);
                LiveMapActivity.this.googleMap.getUiSettings().setMapToolbarEnabled(false);

                // The built-in my-location button is looked up by its internal view ids and hidden
                ViewGroup parent = (ViewGroup) mapFragment.getView().
                        findViewById(Integer.parseInt("1")).getParent();

                // The hidden button is kept so myLocationButtonClicked and onActivityResult can
                // still trigger its behavior. The null check below leaves the button alone if it
                // is not found.
                locationButton = parent.findViewById(Integer.parseInt("2"));

                if (locationButton != null) {
                    locationButton.setVisibility(View.GONE);
                }
                // Marker taps zoom to 14 on the marker. Returning false lets the map's default
                // marker-click behavior run as well.
                LiveMapActivity.this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 14);
                        LiveMapActivity.this.googleMap.animateCamera(zoom);
                        return false;
                    }
                });
                // A map tap shows or hides the dashboard with its slide animation, flips
                // isDashVisible and redraws from the cached data through updateUI.
                LiveMapActivity.this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        if (isDashVisible) {
                            dashboardLinearLayout.setVisibility(View.GONE);
                            dashboardLinearLayout.startAnimation(animHide);
                        } else {
                            dashboardLinearLayout.setVisibility(View.VISIBLE);
                            dashboardLinearLayout.startAnimation(animShow);
                        }
                        isDashVisible = !isDashVisible;
                        updateUI();
                    }
                });


            }
        });
        // Switches the traffic layer and the button's icon together, so the icon always matches
        // the layer state.
        traffic_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the map is ready there is no traffic layer to toggle.
                if (googleMap == null) {
                    return;
                }
                if (!isTrafficOn) {
                    googleMap.setTrafficEnabled(true);
                    traffic_Button.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.traffic_pressed));
                } else {
                    googleMap.setTrafficEnabled(false);
                    traffic_Button.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_live_traffic));
                }

                isTrafficOn = !isTrafficOn;
            }
        });
        // One fetch and one weather request run at creation. onResume then posts sendData, which
        // fetches again at once and starts the 5000 ms loop.
        fetchFnObjects();
        setUpWeather();
    }

    /**
     * Keeps the parking flag per IMEI. setUpParkingMode and the parking button read and write it
     * by this screen's imei.
     */
    private ParkingEnablePref parkingEnablePref = new ParkingEnablePref();

    /**
     * Runs on every onResume. It sets the parking button's icon from the stored flag and reassigns
     * its click listener, so the icon reflects changes made elsewhere while the screen was paused.
     */
    private void setUpParkingMode() {
        boolean isParkingEnable = parkingEnablePref.getParkingEnable(imei);
        Log.i(TAG, "setUpParkingMode: " + isParkingEnable);
        // Both drawables are loaded once per call and captured by the dismiss listener below,
        // which swaps between them.
        Drawable parking_enable_Drawable = ContextCompat.getDrawable(context, R.drawable.parking_enable);
        Drawable parking_disable_Drawable = ContextCompat.getDrawable(context, R.drawable.parking_disable);
        if (isParkingEnable) {
            parking_fab.setImageDrawable(parking_enable_Drawable);

        } else {

            parking_fab.setImageDrawable(parking_disable_Drawable);
        }
        parking_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap flips the stored flag at once, before the dialog shows. The dialog's
                // background shows the new state, a tap on it dismisses the dialog, and dismissing
                // rereads the flag to set the button icon.
                boolean isParkingEnable = parkingEnablePref.getParkingEnable(imei);

                final Dialog dialog = new Dialog(context);
                dialog.setContentView(R.layout.parking_enable_disable_dialog);
                RelativeLayout relativeLayout = dialog.findViewById(R.id.rootRelativeLayout);
                if (isParkingEnable) {
                    parkingEnablePref.removeParking(imei);
                    relativeLayout.setBackgroundResource(R.drawable.anti_theft_disabled);
                } else {
                    parkingEnablePref.enableParking(imei);
                    relativeLayout.setBackgroundResource(R.drawable.anti_theft_enable);
                }

                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        boolean isParkingEnable = parkingEnablePref.getParkingEnable(imei);
                        if (isParkingEnable)
                            parking_fab.setImageDrawable(parking_enable_Drawable);
                        else
                            parking_fab.setImageDrawable(parking_disable_Drawable);
                    }
                });
                dialog.show();

            }
        });

    }

    /**
     * Requests the weather once, for the position passed in the intent; it is not refreshed as the
     * device moves. setTemp reveals the weather row and shows the temperature with a °C suffix.
     */
    private void setUpWeather() {

        new FetchWeatherDetails(lat, lng, new OnWeatherFetched() {
            @Override
            public void setTemp(String temp) {
                weatherLinearLayout.setVisibility(View.VISIBLE);
                weatherTextview.setText(String.format("%s°C", temp));
            }

            @Override
            public void setIcon(Bitmap bitmap) {
                weatherImageView.setImageBitmap(bitmap);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Permission is checked again before the screen
        // is recreated, so that onMapReady sets up my-location and the map listeners.
        if (requestCode == 1001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    recreate();
                }
            } else {
                // On denial only the toast shows, and the map stays without my-location and
                // without the marker and map click listeners.
                Toast.makeText(context, "Requires location permission to be granted", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each resume refreshes the parking button and posts sendData right away, so polling restarts
     * without waiting 5000 ms. onPause removes it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setUpParkingMode();
        handler.post(sendData);
    }

    /**
     * Each run fetches and then schedules itself 5000 ms later. If fetchFnObjects throws, the
     * catch skips postDelayed, so the loop stops until the next onResume posts it again.
     */
    private final Runnable sendData = new Runnable() {
        public void run() {
            try {
                fetchFnObjects();
                handler.postDelayed(this, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The callback's status is not used as data: any status other than "stop" makes updateUI
     * reread the cached object from preferences. Errors are ignored, and the next poll tries
     * again.
     */
    void fetchFnObjects() {
        new FetchFnObject(new OnDataLoadedListener() {
            @Override
            public void onSuccess(String status) {
                if (!status.equals("stop")) {
                    updateUI();
                }
            }

            @Override
            public void onError(String error) {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Redraws everything from this IMEI's fn_objects JSON. It reads "eh" for engine hours, "d" for
     * position rows, "st" for the state, "ststr" for the state text, "cn" for GPS and "o" for the
     * odometer, together with the sensor definitions from fnSettingsModel. The state then picks
     * the marker color and label, and a moving state also starts the marker animation.
     */
    private void updateUI() {
        // Defaults used when the JSON cannot be read: eh "0" hides the engine-hours row, and the
        // server time and state stay empty.
        String eh = "0", server_time = "", state = "", state_string = "";
        JSONObject fnObjectJSONObject = null;
        JSONArray arr = new JSONArray();
        try {
            // A missing key throws and skips the rest of this block. Values read before it are
            // kept, and lat, lng, speed and gps_cn keep their previous values; for example,
            // without "st" no row is read and "cn" is skipped.
            fnObjectJSONObject = new JSONObject(fnObjectMainPrefs.getData(imei));
            eh = fnObjectJSONObject.optString("eh");
            JSONArray fnObjArrayValue = fnObjectJSONObject.getJSONArray("d");
            state = fnObjectJSONObject.getString("st");
            state_string = fnObjectJSONObject.getString("ststr");
            // An empty "d" leaves lat, lng and speed as they were and arr empty, so sensors are
            // read against an empty row.
            if (fnObjArrayValue.length() != 0) {
                arr = fnObjArrayValue.getJSONArray(0);
                arr.getString(1);
                // Row layout: index 0 is the server time, 2 the latitude, 3 the longitude and 6
                // the speed.
                server_time = arr.getString(0);
                lat = arr.getString(2);
                lng = arr.getString(3);
                speed = arr.getString(6);
            }
            gps_cn = fnObjectJSONObject.getString("cn");

        } catch (JSONException e) {

            e.printStackTrace();
        }
        String ignition = "";
        try {

            JSONObject fnObjectSensorJSONObject = fnSettingsModel.getSensorJsonObject();
            JSONArray sensorsNameArray = new JSONArray();
            if (fnObjectSensorJSONObject != null)
                sensorsNameArray = fnObjectSensorJSONObject.names();
            // The sensor panel is rebuilt from scratch each time: it is cleared, then engine hours
            // is added when eh is not "0", then the server time, then one row per remaining
            // sensor.
            sensorsLinearLayout.removeAllViews();

            if (!eh.equals("0")) {
                String t = Helper.getDurationString(eh);
                Helper.addSensorLinearLayoutItem("Engine Hours", t, R.drawable.vehicle_info_engine_hours, sensorsLinearLayout);
            }
            Helper.addSensorLinearLayoutItem("Server Time", server_time, R.drawable.stop_duration, sensorsLinearLayout);

            for (int j = 0; j < sensorsNameArray.length(); j++) {
                String sensorderails = sensorsNameArray.getString(j);

                JSONObject sensorObject = fnObjectSensorJSONObject.getJSONObject(sensorderails);

                String sensorName = sensorObject.getString("name");
                sensorObject.getString("result_type");
                sensorObject.getString("units");


                // The sensor named exactly IGNITION KEY is read as a value; names containing
                // IGNITION, ACC or Engine are read as logic. Any other sensor becomes a panel row
                // through Helper.checkAndSetSensor. Later matches overwrite earlier ones: sensors
                // IGNITION KEY then ACC leave ignition set from the ACC logic reading.
                if (sensorName.equals("IGNITION KEY")) {
                    ignition = Helper.getSensorValueForResultTypeValue(sensorObject, arr);

                } else if (sensorName.contains("IGNITION") || sensorName.contains("ACC") || sensorName.contains("Engine") || sensorName.contains("Engine Status")) {

                    ignition = Helper.getSensorValueForResultTypeLogic(sensorObject, arr);
                } else {
                    Helper.checkAndSetSensor(j, fnObjectSensorJSONObject, arr, sensorsLinearLayout);
                }


            }
        } catch (
                JSONException e) {
            e.printStackTrace();
        }


        // currLatLng is the newest position from the cache, and it becomes the animation target
        // when the state is moving.
        currLatLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        PolylineOptions options = new PolylineOptions();
        // The trail starts at the marker's current position with width 5, on the first call after
        // the map is ready. Before onMapReady the marker is null, so creation waits for a later
        // call.
        if (prevLatLng == null) {

            if (marker != null) {

                prevLatLng = currLatLng;
                options.add(marker.getPosition()).width(5);
                polyline = googleMap.addPolyline(options);
            }
        }

        //gps

        if (gps_cn.equals("1")) {

            imageView_gps.setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), PorterDuff.Mode.SRC_ATOP);
            textView_gps.setText("GPS : OFF");

        } else if (gps_cn.equals("2")) {
            imageView_gps.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            textView_gps.setText("GPS : ON");
        }


        //ignition

        if (ignition.toLowerCase().equals("on")) {
            linearLayout_ign.setVisibility(View.VISIBLE);
            imageView_ign.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            textView_ign.setText("IGNITION : ON");
        } else if (ignition.toLowerCase().equals("off")) {
            linearLayout_ign.setVisibility(View.VISIBLE);
            imageView_ign.setColorFilter(ContextCompat.getColor(context, R.color.grey_for_icons_color), PorterDuff.Mode.SRC_ATOP);
            textView_ign.setText("IGNITION : OFF");
        }


        textView_popup_speed.setText(String.format("%s KM/H", speed));
        try {
            if (fnObjectJSONObject != null) {
                String odometer = fnObjectJSONObject.getString("o");
                textView_odometer.setText(String.format("%s KM", odometer));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Helper.formatString must return at least two parts; the duration line joins part 0, the
        // since string and part 1.
        String[] formattedState = Helper.formatString(state_string);


        textView_duration.setText(String.format("%s%s %s", formattedState[0], getString(R.string.since), formattedState[1]));
        String label = name;
        // States are matched with contains, in this order: "s" stopped, "m" moving (only once the
        // marker exists), "off" offline, "i" idle. A state containing both "s" and "m" therefore
        // counts as stopped. With st "m" and speed 42, the label becomes NAME (42 km/h) and the
        // marker animates to currLatLng.
        if (state.contains("s")) {
            color = settingsPrefs.getSTOPPED_VEHICLE();
            speed_textView.setText("");
            speed_textView.setVisibility(View.GONE);
        } else if (state.contains("m") && marker != null) {


            // The same polyline comes back and is stored again. Its points grow frame by frame
            // inside the animation.
            polyline = animateMarkerToGB(marker, currLatLng, new LatLngInterpolator.Linear(), googleMap, polyline);
            color = settingsPrefs.getMOVING_VEHICLE();
            label = name + " (" + speed + " km/h)";
            speed_textView.setVisibility(View.VISIBLE);
            //blinking
            speed_textView.startAnimation(startAnimation);
            speed_textView.setText(speed + " KMPH");

        } else if (state.contains("off")) {
            color = settingsPrefs.getOFFLINE_VEHICLE();
            speed_textView.setText("");
            speed_textView.setVisibility(View.GONE);
        } else if (state.contains("i")) {
            color = settingsPrefs.getIDLE_VEHICLE();
            speed_textView.setText("");
            speed_textView.setVisibility(View.GONE);
        }
        // The icon is rebuilt on every refresh from the label and state, so the speed in the label
        // shows only while moving.
        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(Helper.createBitmapFromLayoutWithText(label, false, state, Helper.getMarker(state, settingsPrefs.getCHOOSE_ICON(name)))));
        }


    }

    private void jumpingMarker(Marker marker, LatLng latlng) {
        marker.setPosition(latlng);
        CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(
                marker.getPosition(), 16);
        googleMap.animateCamera(zoom);
    }

    /**
     * Moves the marker from its current position to finalPosition over 10000 ms, one frame per
     * looper pass. Polling runs every 5000 ms, so a new moving update can start a new animation
     * before the previous one reaches its end. An update to the same position leaves it running;
     * one to another position takes over from where the marker is. The animRunnable field always
     * holds the newest one.
     * The polyline passed in is returned unchanged, and the caller stores it back.
     */
    private Polyline animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator, final GoogleMap googleMap, final Polyline polyline) {
        // LatLng.equals compares exact coordinates. A repeated poll with unchanged lat and lng
        // matches and returns early, while any difference starts a new animation.
        if (finalPosition.equals(animTarget)) {
            return polyline;
        }
        // Mid-animation the marker sits at an interpolated point, so a new animation starts from
        // there and the motion continues without a jump.
        final LatLng startPosition = marker.getPosition();


        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        // A float duration makes the division in run a float division. For example, 2500 ms
        // elapsed gives t = 0.25, and AccelerateDecelerateInterpolator maps that to about 0.146 of
        // the way, starting slowly.
        final float durationInMs = 10000;
        // Location objects with an empty provider name serve only to compute bearingTo, which
        // gives degrees east of true north, from -180 to 180.
        Location location = new Location("");
        Location location1 = new Location("");
        location.setLatitude(startPosition.latitude);
        location.setLongitude(startPosition.longitude);


        location1.setLatitude(finalPosition.latitude);
        location1.setLongitude(finalPosition.longitude);


        bearing = location.bearingTo(location1);
        // The animation still running stops here, so it cannot remove the new one's frames.
        stopMarkerAnimation();
        // Set before the first frame is posted, so a poll arriving during this animation with the
        // same target is ignored.
        animTarget = finalPosition;
        animRunnable = new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                elapsed = SystemClock.uptimeMillis() - start;
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);

                LatLng intermediatePosition = latLngInterpolator.interpolate(v, startPosition, finalPosition);


                // Each frame appends its position to the trail, so the path gains one point per
                // frame.
                updatePolyLine(intermediatePosition, polyline);

                // The camera is recentered on the marker every frame, keeping the current zoom and
                // the tiltvar tilt.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition
                        (new CameraPosition.Builder()
                                .target(intermediatePosition)
                                .tilt(tiltvar)
                                .zoom(googleMap.getCameraPosition().zoom).build()));

                marker.setPosition(intermediatePosition);
                // Rotation is applied only for custom icons. The default icon keeps its
                // orientation.
                if (!settingsPrefs.getCHOOSE_ICON(name).equals("default")) {

                    marker.setRotation(bearing);
                }
                // Pending frames are cleared before the next is posted, so at most one frame is
                // queued on animHandler.
                animHandler.removeCallbacks(animRunnable);
                animHandler.removeMessages(0);
                // A zero delay reposts for the next looper pass. Once t reaches 1, animTarget is
                // cleared so a later update to the same point animates again.
                if (t < 1) {
                    animHandler.postDelayed(this, 0);
                } else {
                    animTarget = null;
                }
            }
        };

        animHandler.post(animRunnable);
        return polyline;
    }

    /**
     * getPoints returns a list of the trail's points, and setPoints must be called to apply the
     * added point to the map. The color is reapplied every frame from mapType; an empty mapType
     * leaves it unchanged.
     */
    private void updatePolyLine(LatLng intermediatePosition, Polyline polyline) {
        List<LatLng> points = polyline.getPoints();
        points.add(intermediatePosition);
        if (mapType.equals("normal")) {
            polyline.setColor(Color.BLACK);
        } else if (mapType.equals("hybrid")) {

            polyline.setColor(Color.RED);
        }

        polyline.setPoints(points);
    }


    @Override
    protected void onPause() {
        // Polling and animation stop while paused. onResume restarts polling, and because
        // stopMarkerAnimation clears animTarget, the next moving update animates again even to the
        // same point.
        super.onPause();
        handler.removeCallbacks(sendData);
        stopMarkerAnimation();
    }

    /** Stops the running marker animation, if any, with its queued frames. */
    private void stopMarkerAnimation() {
        if (animRunnable != null) {
            animHandler.removeCallbacks(animRunnable);
            animHandler.removeMessages(0);
            animTarget = null;
        }
    }

    /**
     * Acts only when the map is ready and the hidden built-in button was found, asking
     * Helper.locationSettingsRequest to handle location settings for that button.
     */
    public void myLocationButtonClicked(View view) {


        if (googleMap != null) {
            if (locationButton != null)
                Helper.locationSettingsRequest(context, locationButton);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For results with request code 20001, RESULT_OK clicks the hidden built-in button to run
        // its my-location behavior, and RESULT_CANCELED asks for location settings again. Other
        // result codes do nothing.
        if (requestCode == 20001) {
            switch (resultCode) {
                case RESULT_OK:
                    if (locationButton != null)
                        locationButton.callOnClick();
                    break;
                case RESULT_CANCELED:
                    if (locationButton != null)
                        Helper.locationSettingsRequest(context, locationButton);
                    break;
            }
        }

    }


}
