/*
 * Wraps the mobile time-clock site in a WebView and adds device location, iBeacon proximity and
 * notification requests to it. Stored preferences give InitComponent the access token it needs to
 * load the site. From then on, the custom WebViewClient reacts to each finished page URL by
 * injecting JavaScript that reads fields, fills and submits GPS stamp forms, or points the stamp
 * form at a beacon or failure action. Location arrives through the fused-location subscription,
 * seen beacons through the proximity manager, and per-company permission flags and beacon ids
 * through two chained HTTP requests. Lifecycle callbacks connect and release these sources, and
 * completion pages trigger notification requests built from scraped page values.
 */
package com.elbelio.jobcanth;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.KontaktSDK;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own connection, connection-failure, location and click listener, so the same
 * instance is passed to the API client builder, the fused-location subscription and the company
 * label.
 */
public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        View.OnClickListener {

    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; the settings check,
     * the subscription and getLastLocation below all go through it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix. It is seeded from getLastLocation on connect when still null and restored from
     * the saved bundle; the coordinates injected into pages come from Lat and Long instead.
     */
    private Location mCurrentLocation;
    /**
     * Built by createLocationRequest and shared by the settings check and the update subscription,
     * so both use the same interval and priority.
     */
    private LocationRequest mLocationRequest;
    /**
     * Tells onConnected and onResume whether to subscribe. InitLocation sets it true; a permanent
     * denial or a cancelled rationale sets it false; onSaveInstanceState keeps it across
     * recreation.
     */
    private Boolean mRequestingLocationUpdates;

    protected static final String TAG = "location-updates-sample";

    /**
     * Preferred update interval of 10000 ms; the fastest interval below is half of it, 5000 ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Bundle keys written by onSaveInstanceState and read back by updateValuesFromBundle; each
     * pair must match.
     */
    private static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    private static final String LOCATION_KEY = "location-key";

    /**
     * Request code of the location-settings resolution dialog; onActivityResult reacts only to
     * this code.
     */
    private static final int REQUEST_CHECK_SETTINGS = 10;
    /**
     * Has the same value, 1, as REQUEST_ID_MULTIPLE_PERMISSIONS, so results of
     * checkAndRequestPermissions also land in this case of onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;


    private static final int REQUEST_ENABLE_BT = 1;

    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;

    /**
     * Updated on every fix by onLocationChanged. 0.0 means no fix yet, and the clocking-page poll
     * waits until both values are nonzero.
     */
    Double Lat = 0.0, Long = 0.0;

    /**
     * Reassigned from sp.edit() before each write; every write ends with commit, which stores
     * synchronously.
     */
    SharedPreferences.Editor editor;


    /**
     * Preferences file "PREF_NAME" with keys Access_URL, Company_Name, Group_Name and Group_Id.
     * Reads pass the string "null" as the default for a missing key.
     */
    SharedPreferences sp;
    /**
     * Group name and id scraped from the first option of the page's group select on the
     * access-record page; both are also written to preferences.
     */
    String GroupName = "";
    String GroupId = "";
    /**
     * Value of the code query parameter of the stored access URL; every site URL built here
     * appends it.
     */
    String Token = "";
    /**
     * Base of every site URL built here; page paths and the code parameter are appended by string
     * concatenation.
     */
    String StaticURL = "https://ssl.jobcan.jp/m";

    /**
     * Blocking spinner shown by InitComponent. It is dismissed on a load error, on the menu page
     * after the first-load bounce, or when the beacon list request finishes or fails to parse.
     */
    private ProgressDialog mDialog;

    /**
     * Single-element array so that inner classes could change it; while its element is true, the
     * back key is consumed and does nothing.
     */
    final Boolean[] isReconnect = {false};



    /**
     * Clocking methods allowed for the company, overwritten by the access-permission response.
     * Until that response arrives, GPS is allowed and iBeacon is not.
     */
    Boolean GPSEnable = true;
    Boolean iBeaconEnable = false;

    /**
     * Beacon ids listed by the server for the company and group. It is filled from an OkHttp
     * background callback, hence the concurrent map; every value put is 0.
     */
    Map<String, Integer> ServerBeaconList = new ConcurrentHashMap<String, Integer>();
    /**
     * Ids seen by the scanner plus the placeholder "null-null". Every value put is 0, so
     * checkBeacon's value comparison holds whenever the keys match.
     */
    Map<String, Integer> ClientBeaconList = new HashMap<String, Integer>();

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Created in onCreate and set to null in onDestroy; scanning is started and stopped around it
     * by onStart, onStop, the Bluetooth receiver and the access-record page.
     */
    private ProximityManager proximityManager;

    /**
     * True until the access-record page has been reached once. It drives the menu, access record,
     * menu bounce in onPageFinished and makes InitComponent ignore its URL argument.
     */
    Boolean isFirstLoad = true;
    /**
     * Stays true through the first-load bounce and is cleared by the next handled form page. While
     * it is true, the back key closes the activity instead of stepping back into the bounce pages.
     */
    Boolean triggerFromFirstLoad = true;
    Boolean isGetLang = false;

    /**
     * Name comes from the menu greeting, Note from the form's reason field and Reason from its
     * second description field; all three go into the notification messages.
     */
    String Name = "";
    String CompanyName = "";
    String Note = "";
    String Reason = "";

    /**
     * Set by checkBeacon's UI runnables once the stamp form action is chosen. onPageStarted
     * consumes it on the next accessrecord?recordDay page to send the beacon notification, and
     * every form-page handler resets it.
     */
    Boolean isNotifyBeacon = false;

    /**
     * Shared by GetName calls and reassigned on each one, so a match is only meaningful within the
     * call that made it.
     */
    Matcher matcher = null;

    /**
     * Endpoint bases that end in '?', so callers append key=value pairs straight after them.
     */
    private String Line_Notify_URL = "http://www.notify-relay.example:7000/linenotify/v2/index.php?";
    private String ibeacon_url = "http://www.notify-relay.example:7000/ibeacon/v1/index.php?";
    private String access_permission = "http://notify-relay.example:7000/access/v1/index.php?";

    /**
     * Label set by the leave or overtime polling loops and sent by RequestLinenotify.
     */
    String RequestType = "";


    /**
     * Kept as fields so that onResume can close the credential dialog once credentials are stored.
     */
    AlertDialog.Builder dialogBuilder = null;
    AlertDialog authenDialog = null;

    Boolean isRefresh = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered here and unregistered in onDestroy, so Bluetooth being turned on while the
        // activity exists can restart scanning.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        findViewById(R.id.txtname).setOnClickListener(this);

        // Reset before the bundle is read, so a saved true value wins. In that case InitLocation
        // does nothing further and onConnected resubscribes.
        mRequestingLocationUpdates = false;
        updateValuesFromBundle(savedInstanceState);
        // Also builds mLocationRequest, which InitLocation may pass to startLocationUpdates right
        // away.
        buildGoogleApiClient();
        InitLocation();

        // Either shows the credential dialog or starts the WebView, and fills CompanyName, which
        // is checked next.
        InitAuthen(); //Read Authen and get company_name from sp if authen successful then set a url with Token to initComponent()

        // Reached when an access URL is stored but the company name read back as the "null"
        // default; the user is asked to type it.
        if (CompanyName.equalsIgnoreCase("null")) {

            Log.d("jobcan", "Company Name = NULL");
            EditCompanyName();
        }


        KontaktSDK.initialize("1234");
        // Created once per activity; the listener below feeds every discovered beacon into
        // ClientBeaconList.
        proximityManager = ProximityManagerFactory.create(this);
        proximityManager.setIBeaconListener(createIBeaconListener());


    }

    /**
     * Returns true only when fine location is already granted. Otherwise it starts an asynchronous
     * permission request and returns false, so callers skip scanning for now. The answer is
     * handled under code 1 in onRequestPermissionsResult, which starts location updates but not
     * scanning.
     */
    private boolean checkAndRequestPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }


        // An empty list means fine location is already granted, so no request is made.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this,
                    listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_MULTIPLE_PERMISSIONS);

            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts beacon scanning only when an adapter exists and is enabled. Otherwise it logs and
     * returns, and mReceiver retries once the adapter reports STATE_ON.
     */
    private void startScanning() {

        BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();
        if (mBluetooth == null) {
            Log.d("ibeacon", "Onscanning : mBluetooth adabp = null");
        } else if (!mBluetooth.isEnabled()) {
            Log.d("ibeacon", "Onscanning : Bluetooth Not Enabled");

        } else {
            // Scanning starts inside the service-ready callback because the proximity manager's
            // service must be connected first.
            proximityManager.connect(new OnServiceReadyListener() {

                @Override
                public void onServiceReady() {
                    Log.d("ibeacon", "Onscanning : startscannning");
                    proximityManager.startScanning();
                }
            });
        }

    }


    /**
     * Records each discovered beacon into ClientBeaconList with value 0 and ignores beacons
     * without a unique id. Entries are only removed when onPause replaces the map, so a sighting
     * counts until the activity is paused.
     */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(IBeaconDevice ibeacon, IBeaconRegion region) {
                Log.i("ibeacon", "START iBeacon");

                if (ibeacon.getUniqueId() != null) {
                    Log.i("ibeacon", "NAME : " + ibeacon.getUniqueId());
                    // A beacon seen again overwrites its entry with the same value, so duplicates
                    // do not grow the map.
                    ClientBeaconList.put(ibeacon.getUniqueId(), 0);
                }
            }


        };
    }


    /**
     * Only the company label is registered with this listener; tapping it opens the company-name
     * editor.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtname) {
            EditCompanyName();
        }
    }


    /**
     * Back is handled here and onBackPressed is empty. During the first-load bounce, or with no
     * WebView history, back closes the activity; after that it steps back in the WebView.
     * Returning true for every back press keeps the default handling from running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            Log.d("jobcan", "back : " +triggerFromFirstLoad);

            if (!isReconnect[0]) {
                WebView MyWebView = (WebView) findViewById(R.id.MyWebView);
                if (MyWebView.canGoBack() && !triggerFromFirstLoad) {
                    MyWebView.goBack();
                } else {
                    finish();
                }

            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Reads the stored credentials. With neither an access URL nor a company name stored, it opens
     * the credential dialog. Otherwise it shows the company, takes the token from the URL's code
     * parameter and starts the WebView. Example: a stored URL ending in ?code=abc gives Token
     * "abc" and a first load of the menu page with that code.
     */
    public void InitAuthen() {
        Log.d("jobcan", "HELLO DUDE");
        String URL;
        String Company;
        sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
        URL = sp.getString("Access_URL", "null");
        Company = sp.getString("Company_Name", "null");
        GroupName = sp.getString("Group_Name", "null");


        Log.d("jobcan", URL);
        Log.d("jobcan", "GROUP NAME FROM PREF " + GroupName);

        // Both reads return the same "null" default when their key is missing, so this branch is
        // taken when neither key has been stored.
        if (URL == "null" && Company == "null") {
            Log.d("jobcan", "AUTHEN NULL");
            ShowAuthen();

        } else {
            Log.d("jobcan", "AUTHEN PASS");
            ((TextView) findViewById(R.id.txtname)).setText(Company);
            CompanyName = Company;

            // getQueryParameter returns null when the URL has no code parameter, and the
            // concatenations then insert the text "null".
            Token = Uri.parse(URL).getQueryParameter("code");
            InitComponent(StaticURL + "/work/accessrecord?_m=adit&code=" + Token);

            // Seeds the placeholder so ClientBeaconList is never empty; in checkBeacon the inner
            // loop then runs at least once for each server id.
            ClientBeaconList.put("null-null", 0);
        }
    }

    /**
     * Subscribes at most once per activity. It returns early without Play services and leaves
     * resubscription to onConnected and onResume when the flag is already true. Below Marshmallow,
     * permissions are granted at install time, so updates start directly. Otherwise it starts
     * updates, shows the rationale dialog, or requests the permission and continues in
     * onRequestPermissionsResult.
     */
    public void InitLocation() {

        // On failure isPlayServicesAvailable has already shown the Play services error dialog.
        if (!isPlayServicesAvailable(this)) {
            return;
        }

        if (!mRequestingLocationUpdates) {
            mRequestingLocationUpdates = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Do not need to check the permission
                startLocationUpdates();
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                } else {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {

                        showRationaleDialog();

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

                        // The callback method gets the result of the request.
                    }
                }
            }
        }

    }

    /**
     * Completes the resolution path of startLocationUpdates. If the user accepted the settings
     * change, the settings check runs again and subscribes once settings are satisfied; a refusal
     * leaves updates off.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                startLocationUpdates();
            }
        }
    }

    /**
     * Rewrites the stamp form on the loaded page from the permission flags and both beacon maps. A
     * seen server id points the form at the iBeacon stamp path, zeroes its gps field and returns.
     * Each non-match points it at the plain stamp path when GPS is on, or at '#Failed' when it is
     * off. This method is called on the UI thread, where runOnUiThread runs each runnable at once,
     * so the last action written wins.
     */
    public void checkBeacon() {
        Log.d("ibeacon", "Call checkBeacon");
        final WebView wv = (WebView) findViewById(R.id.MyWebView);
        wv.getSettings().setJavaScriptEnabled(true);
        if (iBeaconEnable && GPSEnable) {
            Log.d("ibeacon", "iBeacon : ON // GPS : ON");
            // Example: server {B1}, client {null-null, B1}. The null-null pass may first write the
            // plain action, but the B1 match then writes the beacon action and returns, so any
            // match ends with the beacon action. With an empty server map, nothing is written.
            for (Map.Entry<String, Integer> ib_server : ServerBeaconList.entrySet()) {
                for (Map.Entry<String, Integer> ib_client : ClientBeaconList.entrySet()) {
                    // All values are 0, so the <= test reduces to the key comparison.
                    if (ib_client.getKey().equals(ib_server.getKey()) && ib_client.getValue() <= ib_server.getValue()) {
                        Log.d("ibeacon", "contained beacon");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // evaluateJavascript exists from KitKat; older versions run
                                    // the same statements as javascript: URLs.
                                    wv.evaluateJavascript("document.querySelector('#form1').action = '/m/work/simplestamp?ibeacon';", null);
                                    wv.evaluateJavascript("document.getElementsByName('gps')[0].value = 0;", null);
                                } else {
                                    Log.d("ibeacon", "LOWER THAN KITKAT -> action ibeacon stamp");

                                    wv.loadUrl("javascript:(function() { document.querySelector('#form1').action = '/m/work/simplestamp?ibeacon';})();");
                                    wv.loadUrl("javascript:(function() { document.getElementsByName('gps')[0].value = 0;})();");
                                }

                                // Read by onPageStarted, which sends the beacon notification when
                                // the next accessrecord?recordDay page starts.
                                isNotifyBeacon = true;
                            }
                        });
                        // Leaving both loops here keeps any later non-match from overwriting the
                        // beacon action.
                        return;
                    } else {

                        Log.d("ibeacon", "NOT contained beacon");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    wv.evaluateJavascript("document.querySelector('#form1').action = '/m/work/simplestamp';", null);
                                } else {
                                    Log.d("ibeacon", "LOWER THAN KITKAT -> action ibeacon stamp");
                                    wv.loadUrl("javascript:(function() { document.querySelector('#form1').action = '/m/work/simplestamp';})();");
                                }

                                isNotifyBeacon = true;
                            }
                        });
                    }
                }
            }
        }

        // Same matching as above, but a non-match writes '#Failed', because without GPS only a
        // beacon stamp is allowed.
        if (iBeaconEnable && !GPSEnable) {
            Log.d("ibeacon", "iBeacon : ON // GPS : OFF");
            for (Map.Entry<String, Integer> ib_server : ServerBeaconList.entrySet()) {
                for (Map.Entry<String, Integer> ib_client : ClientBeaconList.entrySet()) {

                    if (ib_client.getKey().equals(ib_server.getKey()) && ib_client.getValue() <= ib_server.getValue()) {
                        Log.d("ibeacon", "contained beacon");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    wv.evaluateJavascript("document.querySelector('#form1').action = '/m/work/simplestamp?ibeacon';", null);
                                    wv.evaluateJavascript("document.getElementsByName('gps')[0].value = 0;", null);
                                } else {
                                    Log.d("ibeacon", "LOWER THAN KITKAT -> action ibeacon stamp");

                                    wv.loadUrl("javascript:(function() { document.querySelector('#form1').action = '/m/work/simplestamp?ibeacon';})();");
                                    wv.loadUrl("javascript:(function() { document.getElementsByName('gps')[0].value = 0;})();");
                                }

                                isNotifyBeacon = true;
                            }
                        });
                        return;
                    } else {

                        Log.d("ibeacon", "NOT FOUND ibeacon AND GPS DISABLED");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    wv.evaluateJavascript("document.querySelector('#form1').action = '#Failed';", null);
                                } else {
                                    Log.d("ibeacon", "LOWER THAN KITKAT -> action ibeacon stamp");
                                    wv.loadUrl("javascript:(function() { document.querySelector('#form1').action = '#Failed';})();");
                                }

                                isNotifyBeacon = true;
                            }
                        });
                    }
                }
            }
        }

        // GPS only: the form keeps the action the page served.
        if (!iBeaconEnable && GPSEnable) {
            Log.d("ibeacon", "iBeacon : PFF // GPS : ON");
        }

        // Neither method allowed: the form always gets '#Failed', whatever the maps hold.
        if (!iBeaconEnable && !GPSEnable) {
            Log.d("ibeacon", "iBeacon : OFF // GPS : OFF");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wv.evaluateJavascript("document.querySelector('#form1').action = '#Failed';", null);
                    } else {
                        Log.d("ibeacon", "LOWER THAN KITKAT -> action ibeacon stamp");
                        wv.loadUrl("javascript:(function() { document.querySelector('#form1').action = '#Failed';})();");
                    }

                    isNotifyBeacon = true;
                }
            });
        }

    }


    /**
     * Sets up the WebView with no cache, JavaScript on and mixed content allowed, shows the
     * spinner and loads either the menu page on first load or the given URL. It then installs the
     * client whose callbacks drive the rest of the app. Each call creates its own Handler,
     * captured by that client, for the polling loops on form pages.
     */
    private void InitComponent(final String URL) {

        final WebView wv = (WebView) findViewById(R.id.MyWebView);
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setAppCacheEnabled(false);

        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.bringToFront();
        Log.d("jobcan", "isFirstLoad = " + isFirstLoad);
        mDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true);

        // On first load the URL argument is ignored. The menu page loads, and onPageFinished then
        // walks to the access-record page and back so that both pages' hooks run once.
        if (isFirstLoad) {
            wv.loadUrl(StaticURL + "?code=" + Token);
        } else {
            wv.loadUrl(URL);
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Request code 0 is not matched in onRequestPermissionsResult, so this prompt only obtains
        // the grant; location updates start through InitLocation's paths.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                0);

        wv.getSettings().setJavaScriptEnabled(true);
        // Created on the UI thread, so every posted polling runnable runs there and may call
        // evaluateJavascript.
        final Handler handler = new Handler();

        wv.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (url.contains("manu#Failed")) {
                    Log.d("ibeacon", "FAILED");

                }
                //when reached manu and accessrecord page
                if (url.contains("m/work/accessrecord?_m=adit")) {

                } else if (url.contains("/work/conditions")) {

                } else if (url.contains("work/simplestamp?ibeacon")) {
                    //when clock by ibeacon success
                    Log.d("ibeacon", "Success");
                } else if (url.contains("simplestamp") || url.contains("stampcomplete")) {

                } else if (url.contains("m/work") && !isFirstLoad) {

                } else if (url.contains("change-password/menu")) {

                }
                // Sends the beacon notification once after checkBeacon chose a stamp action, then
                // clears the flag so that a reload of the page does not send it again.
                if (url.contains("accessrecord?recordDay")) {


                    if (isNotifyBeacon) {
                        Log.d("line-notify", "CALLING");
                        PostLineNotifyiBeacon();
                        isNotifyBeacon = false;
                    }

                }

            }

            // This overload is only delivered on API 23 and later; dismissing the spinner keeps a
            // failed load from leaving the screen blocked.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }

            }

            // Dispatches on substrings of the finished URL. Several blocks can match one URL and
            // run in source order, so the order of the blocks matters.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("jobcan", "URL = " + url);

                // Map URLs are also handed to an external viewer through ACTION_VIEW.
                if (url.contains("google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse(url));
                    startActivity(intent);
                }

                // The site's error page is treated as a rejected access URL, so credentials are
                // asked for again.
                if (url.contains("employee/error")) {
                    ShowAuthen();
                }

                // '#Failed' is the form action written by checkBeacon; submitting it finishes on a
                // URL with that fragment. The dialogs tell the user which permission combination
                // blocked the stamp.
                if (url.contains("#Failed")) {
                    if (!GPSEnable && iBeaconEnable) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                        alertDialogBuilder.setMessage("Please Check Bluetooth is turn on and make sure you are around iBeacon");
                        alertDialogBuilder.setTitle("Clock by iBeacon Error");

                        alertDialogBuilder.setPositiveButton("OK", null);
                        alertDialogBuilder.setCancelable(true);

                        alertDialogBuilder.create().show();

                    }

                    if (!GPSEnable && !iBeaconEnable) {//Neither GPS nor iBeacon clocking is allowed
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

                        alertDialogBuilder.setMessage("Your account not allow to ClockIn/ClockOut");
                        alertDialogBuilder.setTitle("Error");

                        alertDialogBuilder.setPositiveButton("OK", null);
                        alertDialogBuilder.setCancelable(true);

                        alertDialogBuilder.create().show();
                    }


                    Log.d("ibeacon", "FAILED");
                }

                // Menu page: refresh GroupName from storage unless it holds the "null" default,
                // scrape the greeting into Name, then either continue the first-load bounce or
                // drop the spinner.
                if (url.contains("m?code=") || url.contains("m/index")) {
                    sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
                    if (!sp.getString("Group_Name", "null").contains("null")) {
                        GroupName = sp.getString("Group_Name", "null");
                    }


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The callback receives the value JSON-encoded, quoted and with newlines
                        // as backslash-n, which is the form GetName's patterns expect.
                        wv.evaluateJavascript("document.getElementsByClassName('name')[0].innerHTML", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("jobcan", "onReceiveValue: " + s);
                                GetName(s);

                            }
                        });
                    } else {
                        Log.d("jobcan", "LOWER THAN KITKAT");
                        // Without evaluateJavascript no value can be read back, so Name gets a
                        // placeholder.
                        wv.loadUrl("javascript:(function() { })();");
                        Name = "NO-DATA";
                    }
                    isRefresh=false;

                    // First load continues to the access-record page; later visits only close the
                    // spinner.
                    if (isFirstLoad) {
                        wv.loadUrl(StaticURL + "/work/accessrecord?_m=adit&code=" + Token);
                    } else if (mDialog != null && !isFirstLoad && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }

                // Access-record page: finish the first-load bounce, restart scanning, scrape the
                // first group option into preferences, start polling the note field, then fetch
                // permission flags and the beacon list.
                if (url.contains("m/work/accessrecord?_m=adit")) {

                    // On the first visit, isFirstLoad is cleared and the menu reloads; that menu
                    // pass now only closes the spinner. Later visits end the back-key guard.
                    if (isFirstLoad) {
                        isFirstLoad = false;
                        wv.loadUrl(StaticURL + "?code=" + Token);
                    } else if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }

                    //Request location permission, then restart beacon scanning
                    if (checkAndRequestPermissions()) {
                        Log.d("ibeacon", "onStart FROM SOMEWHERE: ");

                        // Scanning restarts on every visit to this page, while beacons already in
                        // ClientBeaconList are kept.
                        proximityManager.stopScanning();
                        startScanning();

                    }

                    Log.d("jobcan", "Set GroupName");

                    //Set GroupName
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // [0][0] reads the first option of the first 'group_id' select. JSON
                        // quotes are stripped before storing, and the stored value is what the
                        // notification methods fall back to.
                        wv.evaluateJavascript("document.getElementsByName('group_id')[0][0].text", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String data) {
                                Log.d("jobcan", "GroupName : " + data);
                                GroupName = data.replace("\"", "");

                                sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
                                editor = sp.edit();
                                editor.putString("Group_Name", GroupName);
                                editor.commit();
                            }
                        });

                        //set GroupId
                        wv.evaluateJavascript("document.getElementsByName('group_id')[0][0].value", new ValueCallback<String>() {
                            // Same option read for its value attribute, stored under Group_Id.
                            @Override
                            public void onReceiveValue(String data) {
                                Log.d("jobcan", "GroupId : " + data);
                                GroupId = data.replace("\"", "");

                                sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
                                editor = sp.edit();
                                editor.putString("Group_Id", GroupId);
                                editor.commit();
                            }
                        });

                        //Poll the note field
                        handler.post(new Runnable() {
                            // Polls every 100 ms so that Note follows what the user types. The
                            // loop runs until a page outside the listed form pages clears the
                            // handler.
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    wv.evaluateJavascript("document.getElementsByName('reason')[0].value", new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String data) {
                                            Log.d("jobcan", "Note : " + data);
                                            Note = data.replace("\"", "");
                                        }
                                    });
                                }


                                handler.postDelayed(this, 100);
                            }
                        });


                    }

                    // Cleared so that a beacon notification only follows a checkBeacon run made
                    // for this visit.
                    isNotifyBeacon = false;


                    //REQUEST BEACON FROM COMPANY
                    final String[] PostData = {"company=" + Uri.encode(CompanyName)};

                    // Single-element arrays let the nested callbacks replace the query, client and
                    // request.
                    final OkHttpClient[] client = {new OkHttpClient()};
                    final Request[] request = {new Request.Builder()
                            .url(access_permission + PostData[0])
                            .cacheControl(new CacheControl.Builder().noCache().build())
                            .build()};
                    Log.d("ibeacon", "Request : " + access_permission + PostData[0]);



                    // Callbacks run on an OkHttp background thread; the beacon request is only
                    // sent after this response parses.
                    client[0].newCall(request[0]).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d("jobcan", "FAILED");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Log.d("ibeacon", "" + response.code());
                            // Non-200 responses skip all parsing and leave the flags and the
                            // beacon list as they were.
                            if (response.code() == 200) {
                                Log.d("ibeacon", "Request Complete");
                                try {
                                    JSONArray access = new JSONArray(response.body().string());


                                    // Expected body: a two-element array with the GPS flag first
                                    // and the iBeacon flag second, each on when its text contains
                                    // '1'. Example: ["1","0"] gives GPS on and iBeacon off. Any
                                    // other length keeps the previous flags.
                                    if (access.length() == 2) {
                                        if (access.getString(0).contains("1")) {
                                            GPSEnable = true;
                                        } else {
                                            GPSEnable = false;
                                        }

                                        if (access.getString(1).contains("1")) {
                                            iBeaconEnable = true;
                                        } else {
                                            iBeaconEnable = false;
                                        }
                                        Log.d("ibeacon", "Access Permission : GPS = " + GPSEnable + "// iBEacon = " + iBeaconEnable);


                                    }


                                    // The group comes from preferences or an earlier scrape; the
                                    // select callbacks above may not have run yet.
                                    PostData[0] = "company=" + Uri.encode(CompanyName) + "&group=" + Uri.encode(GroupName);

                                    client[0] = new OkHttpClient();
                                    request[0] = new Request.Builder()
                                            .url(ibeacon_url + PostData[0])
                                            .cacheControl(new CacheControl.Builder().noCache().build())
                                            .build();
                                    Log.d("ibeacon", "Request : " + ibeacon_url + PostData[0]);

                                    client[0].newCall(request[0]).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d("jobcan", "FAILED");
                                        }

                                        @Override
                                        public void onResponse(Call call, Response response) throws IOException {
                                            Log.d("ibeacon", "" + response.code());
                                            if (response.code() == 200) {
                                                Log.d("ibeacon", "Request Complete");
                                                try {
                                                    JSONArray beacons = new JSONArray(response.body().string());

                                                    // Ids are added and never removed here, so lists
                                                    // from repeated visits accumulate until onPause
                                                    // replaces the map.
                                                    for (int i = 0; i < beacons.length(); i++) {
                                                        ServerBeaconList.put(beacons.getString(i), 0);
                                                    }

                                                    Log.d("ibeacon", "Server Beacon = " + ServerBeaconList);


                                                    if (mDialog != null && mDialog.isShowing()) {
                                                        mDialog.dismiss();
                                                    }

                                                    // checkBeacon touches the WebView, so it is posted
                                                    // to the UI thread.
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {


                                                            checkBeacon();

                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                    if (mDialog != null && mDialog.isShowing()) {
                                                        mDialog.dismiss();
                                                    }
                                                }

                                            }

                                            // Closing releases the connection; it also runs for
                                            // non-200 responses.
                                            response.close();
                                        }
                                    });

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.d("ibeacon", "JSON FAILED");
                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }
                                }


                            }
                            response.close();
                        }
                    });

                } else if (url.contains("holiday/new")) {//if reached to this URL it's mean user request leave
                    // Leave-request form: poll the second 'description' field into Reason every
                    // 100 ms and set RequestType for RequestLinenotify on the finish page.
                    Log.d("jobcan", "Request Leave");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                wv.evaluateJavascript("document.getElementsByName('description')[1].value", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String data) {
                                        Log.d("jobcan", "Reason : " + data);
                                        RequestType = "Leave (คำขอลาหยุด)";
                                        Reason = data.replace("\"", "");
                                    }
                                });
                            }


                            handler.postDelayed(this, 100);
                        }
                    });

                    isNotifyBeacon = false;

                    if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }

                } else if (url.contains("m/over-work")) {
                    // Overtime form: same polling as the leave form, with the overtime label.
                    Log.d("jobcan", "Request OT");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                wv.evaluateJavascript("document.getElementsByName('description')[1].value", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String data) {
                                        Log.d("jobcan", "Reason : " + data);
                                        RequestType = "OT (ทำงานล่วงเวลา)";
                                        Reason = data.replace("\"", "");
                                    }
                                });
                            }


                            handler.postDelayed(this, 100);
                        }
                    });

                    isNotifyBeacon = false;

                    if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }

                }  else if (url.contains("checkpoint/gps-accessrecord")){
                    // GPS record form: poll the 'reason' field into Note, which ClockLinenotify
                    // sends after a stamp.
                    Log.d("jobcan", "RECORD GPS");

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                wv.evaluateJavascript("document.getElementsByName('reason')[0].value", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String data) {
                                        Log.d("jobcan", "Note : " + data);
                                        Note = data.replace("\"", "");
                                    }
                                });
                            }


                            handler.postDelayed(this, 100);
                        }
                    });

                    isNotifyBeacon = false;

                    if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }

                }

                // Set after every finished page.
                isGetLang = true;

                // Submits the GPS stamp form at once with whatever Lat and Long hold, 0.0
                // included.
                if (url.contains("checkpoint/gps-stamp")) { //Get Location from GPS and submit

                    Log.d("jobcan", "GPS RECORD");
                    Log.d("jobcan", "LAT LON =" + Lat + "," + Long);

                    // Doubles concatenate through Java's toString; for example, 13.75 gives 'lat =
                    // 13.75;'.
                    final String js_launch_lat = "lat = " + Lat + ";";
                    final String js_launch_lng = "lon = " + Long + ";";


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        wv.evaluateJavascript(js_launch_lat + js_launch_lng + "document.getElementById('lat').value = lat;" +
                                "document.getElementById('lon').value = lon;" +
                                "document.getElementById('form1').submit();", null);
                    } else {
                        Log.d("jobcan", "LOWER THAN KITKAT");
                        wv.loadUrl("javascript:(function() { " + js_launch_lat + js_launch_lng + "document.getElementById('lat').value = lat;" +
                                "document.getElementById('lon').value = lon;" +
                                "document.getElementById('form1').submit();" + "})();");
                    }


                    if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }
                }


                // Clocking page: poll every 500 ms until both coordinates are nonzero, then fill
                // and submit the form. Meanwhile the page's own stamp button is removed and its
                // timers cleared, so the page cannot submit through that button.
                if (url.contains("work/simplestamp")) { //check when user reached to this URL it's mean user is reached to clocking page


                    handler.post(new Runnable() {
                        @Override
                        public void run() {


                            // 0.0 means no fix yet, so a fix exactly on the equator or the prime
                            // meridian also keeps waiting.
                            if (Lat != 0.0 && Long != 0.0) {
                                String js_launch_lat = "lat = " + Lat + ";";
                                String js_launch_lng = "lon = " + Long + ";";


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // Also sets the page's firstLat and firstLon variables and the
                                    // visible coordinate text before submitting.
                                    wv.evaluateJavascript(js_launch_lat + js_launch_lng +
                                            "firstLat = -2;" +
                                            "firstLon = -2;" +
                                            "document.getElementById('lat').value = lat;" +
                                            "document.getElementById('lon').value = lon;" +
                                            "document.getElementById('lat_str').innerHTML = lat;" +
                                            "document.getElementById('lon_str').innerHTML = lon;" +
                                            "document.getElementById('form1').submit();", null);
                                } else {
                                    Log.d("jobcan", "LOWER THAN KITKAT");
                                    wv.loadUrl("javascript:(function() { " + js_launch_lat + js_launch_lng +
                                            "firstLat = -2;" +
                                            "firstLon = -2;" +
                                            "document.getElementById('lat').value = lat;" +
                                            "document.getElementById('lon').value = lon;" +
                                            "document.getElementById('lat_str').innerHTML = lat;" +
                                            "document.getElementById('lon_str').innerHTML = lon;" +
                                            "document.getElementById('form1').submit();" + "})();");

                                }
                                // Ends the poll after one submission; otherwise it is rescheduled
                                // below.
                                return;
                            }
                            handler.postDelayed(this, 500);
                        }
                    });

                    Log.d("jobcan", "Clocking Page");
                    //Remove the page's stamp button and clear its running intervals
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                        // setTimeout returns a timer id; the loop clears every id from it down to
                        // 1, which stops intervals the page created earlier, as long as ids are
                        // increasing integers.
                        wv.evaluateJavascript("document.getElementsByClassName('btn_image_wide')[0].remove();" +
                                "var killId = setTimeout(function(){for (var i = killId; i > 0; i--) clearInterval(i)}, 0);", null);
                    } else {
                        Log.d("jobcan", "LOWER THAN KITKAT");
                        wv.loadUrl("javascript:(function() { " + "document.getElementsByClassName('btn_image_wide')[0].remove();" +
                                "var killId = setTimeout(function(){for (var i = killId; i > 0; i--) clearInterval(i)}, 0);" + "})();");
                    }


                    if (!isFirstLoad&&triggerFromFirstLoad) {
                        triggerFromFirstLoad = false;
                    }
                } else if (url.contains("work/accessrecord?") || url.contains("checkpoint/gps-accessrecord") || url.contains("holiday/new") || url.contains("m/over-work")) {

                } else {
                    // Removes every runnable on this handler, ending all polling loops started
                    // above. The listed form pages keep theirs.
                    handler.removeCallbacksAndMessages(null);
                }

                // Completion pages send a notification: a clock completion with name, note and
                // coordinates, and a leave or overtime completion with name, type and reason.
                if (url.contains("stampcomplete")) { //if user reached to this URL it's mean clock complete
                    ClockLinenotify();
                } else if (url.contains("holiday/finish")) { //if user reached to this URL it's mean request complete
                    RequestLinenotify();
                } else if (url.contains("over-work/finish")) {
                    RequestLinenotify();
                }

            }

        });

    }

    /**
     * Picks a language-specific pattern by the marker substring the greeting contains and sets
     * Name from the first capture group. An authentication-error marker or unknown text returns
     * and leaves Name unchanged.
     */
    private void GetName(String data) {
        Log.d("jobcan", "data = " + data);

        if (data.contains("สวัสดีคุณ")) {
            Log.i("jobcan", "TH");
            // The doubled escapes make the regex match a literal backslash followed by n, which is
            // how the JSON-encoded result writes a newline.
            matcher = Pattern.compile("สวัสดีคุณ (.+)\\\\n").matcher(data);

        } else if (data.contains("Mr./Ms")) {
            Log.i("jobcan", "EN");
            matcher = Pattern.compile("Hi, Mr..Ms. (.+)..\\\\n").matcher(data);

        } else if (data.contains("안녕하세요")) {
            Log.i("jobcan", "KR");
            matcher = Pattern.compile("요, (.+).\\\\n").matcher(data);

        } else if (data.contains("こんにちは、")) {
            Log.i("jobcan", "JP");
            matcher = Pattern.compile("こんにちは、(.+)さん.n").matcher(data);

        } else if (data.contains("Xin chào, Anh")) {
            Log.i("jobcan", "VN");
            matcher = Pattern.compile("Anh.Chị (.+).!\\\\n").matcher(data);

        } else if (data.contains("認証エラーです。")) {
            Log.i("", "URL Expired");
            return;
        } else {
            Log.i("", "URL_ERROR");
            return;
        }

        // Name is only replaced when a pattern actually matches, so a failed match keeps the
        // earlier name.
        if (matcher.find() && matcher.group(1) != null) {
            Name = matcher.group(1);
            Log.d("jobcan", "NAME = " + Name);
        }


    }

    /**
     * Sends a one-shot GET with company, group and a message of name, note and map coordinates.
     * The message separates lines with two-character backslash-n sequences, not newline
     * characters, and the response is only logged.
     */
    private void ClockLinenotify() {
        // Example: Lat 13.7 and Long 100.5 put '13.7,100.5' after the map query in the message,
        // ahead of the separate group parameter.
        final String query = "company=" + Uri.encode(CompanyName) + "&message=\\nName: " + Uri.encode(Name) + "\\nNote: " + Uri.encode(Note) + "\\n:http://maps.google.com/maps?q=" + Lat + "," + Long + "&group=" + Uri.encode(GroupName);
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(Line_Notify_URL + query)
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
        Log.d("jobcan", "Request : " + Line_Notify_URL + query);


        // Failures are only logged and nothing is retried.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("jobcan", "FAILED");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("jobcan", "" + response.code());
                if (response.code() == 200) {
                    Log.d("jobcan", "Request Complete");
                    Log.d("jobcan", "" + response.body().string());
                }
                response.close();
            }
        });

    }

    /**
     * Works like ClockLinenotify but reports the request type and the reason scraped from the
     * leave or overtime form.
     */
    private void RequestLinenotify() {
        // Reloads the group from preferences only while GroupName still holds its initial empty
        // string.
        if(GroupName ==""){
            sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
            GroupName = sp.getString("Group_Name", "null");
        }

        final String query = "company=" + Uri.encode(CompanyName) + "&message=\\nName: " + Uri.encode(Name) + "\\nRequest: " + RequestType + "\\nReason: " + Uri.encode(Reason) + "&group=" + Uri.encode(GroupName);
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(Line_Notify_URL + query)
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
        Log.d("jobcan", "Request : " + Line_Notify_URL + query);


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("jobcan", "FAILED");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("jobcan", "" + response.code());
                if (response.code() == 200) {
                    Log.d("jobcan", "Request Complete");
                    Log.d("jobcan", "" + response.body().string());
                }
                response.close();
            }
        });
    }

    /**
     * Sends the beacon-stamp notification with the name and a fixed beacon line; onPageStarted
     * calls it after checkBeacon set isNotifyBeacon.
     */
    private void PostLineNotifyiBeacon() {

        if(GroupName ==""){
            sp = getSharedPreferences("PREF_NAME", Context.MODE_PRIVATE);
            GroupName = sp.getString("Group_Name", "null");
        }

        final String query = "company=" + Uri.encode(CompanyName) + "&message=\\nName: " + Uri.encode(Name) + "\\n" + "Clock by iBeacon" + "&group=" + Uri.encode(GroupName);
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(Line_Notify_URL + query)
                .cacheControl(new CacheControl.Builder().noCache().build())
                .build();
        Log.d("jobcan", "Request : " + Line_Notify_URL + query);


        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("jobcan", "FAILED");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("jobcan", "" + response.code());
                if (response.code() == 200) {
                    Log.d("jobcan", "Request Complete");
                    Log.d("jobcan", "" + response.body().string());
                }
                response.close();
            }
        });
    }


    /**
     * Modal credential dialog. The access URL must contain both required substrings and no spaces,
     * and the company must not be blank. Invalid input reopens the dialog, since the positive
     * button always closes it. Valid input is committed, the token is read from the code parameter
     * and InitComponent starts loading.
     */
    public void ShowAuthen() {

        dialogBuilder = new AlertDialog.Builder(this);


        View layoutView = getLayoutInflater().inflate(R.layout.custom_dialog, null);

        dialogBuilder.setView(layoutView);

        final EditText edtAccessUrl = layoutView.findViewById(R.id.edit1);

        final EditText edtCompany = layoutView.findViewById(R.id.edit2);


        dialogBuilder.setTitle("JobcanTH");

        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                System.out.println(edtAccessUrl.getText().toString());
                System.out.println(edtCompany.getText().toString());

                String trimmedCompany = edtCompany.getText().toString().trim();
                String accessUrl = edtAccessUrl.getText().toString();
                String company = edtCompany.getText().toString();

                // Example: a company of '  ' trims to '' and reopens the dialog. A valid company
                // is stored and shown untrimmed.
                if (!accessUrl.contains("http") || !accessUrl.contains("jobcan") || accessUrl.contains(" ") || trimmedCompany.equals("") || trimmedCompany == null) {
                    System.out.println("FALSE_DATA");
                    ShowAuthen();
                } else {
                    System.out.println("TRUE_DATA_SAVED");
                    sp = getSharedPreferences("PREF_NAME", MainActivity.MODE_PRIVATE);
                    editor = sp.edit();
                    editor.putString("Company_Name", company);
                    editor.putString("Access_URL", accessUrl);
                    editor.commit();
                    Log.d("jobcan", "Saved");
                    TextView txtcomp = (TextView) findViewById(R.id.txtname);
                    Token = Uri.parse(accessUrl).getQueryParameter("code");
                    // While isFirstLoad is still true, this URL is ignored and the menu page loads
                    // first.
                    InitComponent(StaticURL + "/work/accessrecord?_m=adit&code=" + Token); //Set url and token to string url
                    txtcomp.setText(company);
                    CompanyName = company;
                }
            }
        });

        // Kept in authenDialog so that onResume can close it once credentials are stored.
        authenDialog = dialogBuilder.create();
        authenDialog.show();
    }

    //Dialog for editing the company name shown at the top of the app
    public void EditCompanyName() {
        // Non-cancelable; a blank entry reopens the dialog, otherwise the untrimmed text replaces
        // Company_Name and the label. The loaded page is left alone, so the new name only affects
        // later permission, beacon and notification queries.
        sp = getSharedPreferences("PREF_NAME", MainActivity.MODE_PRIVATE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layoutView = getLayoutInflater().inflate(R.layout.edit_dialog, null);
        dialogBuilder.setView(layoutView);

        final EditText edtCompany = layoutView.findViewById(R.id.edit_company);
        edtCompany.setText(sp.getString("Company_Name", ""));

        dialogBuilder.setTitle("JobcanTH");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                System.out.println(edtCompany.getText().toString());

                String trimmedCompany = edtCompany.getText().toString().trim();

                if (trimmedCompany == null || trimmedCompany.isEmpty()) {
                    System.out.println("FALSE_DATA");
                    EditCompanyName();
                } else {
                    System.out.println("TRUEDATA");
                    System.out.println("TRUE_DATA_SAVED");

                    editor = sp.edit();
                    editor.putString("Company_Name", edtCompany.getText().toString());
                    editor.commit();
                    CompanyName = edtCompany.getText().toString();
                    Log.d("jobcan", "edited");
                    ((TextView) findViewById(R.id.txtname)).setText(edtCompany.getText().toString());
                }
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Restarts beacon scanning when Bluetooth reaches STATE_ON, since startScanning gives up while
     * the adapter is off. Other state changes are ignored here.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the fallback when the extra is missing, and it matches no branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);


                if (state == BluetoothAdapter.STATE_ON) {
                    Log.d("ibeacon", "Bluetooth just enabled");

                    // Scanning waits for fine-location permission; without it a request is made
                    // and nothing starts now.
                    if (checkAndRequestPermissions()) {
                        Log.d("ibeacon", "Scanning: ");
                        startScanning();
                    }


                }
            }

        }
    };



