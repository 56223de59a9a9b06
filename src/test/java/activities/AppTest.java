/*
 * Each test starts with shared static state reset: SOAPHelper.URL points at a new SoapService on
 * its own port, the paused AsyncTask executor runs work inline, and TasksFragment.taskViewMode is
 * set back to New so one test's list choice doesn't leak into the next. Tests launch MainActivity,
 * drive it through menu items and view clicks, and every such step ends in idle() before
 * assertions. answerWithoutReturnCode swaps in a second server, and both servers are stopped after
 * each test.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import fragments.TasksFragment;
import helpers.DBOpenHelper;
import kz.alser.dpm.R;
import soap.SOAPHelper;
import stubservice.SoapService;
import sys.MainService;

/**
 * Runs the app under Robolectric against a fresh SOAP service stand-in on a free port. Requests
 * run on the calling thread; idle() then delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PHONE = "77011112233";
    protected static final String OTHER_PHONE = "77024445566";
    protected SoapService service;
    protected Context context;
    /**
     * Started only by answerWithoutReturnCode and null otherwise, which stopService checks.
     */
    private HttpServer replyWithoutReturnCode;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose the port, which port() reads back for the URL.
        service = SoapService.start(0, SoapService.DEFAULT_DATA);
        SOAPHelper.URL = "http://localhost:" + service.port() + "/DPM/ws/DPM.1cws";
        // AsyncTask work runs on the calling thread, so the HTTP call finishes inside run();
        // onPostExecute still waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The field is static and outlives each test, so it is reset here.
        TasksFragment.taskViewMode = TasksFragment.TaskViewMode.New;
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopService() {
        service.stop();
        // stop(0) closes the extra server without waiting for open exchanges.
        if (replyWithoutReturnCode != null) replyWithoutReturnCode.stop(0);
    }

    /** Points the app at a server whose replies carry only an Error naming the called method. */
    protected void answerWithoutReturnCode() throws IOException {
        replyWithoutReturnCode = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        replyWithoutReturnCode.createContext("/", exchange -> {
            // For a request with SOAPAction "urn:DPM#X" the Error reads "no code urn:DPM#X";
            // without that header getFirst gives null and it reads "no code null".
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<m:Response xmlns:m=\"urn:DPM\"><m:return><m:Error>no code " + exchange.getRequestHeaders().getFirst("SOAPAction")
                    + "</m:Error></m:return></m:Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            // The content length is the byte count of the UTF-8 reply, not its character count.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        replyWithoutReturnCode.start();
        // Replaces the URL set in startService, so every later request goes to this server instead
        // of SoapService.
        SOAPHelper.URL = "http://localhost:" + replyWithoutReturnCode.getAddress().getPort() + "/DPM/ws/DPM.1cws";
    }

    protected MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Android creates the service that MainActivity starts.
        Intent started = shadowOf(activity).getNextStartedService();
        // Fails the test unless the first started service is MainService.
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // Only create() runs, so MainService gets onCreate but no onStartCommand.
        Robolectric.buildService(MainService.class, started).create();
        idle();
        return activity;
    }

    /** Signed in as PHONE, with the server's tasks loaded into the list. */
    protected MainActivity signedInWithTasks(String phone) {
        // Stored before launch, because MainActivity picks its first fragment from IS_LOGIN in
        // onCreate.
        DBOpenHelper.writeParameter(context, DBOpenHelper.IS_LOGIN, "1");
        DBOpenHelper.writeParameter(context, DBOpenHelper.PHONE, phone);
        MainActivity activity = launch();
        // Refresh reaches the shown fragment through FragmentsFunctions, so the tasks load only if
        // the launch showed TasksFragment.
        click(activity, R.id.action_refresh);
        return activity;
    }

    protected void idle() {
        // Advances the paused main looper by 100 ms and runs what falls due in that time; work
        // posted later needs another idle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void click(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected MenuItem item(MainActivity activity, int itemId) {
        // Looks in the menu of the Toolbar with id action_bar, as displayed, so tests see titles
        // such as the counts set by updateTaskCounters.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(itemId);
    }

    protected Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    protected String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Depth-first: returns the first EditText in child order, or null if the tree has none.
     */
    protected static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    protected static EditText findEditText(Dialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    protected String selectString(String sql) {
        return DBOpenHelper.selectString(context, sql);
    }
}
