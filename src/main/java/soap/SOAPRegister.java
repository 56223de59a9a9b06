/*
 * Sends the user's stored registration profile to the SOAP service and reports the outcome.
 * addParam2Request reads each profile value from stored parameters and builds the UserRegistration
 * request. executeInBackground sends it and keeps ReturnCode and Error in fields. processResult,
 * which relies on those fields, dismisses the caller's progress dialog and either calls back
 * GoNext or shows an alert with the error.
 */
package soap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SOAPRegister extends SOAPHelper {

    ProgressDialog dialog;
    private Context context;
    /**
     * Stays -1 unless the response carries ReturnCode, so a missing code is treated as a failure.
     */
    private Integer returnCode = -1;
    private String error;
    ICallBack iCallBack;
    /**
     * Chooses the Update flag sent with the request; as a Boolean it must be non-null when it is
     * unboxed in addParam2Request.
     */
    Boolean doUpdate;

    public SOAPRegister(Context context, ICallBack iCallBack, ProgressDialog dialog, Boolean doUpdate){
        this.dialog = dialog;
        this.context = context;
        this.iCallBack = iCallBack;
        this.doUpdate = doUpdate;
        methodName = "UserRegistration";
    }

    @Override
    protected void executeInBackground(){
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(addParam2Request());
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 180000);

        try {
            // With debug on, the ksoap2 transport keeps dumps of the raw request and response.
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
            Utils.lastError = "SOAPRegister.executeInBackground\n" + e.getMessage();

            returnCode = -1;
            error = e.getMessage();
        }
    }

    private SoapObject addParam2Request(){
        SoapObject request = new SoapObject(nameSpace, methodName);

        // Every profile field comes from the local parameter store under the keys shown; nothing
        // is read from the UI here.
        request.addProperty("LastName", DBOpenHelper.readParameter(context,"LAST_NAME"));
        request.addProperty("FirstName", DBOpenHelper.readParameter(context, "FIRST_NAME"));
        request.addProperty("MiddleName", DBOpenHelper.readParameter(context, "MIDDLE_NAME"));
        request.addProperty("Phone", DBOpenHelper.readParameter(context, "PHONE"));
        request.addProperty("City", DBOpenHelper.readParameter(context, "CITY"));
        request.addProperty("Address", DBOpenHelper.readParameter(context, "ADDRESS"));
        request.addProperty("\u0421ardAccount", DBOpenHelper.readParameter(context, "CARD_ACCOUNT"));
        request.addProperty("BIK", DBOpenHelper.readParameter(context, "BIK"));
        request.addProperty("IIN", DBOpenHelper.readParameter(context, "IIN"));
        // The flag is sent as the text 1 or 0, not as a boolean.
        if (doUpdate){
            request.addProperty("Update", "1");
        } else {
            request.addProperty("Update", "0");
        }
        return request;
    }

    @Override
    protected void processResult() {

        // The progress dialog passed in is dismissed first, whatever the outcome.
        dialog.dismiss();
        AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle("Ошибка регистрации");

        if (returnCode == 0) {
            // On success only the callback runs, and the alert goes unused.
            iCallBack.doMethod(ICallBack.CallBackResult.GoNext);
        } else {
            // On failure no callback is made, so the caller learns nothing beyond what the alert
            // shows.
            alert.setMessage(error);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        }
    }
}
