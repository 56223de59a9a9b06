/*
 * Sends one task's recorded location, activity and sensor rows to a SOAP method and, on a zero
 * return code, marks the task as finished in the local Tasks table. executeInBackground builds a
 * request holding the task number and a Finalize_list element, which three helpers fill, one per
 * local table; it then calls the service and stores returnCode and error. processResult must run
 * afterwards, because it reads those two fields to choose between the success and error paths.
 * Each helper opens and closes its own database handle, so they share only the request element and
 * taskNumber.
 */
package soap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPFinalizeTask extends SOAPHelper{

    /**
     * Starts at -1, so if the response carries no ReturnCode, processResult still takes the error
     * path; only 0 counts as success.
     */
    private Integer returnCode = -1;
    private String error;
    private Context context;
    ProgressDialog dialog;
    ICallBack iCallBack;
    String taskNumber;

    public SOAPFinalizeTask(Context context, ICallBack iCallBack, ProgressDialog dialog, String taskNumber){
        this.dialog = dialog;
        this.context = context;
        this.iCallBack = iCallBack;
        this.taskNumber = taskNumber;

        methodName = "FinalizingTask";
    }

    /**
     * Adds a Coordinates element with one child per Locations row of this task, carrying its
     * timestamp, longitude and latitude as strings; with no rows an empty Coordinates element is
     * still added.
     */
    private void fillCoordinatesList(SoapObject request) {

        SoapObject Coordinates = new SoapObject(nameSpace, "Coordinates");

        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        // String.valueOf turns a null taskNumber into the text "null", which the query then
        // compares against like any other value.
        Cursor cursor = db.rawQuery("select * from Locations where TaskNumber = ?", new String[]{String.valueOf(taskNumber)});
        if (cursor.moveToFirst()) {
            do {
                // The element name is written with Unicode escapes; editing them changes the name
                // sent to the server.
                SoapObject kardionatContainer = new SoapObject(nameSpace, "\u041aardionat\u0421ontainer");
                kardionatContainer.addProperty("Date", cursor.getString(cursor.getColumnIndex("TimeAndDateStamp")));
                // Reads the column named Logitude and sends it as Longitude, so renaming either
                // side must keep this mapping.
                kardionatContainer.addProperty("Longitude", cursor.getString(cursor.getColumnIndex("Logitude")));
                kardionatContainer.addProperty("Latitude", cursor.getString(cursor.getColumnIndex("Latitude")));

                Coordinates.addSoapObject(kardionatContainer);

            } while (cursor.moveToNext());
        }
        // Cursor and database are closed before the element is attached, so the next helper opens
        // its own fresh handle.
        cursor.close();
        db.close();

        request.addSoapObject(Coordinates);

    }

    /**
     * Builds the Accelerometer element from the UserActivity table, with one container per row
     * holding its timestamp, activity value and confidence.
     */
    private void fillActivityList(SoapObject request) {

        SoapObject Accelerometer = new SoapObject(nameSpace, "Accelerometer");

        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from UserActivity where TaskNumber = ?", new String[]{String.valueOf(taskNumber)});
        if (cursor.moveToFirst()) {
            do {
                SoapObject move_items = new SoapObject(nameSpace, "Accelerometer\u0421ontainer");
                move_items.addProperty("Date", cursor.getString(cursor.getColumnIndex("TimeAndDateStamp")));
                move_items.addProperty("Accelerometer", cursor.getString(cursor.getColumnIndex("ActivityValue")));
                move_items.addProperty("\u0421onfidence", cursor.getString(cursor.getColumnIndex("ValueOfConfidence")));

                Accelerometer.addSoapObject(move_items);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        request.addSoapObject(Accelerometer);
    }

    /**
     * Builds the OrientationSensor element from the Accelerometer table, with one container per
     * row holding its timestamp and x, y and z values.
     */
    private void fillAccelerometerList(SoapObject request) {

        SoapObject OrientationSensor = new SoapObject(nameSpace, "OrientationSensor");

        DBOpenHelper dbOpenHelper = new DBOpenHelper(context);
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from Accelerometer where TaskNumber = ?", new String[]{String.valueOf(taskNumber)});
        if (cursor.moveToFirst()) {
            do {
                SoapObject OrientationSensorContainer = new SoapObject(nameSpace, "OrientationSensorContainer");
                OrientationSensorContainer.addProperty("Date", cursor.getString(cursor.getColumnIndex("TimeAndDateStamp")));
                OrientationSensorContainer.addProperty("X", cursor.getString(cursor.getColumnIndex("x")));
                OrientationSensorContainer.addProperty("Y", cursor.getString(cursor.getColumnIndex("y")));
                OrientationSensorContainer.addProperty("Z", cursor.getString(cursor.getColumnIndex("z")));

                OrientationSensor.addSoapObject(OrientationSensorContainer);

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        request.addSoapObject(OrientationSensor);
    }

    @Override
    protected void executeInBackground() {
        SoapObject request = new SoapObject(nameSpace, methodName);

        request.addProperty("Number_Tasks", taskNumber);

        SoapObject Finalize_list = new SoapObject(nameSpace, "Finalize_list");

        // The calls add Coordinates, Accelerometer and OrientationSensor in this order, which
        // becomes their child order inside Finalize_list.
        fillCoordinatesList(Finalize_list);
        fillActivityList(Finalize_list);
        fillAccelerometerList(Finalize_list);

        request.addSoapObject(Finalize_list);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        // The second argument is the ksoap2 timeout in milliseconds: 180000 is 180 seconds.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 180000);
        try {
            androidHttpTransport.debug = true;
            androidHttpTransport.call(soapAction, envelope);
            // Set only when call returns without throwing, and cleared in the catch, so it
            // reflects the latest request.
            Utils.is1cOn = true;
            SoapObject response = (SoapObject) envelope.getResponse();

            // ReturnCode arrives as text; a non-numeric value throws NumberFormatException, which
            // lands in the catch with returnCode -1.
            if (response.hasProperty("ReturnCode"))
                returnCode = Integer.valueOf(response.getProperty("ReturnCode").toString());
            if (response.hasProperty("Error"))
                error = response.getProperty("Error").toString();

        } catch (Exception exception) {
            // Network, cast and parse failures all end here: returnCode goes back to -1 and the
            // exception message becomes the alert text.
            Utils.is1cOn = false;
            Utils.lastError = "SOAPFinalizeTask.executeInBackground\n" + exception.getMessage();
            returnCode = -1;
            error = exception.getMessage();
        }
    }

    @Override
    protected void processResult() {
        // The progress dialog is dismissed on both paths, before any alert or callback.
        dialog.dismiss();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Ошибка завершения задачи");
        // Example: ReturnCode "0" updates the status, then reports Success; ReturnCode "3" or an
        // exception shows error in the alert and reports Error.
        if (returnCode == 0) {
            updateTasksStatus();
            iCallBack.doMethod(ICallBack.CallBackResult.Success);
        } else {
            alertDialog.setMessage(error);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    (dialog, which) -> {
                    });
            alertDialog.show();
            iCallBack.doMethod(ICallBack.CallBackResult.Error);
        }
    }

    /**
     * Writes the fixed status value to the Tasks row whose Number equals taskNumber; reached only
     * after the server returned 0.
     */
    private void updateTasksStatus() {
        // quotes are doubled so the task number cannot break out of the SQL literal
        DBOpenHelper.dbUpdate(context, "update Tasks set Status = '000000005' where Number = '" + String.valueOf(taskNumber).replace("'", "''") + "'");
    }
}
