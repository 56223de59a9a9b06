/*
 * Background service that ties location, activity recognition and accelerometer readings to tasks
 * stored in a local SQLite database. onCreate builds the Play services client and registers the
 * accelerometer listener, and onStartCommand connects the client and starts one thread that sends
 * task notifications and records readings every three minutes. Once connected, the service
 * requests fused location updates and activity updates, which come back through
 * DetectedActivitiesIntentService and the local broadcast receiver. The latest readings live in
 * static fields, and accelerometer samples go into a buffer shared by the sensor callback and the
 * thread under the buffer's own lock.
 */
package sys;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import helpers.DBOpenHelper;
import helpers.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import models.Task;

public class MainService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, SensorEventListener {

    private SensorManager sensorManager;
    /**
     * Latest raw axis values, overwritten on every accelerometer event, including events the
     * one-second throttle does not buffer.
     */
    public static float x = 0f;
    public static float y = 0f;
    public static float z = 0f;
    private Sensor sensorAccelerometer;
    /**
     * Set at the end of each recording pass. It is true only when some task with Status
     * '000000002' has the current time strictly inside its start and end dates, and
     * onSensorChanged buffers samples only while it is true.
     */
    private boolean needRecordAccelerometerData = false;

    /**
     * This is static so that setLastLocation can reach it without an instance. Each new service
     * instance builds its own in onCreate, so the callbacks reach the live instance.
     */
    private static GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    private static final int REQUEST_LOCATION = 123454321;
    /**
     * Written by initLocation, onLocationChanged and setLastLocation, and read by the polling
     * thread. It stays null until a fix is known.
     */
    public static Location lastLocation;
    public static Date lastLocationChangeDateStamp;
    public static Date lastAccelerometerChangeDateStamp;
    /**
     * Replaced wholesale by the broadcast receiver each time a recognition result arrives, and
     * null until the first one.
     */
    public static ArrayList<DetectedActivity> lastDetectedActivities;
    /**
     * Samples buffered between recording passes. Every access locks on the list itself because the
     * sensor callback and the polling thread both use it.
     */
    private ArrayList<XYZ> listOfAccelerometerData;
    /**
     * Non-null once started. It keeps later start commands from starting a second loop, and
     * onDestroy interrupts it.
     */
    private Thread thread;

    /**
     * Action and extra key shared with DetectedActivitiesIntentService for the local broadcast of
     * recognition results.
     */
    public static final String BROADCAST_ACTION = "DMP.ActivityRecognition.Action";
    public static final String ACTIVITY_EXTRA = "DMP.ActivityRecognition.Extra";
    protected ActivityDetectionBroadcastReceiver mBroadcastReceiver;

    public MainService() {
    }

    @Override
    public void onCreate() {
        listOfAccelerometerData = new ArrayList<>();
        // Starting the throttle stamp at creation means the first sample is buffered no sooner
        // than one second after onCreate.
        lastAccelerometerChangeDateStamp = new Date();
        // A new client is built when none exists or when the existing one lacks this instance's
        // callbacks, for example one built by an earlier instance.
        if (googleApiClient == null || !googleApiClient.isConnectionCallbacksRegistered(this)) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(ActivityRecognition.API)
                    .addApi(LocationServices.API)
                    .build();
        }

        mBroadcastReceiver = new ActivityDetectionBroadcastReceiver();

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // This listener is unregistered in onDestroy.
        sensorManager.registerListener(this, sensorAccelerometer,SensorManager.SENSOR_DELAY_NORMAL);
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Called on every start command. The location and activity setup happens in onConnected
        // once the connection completes.
        googleApiClient.connect();

