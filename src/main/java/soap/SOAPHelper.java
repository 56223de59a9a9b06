package soap;

import android.os.AsyncTask;

/**
 * Base of the requests to the company's SOAP service. A subclass names its methodName in its
 * constructor, builds and sends the request in executeInBackground, and reports the outcome in
 * processResult.
 */
public abstract class SOAPHelper {
    /**
     * The service's address. The default is the service stand-in (stubs/) on this machine, on its
     * default port.
     */
    public static String URL = "http://localhost:8090/DPM/ws/DPM.1cws";

    protected String nameSpace = "urn:DPM";
    protected String methodName;
    protected String soapAction;

    /**
     * Runs executeInBackground off the UI thread, then processResult on it.
     */
    public void run() {
        soapAction = nameSpace + "#" + methodName;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                executeInBackground();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                processResult();
            }
        }.execute();
    }

    protected abstract void executeInBackground();

    protected abstract void processResult();
}
