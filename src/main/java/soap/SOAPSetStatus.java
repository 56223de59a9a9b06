/*
 * Reports the statuses of a list of tasks to the SOAP service and, once they are accepted, writes
 * the same statuses to the local Tasks table. fillStatusesList packs one In_list entry per task
 * into a Tasks_List element. executeInBackground sends the AcceptedStatus request and keeps
 * ReturnCode and Error. processResult then dismisses the progress dialog and either updates
 * statuses and reports Success, or shows an alert and reports Error.
 */
package soap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import java.util.ArrayList;

import models.Task;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPSetStatus extends SOAPHelper {

    Boolean isThereInfo = false;

    ProgressDialog dialog;
    private Context context;
    private Integer returnCode = -1;
    private String error;
    ICallBack iCallBack;
    ArrayList<Task> tasksList;
    /**
     * Sent unchanged as Value in every list item.
     */
    String value;

    public SOAPSetStatus(Context context, ICallBack iCallBack, ProgressDialog dialog, ArrayList<Task> tasksList, String value){
        this.dialog = dialog;
        this.context = context;
        this.iCallBack = iCallBack;
        this.tasksList = tasksList;
        this.value = value;
        methodName = "AcceptedStatus";
    }

    private void fillStatusesList(SoapObject request){
        // An empty tasksList still sends a Tasks_List element, just with no items.
        SoapObject inList = new SoapObject(nameSpace, "Tasks_List");

        for (Task task : tasksList){
            SoapObject inListItem = new SoapObject(nameSpace, "In_list");
            inListItem.addProperty("NumberTasks",task.getNumber());
            inListItem.addProperty("Date",task.getDateOfDoc());
            // The phone is read from stored parameters once per item, so every item carries the
            // same phone.
            inListItem.addProperty("Phone", DBOpenHelper.readParameter(context,"PHONE"));
            inListItem.addProperty("Status", task.getStatus());
            inListItem.addProperty("Longitude", task.getLongitude());
            inListItem.addProperty("Latitude", task.getLatitude());
            inListItem.addProperty("Address", task.getAddress());
            inListItem.addProperty("Value", this.value);
            inList.addSoapObject(inListItem);
        }

        request.addSoapObject(inList);
    }


    @Override
    protected void executeInBackground(){
        SoapObject request = new SoapObject(nameSpace, methodName);

        fillStatusesList(request);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 180000);

        try {
            androidHttpTransport.debug = true;
            androidHttpTransport.call(soapAction, envelope);

            Utils.is1cOn = true;
            SoapObject response = (SoapObject) envelope.getResponse();

            if (response.hasProperty("ReturnCode"))
                returnCode = Integer.valueOf(response.getProperty("ReturnCode").toString());
            if (response.hasProperty("Error"))
                 error = response.getProperty("Error").toString();

        } catch (Exception e) {
            Utils.is1cOn = false;
            Utils.lastError = "SOAPSetStatus.executeInBackground\n" + e.getMessage();

            returnCode = -1;
            error = e.getMessage();
        }

    }

    @Override
    protected void processResult() {

        dialog.dismiss();
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Ошибка получения Отправки статуса(ов)");

        if (returnCode == 0) {
            // Local statuses change only after the server accepted them, so a failed send leaves
            // the database as it was.
            updateTasksStatuses();
            iCallBack.doMethod(ICallBack.CallBackResult.Success);
        } else {

            // ReturnCode -9 also deletes the local row of the first task in the list, by its
            // number, before the error is shown; the other tasks are left alone.
            if (returnCode == -9){
                if (!tasksList.isEmpty())
                    DBOpenHelper.query(context, "delete from Tasks where Number = " + DatabaseUtils.sqlEscapeString(String.valueOf(tasksList.get(0).getNumber())));
            }

            alert.setMessage(error);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
            // Error is reported right after show(), not when OK is pressed.
            iCallBack.doMethod(ICallBack.CallBackResult.Error);
        }

    }

    private void updateTasksStatuses(){
        for (Task task : tasksList){
            // Writes back each task's own status, the same value sent in fillStatusesList;
            // String.valueOf turns the getter results into text before escaping.
            DBOpenHelper.dbUpdate(context, "update Tasks set Status = " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(task.getStatus())) + " where Number = " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(task.getNumber())));
        }

    }

}
