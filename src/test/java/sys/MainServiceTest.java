/*
 * Runs MainService's polling pass for a signed-in phone and checks what it stores and notifies.
 * The pass records location, detected-activity and accelerometer rows for the in-work task whose
 * time has come, and reminds of tasks in work. Finishing a task then sends those samples to the
 * server. Play services never connect under Robolectric, so the test registers the service's
 * receiver itself and feeds a location, an activity result and a sensor event directly. The pass
 * runs on its own thread, so waitFor polls the database. A second test checks how a geocoded
 * address fills a Task.
 */
package sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import activities.AppTest;
import activities.MainActivity;
import helpers.DBOpenHelper;
import models.Task;
import soap.SOAPFinalizeTask;

public class MainServiceTest extends AppTest {

    /** Waits for the service's polling thread to finish a pass. */
    private void waitFor(String sql, String expected) throws InterruptedException {
        // Tries up to 200 times, 50 ms apart (about ten seconds), and then asserts, so a timeout
        // fails showing the last value read.
        for (int i = 0; i < 200 && !expected.equals(selectString(sql)); i++)
            Thread.sleep(50);
        assertEquals(expected, selectString(sql));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void serviceRemindsOnceAndRecordsTheRunningTask() throws Exception {
        MainActivity activity = signedInWithTasks(PHONE);
        // Signing in first asks for the fine location permission.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Setting the end 600000 ms (ten minutes) from now, in the format the tables store, puts
        // 000000102 inside its working time.
        String inTenMinutes = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + 600000));
        DBOpenHelper.query(context, "update Tasks set EndDate = '" + inTenMinutes + "' where Number = '000000102'");
        // 000000104 is in work too, but starts in 30 minutes: it is reminded of, not recorded.
        DBOpenHelper.query(context, "update Tasks set Status = '000000002' where Number = '000000104'");

        ServiceController<MainService> controller = Robolectric.buildService(MainService.class,
                new Intent(context, MainService.class)).create();
        MainService mainService = controller.get();
        // Google Play services' part: onConnected never comes here, so the run registers the
        // receiver as it does, and plays the location and activity sources.
        LocalBroadcastManager.getInstance(mainService).registerReceiver(mainService.mBroadcastReceiver,
                new IntentFilter(MainService.BROADCAST_ACTION));
        // Calling the listener directly gives the service the location 43.25, 76.95, which the
        // pass writes to Locations.
        mainService.onLocationChanged(location());
        Intent result = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new ArrayList<>(Collections.singletonList(
                        new DetectedActivity(DetectedActivity.ON_FOOT, 80))), 1000, 1000));
        // The intent service handles the result as Play services would deliver it: ON_FOOT at
        // confidence 80. The pass later records that as ActivityValue for 000000102.
        Robolectric.buildIntentService(DetectedActivitiesIntentService.class, result).create().handleIntent();
        idle();
        // A pass that found the running task turned sampling on; the next pass writes the sample.
        Field sampling = MainService.class.getDeclaredField("needRecordAccelerometerData");
        // The flag is private, so reflection sets it on this instance.
        sampling.setAccessible(true);
        sampling.set(mainService, true);
        // The timestamp is static and shared by every MainService instance, so it is reset here.
        MainService.lastAccelerometerChangeDateStamp = new Date(0);
        mainService.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{1f, 2f, 3f}).build());

        // The first start command runs the pass. 000000102 gets one accelerometer row with z 3.0,
        // one location row and one ON_FOOT row; 000000104 gets none.
        controller.startCommand(0, 1);
        waitFor("select count(*) from Accelerometer where TaskNumber = '000000102' and z = '3.0'", "1");
        assertEquals("1", selectString("select count(*) from Locations where TaskNumber = '000000102'"));
        assertEquals("43.25", selectString("select Latitude from Locations"));
        assertEquals("1", selectString("select count(*) from UserActivity where TaskNumber = '000000102' and ActivityValue = '" + DetectedActivity.ON_FOOT + "'"));
        assertEquals("0", selectString("select count(*) from Locations where TaskNumber = '000000104'"));
        // One pass gives five notifications, each of which opens MainActivity. The three flags
        // read 111 for 000000102, while 000000104 has no NotifyBeforeEnd.
        assertEquals(5, notifications().size());
        assertEquals(MainActivity.class.getName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("111", selectString("select NotifyDay || NotifyBeforeBegin || NotifyBeforeEnd from Tasks where Number = '000000102'"));
        assertEquals("110", selectString("select NotifyDay || NotifyBeforeBegin || NotifyBeforeEnd from Tasks where Number = '000000104'"));

        // A second start command starts no second pass; destroy stops the sensor and the receiver.
        controller.startCommand(0, 2);
        // Half a second is left for any second pass to write, and the location count must stay at
        // one.
        Thread.sleep(500);
        assertEquals("1", selectString("select count(*) from Locations where TaskNumber = '000000102'"));
        controller.destroy();
        assertFalse(shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).hasListener(mainService));
        // assertSame compares object identity, so the broadcast after destroy must leave the
        // static list untouched, not merely equal.
        ArrayList<DetectedActivity> detected = MainService.lastDetectedActivities;
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent(MainService.BROADCAST_ACTION).putParcelableArrayListExtra(
                MainService.ACTIVITY_EXTRA, new ArrayList<>(Collections.singletonList(new DetectedActivity(DetectedActivity.STILL, 90)))));
        assertSame(detected, MainService.lastDetectedActivities);

        // A new service records again; no reminder comes twice.
        ServiceController<MainService> again = Robolectric.buildService(MainService.class,
                new Intent(context, MainService.class)).create().startCommand(0, 1);
        // The new instance writes a second location row. The notification count stays at five
        // because the flags are kept per task in Tasks.
        waitFor("select count(*) from Locations where TaskNumber = '000000102'", "2");
        assertEquals(5, notifications().size());
        again.destroy();

        // Finishing now sends the recorded samples, and the server counts two coordinate rows, two
        // accelerometer rows and one orientation row.
        new SOAPFinalizeTask(activity, callBackResult -> { }, new ProgressDialog(activity), "000000102").run();
        idle();
        assertEquals("{Coordinates=2, Accelerometer=2, OrientationSensor=1}", service.task("000000102").samples.toString());
    }

    /**
     * The same fixed coordinates serve both tests.
     */
    private static Location location() {
        Location location = new Location("fused");
        location.setLatitude(43.25);
        location.setLongitude(76.95);
        return location;
    }

    /** A geocoder that finds one address of one line, as many do. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "пр. Абая, 10");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void taskAddressHasOnlyTheLinesFound() {
        // setLastLocation reads the static lastLocation, so it is set first. The task gets the
        // latitude as the text 43.25 and exactly the one address line found.
        MainService.lastLocation = location();
        Task task = new Task();
        MainService.setLastLocation(context, task);
        assertEquals("43.25", task.getLatitude());
        assertEquals("пр. Абая, 10", task.getAddress());
    }
}
