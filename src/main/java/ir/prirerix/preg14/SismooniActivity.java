/*
 * Shows a list of items the user can tick on or off, kept on a remote server, with network errors
 * surfaced in a collapsible bar. Every server call is two steps: a time request (operation
 * fetchCode) returns the server's hour and minute. From these the auth code and key for the real
 * call are built, so each list, insert or delete request is chained behind its own time task.
 * Results are parsed off the main thread by AsyncTask subclasses. They then update the shared rows
 * list that backs the ListView adapter. pendingAction records which chain last failed so a tap on
 * the error bar can restart that one.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Requests start when the network receiver, registered in onResume, sees a connected state, so the
 * list loads on resume rather than in onCreate.
 */
public class SismooniActivity extends AppCompatActivity {


    private final String serviceUrl = "https://backend.example/mobile.androidapp/inc/action.php";
    /**
     * Prefix of every auth code: time fetches append a random number, while list, insert and
     * delete calls append the minute of day.
     */
    private final String secretKey = "SECRET_KEY_PLACEHOLDER";
    /**
     * Backing list of the adapter built in LoadListTask; the adapter holds this same instance, so
     * rows.set plus notifyDataSetChanged refreshes a single row in place.
     */
    private List<HashMap<String, Object>> rows = new ArrayList<>();
    String phoneNumber;
    /**
     * kalaCode, invoiceNum and rowIndex carry the tapped row's data from the click handler to the
     * later insert or delete call, since the time request runs first in between.
     */
    String macCode, minutesTotal = "", kalaCode = "", invoiceNum = "", rowIndex = "";
    /**
     * Values sent as the "operation" parameter: kalaIdCode for the list call, fetchCode for every
     * time request, insertCode for insert and purchaseCode for delete.
     */
    String authKey, kalaIdCode = "4070", fetchCode = "1020", insertCode = "8030", purchaseCode = "10020";
    /**
     * Paging values for the list call; rowLimit starts at 10 and is replaced by the server's
     * record count once it is known.
     */
    String rowOffset = "0", rowLimit = "10";
    private ListView listView;
    private boolean loaded = false;
    SimpleDraweeView headerImage;
    /**
     * Last item count for which the extra bottom padding was applied; the scroll listener compares
     * against it so padding is set once per position.
     */
    private int lastScrollPos;
    String recordTotal = "";
    /**
     * Which chain to rerun on retry: 0 is list loading, 1 is insert, 2 is delete.
     */
    private int pendingAction = 0;
    /**
     * recordCountSet flips once the first list response has given the record count; canTap blocks
     * a second toggle while one is in flight; errorShown tells result handlers to show the success
     * state before hiding the bar.
     */
    private boolean recordCountSet = false, canTap = true, errorShown = false;

    /**
     * Loads a file bundled in the app's assets into a Fresco view, center-cropped with a 300 ms
     * fade.
     */
    public void loadAssetImage(String fileName, SimpleDraweeView view) {
        Uri uri = Uri.parse("asset:///" + fileName);
        view.setHierarchy(new GenericDraweeHierarchyBuilder(getResources()).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setFadeDuration(300).build());
        view.setImageURI(uri);

    }


