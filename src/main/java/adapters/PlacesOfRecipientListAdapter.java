/*
 * Binds each PlaceOfRecipient of the given list to a two-text row: a title with the document
 * number and its date, and a body with what is received, the count and received count, the stock
 * and the address. The list is kept by reference, not copied, so a caller that changes it must
 * notify the adapter for rows to follow.
 */
package adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import helpers.Utils;
import kz.alser.dpm.R;
import models.PlaceOfRecipient;

/**
 * One row per place where the material of a task is received.
 */
public class PlacesOfRecipientListAdapter extends RecyclerView.Adapter<PlacesOfRecipientListAdapter.ViewHolder> {
    /**
     * Used both to inflate rows and to look up the label strings.
     */
    private final Context context;
    private final ArrayList<PlaceOfRecipient> listOfPlaceOfRecipient;

    public PlacesOfRecipientListAdapter(Context context, ArrayList<PlaceOfRecipient> listOfPlaceOfRecipient) {
        this.context = context;
        this.listOfPlaceOfRecipient = listOfPlaceOfRecipient;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textViewPlaceTitle;
        final TextView textViewPlaceText;

        ViewHolder(View view) {
            super(view);
            textViewPlaceTitle = view.findViewById(R.id.textViewPlaceTitle);
            textViewPlaceText = view.findViewById(R.id.textViewPlaceText);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_place_of_recipient, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PlaceOfRecipient place = listOfPlaceOfRecipient.get(position);
        // The date goes through Utils.getCuteDateFromUnfriendlyDate, so a date in the service form
        // shows as dd.MM.yyyy HH:mm and any other text shows unchanged.
        holder.textViewPlaceTitle.setText(context.getString(R.string.document) + ": " + place.getNumberOfDoc() + ", "
                + context.getString(R.string.from_date) + " " + Utils.getCuteDateFromUnfriendlyDate(context, place.getDateOfDoc()));
        // A null field appears as the text "null", since string concatenation doesn't skip it.
        holder.textViewPlaceText.setText(place.getWhatReceipt() + "\n"
                + context.getString(R.string.count) + ": " + place.getCount() + ", "
                + context.getString(R.string.received_count) + ": " + place.getReceivedCount() + "\n"
                + context.getString(R.string.stock) + ": " + place.getStock() + "\n"
                + context.getString(R.string.address) + ": " + place.getAddress());
    }

    @Override
    public int getItemCount() {
        return listOfPlaceOfRecipient.size();
    }
}
