/*
 * Started service that posts a notification, which opens the login activity, whenever the device
 * moves far enough from the last notified position. At creation it subscribes to every enabled
 * provider, and onStartCommand supplies a distance in kilometres, where 0 turns checks off. Each
 * fix is passed to a background HandlerThread. There it is compared with a point stored as floats
 * in shared preferences. The stored point is rewritten only after a notification, so notifications
 * start once a point already exists under those keys.
 */
package com.jalnovan.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.jalnovan.android.R;
import com.jalnovan.android.S00_01_LoginActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class CheckOutNotificationService extends Service implements LocationListener {

    /**
     * Read as an int and compared in kilometres, because the handler multiplies it by 1000 against
     * metres.
     */
    public static final String EXTRA_KEY_NOTIFICATION_INTERVAL
            = "com.jalnovan.android.service.CheckOutNotificationService.NOTIFICATION_INTERVAL";
    private static final int MESSAGE_LOCATION_UPDATE = 1;

    private Looper serviceLooper;
    private ServiceHandler serviceHander;
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private int notificationInterval;

    @Override
    public void onCreate() {
        // getLooper blocks until the started thread has its looper, so the handler below gets a
        // live one.
        HandlerThread thread = new HandlerThread("CheckOutNotificationThread",
                android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        serviceLooper = thread.getLooper();
        serviceHander = new ServiceHandler(serviceLooper, this);

        initNotificationManager();
        // The handler exists before updates are requested, so the first fix can be posted at once.
        initLocationManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0; START_REDELIVER_INTENT hands the last intent back on restart so
        // the interval is restored.
        notificationInterval = intent.getIntExtra(EXTRA_KEY_NOTIFICATION_INTERVAL, 0);
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        try {
            // Quitting the looper ends the thread and drops any fixes not yet handled.
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            // No action
        }
        serviceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // With interval 0, fixes are dropped here and never reach the handler.
        if (notificationInterval == 0) {
            return;
        }
        Message message = Message.obtain();
        message.what = MESSAGE_LOCATION_UPDATE;
        message.obj = location;
        serviceHander.sendMessage(message);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Do nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Do nothing
    }

    private void initLocationManager() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Providers are checked once at creation; enabling one later registers nothing, since
        // onProviderEnabled does nothing.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            criteria.setSpeedRequired(false);

            // Only enabled providers are returned, and each is registered, so with GPS and network
            // both on, both feed fixes that are checked one by one.
            List<String> provider = locationManager.getProviders(criteria, true);
            if (provider != null && provider.size() != 0) {
                int timeInterval
                        = getResources().getInteger(R.integer.location_scls_interval_miliseconds);
                int distanceInterval = getResources().getInteger(R.integer.location_scls_interval_meter);
                for (String p : provider) {
                    try {
                        // Without location permission the exception is swallowed per provider and
                        // the service simply gets no fixes.
                        locationManager.requestLocationUpdates(p, timeInterval, distanceInterval, this);
                    } catch (SecurityException e) {
                        // No action
                    }
                }
            }
        }
    }

    private void initNotificationManager() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Same channel id as the builder below; recreating an existing channel with the same
        // values does nothing.
        notificationManager.createNotificationChannel(new NotificationChannel("NC_CheckOutNotificationService", getText(R.string.notification_check_out_title), NotificationManager.IMPORTANCE_DEFAULT));

        Intent intent = new Intent(this, S00_01_LoginActivity.class);
        // Tapping opens the login screen in a fresh task, clearing whatever task held the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        notificationBuilder = new NotificationCompat.Builder(this, "NC_CheckOutNotificationService");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setTicker(getText(R.string.notification_check_out_text));
        notificationBuilder.setContentTitle(getText(R.string.notification_check_out_title));
        notificationBuilder.setContentText(getText(R.string.notification_check_out_text));
        // Set once here, so every later notification shows the service's start time.
        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(pendingIntent);
    }

    private Location getLastNotificationLocation() {
        SharedPreferences sharedPref = getSharedPreferences(
                "com.jalnovan.android.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        Location lastLocation = new Location("");
        // Floats keep about 7 digits: near latitude 35 one step is about 4e-6 degrees, roughly 0.4
        // m.
        lastLocation.setLatitude(sharedPref.getFloat("SPKEY_CHECK_OUT_NOTIFICATION_LAT", 0));
        lastLocation.setLongitude(sharedPref.getFloat("SPKEY_CHECK_OUT_NOTIFICATION_LNG", 0));
        // 0,0 means nothing stored, so a real point at exactly 0,0 counts as absent too.
        if (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0) {
            return null;
        }

        return lastLocation;
    }

    private void setLastNotificationLocation(Location location) {
        // Null and 0,0 fixes are skipped so they never overwrite the stored point.
        if (location == null || (location.getLatitude() == 0 && location.getLongitude() == 0)) {
            return;
        }

        SharedPreferences sharedPref = getSharedPreferences(
                "com.jalnovan.android.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat("SPKEY_CHECK_OUT_NOTIFICATION_LAT", (float) location.getLatitude());
        editor.putFloat("SPKEY_CHECK_OUT_NOTIFICATION_LNG", (float) location.getLongitude());
        // apply updates memory at once, so the next handler read sees the new point.
        editor.apply();
    }

    /**
     * Holds the service weakly; each ref.get() is used unchecked, so messages rely on the service
     * being alive.
     */
    private static class ServiceHandler extends Handler {

        WeakReference<CheckOutNotificationService> ref;

        public ServiceHandler(Looper looper, CheckOutNotificationService services) {
            super(looper);
            ref = new WeakReference<>(services);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_LOCATION_UPDATE) {
                Location lastNotificationLocation = ref.get().getLastNotificationLocation();
                if (lastNotificationLocation == null ||
                        (lastNotificationLocation.getLatitude() == 0 && lastNotificationLocation.getLongitude() == 0)) {
                    return;
                }
                Location updateLocation = (Location) msg.obj;
                if (updateLocation == null ||
                        (updateLocation.getLatitude() == 0 && updateLocation.getLongitude() == 0)) {
                    return;
                }
                // With interval 3 the limit is 3000 m: a fix 3200 m away notifies and becomes the
                // new reference, while one 2900 m away does nothing.
                if (updateLocation.distanceTo(lastNotificationLocation) >
                        ref.get().notificationInterval * 1000) {
                    // Id 0 is reused, so each notification replaces the previous one.
                    ref.get().notificationManager.notify(0, ref.get().notificationBuilder.build());
                    ref.get().setLastNotificationLocation(updateLocation);
                }
            }
        }
    }
}
