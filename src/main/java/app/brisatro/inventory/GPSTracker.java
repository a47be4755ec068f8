/*
 * Tracks the device position and turns it into a readable address. The constructor calls
 * getLocation, which checks which providers are enabled, registers this object for GPS and/or
 * network updates, and seeds location from the last known fix. After that, onLocationChanged
 * replaces location and refreshes latitude, longitude and altitude. getGeoLocation
 * reverse-geocodes those coordinates with the platform Geocoder into one dash-separated string.
 * getAddress fills the address fields from an HTTP JSON geocoding reply on its own thread.
 * Failures are not thrown to the caller; their messages build up in error. dismiss() unregisters
 * the listener registered by getLocation.
 */
package app.brisatro.inventory;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSTracker extends Service implements LocationListener {

    private final Context context;

    /**
     * Minimum movement, in meters, that passes to requestLocationUpdates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

    /**
     * Minimum interval, in milliseconds, that passes to requestLocationUpdates; 1000 means at most
     * one update per second.
     */
    private static final long MIN_TIME_BETWEEN_UPDATES = 1000;

    protected LocationManager locationManager;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * True when at least one of the GPS or network providers is enabled; when false, getLocation
     * opens the location settings screen.
     */
    boolean canGetLocation = false;

    Location location = null;

    /**
     * The coordinates stay 0 until a fix arrives, so geocoding before any fix looks up the point
     * 0,0.
     */
    double latitude = 0;
    double longitude  = 0;
    double altitude = 0;

    /**
     * Address parts shared by getGeoLocation and getAddress; getAddress writes them from a
     * background thread.
     */
    String Address1;
    String Address2;
    String City;
    String State;
    String Country;
    String County;
    String PostalCode;

    /**
     * Newline-separated messages from every caught failure; nothing in this class clears it.
     */
    String error = "";

    public GPSTracker (Context context) {
        this.context = context;
        getLocation();
    }

    public void dismiss () {
        // Stops the updates that getLocation registered; call it only after getLocation has set
        // locationManager, which the constructor does.
        locationManager.removeUpdates(this);
    }

    private void catchError (String err) {
        // Joins messages with a newline only between entries: "" plus "a" gives "a", and then
        // adding "b" gives "a\nb".
        error += (error.length() > 0 ? "\n" : "") + err;
    }

    private void updateCoordinates () {
        // A null location leaves the previous coordinates in place rather than zeroing them.
        if (location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
        }
    }

    public void getLocation () {
        try{
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            if (locationManager != null) {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            this.canGetLocation = isGPSEnabled || isNetworkEnabled;
            // Clearing the old fix first means a later null check can tell whether any provider
            // supplied a last known location on this call.
            location = null;
            // GPS is preferred; it is both registered and asked for its last fix when it is
            // enabled.
            if (isGPSEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BETWEEN_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                if (locationManager != null) location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // The network provider is registered only when GPS gave no last known fix, so when GPS
            // has a cached fix, only GPS updates arrive.
            if (location == null) {
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BETWEEN_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    if (locationManager != null) location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            }
            updateCoordinates();
            // With both providers off, the user is sent to the system location settings; this
            // method must then be called again to register.
            if (!this.canGetLocation){
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
            }

            }
        } catch (Exception e){
            // Any exception, such as the system refusing the location calls, is only recorded in
            // error, and the fields keep their earlier values.
            catchError(e.getMessage());
        }
    }

    public String getGeoLocation () {
        String address = "";
        // This retries acquisition when there is no fix yet, but the lookup below still uses
        // whatever coordinates are currently set.
        if (location == null) getLocation();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Only the closest match is requested; an empty or null list leaves the returned
            // string empty.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                if (addresses.size() > 0){
                    Address addr = addresses.get(0);
                    // Each field is overwritten only when the new address has a value for it, so
                    // values from an earlier call or from getAddress can remain.
                    if (addr.getThoroughfare() != null) Address1 = addr.getThoroughfare();
                    // The house number follows the street with a space, for example "Main" and
                    // "12" give "Main 12"; without a street it stands alone.
                    if (addr.getSubThoroughfare() != null) Address1 = (addr.getThoroughfare() != null ? Address1 + " " : "") + addr.getSubThoroughfare();
                    if (addr.getSubLocality() != null) Address2 = addr.getSubLocality();
                    if (addr.getLocality() != null) City = addr.getLocality();
                    // When both are present, the sub-administrative area replaces the locality as
                    // City.
                    if (addr.getSubAdminArea() != null) City = addr.getSubAdminArea();
                    if (addr.getAdminArea() != null) State = addr.getAdminArea();
                    if (addr.getPostalCode() != null) PostalCode = addr.getPostalCode();
                    if (addr.getCountryName() != null) Country = addr.getCountryName();
                    StringBuilder sb = new StringBuilder();
                    // The parts are first joined with "|" so that the trailing separator can be
                    // cut off before the join mark is swapped in.
                    if (!TextUtils.isEmpty(Address1)) sb.append(Address1).append("|");
                    if (!TextUtils.isEmpty(Address2)) sb.append(Address2).append("|");
                    if (!TextUtils.isEmpty(City)) sb.append(City).append("|");
                    if (!TextUtils.isEmpty(State)) sb.append(State).append("|");
                    if (!TextUtils.isEmpty(PostalCode)) sb.append(PostalCode).append("|");
                    if (!TextUtils.isEmpty(Country)) sb.append(Country).append("|");
                    address = sb.toString();
                    if (address.endsWith("|")) address = address.substring(0, address.length() - 1);
                    // Every "|" becomes a non-breaking space, an en dash and a non-breaking space,
                    // so "Main 12|Springfield" reads as "Main 12 – Springfield".
                    address = address.replace ("|", Html.fromHtml("&nbsp;&#8211;&nbsp;").toString());
                }
            }
        } catch (IOException e) {
            catchError(e.getMessage());
        }
        return address;
    }

    private void getAddress () {
        if (location == null) getLocation();
        // The fields are cleared up front; the thread then fills them later, so callers reading
        // right after this call see empty strings.
        Address1 = "";
        Address2 = "";
        City = "";
        State = "";
        Country = "";
        County = "";
        PostalCode = "";

        new Thread(new Runnable() {
            public void run() {
                // Eight decimal places keeps about millimeter precision; the formatting follows
                // the default locale.
                String lat = String.format("%.8f", latitude);
                String lng = String.format("%.8f", longitude);

                // Locales that use a decimal comma would give 40,12345678; the URL needs
                // 40.12345678.
                lat = lat.replace(",", ".");
                lng = lng.replace(",", ".");

                String url = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng+"&sensor=false&language=" + Db.LANG;
                InputStream is;
                String json;
                try {
                    is = WS.downloadURL(url, "POST", "");
                    // A null stream leaves the cleared fields empty without recording an error.
                    if (is != null) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"), 8);
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                            }
                            json = sb.toString();
                            try {
                                JSONObject jObj = new JSONObject(json);
                                try {
                                    String status = jObj.getString("status");
                                    // Any status other than OK leaves the fields empty and records
                                    // nothing.
                                    if (status.equalsIgnoreCase("OK")) {
                                        JSONArray results = jObj.getJSONArray("results");
                                        // Only the first result is read, and its
                                        // address_components are mapped onto the fields.
                                        JSONArray address_components = results.getJSONObject(0).getJSONArray("address_components");
                                        String long_name;
                                        String types;
                                        for (int i = 0; i < address_components.length(); i++){
                                            JSONObject item = address_components.getJSONObject(i);
                                            long_name = item.getString("long_name");
                                            JSONArray jTypes = item.getJSONArray("types");
                                            // Only the first type of each component decides which
                                            // field it fills; components with other types are
                                            // skipped.
                                            types = jTypes.getString(0);
                                            if (!TextUtils.isEmpty(long_name)) {
                                                // The number is appended with a leading space, and
                                                // route is prepended later, so in either order "12"
                                                // and "Main" end up as "Main 12".
                                                if (types.equalsIgnoreCase("street_number")){
                                                    Address1 += " " + long_name;
                                                } else {
                                                    if (types.equalsIgnoreCase("route")){
                                                        Address1 = long_name + (TextUtils.isEmpty(Address1) ? "" : Address1);
                                                    } else {
                                                        if (types.equalsIgnoreCase("sublocality")){
                                                            Address2 = long_name;
                                                        } else {
                                                            if (types.equalsIgnoreCase("locality")){
                                                                City = long_name;
                                                            } else {
                                                                if (types.equalsIgnoreCase("administrative_area_level_2")){
                                                                    County = long_name;
                                                                } else {
                                                                    if (types.equalsIgnoreCase("administrative_area_level_1")){
                                                                        State = long_name;
                                                                    } else {
                                                                        if (types.equalsIgnoreCase("country")){
                                                                            Country = long_name;
                                                                        } else {
                                                                            if (types.equalsIgnoreCase("postal_code")){
                                                                                PostalCode = long_name;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ee) {
                                    catchError(ee.getMessage());
                                }
                            } catch (JSONException e) {
                                catchError(e.getMessage());
                            }
                        } catch (Exception e) {
                            catchError(e.getMessage());
                        }
                        // The stream is closed after parsing whether or not parsing succeeded,
                        // because each inner failure is caught above.
                        is.close();
                    }
                } catch (IOException e) {
                    catchError(e.getMessage());
                }
            }
        }).start();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update from either registered provider replaces the fix and refreshes the
        // coordinates.
        this.location = location;
        updateCoordinates();
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent arg0) {
        // Nothing binds to this service; it is used only through its Context constructor.
        return null;
    }
}
