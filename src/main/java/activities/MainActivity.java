/*
 * Decides at start whether the task list or the sign-in form fills flContainer, starts
 * MainService, and asks for fine location. Every screen change goes through showFragment, which
 * empties the back stack before replacing the container, so menu navigation leaves no earlier
 * screen to return to. The options menu is kept in the menu field. Its signed-in group is shown
 * only when isLogin holds, and its three list items carry counts of stored tasks by status. List,
 * profile and sign-out items are handled here; the rest go to the shown fragment if it implements
 * FragmentsFunctions.
 */
package activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Collections;

import fragments.FragmentsFunctions;
import fragments.LoginFragment;
import fragments.RegisterFragment;
import fragments.TasksFragment;
import helpers.DBOpenHelper;
import kz.alser.dpm.R;
import sys.MainService;

/**
 * The launcher: the sign-in screen until the user is signed in, then the task lists. Its options
 * menu acts on the fragment shown in flContainer.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that tags the location permission request made in onCreate.
     */
    private static final int REQUEST_LOCATION = 1;
    /**
     * Set in onCreateOptionsMenu and null before that, in which case updateTaskCounters does
     * nothing.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // itself, and adding another here would replace it.
        if (savedInstanceState == null)
            showFragment(isLogin(this) ? new TasksFragment() : new LoginFragment());

        // Runs on every onCreate, including recreation; starting a service that is already running
        // just delivers the start to it again.
        startService(new Intent(this, MainService.class));
        // MainService asks for location updates only with this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    /**
     * True only when the IS_LOGIN parameter is exactly "1"; a missing (null) value or any other
     * text counts as signed out.
     */
    public static boolean isLogin(Context context) {
        return "1".equals(DBOpenHelper.readParameter(context, DBOpenHelper.IS_LOGIN));
    }

    public void showFragment(Fragment fragment) {
        // Popping inclusively drops every entry, such as a details screen that TaskListAdapter
        // pushed, so Back afterwards leaves the activity.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        // The signed-in group follows the stored flag each time the menu is built; LoginFragment
        // calls invalidateOptionsMenu on resume, which rebuilds it through here.
        menu.setGroupVisible(R.id.group_signed_in, isLogin(this));
        updateTaskCounters(this);
        return true;
    }

    /**
     * Puts the number of tasks of each list on its menu item.
     */
    public static void updateTaskCounters(Context context) {
        // The context must be this activity; the early return covers a menu not yet built.
        MainActivity activity = (MainActivity) context;
        if (activity == null || activity.menu == null) return;
        // The new list counts two codes, those Task.getStatusByCode names new and canceled; each
        // other list counts one.
        setCounter(activity, R.id.action_tasks_new, R.string.DMP_task_new, "000000001", "000000006");
        setCounter(activity, R.id.action_tasks_in_work, R.string.DPM_task_in_work, "000000002");
        setCounter(activity, R.id.action_tasks_archive, R.string.DPM_task_arhive, "000000005");
    }

    private static void setCounter(MainActivity activity, int itemId, int titleId, String... statuses) {
        SQLiteDatabase db = new DBOpenHelper(activity).getReadableDatabase();
        // One "?" per status binds the codes as arguments: two statuses give "<status column> in
        // (?, ?)". Each call opens and closes its own database handle.
        long count = DatabaseUtils.queryNumEntries(db, DBOpenHelper.TABLE_TASKS, DBOpenHelper.TABLE_TASKS_STATUS
                + " in (" + TextUtils.join(", ", Collections.nCopies(statuses.length, "?")) + ")", statuses);
        db.close();
        // With three matching rows the item reads "<title> (3)".
        activity.menu.findItem(itemId).setTitle(activity.getString(titleId) + " (" + count + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_tasks_new: return showTasks(TasksFragment.TaskViewMode.New);
            case R.id.action_tasks_in_work: return showTasks(TasksFragment.TaskViewMode.InProcess);
            case R.id.action_tasks_archive: return showTasks(TasksFragment.TaskViewMode.Archive);
            case R.id.action_profile:
                showFragment(RegisterFragment.newInstance(true));
                return true;
            case R.id.action_logout:
                DBOpenHelper.clearData(this);
                showFragment(new LoginFragment());
                return true;
        }
        // Items not handled above go to the fragment in flContainer if it implements
        // FragmentsFunctions; otherwise, or for an id none of them matches, the default handling
        // runs.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flContainer);
        if (fragment instanceof FragmentsFunctions) {
            FragmentsFunctions functions = (FragmentsFunctions) fragment;
            switch (item.getItemId()) {
                case R.id.action_ok: functions.ok(); return true;
                case R.id.action_cancel: functions.cancel(); return true;
                case R.id.action_finish: functions.finalize(); return true;
                case R.id.action_distribute: functions.distribute(); return true;
                case R.id.action_refresh: functions.refresh(); return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean showTasks(TasksFragment.TaskViewMode taskViewMode) {
        // TasksFragment.taskViewMode is static and shared, so it is set before the new
        // TasksFragment is created and stays set after this call.
        TasksFragment.taskViewMode = taskViewMode;
        showFragment(new TasksFragment());
        return true;
    }
}
