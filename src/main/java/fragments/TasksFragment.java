/*
 * Lists the tasks in the local Tasks table whose status matches the static view mode, newest
 * DateOfDoc first, and fetches them from the server again on a swipe or a refresh call. onResume
 * sets up the swipe listener and shows the local list at once. SOAPGetTasks is given this
 * fragment, and doMethod stops the spinner and reads the table again. The mode is shared and
 * static; TaskDetailsFragment sets it to New before it switches here on Error.
 */
package fragments;

import activities.MainActivity;

import adapters.TaskListAdapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import helpers.DBOpenHelper;
import helpers.ICallBack;

import java.util.ArrayList;

import kz.alser.dpm.R;

import models.Task;

import soap.SOAPGetTasks;

public class TasksFragment extends Fragment implements ICallBack, FragmentsFunctions {
    /**
     * An instance field, unlike TaskDetailsFragment.Tag, so it is read through an instance, as
     * tasksFragment.Tag.
     */
    public final String Tag = "TasksFragment";

    public enum TaskViewMode {New, InProcess, Archive}
    /**
     * Static, so it outlives any one instance; getWhereInFromMode reads it on every load.
     */
    public static TaskViewMode taskViewMode = TaskViewMode.New;

    //region Declarations
    SwipeRefreshLayout swipeRefreshLayoutTaskList;
    private String whereFromMode;
    //endregion


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        swipeRefreshLayoutTaskList = getView().findViewById(R.id.swipeRefreshLayoutTaskList);
        swipeRefreshLayoutTaskList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reads the stored PHONE parameter on each swipe, so a changed value is used on
                // the next fetch.
                new SOAPGetTasks(getContext(), TasksFragment.this, DBOpenHelper.readParameter(getContext(), "PHONE")).run();
            }
        });

        // Shows the local rows right away without waiting for the server.
        innerRefresh();
    }

    /**
     * With mode InProcess the query becomes "... WHERE Status IN ('000000002') order by DateOfDoc
     * desc". An empty result gives an empty adapter and an empty list.
     */
    private void showTasks() {
        DBOpenHelper dbOpenHelper = new DBOpenHelper(getContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from Tasks WHERE Status IN (" + getWhereInFromMode() + ") order by DateOfDoc desc", null);
        ArrayList<Task> listOfTasks = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Task task = new Task();
                task.setNumber(cursor.getString(cursor.getColumnIndex("Number")));
                task.setDateOfDoc(cursor.getString(cursor.getColumnIndex("DateOfDoc")));
                task.setStartDate(cursor.getString(cursor.getColumnIndex("StartDate")));
                task.setEndDate(cursor.getString(cursor.getColumnIndex("EndDate")));
                task.setWhat(cursor.getString(cursor.getColumnIndex("What")));
                task.setHow(cursor.getString(cursor.getColumnIndex("How")));
                task.setCount(cursor.getString(cursor.getColumnIndex("Count")));
                task.setPrice(cursor.getString(cursor.getColumnIndex("Price")));
                task.setStatus(cursor.getString(cursor.getColumnIndex("Status")));
                task.setCity(cursor.getString(cursor.getColumnIndex("City")));
                task.setComment(cursor.getString(cursor.getColumnIndex("Comment")));
                task.setLatitude(cursor.getString(cursor.getColumnIndex("Attitude")));
                task.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
                task.setAddress(cursor.getString(cursor.getColumnIndex("Address")));

                listOfTasks.add(task);
            } while (cursor.moveToNext());
        }
        // The adapter receives the fragment itself rather than a Context.
        TaskListAdapter taskListAdapter = new TaskListAdapter(this, listOfTasks);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        RecyclerView listViewTaskList = getView().findViewById(R.id.listViewTaskDetailList);
        listViewTaskList.setLayoutManager(layoutManager);
        listViewTaskList.setAdapter(taskListAdapter);

        cursor.close();
        db.close();
    }



    /**
     * Returns a quoted, comma-separated list that is placed into the IN clause, and sets the
     * action bar title as a side effect on every load.
     */
    private String getWhereInFromMode() {
        String whereIn;
        switch (taskViewMode) {
            case New: {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.DMP_task_new));
                // 000000006 is the code that TaskDetailsFragment.cancel sets, so cancelled tasks
                // appear here again.
                whereIn = "'000000001', '000000006'";
                break;
            }
            case InProcess:{
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.DPM_task_in_work));
                // Matches the code that TaskDetailsFragment.ok sets, which is also the one that
                // shows a countdown.
                whereIn = "'000000002'";
                break;
            }
            case Archive:{
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.DPM_task_arhive));
                // Matches the code that TaskDetailsFragment.finalize sets.
                whereIn = "'000000005'";
                break;
            }
            default: {
                whereIn = "'000000001', '000000006'";
                break;
            }
        }

        return whereIn;
    }


    @Override
    public void doMethod(CallBackResult callBackResult) {
        // The result is not inspected: the spinner stops and the list reloads from the local table
        // on success and error alike. A reply that comes after the view is gone draws nothing.
        if (getView() == null) return;
        swipeRefreshLayoutTaskList.setRefreshing(false);
        showTasks();
        MainActivity.updateTaskCounters(getContext());
    }


    @Override
    public void refresh() {
        // Turns the spinner on here, since a swipe shows it by itself but this call does not;
        // doMethod turns it off.
        swipeRefreshLayoutTaskList.setRefreshing(true);
        new SOAPGetTasks(getContext(), this, DBOpenHelper.readParameter(getContext(), "PHONE")).run();
    }

    /**
     * These list-screen actions do nothing; they exist to satisfy FragmentsFunctions.
     */
    @Override
    public void ok() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public void innerRefresh() {
        showTasks();
    }

    @Override
    public void finalize() {
    }

    @Override
    public void distribute() {
    }
}
