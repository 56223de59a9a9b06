/*
 * Shows one task from the local Tasks table, its PlacesOfRecipient rows and a countdown to its end
 * date, and sends status changes for that task to the server. onResume binds the views, reads the
 * task number from the fragment arguments and calls innerRefresh, which fills the shared task
 * field, then the recipient list, then the countdown from that same field. ok, cancel, finalize
 * and distribute set a status code on task and start a SOAP call with this fragment passed in;
 * doMethod reloads on Success or returns to the task list on Error. The options menu shows actions
 * by the loaded status.
 */
package fragments;

import activities.MainActivity;

import adapters.PlacesOfRecipientListAdapter;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import helpers.DBOpenHelper;
import helpers.ICallBack;
import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kz.alser.dpm.R;

import models.PlaceOfRecipient;
import models.Task;

import soap.SOAPFinalizeTask;
import soap.SOAPSetStatus;

import sys.MainService;

/**
 * Implements the shared screen actions of FragmentsFunctions together with ICallBack, whose
 * doMethod handles the Success and Error results.
 */
public class TaskDetailsFragment extends Fragment implements FragmentsFunctions, ICallBack {
    public static final String Tag = "TaskDetailsFragment";


    //region Declarations
    TasksFragment tasksFragment;
    TextView textViewTaskDetailStatus;
    TextView textViewTaskDetailInfo;
    TextView textViewTaskDetailWhatHow;
    TextView textViewTaskDetailCountPrice;
    TextView textViewTaskDetailAddress;
    TextView textViewTaskDetailPeriod;
    ImageView imageViewPlaceOfDistribution;
    LinearLayout linearLayoutChronometer;
    TextView textViewChronometer;
    /**
     * Kept so that onPause and the next showChronometer can cancel the running countdown; it is
     * null until the first countdown starts.
     */
    CountDownTimer countDownTimer;

    /**
     * Task number taken from the "Number" argument; it is the key for both table queries and the
     * value sent by finalize.
     */
    private String taskID;
    /**
     * One Task object for the screen, filled in place by showTask and changed by the action
     * methods. Because it is final, the map click listener and the one-element lists built in ok,
     * cancel and send2Server all use this same object. If no row is found, it keeps its earlier
     * values.
     */
    final Task task = new Task();
    //endregion

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu is not called, so the OK, Finish and Cancel items
        // would not follow the task status.
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_detail, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().invalidateOptionsMenu();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("DPM");

        // Created once and reused, and it must exist before getTaskID runs, because getTaskID and
        // the Error branch of doMethod both switch to it.
        if (tasksFragment == null) tasksFragment = new TasksFragment();

        // Must run before innerRefresh, since showTask writes into these views; getView() is set
        // by the time onResume runs.
        initComponents();

