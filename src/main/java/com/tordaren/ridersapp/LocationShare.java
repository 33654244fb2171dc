/*
 * Lets the user pick a point on a map and returns it to the calling activity as text extras.
 * onStart asks for location permission and gets the fused location client. onCreate styles the
 * toolbar, asks for the map asynchronously and wires a Places autocomplete box, whose pick is
 * resolved to coordinates by an HTTP place-details request in fetchPlaceDetails and
 * moveCameraToPlace. onMapReady centres the camera on the last known device fix, and a camera-idle
 * listener then keeps selectedLatLng equal to the map centre, so moving the camera is how the user
 * chooses. The share button finishes with result code 101 and LAT/LNG extras once selectedLatLng
 * is set.
 */
package com.tordaren.ridersapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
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

@SuppressWarnings("deprecation")
public class LocationShare extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Last point the code itself moved the camera to, either from a device fix in onMapReady or
     * from a place lookup in moveCameraToPlace.
     */
    private LatLng currentLatLng;
    /**
     * The point the share button returns; it stays null until a device fix, a place lookup or a
     * camera-idle event sets it, and while it is null a tap on the button does nothing.
     */
    private LatLng selectedLatLng;
    private GoogleMap map;
    private FusedLocationProviderClient fusedLocationClient;
    private Location lastLocation;
    /**
     * Built in onCreate by createLocationRequest with a 1000 ms interval, a 500 ms fastest
     * interval and high-accuracy priority.
     */
    public LocationRequest locationRequest;
    /**
     * Text of the latest place-details response; it is set in the Volley listener just before it
     * is parsed.
     */
    private String responseBody;
    private RequestQueue requestQueue;

    /**
     * Read from the "keyLocationShareType" extra; if it is "LIVE" in any letter case, the share
     * button is restyled.
     */
    private String shareType;

    private Button shareButton;

    /**
     * Expects a response shaped like
     * {"status":"OK","result":{"geometry":{"location":{"lat":1.5,"lng":2.5}}}}, which moves the
     * camera to (1.5, 2.5) at zoom 15. The geometry path is read before status, so a body without
     * "result" throws a JSONException there, and the empty catch swallows it, leaving the camera
     * and the selection unchanged.
     */
    private void moveCameraToPlace(String response)
    {
        try
        {
            JSONObject root = new JSONObject(response);
            JSONObject geoLocation = root.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");

            String status = root.getString("status");
            if(status.equalsIgnoreCase("ok"))
            {
                double latitude = geoLocation.getDouble("lat");
                double longitude = geoLocation.getDouble("lng");
                currentLatLng = new LatLng(latitude,longitude);
                // The selection is updated right away, so a share tap during the animation already
                // returns the new place; when the animation ends, the camera-idle listener
                // overwrites it with the camera target.
                selectedLatLng = currentLatLng;

                // Same camera settings as onMapReady: zoom 15, facing north, no tilt.
                CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                cameraBuilder.target(currentLatLng);
                cameraBuilder.zoom(15);
                cameraBuilder.bearing(0);
                cameraBuilder.tilt(0);
                CameraPosition position = cameraBuilder.build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        }
        catch (JSONException ex)
        {

        }
    }

    /**
     * The first call builds a RequestQueue with its own disk cache of 1024 * 1024 * 20 =
     * 20,971,520 bytes in the app cache directory; later calls reuse it until onDestroy stops it.
     */
    private void fetchPlaceDetails(final String url)
    {
        if (requestQueue == null)
        {
            // Instantiate the cache
            DiskBasedCache cache = new DiskBasedCache(this.getCacheDir(), 1024 * 1024 * 20);

            // Set up the network to use HttpURLConnection as the HTTP client.
            BasicNetwork network = new BasicNetwork(new HurlStack());

            // Instantiate the RequestQueue with the cache and network.
            requestQueue = new RequestQueue(cache,network);
            requestQueue.start();
        }

        // Volley only sends getParams for POST or PUT, so for this GET the empty map adds nothing,
        // and every parameter travels in the url query string.
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Encoding to UTF-8 and decoding again gives back the same text for a
                            // well-formed string. If the charset were unsupported, the empty catch
                            // would leave responseBody holding the previous response, and that
                            // older body would be parsed again.
                            responseBody = new String(response.getBytes("UTF-8"), "UTF-8");
                        }
                        catch (UnsupportedEncodingException ex)
                        {

                        }
                        moveCameraToPlace(responseBody);
                    }
                },
                new Response.ErrorListener() {
                    // A request that still fails after its retries ends here with no effect, so
                    // the camera and the selection keep their previous values.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                return params;
            }
        };

        // The response is stored in the 20 MB disk cache, so picking the same place again can be
        // served from it, as the response's cache headers allow.
        stringRequest.setShouldCache(true);
        // Timeout 5000 ms, up to 2 retries, backoff multiplier 1. Volley adds timeout times
        // multiplier on each retry, so the three attempts get 5000, 10000 and 20000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,1));
        requestQueue.add(stringRequest);
    }
    /**
     * Asks for both permissions under request code 123 when either one is missing; the answer
     * arrives later in onRequestPermissionsResult. The client is obtained whatever the answer,
     * because only its location calls need the permission, and onMapReady relies on this field
     * being assigned.
     */
    protected void requestLocationAccess() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }
    /**
     * Runs before onStart, so the permission request comes after this layout and the map request
     * are in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_share);

        shareButton = findViewById(R.id.share_button);
        Toolbar topBar = findViewById(R.id.toolbar);
        setSupportActionBar(topBar);
        topBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Context.getColor(int) exists from API 23; older devices get a literal white title colour
        // instead.
        if (Build.VERSION.SDK_INT >= 23) {
            topBar.setTitleTextColor(getColor(R.color.colorPrimary));
        } else {
            topBar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Set custom Action Bar
        View barView = getLayoutInflater().inflate(R.layout.main_chat_activity_action_bar, null);
        // Reuses a chat action-bar layout and hides its image, progress bar and search icon, so
        // only the title text shows.
        ImageView actionImage = barView.findViewById(R.id.chat_activity_actionbar_image1);
        actionImage.setVisibility(View.GONE);
        TextView barText = barView.findViewById(R.id.chat_activity_actionbar_appName);
        barText.setText("Share Location");
        ProgressBar progressBar = barView.findViewById(R.id.chat_activity_action_progressBar);
        progressBar.setVisibility(View.GONE);
        ImageView searchIcon = barView.findViewById(R.id.search_chat_icon);
        searchIcon.setVisibility(View.GONE);
        getSupportActionBar().setCustomView(barView);

        // Context.getDrawable(int) exists from API 21; older devices build the same blue as a
        // ColorDrawable.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setBackgroundDrawable(getDrawable(R.color.colorBlueTheme4));
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#249EFF")));
        }

        // setStatusBarColor only takes effect when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set and
        // the translucent-status flag is cleared, so the order here is needed.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlueTheme4Dark));
        }

        Bundle extras = getIntent().getExtras();
        // With no extras, shareType stays null; the constant-first equalsIgnoreCase below then
        // returns false, and the button keeps its default look.
        if(extras != null)
        {
            shareType = extras.getString("keyLocationShareType");
        }

        createLocationRequest();

        // Fire up Google map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.search_place_map);
        // onMapReady arrives later on the main thread; map stays null until then.
        mapFragment.getMapAsync(this);

        // Fire up Google Places auto complete search
        // Initialize the SDK
        if(!Places.isInitialized())
        {
            // "dev" in appMode, in any letter case, selects api3Url, and any other mode selects
            // api2Url. The isInitialized guard means the first choice made in the process stays in
            // force for later instances.
            if(AppConstantsClass.GeneralConstants.appMode.equalsIgnoreCase("dev"))
            {
                Places.initialize(getApplicationContext(), AppConstantsClass.GeneralConstants.api3Url);
            }
            else
            {
                Places.initialize(getApplicationContext(), AppConstantsClass.GeneralConstants.api2Url);
            }
        }

        // Get the autocomplete search fragment
        AutocompleteSupportFragment autocompleteFragment =
                (AutocompleteSupportFragment) getSupportFragmentManager().findFragmentById(R.id.search_autocomplete_fragment);

        // Only ID and NAME are asked for, so the selected Place carries no coordinates;
        // onPlaceSelected fetches them with a separate details request.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME));

        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                String placeId = place.getId();
                String apiKey = AppConstantsClass.GeneralConstants.api4Url;
                // fields=geometry limits the response to the block moveCameraToPlace reads; the
                // key here is api4Url, not the key passed to Places.initialize.
                String url = "https://maps.googleapis.com/maps/api/place/details/json?placeid="+placeId+"&fields=geometry&key="+apiKey;
                fetchPlaceDetails(url);
            }

            @Override
            public void onError(@NonNull Status status) {

            }
        });

        if("LIVE".equalsIgnoreCase(shareType))
        {
            shareButton.setText("SHARE LIVE LOCATION");
            shareButton.setBackgroundColor(getResources().getColor(R.color.colorBlueTheme4));
            shareButton.setTextColor(Color.WHITE);
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedLatLng == null)
                {
                    return;
                }
                // The launching intent is reused as the result, so any extras it arrived with,
                // such as keyLocationShareType, go back to the caller together with LAT and LNG.
                Intent resultData = getIntent();
                // Coordinates are passed as text from String.valueOf; for example, latitude 1.5
                // becomes "1.5", and the receiver has to parse it back.
                resultData.putExtra("LAT",String.valueOf(selectedLatLng.latitude));
                resultData.putExtra("LNG",String.valueOf(selectedLatLng.longitude));

                // The result code is 101, not RESULT_OK, so the caller has to test for 101.
                setResult(101,resultData);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Runs every time the activity becomes visible, before super.onStart, so a permission
        // revoked in the background is asked for again.
        requestLocationAccess();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The queue exists only if a place was looked up; stopping it ends its worker threads
        // along with the activity.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    // The answer to request 123: once granted, the map is set up again (onMapReady had returned
    // early while the permission was asked), so the share button has a location to return.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, for ACCESS_FINE_LOCATION, decides whether the map is set up
        // again.
        if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.search_place_map)).getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // This asks only when both permissions are missing; requestLocationAccess asks when either
        // is. With either one granted the map continues. On the early return no camera listener is
        // registered until the permission is granted (onRequestPermissionsResult).
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 123);

            return;
        }
        // Reached when at least one of the two location permissions is granted, which the blue-dot
        // layer requires.
        map.setMyLocationEnabled(true);
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // getLastLocation can succeed with null when no fix is cached; in that case the
                // camera stays where it is and nothing is selected by this path.
                if (location != null) {
                    lastLocation = location;
                    currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    selectedLatLng = currentLatLng;
                    CameraPosition.Builder cameraBuilder = new CameraPosition.Builder();
                    cameraBuilder.target(currentLatLng);
                    cameraBuilder.zoom(15);
                    cameraBuilder.bearing(0);
                    cameraBuilder.tilt(0);
                    CameraPosition position = cameraBuilder.build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(position));

                    // The marker stays at the device position even after the user pans away; only
                    // selectedLatLng follows the camera.
                    MarkerOptions markerSetting = new MarkerOptions();
                    markerSetting.position(currentLatLng);
                    markerSetting.title("My location");
                    map.addMarker(markerSetting);
                }
            }
        });

        // Keep the selected location at the camera target
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Fires after every pan, zoom or animation end, including the animations started
                // above, so the selection always settles on the map centre.
                selectedLatLng = map.getCameraPosition().target;
            }
        });
    }

    protected void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
