/*
 * Receives activity recognition results delivered through a PendingIntent, logs each probable
 * activity's type and confidence, and rebroadcasts the list locally under
 * MainService.BROADCAST_ACTION with the list in MainService.ACTIVITY_EXTRA. MainService's receiver
 * picks the list up and stores it.
 */
package sys;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

public class DetectedActivitiesIntentService extends IntentService {

	protected static final String TAG = "DPM.DetectedActivities";
	
	
	public DetectedActivitiesIntentService() {
		
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        Intent localIntent = new Intent(MainService.BROADCAST_ACTION);

        // The list is cast to ArrayList so it can be attached to the local intent as an extra.
        ArrayList<DetectedActivity> detectedActivities = (ArrayList) result.getProbableActivities();

        Log.i(TAG, "activities detected");
		for (DetectedActivity da: detectedActivities)
		{
			Log.i(TAG, da.getType() + " " + da.getConfidence() + "%");
		}

        localIntent.putExtra(MainService.ACTIVITY_EXTRA, detectedActivities);
        // The broadcast stays inside the app through LocalBroadcastManager and reaches only
        // receivers registered there, such as the one in MainService.
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
	}
}