        taskID = getTaskID();
        // When the number is empty, getTaskID has already queued the switch to the task list, so
        // nothing is loaded and the map click stays unset.
        if (!Utils.isNullOrEmpty(taskID)) {
            innerRefresh();
            imageViewPlaceOfDistribution.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With latitude 1.5, longitude 2.5 and address A the URI is
                    // "geo:1.5,2.5?q=1.5,2.5(A)&z=17". Values are read at click time, so they
                    // reflect the last load.
                    Intent geoIntent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("geo:" + task.getLatitude() + "," + task.getLongitude()
                                    + "?q=" + task.getLatitude() + "," + task.getLongitude() + "("
                                    + task.getAddress() + ")" + "&z=17"));
                    // startActivity throws when no app handles geo URIs; the exception is only
                    // logged and the screen stays as it is.
                    try {
                        getActivity().startActivity(geoIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume starts the countdown again.
        if (countDownTimer != null) countDownTimer.cancel();
    }

    /**
     * Looks the views up again on every resume, because the fragment's view can be created again;
     * it needs getView() to be non-null.
     */
    private void initComponents() {
        textViewTaskDetailStatus = getView().findViewById(R.id.textViewTaskDetailStatus);
        textViewTaskDetailInfo = getView().findViewById(R.id.textViewTaskDetailInfo);
        imageViewPlaceOfDistribution = getView().findViewById(R.id.imageViewPlaceOfDistribution);
        textViewTaskDetailWhatHow = getView().findViewById(R.id.textViewTaskDetailWhatHow);
        textViewTaskDetailCountPrice = getView().findViewById(R.id.textViewTaskDetailCountPrice);
        textViewTaskDetailAddress = getView().findViewById(R.id.textViewTaskDetailAddress);
        textViewTaskDetailPeriod = getView().findViewById(R.id.textViewTaskDetailPeriod);
        linearLayoutChronometer = getView().findViewById(R.id.linearLayoutChronometer);
        textViewChronometer = getView().findViewById(R.id.textViewChronometer);

    }

    /**
     * Loads at most one row whose Number equals taskID, passed as a bound parameter, into task and
     * writes the text views. With no matching row, task and the views keep their previous
     * contents. The latitude comes from the Attitude column, as it does in the other queries.
     */
    private void showTask() {
        DBOpenHelper dbOpenHelper = new DBOpenHelper(getContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from Tasks where Number = ? limit 1", new String[]{taskID});
        if (cursor.moveToFirst()) {
            task.setNumber(cursor.getString(cursor.getColumnIndex("Number")));
            task.setDateOfDoc(cursor.getString(cursor.getColumnIndex("DateOfDoc")));
            task.setWhat(cursor.getString(cursor.getColumnIndex("What")));
            task.setHow(cursor.getString(cursor.getColumnIndex("How")));
            task.setCount(cursor.getString(cursor.getColumnIndex("Count")));
            task.setPrice(cursor.getString(cursor.getColumnIndex("Price")));
            task.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
            task.setStartDate(cursor.getString(cursor.getColumnIndex("StartDate")));
            task.setEndDate(cursor.getString(cursor.getColumnIndex("EndDate")));
            task.setLatitude(cursor.getString(cursor.getColumnIndex("Attitude")));
            task.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
            task.setStatus(cursor.getString(cursor.getColumnIndex("Status")));

            // Task.getStatusByCode turns the stored code into display text.
            textViewTaskDetailStatus.setText(Task.getStatusByCode(getContext(), task.getStatus()));
            // For task 12 this reads "<task>: 12, <from_date> <date>", where the date text comes
            // from Utils.getCuteDateFromUnfriendlyDate.
            textViewTaskDetailInfo.setText(getResources().getString(R.string.task) + ": "
                            + task.getNumber() + ", "
                            + getResources().getString(R.string.from_date) + " "
                            + Utils.getCuteDateFromUnfriendlyDate(getContext(), task.getDateOfDoc())
            );
            textViewTaskDetailWhatHow.setText(getResources().getString(R.string.spread) + ": "
                            + task.getWhat() + " ("
                            + task.getHow() + ")"
            );
            textViewTaskDetailCountPrice.setText(getResources().getString(R.string.count) + ": "
                            + task.getCount() + ", "
                            + getResources().getString(R.string.payment) + " "
                            + task.getPrice()
            );
            textViewTaskDetailAddress.setText(getResources().getString(R.string.address) + ": " + task.getAddress());
            textViewTaskDetailPeriod.setText(getResources().getString(R.string.begin_of_spread_period) + " "
                            + Utils.getCuteDateFromUnfriendlyDate(getContext(), task.getStartDate()) + " "
                            + getResources().getString(R.string.untill) + " "
                            + Utils.getCuteDateFromUnfriendlyDate(getContext(), task.getEndDate())
            );
        }
        // A new helper and database are opened on each call, so both are closed here.
        cursor.close();
        db.close();
    }

    /**
     * getArguments() is used without a null check, so the fragment must be created with an
     * arguments bundle. A null or empty number shows a toast and replaces this fragment with
     * tasksFragment. The value is still returned, so onResume can skip loading.
     */
    private String getTaskID() {
        Bundle args = this.getArguments();
        String taskID = args.getString("Number");

        if (Utils.isNullOrEmpty(taskID)) {
            Toast.makeText(getContext(), getResources().getString(R.string.no_task_number_programm_error), Toast.LENGTH_LONG).show();
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.flContainer, tasksFragment, tasksFragment.Tag).commit();
        }
        return taskID;
    }


    /**
     * Builds one PlaceOfRecipient for each row whose PlacesOfRecipientTaskNumber equals taskID, in
     * the order the query returns them, and gives the list to a new adapter with a vertical
     * LinearLayoutManager. When there are no rows, the list is empty and the RecyclerView shows
     * nothing.
     */
    private void showTaskDetails() {
        DBOpenHelper dbOpenHelper = new DBOpenHelper(getContext());
        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from PlacesOfRecipient where PlacesOfRecipientTaskNumber = ?", new String[]{taskID});
        ArrayList<PlaceOfRecipient> listOfPlaceOfRecipient = new ArrayList<>();

        // moveToFirst returns false on an empty cursor, which keeps the do-while from reading a
        // row that does not exist.
        if (cursor.moveToFirst()) {
            do {
                PlaceOfRecipient placeOfRecipient = new PlaceOfRecipient();
                placeOfRecipient.setNumberOfDoc(cursor.getString(cursor.getColumnIndex("DocNumber")));
                placeOfRecipient.setDateOfDoc(cursor.getString(cursor.getColumnIndex("DateOfDoc")));
                placeOfRecipient.setTaskNumber(cursor.getString(cursor.getColumnIndex("PlacesOfRecipientTaskNumber")));
                placeOfRecipient.setWhatReceipt(cursor.getString(cursor.getColumnIndex("WhatReceipt")));
                placeOfRecipient.setCount(cursor.getString(cursor.getColumnIndex("Count")));
                placeOfRecipient.setReceivedCount(cursor.getString(cursor.getColumnIndex("ReceivedCount")));
                placeOfRecipient.setStock(cursor.getString(cursor.getColumnIndex("Stock")));
                placeOfRecipient.setAddress(cursor.getString(cursor.getColumnIndex("Address")));
                placeOfRecipient.setLatitude(cursor.getString(cursor.getColumnIndex("Attitude")));
                placeOfRecipient.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));

                listOfPlaceOfRecipient.add(placeOfRecipient);
            } while (cursor.moveToNext());
        }

