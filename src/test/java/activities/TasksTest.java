/*
 * Checks the task screens against the tasks SoapService serves: the list with its per-status
 * counters after refresh, the details screen with its countdown and map link, and the accept,
 * distribute, finish and cancel actions. Each action is checked both in the local Tasks table and
 * in the service's record of that task. For PHONE, signedInWithTasks yields two new tasks, one in
 * work and one archived, and openTask opens a task's row by its number. Failure cases cover a task
 * taken by another phone, an unreachable server, replies without a return code, a late reply and
 * expired tasks.
 */
package activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fragments.TaskDetailsFragment;
import fragments.TasksFragment;
import helpers.DBOpenHelper;
import kz.alser.dpm.R;

public class TasksTest extends AppTest {

    /**
     * The list screen and the details screen both use this RecyclerView id: the list shows tasks,
     * the details screen shows the task's places.
     */
    private RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.listViewTaskDetailList);
    }

    /**
     * Searches only the rows laid out as children, not every adapter item. A task with no laid-out
     * row throws the AssertionError, just as a missing task would.
     */
    private void openTask(MainActivity activity, String number) {
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.textViewTaskTitle)).getText().toString().contains(number)) {
                click(row);
                assertTrue(shown(activity) instanceof TaskDetailsFragment);
                return;
            }
        }
        throw new AssertionError("no row for task " + number);
    }

    /**
     * Reads from the decor view, so text in the shown fragment is found wherever it sits.
     */
    private String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Returns null when no row has that number, which the tests use to see that a task was
     * dropped. The number is pasted into the SQL text, so it must contain no quote.
     */
    private String localStatus(String number) {
        return selectString("select Status from Tasks where Number = '" + number + "'");
    }

    @Test
    public void refreshShowsServerTasksWithCounters() {
        MainActivity activity = signedInWithTasks(PHONE);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Новые задачи", activity.getSupportActionBar().getTitle());
        assertEquals("Новые задачи (2)", item(activity, R.id.action_tasks_new).getTitle());
        assertEquals("Задачи в работе (1)", item(activity, R.id.action_tasks_in_work).getTitle());
        assertEquals("Архив задач (1)", item(activity, R.id.action_tasks_archive).getTitle());
        // Refresh also stores task 000000102's two places locally.
        assertEquals("2", selectString("select count(*) from PlacesOfRecipient where PlacesOfRecipientTaskNumber = '000000102'"));
    }

    @Test
    public void listsFilterByStatus() {
        MainActivity activity = signedInWithTasks(PHONE);
        // With 000000104 set to status 000000006, the lists read one in work, one archived
        // (000000103) and two new.
        DBOpenHelper.query(context, "update Tasks set Status = '000000006' where Number = '000000104'");

        click(activity, R.id.action_tasks_in_work);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals("Задачи в работе", activity.getSupportActionBar().getTitle());
        click(activity, R.id.action_tasks_archive);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(text(list(activity).getChildAt(0), R.id.textViewTaskTitle).contains("000000103"));
        click(activity, R.id.action_tasks_new);
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTaskPlacesAndCountdown() {
        MainActivity activity = signedInWithTasks(PHONE);
        click(activity, R.id.action_tasks_in_work);
        openTask(activity, "000000102");

        assertEquals("В работе", text(activity, R.id.textViewTaskDetailStatus));
        assertTrue(text(activity, R.id.textViewTaskDetailInfo).startsWith("Задача: 000000102, от "));
        assertEquals("Распространять: Буклеты (Вручную у метро)", text(activity, R.id.textViewTaskDetailWhatHow));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutChronometer).getVisibility());
        // The countdown must read 04 or 05 hours, followed by minutes and seconds.
        assertTrue(text(activity, R.id.textViewChronometer).matches("0[45]:\\d\\d:\\d\\d"));
        assertTrue(item(activity, R.id.action_finish).isVisible());
        assertTrue(item(activity, R.id.action_cancel).isVisible());
        assertFalse(item(activity, R.id.action_ok).isVisible());

        click(activity.findViewById(R.id.imageViewPlaceOfDistribution));
        Intent geo = shadowOf(activity).getNextStartedActivity();
        // Pressing the place icon starts a geo: intent at the place's coordinates, labelled with
        // its name, at zoom 17.
        assertEquals("geo:43.261040,76.945710?q=43.261040,76.945710(ст. метро Алмалы)&z=17", geo.getData().toString());

        // The view is kept from before going back, so its text can still be read after its
        // fragment is replaced.
        TextView chronometer = activity.findViewById(R.id.textViewChronometer);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof TasksFragment);
        // The countdown of a screen that is gone stops.
        String left = chronometer.getText().toString();
        // Three seconds of main-looper time pass, and the text must not change over them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(left, chronometer.getText().toString());
    }

    @Test
    public void acceptMovesTaskToWork() {
        MainActivity activity = signedInWithTasks(PHONE);
        openTask(activity, "000000101");
        assertTrue(item(activity, R.id.action_ok).isVisible());
        assertFalse(item(activity, R.id.action_finish).isVisible());
        // A new task offers accept only: no finish item and no countdown.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutChronometer).getVisibility());

        // Accept sets status 000000002 both locally and on the server and records PHONE as taker.
        // It then shows the countdown and finish, and the in-work counter goes from 1 to 2.
        click(activity, R.id.action_ok);
        assertEquals("000000002", localStatus("000000101"));
        assertEquals("000000002", service.task("000000101").fields.get("StatusKod"));
        assertEquals(PHONE, service.task("000000101").taker);
        assertEquals("В работе", text(activity, R.id.textViewTaskDetailStatus));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutChronometer).getVisibility());
        assertTrue(item(activity, R.id.action_finish).isVisible());
        assertFalse(item(activity, R.id.action_ok).isVisible());
        assertEquals("Задачи в работе (2)", item(activity, R.id.action_tasks_in_work).getTitle());
    }

    /**
     * Opens the distribute dialog from the menu, types the amount into its EditText and confirms.
     */
    private void distribute(MainActivity activity, String amount) {
        click(activity, R.id.action_distribute);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog).setText(amount);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void distributeReportsTheAmount() {
        MainActivity activity = signedInWithTasks(PHONE);
        click(activity, R.id.action_tasks_in_work);
        openTask(activity, "000000102");

        // An empty amount is refused with a toast, and nothing reaches the server, so distributed
        // stays null.
        distribute(activity, "");
        assertEquals("Введено неверное значение", ShadowToast.getTextOfLatestToast());
        assertNull(service.task("000000102").distributed);

        distribute(activity, "150");
        assertEquals("150", service.task("000000102").distributed);
        // A valid amount reaches the server as the text typed, and the local status becomes
        // 000000007.
        assertEquals("000000007", localStatus("000000102"));
    }

    @Test
    public void finishSendsRecordsAndArchivesTask() {
        MainActivity activity = signedInWithTasks(PHONE);
        // One location row for 000000102 is stored first, which the server later counts as one
        // Coordinates sample.
        DBOpenHelper.query(context, "insert into Locations (TaskNumber, TimeAndDateStamp, Latitude, Logitude) values ('000000102', '2026-01-01T10:00:00', '43.2', '76.9')");
        click(activity, R.id.action_tasks_in_work);
        openTask(activity, "000000102");

        click(activity, R.id.action_finish);
        // Finish sets status 000000005 on both sides, and the archive counter goes from 1 to 2.
        assertEquals("000000005", service.task("000000102").fields.get("StatusKod"));
        assertEquals(Integer.valueOf(1), service.task("000000102").samples.get("Coordinates"));
        assertEquals("000000005", localStatus("000000102"));
        assertEquals("Архив задач (2)", item(activity, R.id.action_tasks_archive).getTitle());
    }

    @Test
    public void cancelLeavesTaskInNewList() {
        MainActivity activity = signedInWithTasks(PHONE);
        openTask(activity, "000000101");

        // Cancel sets status 000000006 on both sides and clears the server's taker. The cancel
        // item hides, and the new counter stays at 2, since that status still lists as new.
        click(activity, R.id.action_cancel);
        assertEquals("000000006", localStatus("000000101"));
        assertEquals("000000006", service.task("000000101").fields.get("StatusKod"));
        assertNull(service.task("000000101").taker);
        assertFalse(item(activity, R.id.action_cancel).isVisible());
        assertEquals("Новые задачи (2)", item(activity, R.id.action_tasks_new).getTitle());
    }

    @Test
    public void taskTakenByAnotherPhoneIsDropped() {
        MainActivity activity = signedInWithTasks(OTHER_PHONE);
        // The server now names PHONE as taker, so OTHER_PHONE's accept is refused. The task is
        // deleted locally and the list returns with one task.
        service.task("000000101").taker = PHONE;
        openTask(activity, "000000101");

        click(activity, R.id.action_ok);
        assertTrue(latestAlertMessage().contains("недоступна"));
        assertNull(localStatus("000000101"));
        assertTrue(shown(activity) instanceof TasksFragment);
        assertEquals(1, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void serverDownKeepsLocalTasks() {
        MainActivity activity = signedInWithTasks(PHONE);
        openTask(activity, "000000101");
        // Pointing the static URL at port 1 makes later requests fail with a refused connection.
        soap.SOAPHelper.URL = "http://localhost:1/DPM/ws/DPM.1cws";

        // The failed accept returns to the list and leaves the local status at 000000001. Refresh
        // then reports the error and keeps the two stored tasks.
        click(activity, R.id.action_ok);
        assertTrue(shown(activity) instanceof TasksFragment);
        assertEquals("000000001", localStatus("000000101"));
        click(activity, R.id.action_refresh);
        assertTrue(latestAlertMessage().contains("refused"));
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void replyWithoutReturnCodeIsAnError() throws Exception {
        MainActivity activity = signedInWithTasks(PHONE);
        // Replies now lack a return code. Refresh reports that the phone has no tasks but keeps
        // the stored ones. Accept and finish each report their own missing urn code and leave the
        // local status unchanged.
        answerWithoutReturnCode();

        click(activity, R.id.action_refresh);
        assertEquals("Для номера " + PHONE + " отсутствуют задачи на распространение.", latestAlertMessage());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        openTask(activity, "000000101");
        click(activity, R.id.action_ok);
        assertEquals("no code \"urn:DPM#AcceptedStatus\"", latestAlertMessage());
        assertEquals("000000001", localStatus("000000101"));
        click(activity, R.id.action_tasks_in_work);
        openTask(activity, "000000102");
        click(activity, R.id.action_finish);
        assertEquals("no code \"urn:DPM#FinalizingTask\"", latestAlertMessage());
        assertEquals("000000002", localStatus("000000102"));
    }

    @Test
    public void replyAfterLeavingTheListDrawsNothing() {
        MainActivity activity = signedInWithTasks(PHONE);
        List<Runnable> requests = new ArrayList<>();
        // AsyncTask work is held in this list instead of running, so the refresh reply can arrive
        // after a task is opened.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        click(activity, R.id.action_refresh);
        openTask(activity, "000000101");

        // Running the held work delivers the refresh reply late, and the details screen must stay
        // in place.
        requests.forEach(Runnable::run);
        idle();
        assertTrue(shown(activity) instanceof TaskDetailsFragment);
    }

    @Test
    public void refreshUpdatesTasksAndDropsExpiredOnes() {
        // Two expired tasks are stored before sign-in. Refresh drops the one with status 000000001
        // and keeps the one with status 000000005.
        DBOpenHelper.query(context, "insert into Tasks (Number, Status, EndDate) values ('000000099', '000000001', '2020-01-01T00:00:00')");
        DBOpenHelper.query(context, "insert into Tasks (Number, Status, EndDate) values ('000000098', '000000005', '2020-01-01T00:00:00')");
        MainActivity activity = signedInWithTasks(PHONE);
        click(activity, R.id.action_refresh);

        assertNull(localStatus("000000099"));
        assertEquals("000000005", localStatus("000000098"));
        // After both the sign-in load and this refresh, 000000101 and place P-102-1 each have one
        // row, so refresh updates rows instead of adding them again.
        assertEquals("1", selectString("select count(*) from Tasks where Number = '000000101'"));
        assertEquals("1", selectString("select count(*) from PlacesOfRecipient where DocNumber = 'P-102-1'"));
    }

    @Test
    public void phoneWithoutTasksIsTold() {
        // A phone with no tasks on the server gets an alert and an empty list.
        MainActivity activity = signedInWithTasks("77059998877");
        assertTrue(latestAlertMessage().contains("не вернул ни одной задачи"));
        assertEquals(0, list(activity).getAdapter().getItemCount());
    }
}