    /**
     * Sends the insert call for kalaCode; pass is the time-based authKey and macCode is the
     * time-based key built in TimeInsertTask, both Base64-encoded before sending.
     */
    public void requestInsert(String url, final String pLogin, final String pass,
                              final String macCode, final String kalaCode, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // A fresh queue is made per request, and this listener stops it once its only request
        // finishes, so no queue threads stay alive afterwards.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The raw response is handed to InsertTask so parsing runs off the main
                    // thread.
                    new InsertTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure shows the error bar and marks the insert chain for retry.
                showErrorBar(true, 0);
                pendingAction = 1;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1, parameter2;
                byte[] param1Ecoded = pass.getBytes();
                byte[] param2Ecoded = macCode.getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);
                parameter2 = Base64.encodeToString(param2Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("phonenumber", pLogin);
                params.put("operation", operation);
                params.put("maccode", parameter2);
                params.put("sysmooni_kalaid", kalaCode);
                return params;
            }
        };
        // 2500 ms timeout with zero retries, so each call is attempted once and failures go
        // straight to the error bar.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Same shape as requestInsert, but posts the invoice id of a done row under
     * "sysmooni_kharidid" and dispatches to DeleteTask.
     */
    public void requestDelete(String url, final String pLogin, final String pass,
                              final String macCode, final String cardId, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new DeleteTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                // Marks the delete chain (requestTimePurchase) for retry.
                pendingAction = 2;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1, parameter2;
                byte[] param1Ecoded = pass.getBytes();
                byte[] param2Ecoded = macCode.getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);
                parameter2 = Base64.encodeToString(param2Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("phonenumber", pLogin);
                params.put("operation", operation);
                params.put("maccode", parameter2);
                params.put("sysmooni_kharidid", cardId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Requests rows offset..limit of the list; the response is turned into rows and an adapter by
     * LoadListTask.
     */
    public void requestList(String url, final String pLogin, final String pass,
                            final String macCode, final String offset, final String limit, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new LoadListTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                // Marks the list chain (requestTimeSync) for retry.
                pendingAction = 0;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1, parameter2;
                byte[] param1Ecoded = pass.getBytes();
                byte[] param2Ecoded = macCode.getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);
                parameter2 = Base64.encodeToString(param2Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("phonenumber", pLogin);
                params.put("operation", operation);
                params.put("maccode", parameter2);
                params.put("usersysmoonifirstrow", offset);
                params.put("usersysmoonilastrow", limit);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Parses a delete response in the background and then marks the affected row as not done on
     * the main thread.
     */
    private class DeleteTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            // execute was given a String[] directly as the varargs array, so objects really is a
            // String[] and this cast holds.
            return parseDeleteResponse((String[]) objects);
        }

        protected HashMap<String, Object> parseDeleteResponse(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                // On a parse exception the map stays empty, which onDeleteResult treats as a
                // failure.
                results.putAll(parser.parseDeleteUserSysmooni(strings[0]));
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteResult((HashMap<String, Object>) o);
        }

        protected void onDeleteResult(HashMap<String, Object> result) {
            // Re-enables taps before any early return, so a failed response does not lock the
            // list.
            canTap = true;
            // A response without the delete flag counts as failed: the error bar shows and retry
            // reruns the delete chain.
            if (!result.containsKey("deleteusersysmooni")) { showErrorBar(true, 0); pendingAction = 2; return; }
            // rowIndex holds the clicked row's kalacode, read as a 1-based position: a value of
            // "3" updates rows index 2.
            int rowIndexInt = Integer.parseInt(rowIndex);
            rowIndexInt -= 1;
            // A copy of the row is edited and swapped in, so the old map is not mutated while the
            // adapter may be reading it.
            HashMap<String, Object> newItem = new HashMap<String, Object>(rows.get(rowIndexInt));
            HashMap<String, Object> changedValues = new HashMap<String, Object>();
            // Only a "1" flag changes the row; any other value writes the copy back unchanged.
            if (result.get("deleteusersysmooni").equals("1")) {
                changedValues.put("doneState", "0");
                changedValues.put("invoiceNum", result.get("null"));
                changedValues.put("kalacode", rows.get(rowIndexInt).get("kalacode"));
                changedValues.put("kalasharh", rows.get(rowIndexInt).get("kalasharh"));
                changedValues.put("kalagorooh", rows.get(rowIndexInt).get("kalagorooh"));
                changedValues.put("recordcount", rows.get(rowIndexInt).get("recordcount"));
            }
            newItem.putAll(changedValues);
            rows.set(rowIndexInt, newItem);
            ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();

            // If the bar was showing, switches it to the success state for one second before
            // hiding it.
            if (errorShown) {
                showErrorBar(true, 2);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Parses an insert response in the background and then marks the matching row as done with its
     * new invoice id.
     */
    private class InsertTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseInsert((String[]) objects);
        }

        protected HashMap<String, Object> parseInsert(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseInsertUserSysmooni(strings[0]));
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            onInsertResult((HashMap<String, Object>) o);
        }

        protected void onInsertResult(HashMap<String, Object> result) {
            canTap = true;
            // Missing insert flag means failure: the error bar shows and the insert chain is
            // queued for retry.
            if (!result.containsKey("insertusersysmooni")) { showErrorBar(true, 0); pendingAction = 1; return; }
            // The row is found from the server's kalasysmooniid, not from the tapped position,
            // treated as 1-based: "5" selects rows index 4.
            String recordCount = result.get("kalasysmooniid").toString();
            int rowIndexInt = Integer.parseInt(recordCount);
            rowIndexInt -= 1;
            HashMap<String, Object> newItem = new HashMap<String, Object>(rows.get(rowIndexInt));
            HashMap<String, Object> changedValues = new HashMap<String, Object>();
            if (result.get("insertusersysmooni").equals("1")) {
                changedValues.put("doneState", "1");
                // The server's "id" becomes the row's invoiceNum, which a later tap on this row
                // sends for deletion.
                changedValues.put("invoiceNum", result.get("id"));
                changedValues.put("kalacode", result.get("kalasysmooniid"));
                changedValues.put("kalasharh", rows.get(rowIndexInt).get("kalasharh"));
                changedValues.put("kalagorooh", rows.get(rowIndexInt).get("kalagorooh"));
            }
            newItem.putAll(changedValues);
            rows.set(rowIndexInt, newItem);
            ((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();

            if (errorShown) {
                showErrorBar(true, 2);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Parses a list response and builds the adapter in the background; the rows are only copied
     * into the shared list on the main thread in onPostExecute.
     */
    private class LoadListTask extends AsyncTask {
        /**
         * Parsed rows held until onListLoaded; left empty if parsing throws.
         */
        List<HashMap<String, Object>> loaded = new ArrayList<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseList((String[]) objects);
        }

        protected SimpleAdapter parseList(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                loaded = parser.parseUserSysmooniList(strings[0]);
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            // Maps each row's kalasharh and kalagorooh to the two text views of
            // listview_row_sismooni.
            String[] from = {"kalasharh", "kalagorooh"}; // string array
            int[] to = {R.id.listViewSismooni_TXTView_Title, R.id.listViewSismooni_TXTView_Disc}; // int array of views to map to
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), rows, R.layout.listview_row_sismooni, from, to) {
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final ImageView condition = (ImageView) view.findViewById(R.id.listViewRowSismooni_ImageView_Condition);
                    // doneState "0" shows the not-done icon and "1" the done icon; other values
                    // leave whatever image the recycled view had.
                    if (rows.get(position).get("doneState").equals("0")) {
                        condition.setImageResource(R.drawable.notok_todo);
                    } else if (rows.get(position).get("doneState").equals("1")) {
                        condition.setImageResource(R.drawable.ok_todo);

                    }
                    condition.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // canTap lets only one toggle run at a time; it is cleared here and
                            // set again by the insert or delete result handler.
                            if (canTap) {
                                if (rows.get(position).get("doneState").equals("0")) {
                                    // The icon flips at once, before the server confirms; the row
                                    // data only changes when the result arrives.
                                    condition.setImageResource(R.drawable.ok_todo);
                                    kalaCode = rows.get(position).get("kalacode").toString();
                                    // Not done: keep the row's kalacode and start the insert chain
                                    // with a time request.
                                    requestTimeInsert(serviceUrl, fetchCode);
                                    canTap = false;
                                } else if (rows.get(position).get("doneState").equals("1")) {
                                    condition.setImageResource(R.drawable.notok_todo);
                                    // Done: keep the invoice id for the delete call and the
                                    // kalacode as the 1-based row position for updating the row.
                                    invoiceNum = rows.get(position).get("invoiceNum").toString();
                                    rowIndex = rows.get(position).get("kalacode").toString();
                                    requestTimePurchase(serviceUrl, fetchCode);
                                    canTap = false;
                                }

                            }
                        }
                    });
                    return view;
                }

            }; // SimpleAdapter
            return adapter;
        }

        @Override
        protected void onPostExecute(Object o) {
            onListLoaded((SimpleAdapter) o);
        }

        protected void onListLoaded(SimpleAdapter result) {
            // Replaces the shared rows in place so the adapter built on that list sees the new
            // data.
            rows.clear();
            rows.addAll(loaded);
            // On the first pass the response must hold at least one row with a recordcount;
            // otherwise the load is treated as failed and marked for retry.
            if (!recordCountSet && (rows.isEmpty() || rows.get(0).get("recordcount") == null)) { showErrorBar(true, 0); pendingAction = 0; return; }
            // The adapter is only attached on the second pass, once the full list has been
            // fetched.
            if (recordCountSet)
            {
                listView.setAdapter(result);
                setProgressVisible(false);
            }

            // The first response only supplies the record count; the list is then requested again in full.
            if (!recordCountSet)
            {
                // Example: the first call asks for offset 0, limit 10; if row 0 says recordcount
                // "25", recordTotal becomes "25". TimeSyncTask then sets rowLimit to 25, and the
                // list is requested again from offset 0 to fetch all rows.
                recordTotal = rows.get(0).get("recordcount").toString();
                rows.clear();
                rowOffset = "0";
                requestTimeSync(serviceUrl, fetchCode);
            }

            if (errorShown) {
                showErrorBar(true, 2);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }




    /**
     * First step of list loading: turns the server time into keys, then requests the list.
     */
    private class TimeSyncTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseTimeSync((String[]) objects);
        }

        protected HashMap parseTimeSync(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            // An empty map means the time response could not be parsed, so the list chain is
            // marked for retry.
            if (((HashMap) o).isEmpty()) { showErrorBar(true, 0); pendingAction = 0; return; }
            onTimeSyncResult((HashMap) o);
        }

        protected void onTimeSyncResult(HashMap result) {

            // Request keys are derived from the server's time of day in minutes.
            String hour = result.get("hour").toString();
            String minute = result.get("minute").toString();
            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            // Minute of the day, 0 to 1439 for valid times: hour 14 and minute 5 give 14*60+5 =
            // 845.
            minutesTotal = "" + ((hourInt * 60) + minuteInt);
            // authKey and sourceKey change every minute, so they are rebuilt for each call from a
            // fresh server time rather than cached.
            authKey = secretKey + minutesTotal;
            String sourceKey = macCode + "SALT_PLACEHOLDER" + minutesTotal;

            // Runs once, after the first list response stored recordTotal: from here on the limit
            // is the full count and recordCountSet stays true. Later reloads then skip the
            // counting pass.
            if ((recordTotal.length() > 0 && !recordCountSet)) {
                recordCountSet = true;
                rowLimit = recordTotal;
            }

            requestList(serviceUrl, phoneNumber, authKey, sourceKey, rowOffset, rowLimit, kalaIdCode);

        }
    }

    /**
     * Time step of the insert chain; on success it sends requestInsert for the kalaCode chosen in
     * the click handler.
     */
    private class TimeInsertTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseTime((String[]) objects);
        }

        protected HashMap parseTime(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Unparseable time marks the insert chain for retry.
            if (((HashMap) o).isEmpty()) { showErrorBar(true, 0); pendingAction = 1; return; }
            onTimeInsertResult((HashMap) o);
        }

        protected void onTimeInsertResult(HashMap result) {

            String hour = result.get("hour").toString();
            String minute = result.get("minute").toString();
            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            // Same minute-of-day derivation as in TimeSyncTask; the chains keep separate copies,
            // so a change to the key format must be made in all three.
            minutesTotal = "" + ((hourInt * 60) + minuteInt);
            authKey = secretKey + minutesTotal;
            String sourceKey = macCode + "SALT_PLACEHOLDER" + minutesTotal;

            requestInsert(serviceUrl, phoneNumber, authKey, sourceKey, kalaCode, insertCode);

        }
    }



    /**
     * Time step of the delete chain; on success it sends requestDelete with the stored invoiceNum.
     */
    private class TimeTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] objects) {
            return parseTime((String[]) objects);
        }

        protected HashMap parseTime(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception jsE) {
                Log.i("mhmMessage", "error in JSONParserTask->" + jsE.toString());
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Unparseable time marks the delete chain for retry.
            if (((HashMap) o).isEmpty()) { showErrorBar(true, 0); pendingAction = 2; return; }
            onTimeResult((HashMap) o);
        }

        protected void onTimeResult(HashMap result) {

            String hour = result.get("hour").toString();
            String minute = result.get("minute").toString();
            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            minutesTotal = "" + ((hourInt * 60) + minuteInt);
            authKey = secretKey + minutesTotal;
            String sourceKey = macCode + "SALT_PLACEHOLDER" + minutesTotal;

            requestDelete(serviceUrl, phoneNumber, authKey, sourceKey, invoiceNum, purchaseCode);

        }
    }

    /**
     * Requests the server time for the list chain; the response goes to TimeSyncTask.
     */
    public void requestTimeSync(String url, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new TimeSyncTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    jsE.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                pendingAction = 0;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1;
                // nextInt(1645) gives 0..1644, so the appended number is 55..1699, and the auth
                // code differs on each call.
                String randomInt = "" + ((new Random()).nextInt(1645) + 55);
                byte[] param1Ecoded = (secretKey + randomInt).getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("operation", operation);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Requests the server time for the insert chain; the response goes to TimeInsertTask.
     */
    public void requestTimeInsert(String url, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new TimeInsertTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    jsE.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                pendingAction = 1;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1;
                String randomInt = "" + ((new Random()).nextInt(1645) + 55);
                byte[] param1Ecoded = (secretKey + randomInt).getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("operation", operation);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Requests the server time for the delete chain; the response goes to TimeTask.
     */
    public void requestTimePurchase(String url, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());

        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new TimeTask().execute(new String[]{response});
                } catch (Exception jsE) {
                    jsE.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                pendingAction = 2;
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String parameter1;
                String randomInt = "" + ((new Random()).nextInt(1645) + 55);
                byte[] param1Ecoded = (secretKey + randomInt).getBytes();
                parameter1 = Base64.encodeToString(param1Ecoded, Base64.DEFAULT);

                Map<String, String> params = new HashMap<>();
                params.put("authcode", parameter1);
                params.put("operation", operation);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0F));
        requestQueue.add(request);
    }

    /**
     * Created in onCreate and registered from onResume to onPause only, so reconnect reloads
     * happen only while the screen is in front.
     */
    BroadcastReceiver networkReceiver;

    /**
     * A connectivity broadcast with a connected state starts a list reload and hides the error
     * bar. One reporting no connectivity shows the progress bar together with the error bar.
     */
    public void createNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Reads the deprecated EXTRA_NETWORK_INFO extra that CONNECTIVITY_ACTION
                    // broadcasts carry.
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        setProgressVisible(true);
                        requestTimeSync(serviceUrl, fetchCode);
                        showErrorBar(false,0);

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        setProgressVisible(true);
                        showErrorBar(true,0);
                        // There are no active networks.
                    }
                }
            }
        };
    }

    /**
     * Shows or hides the bar by setting its height to 30 dp or 0. condition 0 and 1 use the error
     * color with texts ErrorBar_State0 and State1, and 2 uses the success color with State2.
     */
    public void showErrorBar(boolean show, int condition) {
        // Set on every call; only the hide branch clears it, so after any show the result handlers
        // will play the success-then-hide sequence.
        errorShown = true;
        RelativeLayout onErrorLayer = (RelativeLayout) findViewById(R.id.sismooniActivity_RelativeLayout_onError);
        TextView onErrorTXT = (TextView) findViewById(R.id.sismooniActivity_TXTView_onError);
        ViewGroup.LayoutParams layoutParams = onErrorLayer.getLayoutParams();
        if (show) {
            layoutParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            onErrorLayer.setLayoutParams(layoutParams);
            if (condition == 0) {
                onErrorTXT.setText(R.string.ErrorBar_State0);
                onErrorLayer.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (condition == 1) {
                onErrorTXT.setText(R.string.ErrorBar_State1);
                onErrorLayer.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (condition == 2) {
                onErrorTXT.setText(R.string.ErrorBar_State2);
                onErrorLayer.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));

            }
            // While visible, tapping the bar retries the chain stored in pendingAction.
            onErrorLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryLoad();
                }
            });
        } else {
            errorShown = false;
            layoutParams.height = 0;
            onErrorLayer.setLayoutParams(layoutParams);
            onErrorLayer.setOnClickListener(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply the font configured in initCalligraphy to
        // inflated text views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Wires the four bottom navigation areas to their handlers.
     */
    public void setupNavListeners() {
        findViewById(R.id.sismooniActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToday();
            }
        });
        findViewById(R.id.sismooniActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToDo();
            }
        });
        findViewById(R.id.sismooniActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTools();
            }
        });
        findViewById(R.id.sismooniActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMore();
            }
        });


    }

    /**
     * Closes this screen with RESULT_OK, returning to the activity that opened it.
     */
    public void openToday() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Finishes this screen and opens WeightActivity in its place; finish only schedules the close,
     * so startActivity still runs.
     */
    public void openToDo() {
        setResult(RESULT_OK, new Intent());
        finish();
        Intent weightIntent = new Intent(this, WeightActivity.class);
        startActivity(weightIntent);
    }

    public void openTools() {
        setResult(RESULT_OK, new Intent());
        finish();
        Intent toolsIntent = new Intent(this, ToolsActivity.class);
        startActivity(toolsIntent);
    }

    public void openMore() {
        setResult(RESULT_OK, new Intent());
        finish();
        Intent moreIntent = new Intent(this, MoreActivity.class);
        startActivity(moreIntent);
    }


    /**
     * Setup order matters: Fresco must be initialized before setContentView inflates the drawee
     * view. Views are bound before the header image loads and before the scroll listener uses
     * listView, and prefs load before any request needs phoneNumber and macCode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.SismooniActivity");
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_sismooni);
        bindViews();
        initCalligraphy();
        loadHeaderImage();
        loadPrefs();
        setupNavListeners();
        createNetworkReceiver();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int i) {
                // Any scroll state change resets the marker, so the padding check below runs again
                // on the next scroll.
                lastScrollPos = 1;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.sismooniActivity_ListView:
                        final int lastItem = firstVisibleItem + visibleItemCount;

                        // True when the last item is visible: e.g. first 15, 5 visible, 20 total
                        // gives 20 == 20.
                        if (lastItem == totalItemCount) {
                            if (lastScrollPos != lastItem) {
                                // Adds 75 dp below the list so the last row can scroll clear of
                                // whatever sits over the bottom of the list.
                                int extraPaddingBottom = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
                                listView.setPaddingRelative(0, 0, 0, extraPaddingBottom);
                                Log.d("Last", "Last");
                                lastScrollPos=lastItem;
                            }
                        }

                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registration in onResume.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.SismooniActivity");
        super.onResume();
        // Registering for CONNECTIVITY_ACTION also fires the receiver with the current state,
        // which is what starts the first load.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.SismooniActivity");
        super.onStart();

    }

    public void bindViews() {
        listView = (ListView) findViewById(R.id.sismooniActivity_ListView);
        headerImage = (SimpleDraweeView) findViewById(R.id.sismooniActivity_Fresco_Main);

    }

    /**
     * Tints the spinner with colorPrimaryDark each time, then shows it or removes it from the
     * layout.
     */
    public void setProgressVisible(boolean visible) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.sismooniActivity_ProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }

    public void initCalligraphy() {
        // Sets the app-wide default font used through the context wrapped in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public void loadPrefs() {
        // Both values default to the string "null" when nothing was saved, and are sent to the
        // server unchecked.
        SharedPreferences sp = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        phoneNumber = sp.getString("phoneNum", "null");
        macCode = sp.getString("macCode", "null");

    }

    /**
     * Removes the tap listener first so repeated taps cannot start a second retry; showing state 1
     * then sets it again. The failed chain is restarted from its time request.
     */
    public void retryLoad() {
        ((RelativeLayout) findViewById(R.id.sismooniActivity_RelativeLayout_onError)).setOnClickListener(null);
        showErrorBar(true,1);
        if (pendingAction==0) {
            requestTimeSync(serviceUrl, fetchCode);
        } else if (pendingAction==1) {
            requestTimeInsert(serviceUrl, fetchCode);
        } else if (pendingAction==2) {
            requestTimePurchase(serviceUrl, fetchCode);
        }

    }

    /**
     * Loads sismooni.jpg from the app assets into the header view bound in bindViews.
     */
    public void loadHeaderImage() {
        loadAssetImage("sismooni.jpg",headerImage);

    }

}
