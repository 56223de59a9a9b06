/*
 * Edits nine profile fields, with the city picked from a spinner. When doUpdate is set, the fields
 * are pre-filled from stored parameters. On view creation it starts SOAPGetCities behind a
 * progress dialog, and its Success callback fills the spinner from the Cities table and selects
 * the stored city. Send first writes every field as its DBOpenHelper parameter, then starts
 * SOAPRegister. A GoNext result returns to the task list after an update, or to the sign-in form
 * with the phone filled in after a registration. One doMethod serves both requests and tells them
 * apart only by result.
 */
package fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import activities.MainActivity;
import helpers.DBOpenHelper;
import helpers.ICallBack;
import kz.alser.dpm.R;
import soap.SOAPGetCities;
import soap.SOAPRegister;

/**
 * Registration of a new user, or, with doUpdate, the signed-in user's profile. The fields are
 * written as the parameters SOAPRegister sends.
 */
public class RegisterFragment extends Fragment implements ICallBack {
    /**
     * Argument key for doUpdate. Bundle.getBoolean gives false if the key is absent.
     */
    private static final String UPDATE = "Update";

    EditText editTextLastName;
    EditText editTextFirstName;
    EditText editTextMiddleName;
    EditText editTextPhone;
    Spinner spinnerCity;
    EditText editTextAddress;
    EditText editTextCardAccount;
    EditText editTextBik;
    EditText editTextIin;
    /**
     * False for a registration and true for a profile edit. It must be set before any field()
     * call, because field() reads it.
     */
    private boolean doUpdate;

    public static RegisterFragment newInstance(boolean doUpdate) {
        Bundle args = new Bundle();
        args.putBoolean(UPDATE, doUpdate);
        RegisterFragment registerFragment = new RegisterFragment();
        registerFragment.setArguments(args);
        return registerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);
        // Must run before the field() calls below. It dereferences getArguments directly, so
        // create this fragment through newInstance.
        doUpdate = getArguments().getBoolean(UPDATE);
        editTextLastName = field(view, R.id.editTextLastName, DBOpenHelper.LAST_NAME);
        editTextFirstName = field(view, R.id.editTextFirstName, DBOpenHelper.FIRST_NAME);
        editTextMiddleName = field(view, R.id.editTextMiddleName, DBOpenHelper.MIDDLE_NAME);
        editTextPhone = field(view, R.id.editTextPhone, DBOpenHelper.PHONE);
        // The spinner has no items until SOAPGetCities reports Success; a send before then stores
        // an empty city.
        spinnerCity = view.findViewById(R.id.spinnerCity);
        editTextAddress = field(view, R.id.editTextAddress, DBOpenHelper.ADDRESS);
        editTextCardAccount = field(view, R.id.editTextCardAccount, DBOpenHelper.CARD_ACCOUNT);
        editTextBik = field(view, R.id.editTextBik, DBOpenHelper.BIK);
        editTextIin = field(view, R.id.editTextIin, DBOpenHelper.IIN);
        view.findViewById(R.id.buttonSend).setOnClickListener(v -> send());

        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.loading_cities), getString(R.string.please_wait), true, false);
        // The cities are requested on every view creation, and the result comes back through
        // doMethod.
        new SOAPGetCities(getContext(), this, progressDialog).run();
        return view;
    }

    /** The field, filled from its parameter when the profile is edited. */
    private EditText field(View view, int id, String parameterName) {
        EditText editText = view.findViewById(id);
        // For an update each field shows its stored value; a null value leaves the field empty.
        if (doUpdate)
            editText.setText(DBOpenHelper.readParameter(getContext(), parameterName));
        return editText;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(doUpdate ? R.string.action_profile : R.string.register);
    }

    private void showCities() {
        ArrayList<String> cities = new ArrayList<>();
        SQLiteDatabase db = new DBOpenHelper(getContext()).getWritableDatabase();
        // Reads every City row in table order into the list the spinner will show.
        Cursor cursor = db.rawQuery("select City from Cities", null);
        while (cursor.moveToNext())
            cities.add(cursor.getString(0));
        cursor.close();
        db.close();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, cities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCity.setAdapter(adapter);
        // indexOf gives -1 when the stored city is null or not in the list, and max turns that
        // into 0, the first city; a stored city at index 3 selects 3.
        spinnerCity.setSelection(Math.max(0, cities.indexOf(DBOpenHelper.readParameter(getContext(), DBOpenHelper.CITY))));
    }

    private void send() {
        Context context = getContext();
        // All fields are stored before SOAPRegister starts, because the request sends these stored
        // parameters; they stay stored whatever the request's result.
        DBOpenHelper.writeParameter(context, DBOpenHelper.LAST_NAME, editTextLastName.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.FIRST_NAME, editTextFirstName.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.MIDDLE_NAME, editTextMiddleName.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.PHONE, editTextPhone.getText().toString());
        // With nothing selected, for example while the spinner is still empty, the empty string is
        // stored rather than null.
        DBOpenHelper.writeParameter(context, DBOpenHelper.CITY, spinnerCity.getSelectedItem() == null ? "" : spinnerCity.getSelectedItem().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.ADDRESS, editTextAddress.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.CARD_ACCOUNT, editTextCardAccount.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.BIK, editTextBik.getText().toString());
        DBOpenHelper.writeParameter(context, DBOpenHelper.IIN, editTextIin.getText().toString());

        ProgressDialog progressDialog = ProgressDialog.show(context, getString(R.string.sending_profile), getString(R.string.please_wait), true, false);
        new SOAPRegister(context, this, progressDialog, doUpdate).run();
    }

    @Override
    public void doMethod(CallBackResult result) {
        // Success reloads the city spinner from the database; GoNext leaves the form; any other
        // result keeps the form shown.
        if (result == CallBackResult.Success) {
            showCities();
        } else if (result == CallBackResult.GoNext) {
            if (doUpdate) {
                Toast.makeText(getContext(), R.string.profile_saved, Toast.LENGTH_LONG).show();
                ((MainActivity) getActivity()).showFragment(new TasksFragment());
            } else {
                ((MainActivity) getActivity()).showFragment(LoginFragment.newInstance(editTextPhone.getText().toString()));
            }
        }
    }
}
