/*
 * Signs in by phone in two steps. Get code shows a progress dialog and sends the typed phone
 * through SOAPGetInfoByPhoneNumber, and on Success the callback moves focus to the code field.
 * Sign in compares the typed code with the stored CHECK_CODE parameter; on a match it writes
 * IS_LOGIN as "1" and shows the task list. newInstance pre-fills the phone, which RegisterFragment
 * uses after a registration.
 */
package fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import activities.MainActivity;
import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;
import kz.alser.dpm.R;
import soap.SOAPGetInfoByPhoneNumber;

/**
 * Sign-in by phone: the service sends a code to the phone, and the code typed here signs the user
 * in.
 */
public class LoginFragment extends Fragment implements ICallBack {
    /**
     * Argument key for the phone that newInstance passes and onCreateView copies into the phone
     * field.
     */
    private static final String PHONE = "Phone";

    EditText editTextPhone;
    EditText editTextCheckCode;

    public static LoginFragment newInstance(String phone) {
        Bundle args = new Bundle();
        args.putString(PHONE, phone);
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(args);
        return loginFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        editTextPhone = view.findViewById(R.id.editTextPhone);
        editTextCheckCode = view.findViewById(R.id.editTextCheckCode);
        // A fragment created without newInstance, as MainActivity does, has no arguments, so the
        // field starts empty.
        if (getArguments() != null)
            editTextPhone.setText(getArguments().getString(PHONE));

        view.findViewById(R.id.buttonGetCode).setOnClickListener(v -> {
            // The dialog can't be cancelled by the user; it is handed to the request along with
            // this fragment as the callback.
            ProgressDialog progressDialog = ProgressDialog.show(getContext(), getString(R.string.checking_phone), getString(R.string.please_wait), true, false);
            new SOAPGetInfoByPhoneNumber(getContext(), this, progressDialog, editTextPhone.getText().toString()).run();
        });
        view.findViewById(R.id.buttonLogin).setOnClickListener(v -> login());
        view.findViewById(R.id.buttonRegister).setOnClickListener(v ->
                ((MainActivity) getActivity()).showFragment(RegisterFragment.newInstance(false)));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.sign_in);
        // Rebuilds MainActivity's menu so its signed-in group follows the current IS_LOGIN value,
        // for example after sign-out.
        getActivity().invalidateOptionsMenu();
    }

    private void login() {
        String code = editTextCheckCode.getText().toString();
        if (Utils.isNullOrEmpty(code)) {
            Toast.makeText(getContext(), R.string.enter_check_code, Toast.LENGTH_LONG).show();
        } else if (!code.equals(DBOpenHelper.readParameter(getContext(), DBOpenHelper.CHECK_CODE))) {
            Toast.makeText(getContext(), R.string.wrong_check_code, Toast.LENGTH_LONG).show();
        } else {
            // MainActivity.isLogin reads this "1" on later starts, so the user stays signed in.
            DBOpenHelper.writeParameter(getContext(), DBOpenHelper.IS_LOGIN, "1");
            ((MainActivity) getActivity()).showFragment(new TasksFragment());
        }
    }

    @Override
    public void doMethod(CallBackResult result) {
        // Only Success is acted on; any other result leaves the form as it is.
        if (result == CallBackResult.Success)
            editTextCheckCode.requestFocus();
    }
}
