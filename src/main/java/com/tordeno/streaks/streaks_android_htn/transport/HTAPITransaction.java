/*
 * Describes one REST request: either tied to a model, with the URL and HTTP method derived from
 * the model's state, or a raw method and path. perform sends the model's JSON through the shared
 * NetworkConnector. On success it updates the model, and on either outcome it reports the finish
 * to the connector before calling the optional listener. performDeferred queues perform on the
 * main thread.
 */
package com.tordeno.streaks.streaks_android_htn.transport;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.tordeno.streaks.streaks_android_htn.models.HTModel;

import org.json.JSONException;
import org.json.JSONObject;

public class HTAPITransaction {
    /**
     * Only DELETE and SAVE get their own branch in transactionTypeForPerformingOnModel; any other
     * value, CUSTOM included, falls to its PUT case.
     */
    public static final int API_TRANSACTION_DELETE = 1;
    public static final int API_TRANSACTION_SAVE = 2;
    public static final int API_TRANSACTION_CUSTOM = 3;

    private APITransactionListener transactionListener = null;

    private HTModel _object;
    private String _requestURL;
    private String _requestMethod;
    private boolean _requestReturnsModel;
    private int _transactionType;
    private boolean _started;

    /**
     * Requires a non-null model. For example, SAVE on an unsaved model POSTs to its parent's
     * resource path, and SAVE on a saved model PUTs to its own path.
     */
    public static HTAPITransaction transactionTypeForPerformingOnModel(int transactionType, HTModel object) {
        final HTAPITransaction t = new HTAPITransaction();
        t.setAPITransactionListener(null);
        t.setTransactionType(transactionType);
        t.setObject(object);
        t.setRequestReturnsModel(true);

        if (transactionType == API_TRANSACTION_DELETE){
            t.setRequestURL(object.getResourcePath());
            t.setRequestMethod("DELETE");
        }else if(transactionType == API_TRANSACTION_SAVE){
            if(object.isUnsaved()){
                t.setRequestURL(object.getParent().getResourcePath());
                t.setRequestMethod("POST");
            }else{
                t.setRequestURL(object.getResourcePath());
                t.setRequestMethod("PUT");
            }
        }else{
            t.setRequestURL(object.getResourcePath());
            t.setRequestMethod("PUT");
        }

        return t;
    }

    /**
     * Leaves the model null, so perform sends no body and has nothing to update on success.
     */
    public static HTAPITransaction transactionForMethodOnPath(String method, String path) {
        final HTAPITransaction t = new HTAPITransaction();
        t.setAPITransactionListener(null);
        t.setTransactionType(API_TRANSACTION_CUSTOM);
        t.setRequestURL(path);
        t.setRequestMethod(method);
        t.setRequestReturnsModel(true);

        return t;
    }

    /**
     * The request is sent with an empty identifier and false for the next argument. A JSONObject
     * result is expected only when the transaction returns a model.
     */
    public void perform() {
        this.setStarted(true);
        final HTAPITransaction transaction = this;
        Class<JSONObject> expectation = null;
        if(this.isRequestReturnsModel()){
            expectation = JSONObject.class;
        }
        // Without a model (a raw-path transaction), or if the model's JSON does not parse, params
        // stay null and the request is sent without them.
        JSONObject params = null;
        try {
            params = (this.getObject() == null) ? null : new JSONObject(this.getObject().getResourceJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetworkConnector.getConnector().dispatchRequestWithIdentifierAndListener(
                this.getRequestURL(), params, this.getRequestMethod(),
                "", false, expectation, new NetworkConnectorListener() {
                    @Override
                    public void onRequestSuccess(AsyncTask<Object, Void, JSONObject> task, JSONObject values, String identifier) {
                        // The model, if any, is updated before the connector and listener are
                        // told, so the listener sees the new values.
                        if (HTAPITransaction.this.isRequestReturnsModel() && HTAPITransaction.this.getObject() != null)
                            HTAPITransaction.this.getObject().updateWithResourceJSON(values);
                        // A null error marks success for the connector. On success the started
                        // flag stays true, unlike the error path.
                        NetworkConnector.getConnector().finishedAPITransaction(transaction, null);
                        if (HTAPITransaction.this.transactionListener != null) {
                            HTAPITransaction.this.transactionListener.onCompletion(true);
                        }
                    }

                    @Override
                    public void onRequestError(AsyncTask<Object, Void, JSONObject> task, JSONObject error, String identifier) {
                        // Clearing the started flag after a failure lets isStarted show the
                        // transaction can be performed again.
                        NetworkConnector.getConnector().finishedAPITransaction(transaction, error);
                        HTAPITransaction.this.setStarted(false);
                        if (HTAPITransaction.this.transactionListener != null) {
                            HTAPITransaction.this.transactionListener.onCompletion(false);
                        }
                    }
                });
    }

    /**
     * Marks the transaction started at once, so isStarted is true while the work waits in the
     * main-thread queue. perform then sets the flag again when it runs.
     */
    public void performDeferred() {
        this.setStarted(true);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                perform();
            }
        };
        mainHandler.post(runnable);
    }

    public void setAPITransactionListener(APITransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    public HTModel getObject() {
        return _object;
    }

    public void setObject(HTModel object) {
        _object = object;
    }

    public String getRequestURL() {
        return _requestURL;
    }

    public void setRequestURL(String requestURL) {
        _requestURL = requestURL;
    }

    public String getRequestMethod() {
        return _requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        _requestMethod = requestMethod;
    }

    public boolean isRequestReturnsModel() {
        return _requestReturnsModel;
    }

    public void setRequestReturnsModel(boolean requestReturnsModel) {
        _requestReturnsModel = requestReturnsModel;
    }

    public int getTransactionType() {
        return _transactionType;
    }

    public void setTransactionType(int transactionType) {
        _transactionType = transactionType;
    }

    public boolean isStarted() {
        return _started;
    }

    public void setStarted(boolean started) {
        _started = started;
    }

    /**
     * Called once per perform, with true after a successful request and false after an error, in
     * both cases after the connector has been told.
     */
    public interface APITransactionListener {
        public void onCompletion(boolean success);
    }
}