// Lifecycle

    @Override
    protected void onStart() {
        // Starts scanning when permission is already granted and connects the API client;
        // onConnected then resumes location updates.
        super.onStart();


        if (checkAndRequestPermissions()) {
            Log.d("ibeacon", "onStart: from onStart ");

            startScanning();
        }

        if (checkAndRequestPermissions()) {
            Log.d("ibeacon", "onStart: from onStart ");

            startScanning();
        }

        mGoogleApiClient.connect();
    }

    @Override
    public void onResume() {
        // Re-checks Play services, re-shows the spoof warning when its flags require it, closes
        // the credential dialog once credentials exist, and resubscribes to location when
        // connected and updates are wanted.
        super.onResume();
        isPlayServicesAvailable(this);
        if (!isSpoofShown && Spoof){
            SpoofDetect();
        }


        // sp is assigned in InitAuthen during onCreate, so it is set by the time onResume runs.
        String URL = sp.getString("Access_URL", "null");
        String Company = sp.getString("Company_Name", "null");

        Log.d("jobcan", URL);

        // Both reads return the "null" default when their key is missing; in every other case the
        // credential dialog is closed.
        if (URL == "null" && Company == "null") {
            Log.d("jobcan", "AUTHEN NULL");

        } else {
            Log.d("jobcan", "AUTHEN PASS");
            if (authenDialog != null && authenDialog.isShowing()) {
                authenDialog.dismiss();
            }
        }

        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }

    }

    @Override
    protected void onPause() {
        // Stops updates and drops both beacon maps. After a pause, the access-record page must be
        // revisited to fetch server ids again, and beacons must be seen again before checkBeacon
        // can match.
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        ClientBeaconList = new HashMap<String, Integer>();
        ServerBeaconList = new ConcurrentHashMap<String, Integer>();
        // Reseeded to match the map's state after InitAuthen.
        ClientBeaconList.put("null-null", 0);
    }

    /**
     * Non-cancelable dialog with no buttons, so the user cannot dismiss it. The loading spinner is
     * dismissed first so it does not sit over the warning.
     */
    public void SpoofDetect() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Location Spoof Detected");
        alertDialog.setMessage("Please remove Spoof Location App / Fake Location App");
        alertDialog.setCancelable(false);
        if (mDialog != null && mDialog.isShowing()){
            mDialog.dismiss();
        }
        alertDialog.show();
    }
    /**
     * Both flags are set together in onLocationChanged when the first mock fix arrives.
     */
    private boolean isSpoofShown = false;
    private boolean Spoof = false;
    /**
     * From API 18 the fix's own mock flag decides. Before that, the global allow-mock setting is
     * read and any value other than "0" counts, so the result reflects the setting rather than the
     * fix.
     */
    public static boolean isLocationFromMockProvider(Context context, Location location) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return location.isFromMockProvider();
        } else {
            String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            return !mockLocation.equals("0");
        }
    }

    /**
     * Mirrors onStart: stops updates while still connected, then disconnects and stops scanning.
     */
    @Override
    protected void onStop() {
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
        mGoogleApiClient.disconnect();
        proximityManager.stopScanning();
        super.onStop();


    }

    /**
     * Releases the proximity manager and the receiver registered in onCreate; nulling the field
     * drops the reference after destruction.
     */
    @Override
    protected void onDestroy() {
        // Don't forget to destroy proximity manager.
        proximityManager.disconnect();
        proximityManager = null;
        unregisterReceiver(mReceiver);
        super.onDestroy();

    }


    /**
     * Without fine-location permission it returns before reading the last location or subscribing.
     * The last known location only seeds mCurrentLocation and leaves Lat and Long untouched.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(TAG, "onConnected");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }


        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Reconnects at once after a suspension; onConnected then resubscribes.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("jobcan", "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
    }


    /**
     * Warns once on the first mock fix but still records it. Lat and Long are updated for every
     * fix and read by the clocking-page poll and the notifications.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!isSpoofShown && isLocationFromMockProvider(this, location)) {
            Spoof = true;
            isSpoofShown = true;
            SpoofDetect();
        }
        Log.d("jobcan", "onLocationChanged");
        mCurrentLocation = location;

        Log.d("jobcan", "Loc = " + location.getLatitude() + "," + location.getLongitude());
        Lat = location.getLatitude();
        Long = location.getLongitude();
    }


    /**
     * Registers this activity for connection callbacks and failures on the location API, then
     * builds the shared request.
     */
    protected synchronized void buildGoogleApiClient() {
        Log.i("jobcan", "Building GoogleApiClient");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        createLocationRequest();
    }

    /**
     * High accuracy, with a preferred interval of 10000 ms and a fastest interval of 5000 ms.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Restores only the keys that are present, so a fresh start keeps the defaults set in
     * onCreate.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        Log.i("jobcan", "Updating values from bundle");
        if (savedInstanceState != null) {
            // Update the value of mRequestingLocationUpdates from the Bundle.
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            // Update the value of mCurrentLocation from the Bundle.
            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }
        }
    }

    /**
     * Saves the pair that updateValuesFromBundle reads back after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Checks device location settings asynchronously before subscribing. SUCCESS subscribes this
     * activity if permission is granted; RESOLUTION_REQUIRED shows the system dialog, whose answer
     * returns through onActivityResult; any other status leaves updates off.
     */
    private void startLocationUpdates() {
        Log.i("jobcan", "startLocationUpdates");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi
                .checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                            LocationServices.FusedLocationApi.requestLocationUpdates(
                                    mGoogleApiClient, mLocationRequest, MainActivity.this);
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        Log.i(TAG, "ALERT BOX");
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(
                                    MainActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Called only while the client is connected.
     */
    protected void stopLocationUpdates() {
        Log.i(TAG, "stopLocationUpdates");
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    /**
     * Only code 1 is handled. InitLocation, the rationale dialog and checkAndRequestPermissions
     * all use it, while InitComponent's code 0 falls through with no effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {


            // A grant starts updates. After a denial, a false rationale answer disables updates,
            // and a true one shows the rationale again.
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLocationUpdates();

                } else {

                    // Permission denied: disable location updates unless a rationale should be shown.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        mRequestingLocationUpdates = false;
                    } else {
                        showRationaleDialog();
                    }

                }
                return;
            }
        }
    }

    /**
     * Allow repeats the request under the same code; Cancel turns updates off. The dialog is
     * non-cancelable, so one of the two buttons must be chosen.
     */
    private void showRationaleDialog() {
        new android.app.AlertDialog.Builder(this)
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(MainActivity.this, "Finiz need to use Location Services", Toast.LENGTH_SHORT).show();

                        mRequestingLocationUpdates = false;
                    }
                })
                .setCancelable(false)
                .setMessage("This Application need to use Location Services")
                .show();
    }

    /**
     * Casts context to Activity for the error dialog, so callers must pass an activity; request
     * code 2 is not handled in onActivityResult.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        // Google Play Services가 가능한 상태인지 여부
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog((Activity) context, resultCode, 2).show();
            return false;
        }
        return true;
    }

    /**
     * Back is fully handled in onKeyDown; leaving this empty keeps the default finish from running
     * if a back press reaches it.
     */
    @Override
    public void onBackPressed()
    {
        //do nothing
    }

}
