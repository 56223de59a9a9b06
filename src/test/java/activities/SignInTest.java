/*
 * Drives sign-in, registration, profile editing and sign-out through MainActivity's own views and
 * menu, then checks three things: the fragment shown, the values DBOpenHelper stores and the user
 * records that SoapService holds. Sign-in takes two steps, requestCode then typeCodeAndSignIn, and
 * a code can only be typed after the request has stored one under CHECK_CODE. fillRegistration
 * fills and sends the register form and leaves each test to judge the outcome. Every test starts
 * from launch().
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import fragments.LoginFragment;
import fragments.RegisterFragment;
import fragments.TasksFragment;
import helpers.DBOpenHelper;
import kz.alser.dpm.R;

public class SignInTest extends AppTest {

    /**
     * Types the phone and presses get-code. The tests then take the code from
     * DBOpenHelper.CHECK_CODE, not from any message on screen.
     */
    private void requestCode(MainActivity activity, String phone) {
        ((EditText) activity.findViewById(R.id.editTextPhone)).setText(phone);
        click(activity.findViewById(R.id.buttonGetCode));
    }

    /**
     * As the tests show, typing the value read from CHECK_CODE signs in, and any other value,
     * empty included, is refused with a toast.
     */
    private void typeCodeAndSignIn(MainActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.editTextCheckCode)).setText(code);
        click(activity.findViewById(R.id.buttonLogin));
    }

    @Test
    public void registeredPhoneSignsInWithTheSentCode() {
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof LoginFragment);
        // The new-tasks menu item stays hidden while signed out, and the end of this test checks
        // that it turns visible.
        assertFalse(item(activity, R.id.action_tasks_new).isVisible());

        requestCode(activity, PHONE);
        assertTrue(latestAlertMessage().contains("Проверочный код"));
        assertEquals("Иванов", DBOpenHelper.readParameter(context, DBOpenHelper.LAST_NAME));
        String code = DBOpenHelper.readParameter(context, DBOpenHelper.CHECK_CODE);
        // Only the length is fixed at four characters, so the later steps reuse whatever value was
        // stored.
        assertEquals(4, code.length());

        typeCodeAndSignIn(activity, code);
        // IS_LOGIN holds the text "1" once signed in; after refused codes it stays "0", as the
        // next test checks.
        assertEquals("1", DBOpenHelper.readParameter(context, DBOpenHelper.IS_LOGIN));
        assertTrue(shown(activity) instanceof TasksFragment);
        assertTrue(item(activity, R.id.action_tasks_new).isVisible());
    }

    @Test
    public void emptyOrWrongCodeIsRefused() {
        MainActivity activity = launch();
        requestCode(activity, PHONE);
        String code = DBOpenHelper.readParameter(context, DBOpenHelper.CHECK_CODE);

        typeCodeAndSignIn(activity, "");
        assertEquals(context.getString(R.string.enter_check_code), ShadowToast.getTextOfLatestToast());
        // Chooses a code certain to differ from the stored one: a stored 0000 gives 1111, and any
        // other stored code gives 0000.
        typeCodeAndSignIn(activity, code.equals("0000") ? "1111" : "0000");
        assertEquals(context.getString(R.string.wrong_check_code), ShadowToast.getTextOfLatestToast());
        assertEquals("0", DBOpenHelper.readParameter(context, DBOpenHelper.IS_LOGIN));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void unknownPhoneGetsNoCode() {
        MainActivity activity = launch();
        requestCode(activity, "70000000000");
        assertTrue(latestAlertMessage().contains("не вернул зарегистрированного номера"));
        // With no registered number returned, no code is stored at all, so CHECK_CODE reads null
        // rather than empty.
        assertNull(DBOpenHelper.readParameter(context, DBOpenHelper.CHECK_CODE));
    }

    /**
     * Opens registration from a fresh launch and sends the form with the given phone. The city
     * spinner must hold three entries, and index 1 is picked, which newUserRegistersAndSignsIn
     * expects the server to store as Астана.
     */
    private MainActivity fillRegistration(String phone) {
        MainActivity activity = launch();
        click(activity.findViewById(R.id.buttonRegister));
        assertTrue(shown(activity) instanceof RegisterFragment);
        Spinner spinnerCity = activity.findViewById(R.id.spinnerCity);
        assertEquals(3, spinnerCity.getCount());
        spinnerCity.setSelection(1);
        ((EditText) activity.findViewById(R.id.editTextLastName)).setText("Сидоров");
        ((EditText) activity.findViewById(R.id.editTextFirstName)).setText("Пётр");
        ((EditText) activity.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.editTextIin)).setText("880303300789");
        click(activity.findViewById(R.id.buttonSend));
        return activity;
    }

    @Test
    public void newUserRegistersAndSignsIn() {
        MainActivity activity = fillRegistration("77059998877");
        assertEquals("Астана", service.user("77059998877").get("CityName"));
        assertEquals("Сидоров", service.user("77059998877").get("LastName"));
        assertTrue(shown(activity) instanceof LoginFragment);
        // Registration returns to the login screen with the new phone already typed, so pressing
        // get-code alone requests a code for it.
        assertEquals("77059998877", ((EditText) activity.findViewById(R.id.editTextPhone)).getText().toString());

        click(activity.findViewById(R.id.buttonGetCode));
        typeCodeAndSignIn(activity, DBOpenHelper.readParameter(context, DBOpenHelper.CHECK_CODE));
        assertTrue(shown(activity) instanceof TasksFragment);
    }

    @Test
    public void registeredPhoneCannotRegisterAgain() {
        // PHONE is already registered, so the send is refused, the register screen stays and the
        // server keeps its existing last name.
        MainActivity activity = fillRegistration(PHONE);
        assertTrue(latestAlertMessage().contains("уже зарегистрирован"));
        assertTrue(shown(activity) instanceof RegisterFragment);
        assertEquals("Иванов", service.user(PHONE).get("LastName"));
    }

    @Test
    public void replyWithoutReturnCodeIsAnError() throws Exception {
        MainActivity activity = launch();
        // From here on, replies carry no return code, and each request reports its own error. The
        // registration send shows exactly the message naming urn:DPM#UserRegistration and stays on
        // the form.
        answerWithoutReturnCode();

        requestCode(activity, PHONE);
        assertTrue(latestAlertMessage().contains("отсутствуют регистрационные данные"));
        // Registration still opens, but its city-list request fails in the same way.
        click(activity.findViewById(R.id.buttonRegister));
        assertTrue(latestAlertMessage().contains("не вернул список городов"));
        click(activity.findViewById(R.id.buttonSend));
        assertEquals("no code \"urn:DPM#UserRegistration\"", latestAlertMessage());
        assertTrue(shown(activity) instanceof RegisterFragment);
    }

    @Test
    public void signedInUserEditsProfile() {
        MainActivity activity = launch();
        requestCode(activity, PHONE);
        typeCodeAndSignIn(activity, DBOpenHelper.readParameter(context, DBOpenHelper.CHECK_CODE));

        // The profile screen is filled from the server record of PHONE: the address and the
        // selected city come back as stored.
        click(activity, R.id.action_profile);
        EditText address = (EditText) activity.findViewById(R.id.editTextAddress);
        assertEquals("ул. Абая, 10", address.getText().toString());
        assertEquals("Алматы", ((Spinner) activity.findViewById(R.id.spinnerCity)).getSelectedItem());
        address.setText("ул. Достык, 1");
        // Sending writes the edited address to the server, keeps the unchanged city and returns to
        // the task list.
        click(activity.findViewById(R.id.buttonSend));

        assertEquals("ул. Достык, 1", service.user(PHONE).get("Address"));
        assertEquals("Алматы", service.user(PHONE).get("CityName"));
        assertTrue(shown(activity) instanceof TasksFragment);
    }

    @Test
    public void signOutEmptiesTablesAndShowsSignIn() {
        // After signedInWithTasks, the Tasks table holds four rows.
        MainActivity activity = signedInWithTasks(PHONE);
        assertEquals("4", selectString("select count(*) from Tasks"));

        // Sign-out empties both Tasks and Settings, shows the login screen and hides the tasks
        // menu item again.
        click(activity, R.id.action_logout);
        assertEquals("0", selectString("select count(*) from Tasks"));
        assertEquals("0", selectString("select count(*) from Settings"));
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(item(activity, R.id.action_tasks_new).isVisible());
    }
}
