/*
 * Callback interface receiving an operation's outcome as Success, Error or GoNext.
 */
package helpers;

public interface ICallBack {
    enum CallBackResult {Success, Error, GoNext}
    void doMethod(CallBackResult result);

}
