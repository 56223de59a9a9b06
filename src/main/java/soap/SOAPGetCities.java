/*
 * Fetches the city list from a SOAP method with an empty request and replaces the local Cities
 * table with it. executeInBackground stores returnCode and error and calls processSOAP, which
 * deletes all rows, reinserts one per city and sets isThereInfo once a row is written.
 * processResult then reports Success only when the return code is 0 and isThereInfo is true.
 */
package soap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPGetCities extends SOAPHelper {

    private Integer returnCode = -1;
    private String error;
    private Context context;
    ProgressDialog dialog;
    ICallBack iCallBack;
    /**
     * Stays false unless processSOAP inserts a row, so a zero return code with an empty or absent
     * list still ends on the error path.
     */
    Boolean isThereInfo = false;

    public SOAPGetCities(Context context, ICallBack iCallBack, ProgressDialog dialog){
        this.dialog = dialog;
        this.context = context;
        this.iCallBack = iCallBack;
        methodName = "SendCity";
    }

    @Override
    protected void executeInBackground() {
        SoapObject request = new SoapObject(nameSpace, methodName);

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
            // Runs inside the try, so a failed cast or lookup while parsing is handled by the
            // catch like a network failure, with returnCode -1.
            processSOAP(response);

        } catch (Exception exception) {
            Utils.is1cOn = false;
            Utils.lastError = "SOAPGetCities.executeInBackground\n" + exception.getMessage();
            returnCode = -1;
            error = exception.getMessage();
        }
    }

    private void processSOAP(SoapObject response){
        if (!response.hasProperty("City_List"))
            error = "Ошибка. Сервер не вернул список городов. Обратитесь в службу поддержки.";
        else {
            // The table is emptied before any insert, so an empty list, or parsing that stops
            // partway, leaves Cities empty or partly filled.
            DBOpenHelper.query(context, "delete from Cities");

            SoapObject cityList = (SoapObject) response.getProperty("City_List");

            for (int i = 0; i < cityList.getPropertyCount(); i++) {
                // Each child is cast to SoapObject; its escaped code property and City are
                // inserted as text.
                SoapObject city = (SoapObject) cityList.getProperty(i);

                // quotes are doubled so server values cannot break out of the SQL literals
                DBOpenHelper.query(context, "insert into Cities (ID, City) values " +
                        "('" + city.getProperty("\u0421ode").toString().replace("'", "''") + "', " +
                        "'" + city.getProperty("City").toString().replace("'", "''") + "')");
                isThereInfo = true;
            }
        }
    }

    @Override
    protected void processResult() {
        dialog.dismiss();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Ошибка получения списка городов");

        // Example: ReturnCode 0 with three cities gives Success; ReturnCode 0 without City_List
        // shows the "did not return" message rather than the error text set in processSOAP;
        // ReturnCode -1 shows error.
        if (returnCode == 0) {
            if (isThereInfo)
                iCallBack.doMethod(ICallBack.CallBackResult.Success);
            else {
                alertDialog.setMessage("Метод " + methodName +
                        " не вернул список городов для регистрации.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        (dialog, which) -> {
                        });
                alertDialog.show();
                iCallBack.doMethod(ICallBack.CallBackResult.Error);
            }
        } else {
            alertDialog.setMessage(error);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    (dialog, which) -> {
                    });
            alertDialog.show();
            iCallBack.doMethod(ICallBack.CallBackResult.Error);
        }
    }
}
