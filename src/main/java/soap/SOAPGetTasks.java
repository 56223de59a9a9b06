/*
 * Fetches the task list for one phone number from a SOAP service and mirrors it into the local
 * Tasks and PlacesOfRecipient tables. executeInBackground sends FindTask and stores ReturnCode and
 * Error in fields. processSOAP then upserts every returned task and its places of receipt, and
 * sets isThereTask when at least one arrives. processResult reads those fields afterwards, so it
 * relies on executeInBackground having run first. On ReturnCode 0 with tasks it purges finished
 * old tasks and reports Success; otherwise it shows an alert and reports Error.
 */
package soap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPGetTasks extends SOAPHelper {

    /**
     * Set by processSOAP once any task element is handled; processResult uses it to tell an empty
     * success from one that delivered tasks.
     */
    Boolean isThereTask = false;

    private Context context;
    private String phone;
    /**
     * Starts at -1 so that a response lacking ReturnCode, or a failed call, lands in
     * processResult's error branch; only 0 counts as success.
     */
    private Integer returnCode = -1;
    /**
     * Text shown by processResult when returnCode is not 0; it may come from the service, from an
     * exception message, or from processSOAP's no-tasks text.
     */
    private String error;
    ICallBack iCallBack;

    public SOAPGetTasks(Context context, ICallBack iCallBack, String phone){
        this.context = context;
        this.phone = phone;
        this.iCallBack = iCallBack;
        // methodName names the request element built in executeInBackground and appears in
        // processResult's no-tasks message.
        methodName = "FindTask";
    }

    @Override
    protected void executeInBackground(){

        SoapObject request = new SoapObject(nameSpace, methodName);

        // The phone given to the constructor is the only request parameter.
        request.addProperty("FindYourPhone", phone);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);
        // The timeout is 180000 ms, so a silent server holds this call for up to three minutes
        // before the catch block runs.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 180000);

        try {
            androidHttpTransport.call(soapAction, envelope);

            // The flag goes true as soon as the call returns, even if parsing below fails later
            // and the catch resets it to false.
            Utils.is1cOn = true;
            SoapObject response = (SoapObject) envelope.getResponse();

            // ReturnCode and Error are assigned only when the response carries them. Otherwise
            // they keep their current values, and ReturnCode -1 takes the error branch.
            if (response.hasProperty("ReturnCode"))
                returnCode = Integer.valueOf(response.getProperty("ReturnCode").toString());
            if (response.hasProperty("Error"))
                error = response.getProperty("Error").toString();

            // Database writes happen here, inside the try. A cast or property exception partway
            // through is caught and turns returnCode into -1, but tasks already written stay in
            // place, since this class opens no transaction.
            processSOAP(response);


        } catch (Exception exception) {
            Utils.is1cOn = false;
            Utils.lastError = "SOAPGetTasks.executeInBackground\n" + exception.getMessage();

            // This overrides any ReturnCode already read, so a parse failure after a 0 code still
            // ends in the error branch.
            returnCode = -1;
            error = exception.getMessage();
        }
    }

    private void processSOAP(SoapObject response) {
        // Each child of FindTask_Lists is one task. Without that element no rows change and the
        // no-tasks text replaces error, although processResult only shows error when returnCode is
        // not 0.
        if (response.hasProperty("FindTask_Lists")){
            SoapObject tasksObject = (SoapObject)response.getProperty("FindTask_Lists");

            for (int i = 0; i < tasksObject.getPropertyCount(); i++){
                SoapObject task = (SoapObject)tasksObject.getProperty(i);
                // Upsert keyed by Nomer: a task whose Number is already stored is rewritten in
                // place, and a new one is inserted.
                if (existsTask(task.getProperty("Nomer").toString())) {
                    updateTaskInDB(task);
                } else {
                    insertTask2DB(task);
                }

                // Places are synced after their task, each linked to it by the task number.
                processSOAPTaskPlacesOfReceipt(task);

                isThereTask = true;
            }
        } else
            error = "Для номера " + phone + " отсутствуют задачи на распространение.";

    }


    private boolean existsTask(String nomer) {
        // Counts rows with this Number, so any count above zero means the task is already stored;
        // sqlEscapeString quotes the value for SQL.
        Integer cnt = DBOpenHelper.selectInteger(context,"select count(*) from Tasks where Number = " + DatabaseUtils.sqlEscapeString(nomer));
        return cnt > 0;
    }


    private void updateTaskInDB(SoapObject task){

        // Overwrites every task column from the response and resets the three Notify flags to 0,
        // so local notification settings do not survive a refresh. Latitude goes into the column
        // named Attitude.
        DBOpenHelper.query(context,"update Tasks set " +
                "DateOfDoc = " + DatabaseUtils.sqlEscapeString(task.getProperty("Date").toString()) + ", " +
                "StartDate = " + DatabaseUtils.sqlEscapeString(task.getProperty("StartDateDistribution").toString()) + ", " +
                "EndDate = " + DatabaseUtils.sqlEscapeString(task.getProperty("EndDateDistribution").toString()) + ", " +
                "What = " + DatabaseUtils.sqlEscapeString(task.getProperty("RangeDistribution").toString()) + ", " +
                "How = " + DatabaseUtils.sqlEscapeString(task.getProperty("Spreading").toString()) + ", " +
                "Count = " + DatabaseUtils.sqlEscapeString(task.getProperty("Amount").toString()) + ", " +
                "Price = " + DatabaseUtils.sqlEscapeString(task.getProperty("Payment").toString()) + ", " +
                "Status = " + DatabaseUtils.sqlEscapeString(task.getProperty("StatusKod").toString()) + ", " +
                "City = " + DatabaseUtils.sqlEscapeString(task.getProperty("City").toString()) + ", " +
                "Comment = " + DatabaseUtils.sqlEscapeString(task.getProperty("Comment").toString()) + ", " +
                "NotifyDay = 0, " +
                "NotifyBeforeBegin = 0, " +
                "NotifyBeforeEnd = 0, " +
                "Attitude = " + DatabaseUtils.sqlEscapeString(task.getProperty("Latitude").toString()) + ", " +
                "Longitude = " + DatabaseUtils.sqlEscapeString(task.getProperty("Longitude").toString()) + ", " +
                "Address = " + DatabaseUtils.sqlEscapeString(task.getProperty("Address").toString()) + " where " +
                "Number = " + DatabaseUtils.sqlEscapeString(task.getProperty("Nomer").toString()));
    }


    private void insertTask2DB(SoapObject task){

        // Column order must match the value order below; the three literal zeros fill NotifyDay,
        // NotifyBeforeBegin and NotifyBeforeEnd.
        DBOpenHelper.query(context,"insert into Tasks (Number, DateOfDoc, StartDate, EndDate, What, How," +
                " Count, Price, Status, City, Comment, NotifyDay, NotifyBeforeBegin, NotifyBeforeEnd, Attitude," +
                " Longitude, Address) values (" +
                DatabaseUtils.sqlEscapeString(task.getProperty("Nomer").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Date").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("StartDateDistribution").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("EndDateDistribution").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("RangeDistribution").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Spreading").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Amount").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Payment").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("StatusKod").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("City").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Comment").toString()) + ", 0, 0, 0, " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Latitude").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Longitude").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(task.getProperty("Address").toString()) + ")");
    }

    private void processSOAPTaskPlacesOfReceipt(SoapObject task) {

        String taskNumber = task.getProperty("Nomer").toString();
        SoapObject tasksPlaceOfReceiptObject = (SoapObject) task.getProperty("FindTask_Table");

        // Each child of FindTask_Table is one place of receipt belonging to this task.
        for (int i = 0; i < tasksPlaceOfReceiptObject.getPropertyCount(); i++) {
            SoapObject placeOfRecipient = (SoapObject) tasksPlaceOfReceiptObject.getProperty(i);
            // Places are keyed by UniqueIndifikator, which is stored in the DocNumber column; the
            // task number is written alongside to link the place to its task.
            if (existsTaskPlaceOfReceipt(placeOfRecipient.getProperty("UniqueIndifikator").toString())) {
                updateTaskPlaceOfReceiptInDB(placeOfRecipient, taskNumber);
            } else {
                insertTaskPlaceOfReceipt2DB(placeOfRecipient, taskNumber);
            }
        }

    }

    private boolean existsTaskPlaceOfReceipt(String uniqueIndifikator) {
        Integer cnt = DBOpenHelper.selectInteger(context,"select count(*) from PlacesOfRecipient where " +
                "DocNumber = " + DatabaseUtils.sqlEscapeString(uniqueIndifikator));
        return cnt > 0;
    }

    private void updateTaskPlaceOfReceiptInDB(SoapObject taskPlaceOfReceipt, String taskNumber){
        // Rewrites every column, including the task link, so a place listed under a different task
        // in the response is relinked to it.
        DBOpenHelper.query(context, "update PlacesOfRecipient set " +
                "DocNumber = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("UniqueIndifikator").toString()) + ", " +
                "PlacesOfRecipientTaskNumber = " + DatabaseUtils.sqlEscapeString(taskNumber) + ", " +
                "DateOfDoc = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Date").toString()) + ", " +
                "WhatReceipt = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Nomenclature").toString()) + ", " +
                "Count = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Amount").toString()) + ", " +
                "ReceivedCount = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("ReceivedMaterials").toString()) + ", " +
                "Stock = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Stock").toString()) + ", " +
                "Address = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Address").toString()) + ", " +
                "Longitude = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Longitude").toString()) + ", " +
                "Attitude = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Latitude").toString()) + " where " +
                "DocNumber = " + DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("UniqueIndifikator").toString()));

    }

    private void insertTaskPlaceOfReceipt2DB(SoapObject taskPlaceOfReceipt, String taskNumber) {
        // Longitude precedes Attitude in this column list, and the values follow that same order.
        DBOpenHelper.query(context, "insert into PlacesOfRecipient " +
                "(DocNumber, PlacesOfRecipientTaskNumber, DateOfDoc, WhatReceipt, Count, ReceivedCount, " +
                "Stock, Address, Longitude, Attitude) values (" +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("UniqueIndifikator").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskNumber) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Date").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Nomenclature").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Amount").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("ReceivedMaterials").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Stock").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Address").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Longitude").toString()) + ", " +
                DatabaseUtils.sqlEscapeString(taskPlaceOfReceipt.getProperty("Latitude").toString()) + ")");
    }

    @Override
    protected void processResult() {

        // The alert is built up front but shown only on the failure paths; the success path
        // returns before using it.
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Ошибка загрузки списка задач");

        // Worked cases: code 0 with tasks leads to cleanup and Success; code 0 with none leads to
        // a message naming the method and phone; any other code, including the initial -1, shows
        // the stored error text.
        if (returnCode == 0  ) {
            if (isThereTask){
                // Cleanup runs only after a successful fetch, so old rows are not purged when the
                // service could not be reached.
                clearOldTask();
                iCallBack.doMethod(ICallBack.CallBackResult.Success);
                return;
            } else {
                alert.setMessage("Метод " + methodName + " не вернул ни одной задачи для номера " + phone);
            }
        } else {
            alert.setMessage(error);
        }
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        alert.show();
        // Error is reported right after show(), without waiting for the OK button.
        iCallBack.doMethod(ICallBack.CallBackResult.Error);
    }


    private void clearOldTask(){
        // Opens its own writable connection for the select, while the deletes go through
        // DBOpenHelper.dbUpdate.
        DBOpenHelper dbHelper = new DBOpenHelper(context);

        //открываем подключение
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Picks tasks with either of two Status codes whose EndDate sorts before today's date
        // string. The comparison is textual, so it depends on both values sharing one sortable
        // format.
        String sql = "select * from Tasks where " +
                "(Status = '000000001' or Status = '000000006') "+
                "and EndDate < '" + Utils.getDateString() + "'";
        Cursor dataCursor = db.rawQuery(sql,null);

        if (dataCursor.moveToFirst()){
            do {
                // Each matching task is deleted together with its places of receipt, which are
                // found through PlacesOfRecipientTaskNumber.
                DBOpenHelper.dbUpdate(context,"delete from Tasks where Number = " +
                        DatabaseUtils.sqlEscapeString(dataCursor.getString(dataCursor.getColumnIndex("Number"))));

                DBOpenHelper.dbUpdate(context,"delete from PlacesOfRecipient where PlacesOfRecipientTaskNumber = " +
                        DatabaseUtils.sqlEscapeString(dataCursor.getString(dataCursor.getColumnIndex("Number"))));

            } while(dataCursor.moveToNext());
        }

        // The cursor and the connection stay open while the deletes run and are closed only after
        // the loop.
        dataCursor.close();
        db.close();

    }

}
