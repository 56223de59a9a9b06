/*
 * Binds each Task of the given list to a row: its number and document date, then what and how with
 * the count, the payment and the spread period, then its status name from Task.getStatusByCode.
 * Tapping a row replaces flContainer with a TaskDetailsFragment for that task's number and adds
 * the change to the back stack, so Back returns to the list. A later MainActivity.showFragment
 * pops that entry. The adapter holds the list fragment only to reach its activity's fragment
 * manager when a row is tapped.
 */
package adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import fragments.TaskDetailsFragment;
import fragments.TasksFragment;
import helpers.Utils;
import kz.alser.dpm.R;
import models.Task;

/**
 * One row per task; a tap opens the task's details in place of the list.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.ViewHolder> {
    /**
     * Kept to reach the hosting activity's fragment manager at tap time.
     */
    private final TasksFragment tasksFragment;
    private final ArrayList<Task> listOfTasks;

    public TaskListAdapter(TasksFragment tasksFragment, ArrayList<Task> listOfTasks) {
        this.tasksFragment = tasksFragment;
        this.listOfTasks = listOfTasks;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textViewTaskTitle;
        final TextView textViewTaskText;
        final TextView textViewTaskStatus;

        ViewHolder(View view) {
            super(view);
            textViewTaskTitle = view.findViewById(R.id.textViewTaskTitle);
            textViewTaskText = view.findViewById(R.id.textViewTaskText);
            textViewTaskStatus = view.findViewById(R.id.textViewTaskStatus);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, so the adapter needn't store one.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Task task = listOfTasks.get(position);
        Context context = holder.itemView.getContext();
        holder.textViewTaskTitle.setText(context.getString(R.string.task) + ": " + task.getNumber() + ", "
                + context.getString(R.string.from_date) + " " + Utils.getCuteDateFromUnfriendlyDate(context, task.getDateOfDoc()));
        // The how value goes in parentheses after the what value. The start and end dates are
        // reformatted separately, and each falls back to its raw text if it doesn't parse.
        holder.textViewTaskText.setText(task.getWhat() + " (" + task.getHow() + ")\n"
                + context.getString(R.string.count) + ": " + task.getCount() + ", "
                + context.getString(R.string.payment) + " " + task.getPrice() + "\n"
                + context.getString(R.string.begin_of_spread_period) + " "
                + Utils.getCuteDateFromUnfriendlyDate(context, task.getStartDate()) + " "
                + context.getString(R.string.untill) + " " + Utils.getCuteDateFromUnfriendlyDate(context, task.getEndDate()));
        holder.textViewTaskStatus.setText(Task.getStatusByCode(context, task.getStatus()));
        // The listener is set again on every bind because rows are reused; the final task captured
        // here is the one now bound at this position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // The details screen receives the task only as its number, under the key "Number".
                args.putString("Number", task.getNumber());
                TaskDetailsFragment taskDetailsFragment = new TaskDetailsFragment();
                taskDetailsFragment.setArguments(args);
                // The tag TaskDetailsFragment.Tag lets the details fragment be found in the
                // fragment manager; addToBackStack keeps the list beneath it.
                tasksFragment.getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.flContainer, taskDetailsFragment, TaskDetailsFragment.Tag)
                        .addToBackStack(null).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return listOfTasks.size();
    }
}
