/*
 * Asks a SOAP method whether a phone number is registered, then saves the server's check code and
 * the registration fields as local parameters. The constructor resets IS_LOGIN to "0".
 * executeInBackground sends the phone, stores returnCode, error and CHECK_CODE, then calls
 * processSOAP. processSOAP copies each field present in CheckRegistration_Table under its own
 * parameter key and sets isThereRegisterInfo. processResult reads these fields afterwards, always
 * shows an alert and calls the callback only on success.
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

public class SOAPGetInfoByPhoneNumber extends SOAPHelper{

    private Integer returnCode = -1;
    private String error;
    private Context context;
    ProgressDialog dialog;
    ICallBack iCallBack;
    private String phone;
    /**
     * True only once processSOAP finds CheckRegistration_List, which separates a zero return code
     * with data from one without.
     */
    Boolean isThereRegisterInfo = false;

    public SOAPGetInfoByPhoneNumber(Context context, ICallBack iCallBack, ProgressDialog dialog, String phone){
        this.dialog = dialog;
        this.context = context;
        this.phone = phone;
        this.iCallBack = iCallBack;
        methodName = "CheckRegistration";
        // Written at construction, before any request, so the flag reads "0" from the start of the
        // check even if the call fails.
        DBOpenHelper.writeParameter(context, "IS_LOGIN", "0");

    }

    @Override
    protected void executeInBackground() {
        SoapObject request = new SoapObject(nameSpace, methodName);

        request.addProperty("Phone", phone);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;

        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 180000);
        try {
            androidHttpTransport.call(soapAction, envelope);
            Utils.is1cOn = true;
            SoapObject response = (SoapObject) envelope.getResponse();

            if (response.hasProperty("ReturnCode"))
                returnCode = Integer.valueOf(response.getProperty("ReturnCode").toString());
            if (response.hasProperty("Error"))
                error = response.getProperty("Error").toString();
            // CHECK_CODE is saved before processSOAP runs, so it is stored even when no
            // registration list comes back.
            if (response.hasProperty("CheckCode"))
                DBOpenHelper.writeParameter(context, "CHECK_CODE", response.getProperty("CheckCode").toString());
            processSOAP(response);

        } catch (Exception exception) {
            Utils.is1cOn = false;
            Utils.lastError = "SOAPGetInfoByPhoneNumber.executeInBackground\n" + exception.getMessage();
            returnCode = -1;
            error = exception.getMessage();
        }
    }

    private void processSOAP(SoapObject response){
        // Without a list, error gets a message naming the phone, but processResult shows it only
        // for a non-zero returnCode; with 0 the "did not return" message appears instead.
        if (!response.hasProperty("CheckRegistration_List"))
            error = "Для номера " + phone + " отсутствуют регистрационные данные на сервере.";
        else {
            DBOpenHelper.writeParameter(context, "IS_LOGIN", "0");

            SoapObject CheckRegistration_List = (SoapObject) response.getProperty("CheckRegistration_List");
            // The table is read by name from inside the list; if the value is not a SoapObject,
            // the cast throws and the catch sets returnCode to -1.
            SoapObject CheckRegistration_Table = (SoapObject) CheckRegistration_List.getProperty("CheckRegistration_Table");
            // Each field is written only when present, so a field missing from the response leaves
            // its parameter's earlier value in place.
            if (CheckRegistration_Table.hasProperty("Phone"))
                DBOpenHelper.writeParameter(context, "PHONE", CheckRegistration_Table.getProperty("Phone").toString());
            if (CheckRegistration_Table.hasProperty("LastName"))
                DBOpenHelper.writeParameter(context, "LAST_NAME", CheckRegistration_Table.getProperty("LastName").toString());
            if (CheckRegistration_Table.hasProperty("FirstName"))
                DBOpenHelper.writeParameter(context, "FIRST_NAME", CheckRegistration_Table.getProperty("FirstName").toString());
            if (CheckRegistration_Table.hasProperty("MiddleName"))
                DBOpenHelper.writeParameter(context, "MIDDLE_NAME", CheckRegistration_Table.getProperty("MiddleName").toString());
            if (CheckRegistration_Table.hasProperty("CityName"))
                DBOpenHelper.writeParameter(context, "CITY", CheckRegistration_Table.getProperty("CityName").toString());
            if (CheckRegistration_Table.hasProperty("Address"))
                DBOpenHelper.writeParameter(context, "ADDRESS", CheckRegistration_Table.getProperty("Address").toString());
            // The property name contains a Unicode escape and must stay exactly as written to
            // match the response.
            if (CheckRegistration_Table.hasProperty("\u0421ardAccount"))
                DBOpenHelper.writeParameter(context, "CARD_ACCOUNT", CheckRegistration_Table.getProperty("\u0421ardAccount").toString());
            if (CheckRegistration_Table.hasProperty("BIK"))
                DBOpenHelper.writeParameter(context, "BIK", CheckRegistration_Table.getProperty("BIK").toString());
            if (CheckRegistration_Table.hasProperty("IIN"))
                DBOpenHelper.writeParameter(context, "IIN", CheckRegistration_Table.getProperty("IIN").toString());
            if (CheckRegistration_Table.hasProperty("Checked"))
                DBOpenHelper.writeParameter(context, "CHECKED", CheckRegistration_Table.getProperty("Checked").toString());

            isThereRegisterInfo = true;
        }
    }

    @Override
    protected void processResult() {
        dialog.dismiss();

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Ошибка получения кода подтверждения");

        // Example: ReturnCode 0 with data swaps the title, names the phone and reports Success;
        // ReturnCode 0 without data, or any other code, shows an error alert and makes no
        // callback.
        if (returnCode == 0) {
            if (!isThereRegisterInfo)
                alertDialog.setMessage("Метод " + methodName +
                        " не вернул зарегистрированного номера " + phone);
            else {
                alertDialog.setTitle("Отправка кода завершена");
                alertDialog.setMessage("На телефон с номером " + phone +
                        " отправлен код подтверждения, Вам необходимо ввести его в поле \"Проверочный код\""
                );
                iCallBack.doMethod(ICallBack.CallBackResult.Success);
            }
        } else
            alertDialog.setMessage(error);
        // Reached on all three paths; the OK button only closes the alert.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialog, which) -> {
        });
        alertDialog.show();
    }
}
