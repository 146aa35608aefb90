/*
 * Base screen that the app's other activities extend. It tracks the background tasks each screen
 * starts and cancels them on pause, stop and destroy, and it holds a per-screen scratch map. It
 * also sets up the shared title and back button. Its two post helpers send a request and turn the
 * reply into a JSON object, and they give the result to an OnBaseActivityHttpRequest callback on
 * the UI thread only while the task is still live. onCommonHttpFailure, logoutProcess and exitApp
 * handle the common outcomes: they show a message and then either go back to Pre with a fresh task
 * or send the user to the home screen after clearing stored data.
 */
package com.miritix.ecommerce.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.miritix.ecommerce.R;
import com.miritix.ecommerce.services.AppSharedPreferences;
import com.miritix.ecommerce.services.Http;
import com.miritix.ecommerce.utilities.common.AsyncTaskProcess;
import com.miritix.ecommerce.utilities.common.Json;
import com.miritix.ecommerce.utilities.common.Text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AppBaseActivity extends AppCompatActivity {
    private static final String tag = "AppBaseActivity";
    /**
     * Hook a subclass can set so the back button wired in initAppBaseActivity runs its own action.
     * The system back key does not consult it; only that button's click listener does.
     */
    public interface OnBaseActivityActions {
        void onBackPressed();
    }
    protected OnBaseActivityActions onBaseActivityActions;

    /**
     * Task list passed to every task built by addThread. stopAllThreads walks this same list to
     * cancel the tasks, then empties it.
     */
    private List<AsyncTaskProcess> threads;
    /**
     * Builds a task tied to this screen's task list but does not start it. Every caller here
     * starts the returned task itself with executeOnExecutor.
     */
    protected AsyncTaskProcess addThread(AsyncTaskProcess.TaskProcess taskProcess) {
        return new AsyncTaskProcess(taskProcess, threads);
    }

    protected TextView textViewTitle;

    /**
     * Scratch values for this instance only. Nothing here writes them to the saved-state Bundle,
     * so a recreated activity starts with an empty map.
     */
    protected Map<String, Object> baseTempObject;

    /**
     * Both collections are created in the constructor, before onCreate, so subclasses can use
     * addThread and the temp data at any point in the lifecycle.
     */
    public AppBaseActivity() {
        this.threads = new ArrayList<>();
        this.baseTempObject = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Cancelling on pause means a request still in flight when the screen loses the foreground
        // delivers nothing, because its callbacks check isCancelled. A screen that needs the data
        // must request it again after resuming. The later calls in onStop and onDestroy find the
        // list already cleared unless new tasks were added in between.
        stopAllThreads();
        super.onPause();
    }

    @Override
    protected void onStop() {
        stopAllThreads();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopAllThreads();
        super.onDestroy();
    }

    /* Normal Functions ========================================================================= */
    private void stopAllThreads() {
        for (AsyncTaskProcess task : threads) {
            // Each task is cancelled with mayInterruptIfRunning set to true. The list is then
            // cleared so later calls do not cancel the same tasks again and the list does not keep
            // them.
            task.cancel(true);
        }
        threads.clear();
    }

    protected void exitApp(AppBaseActivity appBaseActivity) {
        // By default exiting wipes both the user data and the server data from preferences.
        exitApp(appBaseActivity, true, true);
    }

    protected void exitApp(AppBaseActivity appBaseActivity, boolean removeUserData, boolean removeServerData) {
        AppSharedPreferences.getInstance().clearAllData(removeUserData, removeServerData);
        // A MAIN intent with the HOME category brings up the launcher. Only the activity passed in
        // is finished, so other activities in the task are left as they are.
        Intent openMain = new Intent(Intent.ACTION_MAIN);
        openMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(openMain);
        appBaseActivity.finish();
    }

    public void logoutProcess(AppBaseActivity appBaseActivity) {
        // By default logging out clears the user data but keeps the server data, then restarts at
        // the splash screen.
        logoutProcess(appBaseActivity, true, false);
    }

    public void logoutProcess(AppBaseActivity appBaseActivity, boolean removeUserData, boolean removeServerData) {
        AppSharedPreferences.getInstance().clearAllData(removeUserData, removeServerData);
        callPreActivity(appBaseActivity);
    }

    protected void callPreActivity(Activity activity) {
        Intent intent = new Intent(activity, Pre.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so Pre becomes its only
        // activity and back cannot return to a logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /* Variable Functions ======================================================================= */
    public void setTempData(String key, Object value) {
        baseTempObject.put(key, value);
    }

    public Object getTempData(String key) {
        // Reads through the shared Map.validateMap helper instead of calling get on the map
        // directly.
        return com.miritix.ecommerce.utilities.common.Map.validateMap(baseTempObject, key);
    }

    /**
     * The fragment of this class that the fragment manager restored when the activity was
     * recreated, or newFragment when there is none. A pager shows the restored fragments without
     * asking its adapter, so the screen sets up these instead of new ones.
     */
    protected <T extends Fragment> T getRestoredFragment(Class<T> fragmentClass, T newFragment) {
        // The first instance of the class in the fragment manager's list wins. If two fragments of
        // the same class are attached, the later ones are never returned.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return fragmentClass.cast(fragment);
            }
        }
        return newFragment;
    }

    protected void setAppBaseActivityTitle(String title) {
        // Must run after setContentView. If the layout has no title view, textViewTitle keeps its
        // earlier value. A null title still caches the view but leaves its current text.
        TextView textView = findViewById(R.id.textview_activity_title);
        if (textView != null) {
            this.textViewTitle = textView;
            if (title != null) {
                this.textViewTitle.setText(title);
            }
        }
    }

    protected void initAppBaseActivity() {
        // Must run after setContentView. A layout without the back button makes this a no-op.
        ImageButton imageButton = findViewById(R.id.button_activity_back);
        if (imageButton != null) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hook is read at click time, so a subclass may set onBaseActivityActions
                    // after calling initAppBaseActivity.
                    if (onBaseActivityActions != null) {
                        onBaseActivityActions.onBackPressed();
                    } else {
                        onBackPressed();
                    }
                }
            });
        }
    }

    /* Http Form Data Function ================================================================== */
    public interface OnBaseActivityHttpRequest {
        void onSuccess(JSONObject data);
        /**
         * responseMessage is null when the server replied but its status was not a success; the
         * receiver then builds the text from the JSON. It is non-null for transport errors and
         * unreadable replies.
         */
        void onFailure(JSONObject responseJson, String responseMessage);
    }

    /**
     * Sends params.toString() as a JSON body. The task's worker thread only posts a runnable back
     * to the UI thread, and the Http call is made from there. Each Http callback checks that the
     * task is not cancelled and the activity not destroyed before posting its handling to the UI
     * thread. The handling checks cancellation again before calling the receiver. Whatever the
     * Http call itself throws is only logged, so the receiver gets no callback.
     */
    public void baseActivityPostJsonResponseJson(String url, final Object params, final OnBaseActivityHttpRequest onBaseActivityHttpRequest) {
        addThread(new AsyncTaskProcess.TaskProcess() {
            @Override
            public void process(final AsyncTaskProcess process) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Http.appPostJsonResponseJson(url, params.toString(), new Http.AppHttpResponse() {
                                @Override
                                public void onSuccess(int statusCode, final Call call, final Object data) {
                                    // Cancellation is checked before posting and again inside the
                                    // runnable. The activity can pause between the post and its
                                    // execution. A task leaves the list at onPostExecute, before its
                                    // reply, so a destroyed activity is checked as well.
                                    if (!process.isCancelled() && !isDestroyed()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject dataJsonObject;
                                                    // The body is read only when the callback got a
                                                    // Response and its call was not cancelled; otherwise
                                                    // the data's string form is parsed. Reading the body
                                                    // can throw IOException, and the catch below turns
                                                    // that into a failure.
                                                    if (data instanceof Response && !call.isCanceled()) {
                                                        dataJsonObject = new JSONObject(((Response) data).body().string());
                                                    } else {
                                                        dataJsonObject = new JSONObject(data.toString());
                                                    }

                                                    Log.wtf(getLocalClassName(), "Data: " + url + "\n" + data + "\n" + params);
                                                    if (!process.isCancelled()) {
                                                        try {
                                                            // Success needs all three: a status key, a status
                                                            // equal to "success", and a data key. For example
                                                            // {"status":"success","data":{}} goes to onSuccess,
                                                            // while {"status":"success"} or
                                                            // {"status":"error","data":{}} goes to onFailure
                                                            // with a null message.
                                                            if (dataJsonObject.has("status") && dataJsonObject.getString("status").equals("success") && dataJsonObject.has("data")) {
                                                                onBaseActivityHttpRequest.onSuccess(dataJsonObject);
                                                            } else {
                                                                onBaseActivityHttpRequest.onFailure(dataJsonObject, null);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                    // A reply that is not JSON, or whose body cannot be
                                                    // read, fails with the server error message.
                                                    if (!process.isCancelled()) {
                                                        onBaseActivityHttpRequest.onFailure(new JSONObject(), getResources().getString(R.string.http_server_error));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, final Call call, final Object data, final Throwable error) {
                                    if (!process.isCancelled() && !isDestroyed()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!process.isCancelled()) {
                                                        JSONObject errorJson;
                                                        // Fallback text used when the error reply has no
                                                        // usable error field.
                                                        String defaultMessage = getResources().getString(R.string.http_server_error);

                                                        Log.wtf(AppBaseActivity.this.getClass().getName(), "Error throwed: " + error.getMessage());
                                                        Log.wtf(AppBaseActivity.this.getClass().getName(), "Error JSON Object: " + url + ", " + (data instanceof JSONObject) + "\n" + data + "\n" + params);
                                                        // Same body rule as the success path, except that a
                                                        // null data becomes "{}" and any text that does not
                                                        // parse as JSON becomes an empty object. Neither
                                                        // case throws, so both still reach the receiver.
                                                        if (data instanceof Response && !call.isCanceled()) {
                                                            errorJson = new JSONObject(((Response) data).body().string());
                                                        } else {
                                                            try {
                                                                Object errorJsonDummy = data;
                                                                if (errorJsonDummy == null) {
                                                                    errorJsonDummy = "{}";
                                                                }
                                                                errorJson = new JSONObject(errorJsonDummy.toString());
                                                            } catch (JSONException e) {
                                                                errorJson = new JSONObject("{}");
                                                            }
                                                        }

                                                        // Example: {"error":"Out of stock"} gives "Out of
                                                        // stock", while {"error":""} or {} gives the
                                                        // http_server_error string.
                                                        String message = (errorJson.has("error") && !errorJson.getString("error").equals("")) ? errorJson.getString("error") : defaultMessage;
                                                        onBaseActivityHttpRequest.onFailure(errorJson, message);
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                    // A reply that is not JSON, or whose body cannot be
                                                    // read, fails with the server error message.
                                                    if (!process.isCancelled()) {
                                                        onBaseActivityHttpRequest.onFailure(new JSONObject(), getResources().getString(R.string.http_server_error));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same flow and reply rules as the JSON variant, but the params map goes to Http's form-data
     * helper. Its logs leave out the url and params.
     */
    public void baseActivityPostFormDataResponseJson(String url, final Map<String, Object> params, final OnBaseActivityHttpRequest onBaseActivityHttpRequest) {
        addThread(new AsyncTaskProcess.TaskProcess() {
            @Override
            public void process(final AsyncTaskProcess process) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Http.appPostFormDataResponseJson(url, params, new Http.AppHttpResponse() {
                                @Override
                                public void onSuccess(int statusCode, final Call call, final Object data) {
                                    if (!process.isCancelled() && !isDestroyed()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    JSONObject dataJsonObject;
                                                    if (data instanceof Response && !call.isCanceled()) {
                                                        dataJsonObject = new JSONObject(((Response) data).body().string());
                                                    } else {
                                                        dataJsonObject = new JSONObject(data.toString());
                                                    }

                                                    // Only the raw reply is logged here; the JSON
                                                    // variant also logs the url and params.
                                                    Log.wtf(getLocalClassName(), "Data:\n" + data);
                                                    if (!process.isCancelled()) {
                                                        try {
                                                            if (dataJsonObject.has("status") && dataJsonObject.getString("status").equals("success") && dataJsonObject.has("data")) {
                                                                onBaseActivityHttpRequest.onSuccess(dataJsonObject);
                                                            } else {
                                                                onBaseActivityHttpRequest.onFailure(dataJsonObject, null);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                    // A reply that is not JSON, or whose body cannot be
                                                    // read, fails with the server error message.
                                                    if (!process.isCancelled()) {
                                                        onBaseActivityHttpRequest.onFailure(new JSONObject(), getResources().getString(R.string.http_server_error));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, final Call call, final Object data, final Throwable error) {
                                    if (!process.isCancelled() && !isDestroyed()) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (!process.isCancelled()) {
                                                        JSONObject errorJson;
                                                        String defaultMessage = getResources().getString(R.string.http_server_error);

                                                        Log.wtf(AppBaseActivity.this.getClass().getName(), "Error throwed: " + error.getMessage());
                                                        Log.wtf(AppBaseActivity.this.getClass().getName(), "Error JSON Object: " + (data instanceof JSONObject) + ", " + data);
                                                        if (data instanceof Response && !call.isCanceled()) {
                                                            errorJson = new JSONObject(((Response) data).body().string());
                                                        } else {
                                                            try {
                                                                Object errorJsonDummy = data;
                                                                if (errorJsonDummy == null) {
                                                                    errorJsonDummy = "{}";
                                                                }
                                                                errorJson = new JSONObject(errorJsonDummy.toString());
                                                            } catch (JSONException e) {
                                                                errorJson = new JSONObject("{}");
                                                            }
                                                        }

                                                        // Same message choice as the JSON variant: a
                                                        // non-empty error field, otherwise the server error
                                                        // string.
                                                        String message = (errorJson.has("error") && !errorJson.getString("error").equals("")) ? errorJson.getString("error") : defaultMessage;
                                                        onBaseActivityHttpRequest.onFailure(errorJson, message);
                                                    }
                                                } catch (JSONException | IOException e) {
                                                    e.printStackTrace();
                                                    // A reply that is not JSON, or whose body cannot be
                                                    // read, fails with the server error message.
                                                    if (!process.isCancelled()) {
                                                        onBaseActivityHttpRequest.onFailure(new JSONObject(), getResources().getString(R.string.http_server_error));
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the text to show in this order: uiMessage if not empty, then the reply's error field,
     * then its message field, then http_server_error. For example, a null uiMessage with
     * {"message":"Expired"} shows "Expired". The message is always shown before any navigation.
     */
    public void onCommonHttpFailure(JSONObject jsonObject, String uiMessage, boolean exit) throws JSONException {
        if (Text.isEmptyString(uiMessage)) {
            uiMessage = Json.getJsonString(jsonObject, "error");
            if (uiMessage.equals("")) {
                uiMessage = Json.getJsonString(jsonObject, "message");
            }
            if (uiMessage.equals("")) {
                uiMessage = getResources().getText(R.string.http_server_error).toString();
            }
        }
        Http.failedJsonResponseAction(this, uiMessage);

        // A fail_token status takes precedence over exit. Such a reply logs out and returns to Pre
        // even when exit is true, instead of exiting the app.
        if (Json.getJsonString(jsonObject, "status").equals("fail_token")) {
            logoutProcess(this);
        } else if (exit) {
            exitApp(this);
        }
    }
}
