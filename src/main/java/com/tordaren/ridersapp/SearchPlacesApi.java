/*
 * Lets the user pick a point on a map and hand it back to the activity that launched this screen.
 * onCreate styles the toolbar, asks for the map asynchronously and wires an autocomplete fragment.
 * Picking a place builds a Place Details URL; fetchPlaceDetails sends it with Volley, and
 * moveCameraToPlace moves the camera and marker from the reply. Once location permission is held,
 * onMapReady centres on the last known location and records the camera target each time the camera
 * goes idle. The Select button returns that point as string extras with result code 101, so
 * currentLatLng, selectedLatLng and marker are shared state that the map, Volley and location
 * callbacks each update.
 */
package com.tordaren.ridersapp;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlacesApi extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Assigned only in onMapReady; every camera and marker call in this class goes through it.
     */
    private GoogleMap map;
    /**
     * One marker that place lookups move rather than re-add; the last-location callback assigns a
     * newly added marker to it whenever it gets a fix.
     */
    public Marker marker;
    /**
     * Built by createLocationRequest in onCreate with a 1000 ms interval, a 500 ms fastest
     * interval and high-accuracy priority.
     */
    public LocationRequest locationRequest;
    private FusedLocationProviderClient locationClient;
    /**
     * Text of the latest Place Details reply, handed from the Volley listener to
     * moveCameraToPlace.
     */
    private String responseBody;
    /**
     * currentLatLng is the last point the code itself centred on; selectedLatLng is what Select
     * returns, and the camera-idle listener overwrites it with the map centre.
     */
    private LatLng currentLatLng,selectedLatLng;
    /**
     * Last fix delivered by getLastLocation, stored when it is not null.
     */
    private Location lastLocation;
    private Button selectButton;

    /**
     * Expects a Place Details reply holding result.geometry.location. Those lookups run before
     * status is read, so a reply without "result" lands in the catch just like malformed JSON. The
     * marker is added here if onMapReady's last-location callback has not added it.
     */
    private void moveCameraToPlace(String responseBody){
            try {

                JSONObject jsnobject = new JSONObject(responseBody);
                JSONObject result=jsnobject.getJSONObject("result");
                JSONObject geometryObj=result.getJSONObject("geometry");
                JSONObject locationObj =geometryObj.getJSONObject("location");

                String status=jsnobject.getString("status");
                // Any status other than OK, compared ignoring case, leaves the camera, marker and
                // selection unchanged.
                if(status.equalsIgnoreCase("ok")){
                    double longitude=locationObj.getDouble("lng");
                    double latitude=locationObj.getDouble("lat");
                    LatLng location = new LatLng(latitude, longitude);
                    // Setting selectedLatLng now lets Select return the place even while the
                    // camera is still animating; when the animation ends, the idle listener stores
                    // the same point again.
                    currentLatLng=location;
                    selectedLatLng=currentLatLng;
                    // Zoom 15 with no tilt or bearing gives a flat, north-up, street-level view,
                    // the same framing the last-location path uses.
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(location);
                    builder.zoom(15);
                    builder.tilt(0);
                    builder.bearing(0);
                    CameraPosition cameraPosition = builder.build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    if(marker==null){
                        marker = map.addMarker(new MarkerOptions().position(currentLatLng));
                    }
                    else{
                        marker.setPosition(currentLatLng);
                    }
                }
            } catch (JSONException je) {
            }
    }

    /**
     * Each lookup builds its own RequestQueue with a 20 MiB (20 × 1024 × 1024 = 20971520 byte)
     * disk cache in the app cache directory and an HttpURLConnection-based network. Both listeners
     * stop the queue, so each queue serves exactly one request.
     */
    private void fetchPlaceDetails(String placesUrl){

        Cache cache = new DiskBasedCache(getCacheDir(), 20971520);
        Network network = new BasicNetwork(new HurlStack());
        final RequestQueue requestQueue=new RequestQueue(cache, network);
        StringRequest request = new StringRequest(
                Request.Method.GET,
                placesUrl,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stopping here ends this queue's dispatcher threads now that its only
                        // request has completed.
                        requestQueue.stop();
                        try {
                            // Encoding to UTF-8 and decoding back yields the same text, and Java
                            // always supports UTF-8, so the catch is not reached in practice.
                            responseBody = new String(response.getBytes("UTF-8"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        moveCameraToPlace(responseBody);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                        // On timeout or HTTP failure, after all retries, only a toast appears;
                        // camera, marker and selection stay as they were.
                        Toast.makeText(SearchPlacesApi.this, "Could not load place details",
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("api", AppConstantsClass.GeneralConstants.api1Url);
                return params;
            }
        };
        // Lets Volley answer a repeated URL for the same place from the disk cache, as far as the
        // reply's cache headers allow.
        request.setShouldCache(true);
        // The first attempt times out after 5000 ms, and up to 2 retries follow. With the default
        // multiplier of 1.0 each timeout grows by its own length: 5000, then 10000, then 20000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The queue is started before the request is added, so the request is dispatched as soon
        // as it is queued.
        requestQueue.start();
        requestQueue.add(request);
    }

    /**
     * Either fine or coarse permission is enough. If neither is held, both are requested under
     * code 123 and locationClient stays as it was, so the client only appears on a later call made
     * after a grant.
     */
    protected void initLocationClient(){
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    123);
        }
        else{
            locationClient = LocationServices.getFusedLocationProviderClient(this);
        }
    }

    /**
     * Finishes without calling setResult, so unless Select already ran, the caller receives
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_places_api);
        selectButton=findViewById(R.id.select_button);
        Button cancelButton=findViewById(R.id.cancel_button);

        // setting actionBar start - code start
        Toolbar myToolbar=findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Activity.getColor(int) exists from API 23; older devices get a fixed white title colour.
        if (Build.VERSION.SDK_INT >= 23){
            myToolbar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else{
            myToolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater inflater=getLayoutInflater();
        // Reuses the chat action bar layout, hiding its logo, progress bar and search icon so only
        // the "Search Place" title remains.
        View view = inflater.inflate(R.layout.main_chat_activity_action_bar, null);
        ImageView logo =view.findViewById(R.id.chat_activity_actionbar_image1);
        logo.setVisibility(View.GONE);
        TextView mTitleTextView = view.findViewById(R.id.chat_activity_actionbar_appName);
        mTitleTextView.setText("Search Place");
        ProgressBar mProgressBar=view.findViewById(R.id.chat_activity_action_progressBar);
        mProgressBar.setVisibility(View.GONE);
        ImageView mSearch=view.findViewById(R.id.search_chat_icon);
        mSearch.setVisibility(View.GONE);
        getSupportActionBar().setCustomView(view);
        // getDrawable(int) on Context exists from API 21; older devices get an equivalent
        // hard-coded ColorDrawable.
        if(Build.VERSION.SDK_INT>=21) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        }
        else{
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }
        // Status bar colouring needs API 21. The translucent flag is cleared and system bar
        // backgrounds enabled so that setStatusBarColor takes effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ContextCompat.getColor(SearchPlacesApi.this,
                    R.color.colorBlueTheme4Dark));
        }

        //setting actionBar start - code end

        createLocationRequest();
        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.search_place_map);
        // onMapReady runs later, after onCreate returns, so map is null until then.
        mapFragment.getMapAsync(this);

        // Initialize the SDK
        if (!Places.isInitialized()) {
            // An appMode of "dev" (case ignored) selects api3Url and any other mode selects
            // api2Url. The block is skipped when the Places SDK was already initialised earlier in
            // the process.
            if(AppConstantsClass.GeneralConstants.appMode.equalsIgnoreCase("dev")){
                Places.initialize(getApplicationContext(), AppConstantsClass.GeneralConstants.api3Url);
            }
            else{
                Places.initialize(getApplicationContext(), AppConstantsClass.GeneralConstants.api2Url);
            }
        }
        // Initialize the AutocompleteSupportFragment.
        AutocompleteSupportFragment autocompleteFragment = (AutocompleteSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.search_autocomplete_fragment);

        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));
        // Set up a PlaceSelectionListener to handle the response.
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                 // Autocomplete is asked only for ID and NAME, so the coordinates come from a
                 // separate Place Details web call that requests just the geometry field for that
                 // place id.
                 String id=place.getId();
                String placesApiKey=AppConstantsClass.GeneralConstants.api4Url;
                StringBuilder uri=new StringBuilder();
                uri.append("https://maps.googleapis.com/maps/api/place/details/json?placeid=");
                uri.append(id);
                uri.append("&fields=geometry&key=");
                uri.append(placesApiKey);

                fetchPlaceDetails(uri.toString());
            }

            @Override
            public void onError(Status status) {
            }
        });

        // selectedLatLng is set only by the last-location callback, a place lookup or camera idle,
        // and Select does nothing until one of these has run. The result reuses the launching intent.
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedLatLng==null){
                    return;
                }
                Intent intent =getIntent();
                intent.putExtra("LAT",String.valueOf(selectedLatLng.latitude));
                intent.putExtra("LNG",String.valueOf(selectedLatLng.longitude));
                // LAT and LNG travel as decimal strings from String.valueOf(double), e.g. latitude
                // 12.5 becomes "12.5"; the caller must parse them back.
                setResult(101,intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart and onResume both retry, so the client is created on the next visible start
        // after permission was granted elsewhere.
        initLocationClient();
    }

    @Override
    protected void onStart() {
        initLocationClient();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // The answer to request 123: once granted, the client is made and the map set up again
    // (onMapReady had only asked), so Select has a location to return.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] is the answer for fine location, because it is listed first in the
        // request.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initLocationClient();
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.search_place_map)).getMapAsync(this);
        }
    }


    /**
     * Runs once per getMapAsync call: from onCreate, and again after a permission grant. Without
     * permission it only asks, leaving the map without a location layer or idle listener.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map=googleMap;
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    123);
        }
        else{
            map.setMyLocationEnabled(true);
            // Relies on locationClient having been created by initLocationClient in onStart, which
            // only happens once permission is held.
            Task<Location> getLocation = locationClient.getLastLocation();
            getLocation.addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // getLastLocation can succeed with null when no cached fix exists; camera and
                    // selection then stay unset until a place is picked or the camera goes idle.
                    if(location!=null) {
                        lastLocation=location;
                        LatLng currentLocation = new LatLng(location.getLatitude(),
                                location.getLongitude());
                        currentLatLng=currentLocation;
                        selectedLatLng=currentLatLng;
                        CameraPosition.Builder builder = new CameraPosition.Builder();
                        builder.target(currentLocation);
                        builder.zoom(15);
                        builder.tilt(0);
                        builder.bearing(0);
                        CameraPosition cameraPosition = builder.build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(currentLocation);
                        markerOptions.title("My location");
                        // A second run of onMapReady adds another marker and repoints this field
                        // to it.
                        marker = map.addMarker(markerOptions);
                    }
                }

            });

            // Registered only when permission is held. Without it, panning never changes
            // selectedLatLng; only a picked place does.
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // The map centre, not the marker, is what Select returns. After the user drags
                    // the map, the marker stays put but the selection follows the camera.
                    selectedLatLng=map.getCameraPosition().target;
                }
            });
        }
    }

    protected void createLocationRequest() {
        // Starts from the library defaults, which the three setters below override.
        locationRequest = new LocationRequest();
        // Sets the desired interval for active location updates. This interval is inexact. You
        // may not receive updates at all if no location sources are available, or you may
        // receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        locationRequest.setInterval(1000);
        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

}