        PlacesOfRecipientListAdapter placesOfRecipientListAdapter = new PlacesOfRecipientListAdapter(getContext(), listOfPlaceOfRecipient);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        RecyclerView listViewTaskDetailList = getView().findViewById(R.id.listViewTaskDetailList);
        listViewTaskDetailList.setLayoutManager(layoutManager);
        listViewTaskDetailList.setAdapter(placesOfRecipientListAdapter);

        cursor.close();
        db.close();
    }

    /**
     * Does nothing here; the screen reloads through innerRefresh on resume and after a Success.
     */
    @Override
    public void refresh() {}

    @Override
    public void ok() {
        // Sets the code that TasksFragment lists in InProcess mode, along with the current date,
        // before the server replies. On Success innerRefresh reads the row from the table again;
        // on Error doMethod leaves this screen.
        task.setStatus("000000002");
        task.setDateOfDoc(Utils.getDateString());

        // Indeterminate and not cancelable, so the user waits for the call, which receives the
        // dialog.
        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.updating_task_status), getResources().getString(R.string.please_wait), true, false);
        MainService.setLastLocation(getContext(), task);
        // A one-element anonymous ArrayList holding the shared task; "0" is passed as the count,
        // while send2Server passes the entered number.
        new SOAPSetStatus(getContext(), this, progressDialog, new ArrayList<Task>(){{add(task);}}, "0").run();
    }

    @Override
    public void cancel() {
        // Follows the same path as ok, but with the code that TasksFragment's New mode lists next
        // to 000000001, so a cancelled task appears again among the new ones.
        task.setStatus("000000006");
        task.setDateOfDoc(Utils.getDateString());

        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.updating_task_status), getResources().getString(R.string.please_wait), true, false);
        MainService.setLastLocation(getContext(), task);
        new SOAPSetStatus(getContext(), this, progressDialog, new ArrayList<Task>(){{add(task);}}, "0").run();
    }

    /**
     * The order matters: showChronometer reads the status and end date that showTask has just
     * loaded into task.
     */
    @Override
    public void innerRefresh() {
        showTask();
        showTaskDetails();
        showChronometer();
    }

    private void showChronometer() {
        // Hidden first, so any early return or parse failure leaves the countdown hidden. The
        // previous countdown stops, so only one runs.
        linearLayoutChronometer.setVisibility(View.GONE);
        if (countDownTimer != null) countDownTimer.cancel();
        // Only the code that ok sets, the InProcess code, gets a countdown.
        if (!task.getStatus().equals("000000002")) return;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            final Date taskEndDate = sdf.parse(task.getEndDate());
            final Date curDate = new Date();
            if (curDate.before(taskEndDate)) {
                linearLayoutChronometer.setVisibility(View.VISIBLE);
                // Counts down the time left in one-second ticks. For example, an end of 10:00:00
                // with a current time of 08:29:15 gives 5445000 ms.
                countDownTimer = (new CountDownTimer(taskEndDate.getTime() - curDate.getTime(), 1000) {
                    public void onTick(long millisUntilFinished) {
                        long sec = millisUntilFinished / 1000;
                        // For 5445 s: 5445/3600 = 1, 5445%3600 = 1845, 1845/60 = 30 and 5445%60 =
                        // 45, which gives 01:30:45. Hours do not wrap at 24, so 100000 s shows
                        // 27:46:40.
                        textViewChronometer.setText(String.format("%02d:%02d:%02d",sec / 3600, sec % 3600 / 60, sec % 60));
                    }
                    public void onFinish() {
                        // The last onTick can come while time is still left, so the zero time is
                        // written here.
                        textViewChronometer.setText("00:00:00");
                    }
                }).start();
            }
        } catch (Exception ex) {
        }
    }


    @Override
    public void finalize() {
        // Sets the code that TasksFragment lists in Archive mode, along with the date. Unlike ok
        // and cancel, it does not call setLastLocation and sends only taskID, not the task object.
        task.setStatus("000000005");
        task.setDateOfDoc(Utils.getDateString());
        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.updating_task_status), getResources().getString(R.string.please_wait), true, false);

        new SOAPFinalizeTask(getContext(), this, progressDialog, taskID).run();
    }

    /**
     * Asks for a number in a dialog. TYPE_CLASS_NUMBER limits the keyboard to digits, but parseInt
     * still fails on empty text or on a value above Integer.MAX_VALUE, and then the toast is shown
     * and nothing is sent.
     */
    @Override
    public void distribute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Введите количество розданного материала");
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setView(input);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            Integer count = Integer.parseInt(input.getText().toString());
                            send2Server(count);
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "Введено неверное значение", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Sets a distribution code and sends the count as text, so 40 goes as "40". Unlike ok and
     * cancel, it leaves DateOfDoc unchanged.
     */
    private void send2Server(Integer count) {
        task.setStatus("000000007");

        ProgressDialog progressDialog = ProgressDialog.show(getContext(), getResources().getString(R.string.fixing_data_on_server), getResources().getString(R.string.please_wait), true, false);
        MainService.setLastLocation(getContext(), task);
        new SOAPSetStatus(getContext(), this, progressDialog, new ArrayList<Task>(){{add(task);}}, Integer.toString(count)).run();
    }

    @Override
    public void doMethod(CallBackResult callBackResult) {
        // Success reads the task, its places and the countdown from the local tables again, then
        // updates the counters and the menu. Error switches the task list to New mode and shows it
        // in place of this screen. Any other value does nothing.
        switch (callBackResult) {
            case Success: {
                innerRefresh();
                MainActivity.updateTaskCounters(getContext());
                ActivityCompat.invalidateOptionsMenu(getActivity());
                break;
            }
            case Error: {
                TasksFragment.taskViewMode = TasksFragment.TaskViewMode.New;
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.flContainer, tasksFragment, tasksFragment.Tag).commit();
                break;
            }
        }
    }

    /**
     * Status 000000001 shows OK and Cancel; 000000002 shows Finish and Cancel; any other non-null
     * status hides all three. With a null status the items keep their current visibility. findItem
     * results are used without checks, so the menu must contain these three ids.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem itemOK = menu.findItem(R.id.action_ok);
        MenuItem itemFinish = menu.findItem(R.id.action_finish);
        MenuItem itemCancel = menu.findItem(R.id.action_cancel);

        if (task != null & task.getStatus() != null) {
            itemOK.setVisible(task.getStatus().equals("000000001"));
            itemFinish.setVisible(task.getStatus().equals("000000002"));
            itemCancel.setVisible(task.getStatus().equals("000000002") | task.getStatus().equals("000000001"));
        }
    }

}
