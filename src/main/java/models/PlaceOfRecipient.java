/*
 * Holds one recipient-place record as ten text fields, each read and written through a plain
 * getter and setter, with no validation, parsing or defaults, so every field starts as null.
 */
package models;

public class PlaceOfRecipient {
    /**
     * The document number, task number and document date are kept as raw text, so any date format
     * or numbering scheme is the caller's concern.
     */
    private String numberOfDoc;
    private String taskNumber;
    private String dateOfDoc;
    private String whatReceipt;
    /**
     * Both quantities are strings, so comparing or adding them needs parsing first, and a
     * non-numeric value is accepted here without complaint.
     */
    private String count;
    private String receivedCount;
    private String stock;
    private String address;
    /**
     * Coordinates are stored as text too, and nothing checks that latitude and longitude are set
     * together.
     */
    private String latitude;
    private String longitude;

    public String getNumberOfDoc() {
        return numberOfDoc;
    }

    public void setNumberOfDoc(String numberOfDoc) {
        this.numberOfDoc = numberOfDoc;
    }

    public String getTaskNumber() {
        return taskNumber;
    }

    public void setTaskNumber(String taskNumber) {
        this.taskNumber = taskNumber;
    }

    public String getDateOfDoc() {
        return dateOfDoc;
    }

    public void setDateOfDoc(String dateOfDoc) {
        this.dateOfDoc = dateOfDoc;
    }

    public String getWhatReceipt() {
        return whatReceipt;
    }

    public void setWhatReceipt(String whatReceipt) {
        this.whatReceipt = whatReceipt;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getReceivedCount() {
        return receivedCount;
    }

    public void setReceivedCount(String receivedCount) {
        this.receivedCount = receivedCount;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