        // Only the first start command starts the polling thread, and onDestroy stops it.
        if (thread != null) return super.onStartCommand(intent, flags, startId);
        thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // stops when onDestroy interrupts it
                while (true) {
                    try {
                        // The first pass runs as soon as the thread starts. An
                        // InterruptedException from the sleep leaves both loops through the return
                        // below.
                        while (true) {
                            notifyAboutTask();
                            recordUserActivityInTask();
                            // Passes are 180 seconds apart.
                            TimeUnit.SECONDS.sleep(60*3);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        thread.start();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * For each task with Status '000000002' whose time window contains now, copies the latest
     * activities, location and buffered accelerometer samples into the UserActivity, Locations and
     * Accelerometer tables, each tagged with the task Number. It opens a new helper and database
     * on each call and closes them at the end.
     */
    private void recordUserActivityInTask() {
        boolean testTaskForRecord = false;
        DBOpenHelper dbOpenHelper = new DBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select StartDate, EndDate, Number from Tasks where Status = '000000002'", null);
        if (cursor.moveToFirst()) {
            do {
                // Stored dates must match this pattern and are read in the device's default time
                // zone. A row that fails to parse is skipped by the catch and does not count as
                // active.
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    Date taskBeginDate = simpledateformat.parse(cursor.getString(cursor.getColumnIndex("StartDate")));
                    Date taskEndDate = simpledateformat.parse(cursor.getString(cursor.getColumnIndex("EndDate")));
                    Date curDate = new Date();
                    // Both bounds are exclusive. For example, with start 10:00:00 and end
                    // 12:00:00, a pass at 11:00 records, while a pass at exactly 12:00:00 does
                    // not.
                    if (curDate.after(taskBeginDate) & (curDate.before(taskEndDate))){
                        testTaskForRecord = true;
                        /* Activity */
                        if ((lastDetectedActivities != null) && (lastDetectedActivities.size() > 0)){
                            for (DetectedActivity detectedLastActivityItem : lastDetectedActivities){
                                db.execSQL("insert into UserActivity (TimeAndDateStamp, TaskNumber,ActivityValue, ValueOfConfidence) values (?, ?, ?, ?)",
                                        new Object[]{Utils.getDateString(), cursor.getString(cursor.getColumnIndex("Number")), String.valueOf(detectedLastActivityItem.getType()), String.valueOf(detectedLastActivityItem.getConfidence())});
                            }
                        }
                        /* Location */
                        if (lastLocation != null) {

                            db.execSQL("insert into Locations (TimeAndDateStamp, TaskNumber, Latitude, Logitude) values (?, ?, ?, ?)",
                                    new Object[]{Utils.getDateString(), cursor.getString(cursor.getColumnIndex("Number")), String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude())});
                        }
                        /* Accelerometer */
                        ArrayList<XYZ> _tempListOfAccelerometerData;
                        // The buffer is copied and emptied under the lock so the sensor callback
                        // can keep adding while the inserts run. The first active task in the
                        // cursor takes all samples, and later active tasks in the same pass get
                        // none.
                        synchronized (listOfAccelerometerData) {
                            _tempListOfAccelerometerData = new ArrayList<>(listOfAccelerometerData);
                            listOfAccelerometerData.clear();
                        }

                        for (XYZ xyz : _tempListOfAccelerometerData) {
                            // Each row gets the timestamp taken when the sample was buffered, not
                            // the time of the insert.
                            db.execSQL("insert into Accelerometer (TimeAndDateStamp, TaskNumber, x, y, z) values (?, ?, " + xyz.x + ", " + xyz.y + ", " + xyz.z + ")",
                                    new Object[]{xyz.dateStamp, cursor.getString(cursor.getColumnIndex("Number"))});
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        } else {
            // With no task of this status, buffered samples are discarded. When such tasks exist
            // but none is active, the buffer is left as is.
            synchronized (listOfAccelerometerData) {
                listOfAccelerometerData.clear();
            }
        }
        // Written after the whole pass, so the sensor callback starts or stops buffering from its
        // next event on.
        needRecordAccelerometerData = testTaskForRecord;
        cursor.close();
        db.close();
    }

    /**
     * For each task of this status with a notification flag still 0, sends up to three push
     * notifications: a day before start, an hour before start and 15 minutes before end. Each flag
     * is set to 1 right after its notification, so each notification fires once per task.
     */
    private void notifyAboutTask() {
        DBOpenHelper dbOpenHelper = new DBOpenHelper(getApplicationContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select Number, StartDate, EndDate, NotifyDay, NotifyBeforeBegin, NotifyBeforeEnd from Tasks where Status = '000000002' and (NotifyDay = 0 or NotifyBeforeBegin = 0 or NotifyBeforeEnd = 0)", null);
        if (cursor.moveToFirst()) {
            do {
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try{
                    Date taskBeginDate = simpledateformat.parse(cursor.getString(cursor.getColumnIndex("StartDate")));
                    Date taskEndDate = simpledateformat.parse(cursor.getString(cursor.getColumnIndex("EndDate")));
                    Date curDate = new Date();
                    if (cursor.getInt(cursor.getColumnIndex("NotifyDay")) == 0) {
                        // The difference turns negative once the start has passed, so a late pass
                        // still notifies. For example, a start in 23 hours gives 82,800,000 ms,
                        // which is under 86,400,000 ms. Because passes are three minutes apart, a
                        // notification can come up to about three minutes after its threshold.
                        if ((taskBeginDate.getTime() - curDate.getTime()) < 24 * 60 * 60 * 1000) {
                            Utils.notifyPush(getApplicationContext(), "На завтра у Вас есть задача на распространение!", cursor.getString(cursor.getColumnIndex("Number")));

                            // The cursor's row keeps the old flag value, but the next pass's query
                            // sees the update and excludes the task once all three flags are 1.
                            db.execSQL("update Tasks set NotifyDay = 1 where Number = ?", new Object[]{cursor.getString(cursor.getColumnIndex("Number"))});
                        }
                    }

                    if (cursor.getInt(cursor.getColumnIndex("NotifyBeforeBegin")) == 0) {
                        // One hour is 3,600,000 ms, measured against StartDate.
                        if ((taskBeginDate.getTime() - curDate.getTime()) < 60 * 60 * 1000) {
                            Utils.notifyPush(getApplicationContext(), "У Вас есть задача на распространение к которой следует преступить!", cursor.getString(cursor.getColumnIndex("Number")));

                            db.execSQL("update Tasks set NotifyBeforeBegin = 1 where Number = ?", new Object[]{cursor.getString(cursor.getColumnIndex("Number"))});
                        }
                    }

                    if (cursor.getInt(cursor.getColumnIndex("NotifyBeforeEnd")) == 0) {
                        // Fifteen minutes is 900,000 ms, measured against EndDate.
                        if ((taskEndDate.getTime() - curDate.getTime()) < 15 * 60 * 1000) {
                            Utils.notifyPush(getApplicationContext(), "Истекает время исполнения задачи на распространение!", cursor.getString(cursor.getColumnIndex("Number")));

                            db.execSQL("update Tasks set NotifyBeforeEnd = 1 where Number = ?", new Object[]{cursor.getString(cursor.getColumnIndex("Number"))});
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    @Override
    public void onDestroy() {
        // The interrupt ends the loop at its next sleep, and a pass already running finishes
        // first.
        if (thread != null) thread.interrupt();
        sensorManager.unregisterListener(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Location callbacks are removed before the disconnect, because removal needs the
        // connected client.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Runs on every connect and reconnect, so location and activity requests are issued again
        // each time.
        initLocation();
        initActivityRecognition();

        // A reconnect runs this again, so the receiver is registered only once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                new IntentFilter(BROADCAST_ACTION));
    }

    private void initActivityRecognition(){
        Intent intent = new Intent( this, DetectedActivitiesIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across reconnects,
        // and the update interval is 60000 ms, or one minute.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, 60000, pendingIntent);
    }

    private void initLocation(){

        // Seeds lastLocation with the cached fix before updates begin. The result may be null.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        locationRequest = new LocationRequest();
        // Interval and fastest interval are both one minute at high accuracy.
        locationRequest.setInterval(1 * 60 * 1000);
        locationRequest.setFastestInterval(1 * 60 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without fine location permission no updates are requested, and lastLocation then comes
        // only from getLastLocation.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once after a suspension, which runs onConnected again.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        lastLocationChangeDateStamp = new Date();
    }

    /**
     * Fills the task's latitude, longitude and address from lastLocation, first falling back to
     * the client's cached fix. The address starts empty and stays empty when geocoding throws or
     * finds nothing, and the coordinates become empty strings when no location exists. It uses the
     * static client, so a service instance must have built it first.
     */
    public static void setLastLocation(Context context, Task task) {

        if (lastLocation == null) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }

        task.setAddress("");

        if (lastLocation != null) {
            task.setLatitude(String.valueOf(lastLocation.getLatitude()));
            task.setLongitude(String.valueOf(lastLocation.getLongitude()));

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = null;
            try {
                // Asks for one result. The geocoder call runs synchronously on the caller's
                // thread.
                addresses = geocoder.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if ((addresses != null) && (addresses.size() > 0)){
                // Joins the first three address lines that exist with ", ".
                for (int i = 0; i <= Math.min(2, addresses.get(0).getMaxAddressLineIndex()); i++)
                    task.setAddress(task.getAddress() + (i > 0 ? ", " : "") + addresses.get(0).getAddressLine(i));
            }
        } else {
            task.setLatitude("");
            task.setLongitude("");
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The axis values are always updated, and only buffering is throttled.
        if(sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
            x = sensorEvent.values[0];
            y = sensorEvent.values[1];
            z = sensorEvent.values[2];

            // Allows at most one buffered sample per second. The stamp moves only when a sample is
            // buffered, so while recording is off every event passes this check and then buffers
            // nothing.
            if ((new Date().getTime() - lastAccelerometerChangeDateStamp.getTime()) < 1000) {
                return;
            } else {
                if (needRecordAccelerometerData) {
                    lastAccelerometerChangeDateStamp = new Date();
                    synchronized (listOfAccelerometerData) {
                        listOfAccelerometerData.add(new XYZ(x, y, z, Utils.getDateString()));
                    }
                }
            }
        }
    }

    /**
     * One buffered accelerometer sample together with the formatted time it was taken.
     */
    class XYZ {
        public float x = 0f;
        public float y = 0f;
        public float z = 0f;
        public String dateStamp;
        public XYZ(float x, float y, float z, String dateStamp) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dateStamp = dateStamp;
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Registered in onConnected, it receives the lists rebroadcast by
     * DetectedActivitiesIntentService and stores the latest one in the static field the polling
     * thread reads.
     */
    public class ActivityDetectionBroadcastReceiver extends BroadcastReceiver {

        protected static final String TAG = "activity-detection-response-receiver";

        @Override
        public void onReceive(Context context, Intent intent) {

            ArrayList<DetectedActivity> updatedActivities =
                    intent.getParcelableArrayListExtra(ACTIVITY_EXTRA);
            // Each result replaces the previous list rather than merging with it.
            lastDetectedActivities = updatedActivities;
            for (DetectedActivity activity: updatedActivities){
                Log.d("DMP.AD.onReceive", activity.getType() + " " + activity.getConfidence());
            }
        }
    }
}
