/*
 * Keeps a readable region for the device in MyApplication.address. startLocating picks an enabled
 * provider, GPS before network, checks location permission, seeds the address from the last known
 * fix and then registers a listener that reverse-geocodes each update. reverseGeocode turns a
 * Location into "adminArea,locality". All state is static, so at most one listener registered
 * through this class is active.
 */
package com.tellarix.qbxs.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.tellarix.qbxs.MyApplication;

import java.io.IOException;
import java.util.List;

public class LocationHelper {

    public static LocationManager locationManager;
    private static String provider;
    private static LocationListener locationListener;
    public static Location lastLocation;
    public static double latitude;
    public static double longitude;

    public LocationHelper() {

    }

    public static void startLocating(Context context){
        // A later call replaces the listener of the one before.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        // The listener updates only address; latitude, longitude and lastLocation change only in
        // the last-known-location step below.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                String address = reverseGeocode(location,context);
                MyApplication.address = address;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providerList = locationManager.getProviders(true);
        // Only providers enabled right now count, and GPS wins when both are on.
        if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            // 当没有可用的位置提供器时，弹出Toast提示用户
            Toast.makeText(context, "请检查网络或GPS是否打开",
                    Toast.LENGTH_LONG).show();
            // Returns before registering, so the listener just built is never attached and address
            // keeps its previous value.
            return;
        }

        // Before Android M permissions are granted at install, so this runtime check applies only
        // from M on; either fine or coarse permission is enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // May be null when the provider has no cached fix, in which case address waits for the
        // first update.
        lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
            String address = "纬度为：" + lastLocation.getLatitude() + ",经度为："
                    + lastLocation.getLongitude();
            longitude = lastLocation.getLongitude();
            latitude = lastLocation.getLatitude();
            address = reverseGeocode(lastLocation,context);
            MyApplication.address = address;
        }

        // Asks for updates about every 2000 ms, and only after a move of at least 100 metres.
        locationManager.requestLocationUpdates(provider, 2000, 100, locationListener);
    }

    /**
     * Returns "" for a null location or when the geocoder finds no address; otherwise the first
     * match's admin area and locality joined by a comma, so admin area Hubei and locality Wuhan
     * give "Hubei,Wuhan". A missing part shows as the text null.
     */
    public static String reverseGeocode(Location location, Context context) {
        if (null == location) {
            return "";
        }
        Geocoder g = new Geocoder(context);
        String descAddress = "";
        try {
            List<Address> lstAddress = g.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (lstAddress.size() > 0) {
                Address adr = lstAddress.get(0);
                descAddress = adr.getAdminArea() + "," + adr.getLocality();
            }
        } catch (IOException e) {
            // A geocoder I/O failure shows a toast and still returns the empty string.
            Toast.makeText(context, "报错", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return descAddress;
    }

}
