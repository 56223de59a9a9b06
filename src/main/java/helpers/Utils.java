package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

import activities.MainActivity;
import kz.alser.dpm.R;

public class Utils {
    /** Whether the last SOAP call reached the 1C service. */
    public static boolean is1cOn = false;
    /** Where and why the last SOAP call failed. */
    public static String lastError = "";

    /** The form of every date the service sends and the app stores, parses and compares. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String CHANNEL_ID = "tasks";
    private static int notificationId = 0;

    public static String getDateString() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * "2024-05-01T09:30:00" becomes "01.05.2024 09:30"; text that doesn't parse comes back as it
     * is.
     */
    public static String getCuteDateFromUnfriendlyDate(Context context, String date) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new SimpleDateFormat(DATE_FORMAT).parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Posts a notification with the message about the task; a tap opens the app.
     */
    public static void notifyPush(Context context, String message, String taskNumber) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.task) + " " + taskNumber)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify(++notificationId, builder.build());
    }
}
