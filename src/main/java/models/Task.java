/*
 * Holds one task's values as plain Strings, each with a getter and a setter that store and return
 * it unchanged, without checks. Dates stay in the service's text form, and counts, prices and
 * coordinates stay unparsed. Adapters format them for display. The static getStatusByCode turns a
 * status code into a display name from resources; TaskListAdapter shows that name on each row, and
 * MainActivity counts stored tasks by the same codes.
 */
package models;

import android.content.Context;

import kz.alser.dpm.R;

/**
 * Each field stays null until its setter is called, and its getter then returns null, which text
 * built by concatenation shows as "null".
 */
public class Task {
    private String number;
    private String dateOfDoc;
    private String startDate;
    private String endDate;
    private String what;
    private String how;
    private String count;
    private String price;
    /**
     * One of the codes getStatusByCode names, or any other text, which is then shown as it is.
     */
    private String status;
    private String city;
    private String comment;
    /**
     * Coordinates are kept as text; nothing here converts them to numbers.
     */
    private String latitude;
    private String longitude;
    private String address;

    /**
     * The name of a status code; a code it doesn't know comes back as it is.
     */
    public static String getStatusByCode(Context context, String code) {
        // Checked first because switching on a null String throws NullPointerException.
        if (code == null) return "";
        // Codes must match exactly, leading zeros included: "1" is not "000000001", falls to the
        // default and comes back as "1".
        switch (code) {
            case "000000001": return context.getString(R.string.status_new);
            case "000000002": return context.getString(R.string.status_in_work);
            case "000000005": return context.getString(R.string.status_finished);
            case "000000006": return context.getString(R.string.status_canceled);
            // This code has a name here but no menu counter in MainActivity.
            case "000000007": return context.getString(R.string.status_distributed);
            default: return code;
        }
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDateOfDoc() {
        return dateOfDoc;
    }

    public void setDateOfDoc(String dateOfDoc) {
        this.dateOfDoc = dateOfDoc;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getWhat() {
        return what;
    }

    public void setWhat(String what) {
        this.what = what;
    }

    public String getHow() {
        return how;
    }

    public void setHow(String how) {
        this.how = how;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
