/*
 * Lets the user pick a Persian calendar date and a body weight, then stores that weight on a
 * server, either as a new record or as a change to the record already kept for that pregnancy day.
 * onCreate reads the known records from the intent and the user's details from preferences, then
 * shows today's date and any weight already saved for today. The date picker result goes through
 * updatePregnancyDay, which turns the date into a pregnancy day number checked against the due
 * date. Saving is a two-step chain: a time request whose parsed hour and minute build the
 * credentials, then the insert or update request, whose parsed result returns to WeightActivity.
 * Failures show a tappable error bar, and pendingAction records which chain a tap restarts.
 */
package ir.prirerix.preg14;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.joda.time.DateTime;
import org.joda.time.Days;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

// #what does this activity need
//date , weight , pregnancyDays , weightsList, dayOfPregnancy , phoneNumber , dueDate

public class WeightInsertInfoActivity extends AppCompatActivity {

    //set-up variables
    ProgressDialog progressDialog;
    /**
     * Filled by bindViews; loadSelectedDate and onActivityResult write the Persian date and
     * pregnancy day here, so bindViews must run first.
     */
    TextView dateText;
    TextView weightText;
    /**
     * These string fields are filled by loadPreferences, which uses the text "null" when a key is
     * missing, so later parseInt calls on them throw NumberFormatException.
     */
    String phoneNumber = "";
    String macCode = "";
    /**
     * Server time as minutes since midnight, set by the time tasks; for example 13:05 gives "785".
     */
    String timeMinutes = "";
    /**
     * Built as saltKey plus timeMinutes just before each weight request, and Base64 encoded in the
     * request parameters.
     */
    String authCode = "";
    String weightValue = "";
    /**
     * The current pregnancy day; it is the default day on open and the upper limit for any picked
     * date.
     */
    String dayOfPregnancy = "";
    /**
     * Weight string saved for the selected day, or empty when that day has no record; it seeds the
     * weight picker.
     */
    String lastWeight = "";
    /**
     * Id of the record matching the selected day; only the update request sends it, as
     * uservazn_id.
     */
    String weightId = "";
    /**
     * The three due date parts are Gregorian values kept as strings and parsed in
     * updatePregnancyDay.
     */
    String dueYear = "";
    String dueMonth = "";
    String dueDay = "";
    /**
     * Chain restarted by retryAfterError: 1 means the update chain and 2 the insert chain; every
     * error path of a chain sets its own value.
     */
    int pendingAction = 1;
    /**
     * True when the selected day already has a record, which makes confirmSave ask for
     * confirmation and send an update instead of an insert.
     */
    boolean hasWeightForDate = false;
    /**
     * Cleared by updatePregnancyDay for a rejected date; while false the weight picker and save
     * both stop with a toast.
     */
    boolean dateValid = true;

    /**
     * Operation codes are sent as the "operation" parameter; every time request uses
     * timeOperation, and the weight requests use the insert or update code.
     */
    final String weightListOperation = "4020";
    final String timeOperation = "1020";
    final String weightUpdateOperation = "6020";
    final String weightInsertOperation = "8010";
    final String actionUrl = "http://api.example/androidapp/inc/action.php";
    final String saltKey = "SECRET_KEY_PLACEHOLDER";

    /**
     * Parallel lists from the intent: index i of each describes one record, where allDays holds
     * its pregnancy day number as a string.
     */
    private List<String> allDays = new ArrayList<String>();
    private List<String> allWeights = new ArrayList<String>();
    private List<String> allWeightIds = new ArrayList<String>();
    /**
     * Set true on every error path and by each showErrorBar call, so a later successful result
     * knows a bar is on screen and flashes the success state before hiding it.
     */
    boolean dataSaved = false;

    /**
     * Persian year, month and day returned by the date picker, kept for the date text.
     */
    int selectedDay;
    int selectedMonth;
    int selectedYear;

    /**
     * Pregnancy day being edited; it starts as dayOfPregnancy and is sent as vazn_bardarirrooz on
     * insert.
     */
    int pregnancyDayNumber;

    /**
     * Parses the time response for the insert chain off the main thread and, on success, sends the
     * insert request from onPostExecute.
     */
    private class InsertTimeTask extends AsyncTask {

        /**
         * A new task is made for every response, so this map starts empty each time and stays
         * empty when parsing fails.
         */
        HashMap<String, Object> results = new HashMap<String, Object>();

        /**
         * A parser exception is only logged; because putAll runs after the parse returns, a
         * failure leaves the map empty, which onPostExecute reads as an error.
         */
        protected HashMap fetchJson(String... arg0) {

            //parse input data
            try {

                ReportParser jsonParser = new ReportParser();
                HashMap<String, Object> data = jsonParser.parseTimeInfo(arg0[0]);
                results.putAll(data);

            } catch (Exception e) {

                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());

            }
            return results;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast holds because execute is always given a String array holding the raw
            // response.
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // An empty map means no usable time: the dialog is hidden, the error bar shown, and
            // pendingAction 2 lets a tap on the bar restart the insert chain from the time
            // request.
            if (((HashMap) o).isEmpty()) { showProgress(false); showErrorBar(true, 0); dataSaved = true; pendingAction = 2; return; }
            onTimeInsertResult((HashMap) o);
        }

        /**
         * Runs on the main thread: hour "9" and minute "30" give 9 * 60 + 30 = 570, so authCode
         * becomes saltKey plus "570" and the salted mac code ends in "570".
         */
        protected void onTimeInsertResult(HashMap map) {

            //read values of hour and minute
            String valueHour = map.get("hour").toString();
            String valueMinute = map.get("minute").toString();

            //change variables from String to int
            int numberHour = Integer.parseInt(valueHour);
            int numberMinute = Integer.parseInt(valueMinute);

            //change current time to min
            timeMinutes = "" + (numberHour * 60 + numberMinute);
            authCode = saltKey + timeMinutes;
            // The mac code is salted with the same minute value, so both credentials sent next
            // carry that server time.
            String saltedMacCode = macCode + "MAC_SALT_PLACEHOLDER" + timeMinutes;

            //send data to server
            sendWeightInsert(actionUrl, phoneNumber, authCode, saltedMacCode, "" + pregnancyDayNumber, weightValue, weightInsertOperation);
        }

    }

    /**
     * Parses the insert response and either leaves for WeightActivity or asks the user to try
     * again.
     */
    private class InsertWeightTask extends AsyncTask {

        HashMap<String, Object> results = new HashMap<String, Object>();

        protected HashMap<String, Object> fetchJson(String... arg0) {

            //parse input data
            try {

                ReportParser jsonParser = new ReportParser();
                HashMap<String, Object> data = jsonParser.parseInsertWeight(arg0[0]);
                results.putAll(data);

            } catch (Exception e) {

                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result counts only when it holds "insertvazn"; without it the error bar is shown
            // and pendingAction 2 lets a tap retry the insert chain.
            if (!((HashMap) o).containsKey("insertvazn")) { showProgress(false); showErrorBar(true, 0); dataSaved = true; pendingAction = 2; return; }
            onInsertResult((HashMap) o);
        }

        protected void onInsertResult(HashMap<String, Object> map) {

            // Closes the progress dialog opened by confirmInsertWeight; only that call or an
            // earlier error path creates one.
            showProgress(false);

            // A bar left from an earlier error or retry switches to the success state for 1000 ms
            // and then collapses.
            if (dataSaved) {
                showErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

            // "1" means stored and leaves this screen; "0" asks for a retry by toast; any other
            // value only hides the dialog.
            if (map.get("insertvazn").equals("1")) {
                goToWeightActivity();
            } else if (map.get("insertvazn").equals("0")) {
                showToast("لطفا مجدد تلاش کنید");
            }

        }

    }

    /**
     * Same pattern as InsertWeightTask for the update response, keyed on "updatevazn", with
     * pendingAction 1 on failure.
     */
    private class UpdateWeightTask extends AsyncTask {

        HashMap<String, Object> results = new HashMap<String, Object>();

        protected HashMap<String, Object> fetchJson(String... arg0) {

            //parse input data
            try {
                ReportParser jsonParser = new ReportParser();
                HashMap<String, Object> data = jsonParser.parseUpdateWeight(arg0[0]);
                results.putAll(data);

            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return results;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A missing "updatevazn" key is a failure; pendingAction 1 makes a tap on the error
            // bar restart the update chain.
            if (!((HashMap) o).containsKey("updatevazn")) { showProgress(false); showErrorBar(true, 0); dataSaved = true; pendingAction = 1; return; }
            onUpdateResult((HashMap) o);
        }

        protected void onUpdateResult(HashMap<String, Object> map) {

            showProgress(false);

            if (dataSaved) {
                showErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

            // "1" returns to WeightActivity; "0" keeps the user here with a toast so the same
            // values can be sent again.
            if (map.get("updatevazn").equals("1")) {
                goToWeightActivity();
            } else if (map.get("updatevazn").equals("0")) {
                showToast("لطفا مجدد تلاش کنید");
            }

        }

    }

    /**
     * Parses the time response for the update chain and, with the same minute arithmetic as
     * InsertTimeTask, sends the update.
     */
    private class UpdateTimeTask extends AsyncTask {

        HashMap<String, Object> results = new HashMap<String, Object>();

        protected HashMap fetchJson(String... arg0) {

            //parse input data
            try {

                ReportParser jsonParser = new ReportParser();
                HashMap<String, Object> data = jsonParser.parseTimeInfo(arg0[0]);
                results.putAll(data);

            } catch (Exception e) {

                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());

            }
            return results;

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // An empty map means parsing failed; pendingAction 1 ties the error bar's retry to the
            // update chain.
            if (((HashMap) o).isEmpty()) { showProgress(false); showErrorBar(true, 0); dataSaved = true; pendingAction = 1; return; }
            onTimeUpdateResult((HashMap) o);
        }

        protected void onTimeUpdateResult(HashMap map) {

            //read values of hour and minute
            String valueHour = map.get("hour").toString();
            String valueMinute = map.get("minute").toString();

            //change variables from String to int
            int numberHour = Integer.parseInt(valueHour);
            int numberMinute = Integer.parseInt(valueMinute);

            //change current time to min
            timeMinutes = "" + (numberHour * 60 + numberMinute);

            authCode = saltKey + timeMinutes;
            String saltedMacCode = macCode + "MAC_SALT_PLACEHOLDER" + timeMinutes;

            // The update names the record by weightId and sends only the new weight, not the day
            // number.
            sendWeightUpdate(actionUrl, phoneNumber, authCode, saltedMacCode, weightId, weightValue, weightUpdateOperation);
        }

    }


    /**
     * Converts the picked Persian date to Gregorian, counts whole days up to the due date, and
     * maps them to day = 281 - diff; for example 100 days before the due date gives day 181. A gap
     * of 280 gives day 1 and the due date itself gives 281, while a date after the due date or
     * more than 280 days before it is rejected.
     */
    public void updatePregnancyDay(int year, int month, int day) {

        //convert the selected Persian date to Gregorian
        PersianDate pDate = new PersianDate();
        pDate.persianToGregorian(year, month, day);

        //change date to int
        int year1 = pDate.getGregorianYear();
        int month1 = pDate.getGregorianMonth();
        int day1 = pDate.getGregorianDay();
        int year2 = Integer.parseInt(dueYear);
        int month2 = Integer.parseInt(dueMonth);
        int day2 = Integer.parseInt(dueDay);


        //change date type
        DateTime date1 = new DateTime(year1, month1, day1, 0, 0, 0, 0);
        // Both dates are set to midnight so daysBetween counts whole calendar days; the count is
        // positive when the picked date comes before the due date.
        DateTime date2 = new DateTime(year2, month2, day2, 0, 0, 0, 0);

        //check days different
        int diffDay = Days.daysBetween(date1, date2).getDays();

        //set dayOfPregnancy
        if (diffDay <= 280 && diffDay >= 0) {

            pregnancyDayNumber = 281 - diffDay;
            // A day beyond the current pregnancy day is a future date and is rejected; for example
            // day 181 when dayOfPregnancy is "150".
            if (pregnancyDayNumber > Integer.parseInt(dayOfPregnancy)) {

                showToast("تاریخ وارد شده معتبر نیست");
                dateValid = false;

            } else {

                dateValid = true;

            }
        } else {

            showToast("تاریخ وارد شده معتبر نیست");
            dateValid = false;

        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can show a long toast.
     */
    public void showToast(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * First step of the update chain: sends the time operation with a random code, hands the
     * response to UpdateTimeTask, and on a network error shows the bar with pendingAction 1.
     */
    public void requestTimeUpdate(final String url, final String operation) {

        // A fresh queue is made per call, and the finished listener stops it, so each queue serves
        // exactly one request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // execute must be called from the main thread, which holds here because
                        // Volley delivers responses on the main thread.
                        try {
                            new UpdateTimeTask().execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //show error
                showProgress(false);
                showErrorBar(true, 0);
                // The error listener does the same cleanup as an empty parse result, so
                // retryAfterError treats network and parse failures alike.
                dataSaved = true;
                pendingAction = 1;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //set-up encoded  values
                Random rn = new Random();
                // range is 1645, so authRand falls between 55 and 1699 inclusive.
                int range = 1699 - 55 + 1;
                int authRand = rn.nextInt(range) + 55;
                String randomCode = "" + authRand;
                String authKeyText = saltKey + randomCode;
                byte[] authKey = authKeyText.getBytes();
                // Base64.DEFAULT adds a trailing line break to the encoded text, and that text is
                // sent as is.
                String base64AuthKey = Base64.encodeToString(authKey, Base64.DEFAULT);

                //prepare to send data
                params.put("authcode", base64AuthKey);
                params.put("operation", operation);
                return params;
            }
        };

        // 2500 ms timeout with zero retries and backoff 1, so one failed attempt goes straight to
        // the error listener.
        int socketTimeout = 2500;//2.5 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Second step of the update chain: Base64 encodes authCode and the salted mac code and posts
     * them with the record id and new weight; the response goes to UpdateWeightTask.
     */
    public void sendWeightUpdate(final String url, final String phone, final String authCode, final String macCode, final String uservazn_id, final String uservazn_vazn, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            new UpdateWeightTask().execute(new String[]{response});

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //show error
                showProgress(false);
                showErrorBar(true, 0);
                dataSaved = true;
                // pendingAction 1 makes a tap on the bar restart from requestTimeUpdate, so a
                // fresh time and fresh credentials are built.
                pendingAction = 1;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<String, String>();

                //set-up encoded values
                byte[] authCodeByte = authCode.getBytes();
                byte[] macCodeByte = macCode.getBytes();
                String base64AuthCode = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                String base64macCode = Base64.encodeToString(macCodeByte, Base64.DEFAULT);

                //prepare to send data
                params.put("authcode", base64AuthCode);
                params.put("phonenumber", phone);
                params.put("operation", operation);
                params.put("maccode", base64macCode);
                params.put("uservazn_id", uservazn_id);
                params.put("uservazn_vazn", uservazn_vazn);
                return params;
            }
        };
        int socketTimeout = 2500;//2.5 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Shows the bar at 30dp or collapses it to 0; state 0 is the error text, 1 the retry text and
     * 2 the success text with its own colour. Any other state keeps the previous text and colour.
     */
    public void showErrorBar(boolean showing, int state) {

        // Every call marks dataSaved, including the hide call, so later successful results always
        // flash the success state.
        dataSaved = true;

        //set view id
        RelativeLayout RL_onError = (RelativeLayout) findViewById(R.id.weightInsertInfoActivity_RelativeLayout_onError);
        TextView TXT_onError = (TextView) findViewById(R.id.weightInsertInfoActivity_TXTView_onError);

        //set layout_param
        ViewGroup.LayoutParams params = RL_onError.getLayoutParams();

        //set height
        if (showing) {

            int height = 30;
            // Converts dp to pixels for this screen; at density 2.0 the 30dp bar becomes 60
            // pixels.
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics()));
            RL_onError.setLayoutParams(params);

            if (state == 0) {

                TXT_onError.setText(R.string.ErrorBar_State0);
                RL_onError.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));

            } else if (state == 1) {

                TXT_onError.setText(R.string.ErrorBar_State1);
                RL_onError.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));

            } else if (state == 2) {

                TXT_onError.setText(R.string.ErrorBar_State2);
                RL_onError.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));

            }

            // The tap listener is set for every visible state, so a tap on any shown bar starts
            // retryAfterError.
            RL_onError.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    retryAfterError();

                }
            });

        } else if (!showing) {

            int height = 0;
            params.height = height;
            RL_onError.setLayoutParams(params);
            // Removing the listener keeps the collapsed bar from starting a retry.
            RL_onError.setOnClickListener(null);

        }
    }

    //call new font
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any view is inflated, is what lets the
        // Calligraphy library apply its font to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * First step of the insert chain, matching requestTimeUpdate except that InsertTimeTask
     * handles the response and errors set pendingAction 2.
     */
    public void requestTimeInsert(final String url, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            new InsertTimeTask().execute(new String[]{response});
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //show error
                showProgress(false);
                showErrorBar(true, 0);
                dataSaved = true;
                pendingAction = 2;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //set-up encoded  values
                Random rn = new Random();
                int range = 1699 - 55 + 1;
                int authRand = rn.nextInt(range) + 55;
                String randomCode = "" + authRand;
                String authKeyText = saltKey + randomCode;
                byte[] authKey = authKeyText.getBytes();
                String base64AuthKey = Base64.encodeToString(authKey, Base64.DEFAULT);

                //prepare to send data
                params.put("authcode", base64AuthKey);
                params.put("operation", operation);
                return params;
            }
        };

        int socketTimeout = 2500;//2.5 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Second step of the insert chain: sends the encoded credentials with the pregnancy day number
     * and weight; InsertWeightTask handles the reply.
     */
    public void sendWeightInsert(final String url, final String phone, final String authCode, final String macCode, final String vazn_bardarirrooz, final String vazn, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            new InsertWeightTask().execute(new String[]{response});

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                //show error
                showProgress(false);
                showErrorBar(true, 0);
                dataSaved = true;
                // pendingAction 2 makes a tap on the error bar restart the insert chain from
                // requestTimeInsert.
                pendingAction = 2;

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                //set-up encoded values
                byte[] authCodeByte = authCode.getBytes();
                byte[] macCodeByte = macCode.getBytes();
                String base64AuthCode = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                String base64macCode = Base64.encodeToString(macCodeByte, Base64.DEFAULT);

                //prepare to send data
                params.put("authcode", base64AuthCode);
                params.put("phonenumber", phone);
                params.put("operation", operation);
                params.put("maccode", base64macCode);
                // The day number is the value built in onTimeInsertResult from pregnancyDayNumber,
                // so it reflects the last accepted date.
                params.put("vazn_bardarirrooz", vazn_bardarirrooz);
                params.put("vazn", vazn);
                return params;
            }
        };

        int socketTimeout = 2500;//2.5 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        stringRequest.setRetryPolicy(policy);
        requestQueue.add(stringRequest);

    }

    /**
     * Showing creates a new dialog and keeps it in progressDialog; hiding dismisses whichever
     * dialog was stored, so a hide needs an earlier show.
     */
    public void showProgress(boolean showing) {

        if (showing) {

            // Indeterminate dialog, since no request reports progress.
            progressDialog = ProgressDialog.show(WeightInsertInfoActivity.this, getResources().getString(R.string.ProgressDialog_Title), getResources().getString(R.string.ProgressDialog_Disc), true);

        } else if (!showing) {

            progressDialog.dismiss();
        }

    }


    /**
     * Replaces the three lists with the intent's "allDay", "allWeight" and "allWeightID" extras;
     * loadSelectedDate loops over them, so this must run first.
     */
    public void readIntentExtras() {

        Bundle arguments = getIntent().getExtras();
        allDays = arguments.getStringArrayList("allDay");
        allWeights = arguments.getStringArrayList("allWeight");
        allWeightIds = arguments.getStringArrayList("allWeightID");

    }


    /**
     * Sets up the first view for today: shows the Persian date with the current pregnancy day and
     * looks for a record of that day.
     */
    public void loadSelectedDate() {

        //load current date
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added before the Persian conversion, which takes
        // months from 1.
        int curMonth = c.get(Calendar.MONTH) + 1;
        int curDay = c.get(Calendar.DAY_OF_MONTH);

        PersianDate pDate = new PersianDate();
        pDate.gregorianToPersian(curYear, curMonth, curDay);
        int selYear = pDate.getPersianYear();
        int selMonth = pDate.getPersianMonth();
        int selDay = pDate.getPersianDay();

        //set day of pregnancy messages
        dateText.setText("روز " + selYear + "/" + selMonth + "/" + selDay + " - " + dayOfPregnancy);
        // Lets a save without any date change use today's pregnancy day.
        pregnancyDayNumber = Integer.parseInt(dayOfPregnancy);


        //set weight
        int length = allDays.size();
        hasWeightForDate = false;
        lastWeight = "";

        // Scans every record without stopping, so when several share the same day the last one
        // supplies lastWeight and weightId.
        for (int i = 0; i < length; i++) {

            if (Integer.parseInt(dayOfPregnancy) == Integer.parseInt(allDays.get(i))) {
                hasWeightForDate = true;
                lastWeight = allWeights.get(i);
                weightId = allWeightIds.get(i);
            }

        }

        //show message if it has value or not
        if (hasWeightForDate) {

            // The weight text is the stored string followed by the kilogram label.
            weightText.setText(lastWeight + "کیلوگرم ");

        } else {

            weightText.setText("لطفا وزن خود را وارد کنید");

        }
    }

    /**
     * Wires the date, weight, confirm and cancel areas of the layout to their handlers; bindViews
     * and setContentView must have run so the views exist.
     */
    public void bindClickListeners() {

        //bind click
        View bindDate = findViewById(R.id.weightInsertInfoActivity_RelativeLayout_Date);
        bindDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        View bindWeight = findViewById(R.id.weightInsertInfoActivity_RelativeLayout_Weight);
        bindWeight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openWeightPicker();

            }
        });

        View bindSave = findViewById(R.id.weightInsertInfoActivity_RelativeLayout_BTNConfirm);
        bindSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                confirmSave();

            }
        });

        View bindCancel = findViewById(R.id.weightInsertInfoActivity_RelativeLayout_BTNCancel);
        bindCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                returnToWeight();

            }
        });

    }

    /**
     * Opens the date picker on today's Persian date; request code 1 brings the chosen date back to
     * onActivityResult.
     */
    public void openDatePicker() {

        Intent intentDate = new Intent(this, DialogDatePickerActivity.class);

        //initialize date
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);
        int curMonth = c.get(Calendar.MONTH) + 1;
        int curDay = c.get(Calendar.DAY_OF_MONTH);

        PersianDate pDate = new PersianDate();
        pDate.gregorianToPersian(curYear, curMonth, curDay);
        int selYear = pDate.getPersianYear();
        int selMonth = pDate.getPersianMonth();
        int selDay = pDate.getPersianDay();

        intentDate.putExtra("dateYear", selYear);
        intentDate.putExtra("dateMonth", selMonth);
        intentDate.putExtra("dateDay", selDay);

        startActivityForResult(intentDate, 1);
    }

    /**
     * Opens the weight picker on a starting value: the selected day's weight, else the last record
     * in the list, else 60.0. The value is split at the dot, so "65.5" sends "65" and "5" while
     * "70" sends "70" and "0"; the result returns with request code 2.
     */
    public void openWeightPicker() {

        // A rejected date blocks the picker so no weight is chosen for an invalid day.
        if (dateValid) {

            int length = allWeights.size();

            if (hasWeightForDate) {

                //get weight integer and decimal
                String lastWeightInt = "";
                String lastWeightDecimal = "";

                if (lastWeight.contains(".")) {

                    StringTokenizer string = new StringTokenizer(lastWeight, ".");

                    lastWeightInt = string.nextToken();
                    lastWeightDecimal = string.nextToken();

                    Intent intentWeight = new Intent(this, DialogWeightPickerActivity.class);
                    intentWeight.putExtra("lastWeightInt", lastWeightInt);
                    intentWeight.putExtra("lastWeightDecimal", lastWeightDecimal);
                    startActivityForResult(intentWeight, 2);

                } else {

                    lastWeightInt = lastWeight;
                    lastWeightDecimal = "0";
                    Intent intentWeight = new Intent(this, DialogWeightPickerActivity.class);
                    intentWeight.putExtra("lastWeightInt", lastWeightInt);
                    intentWeight.putExtra("lastWeightDecimal", lastWeightDecimal);
                    startActivityForResult(intentWeight, 2);

                }

            } else {

                // With no records at all the picker opens on 60 kilograms and 0 tenths.
                if (allWeights.size() == 0) {

                    Intent intentWeight = new Intent(this, DialogWeightPickerActivity.class);
                    intentWeight.putExtra("lastWeightInt", "60");
                    intentWeight.putExtra("lastWeightDecimal", "0");
                    startActivityForResult(intentWeight, 2);

                } else if (allWeights.size() >= 1) {

                    //get weight integer and decimal
                    String lastWeightInt = "";
                    String lastWeightDecimal = "";

                    // The last list entry is taken as the most recent weight to seed a new day's
                    // entry.
                    if (allWeights.get(length - 1).contains(".")) {

                        StringTokenizer string = new StringTokenizer(allWeights.get(length - 1), ".");

                        lastWeightInt = string.nextToken();
                        lastWeightDecimal = string.nextToken();

                        Intent intentWeight = new Intent(this, DialogWeightPickerActivity.class);
                        intentWeight.putExtra("lastWeightInt", lastWeightInt);
                        intentWeight.putExtra("lastWeightDecimal", lastWeightDecimal);
                        startActivityForResult(intentWeight, 2);

                    } else {

                        lastWeightInt = allWeights.get(length - 1);
                        lastWeightDecimal = "0";
                        Intent intentWeight = new Intent(this, DialogWeightPickerActivity.class);
                        intentWeight.putExtra("lastWeightInt", lastWeightInt);
                        intentWeight.putExtra("lastWeightDecimal", lastWeightDecimal);
                        startActivityForResult(intentWeight, 2);

                    }

                }

            }
        } else {

            showToast("لطفا تاریخ را وارد نمائید");

        }
    }

    /**
     * Saving needs an accepted date and a picked weight; a day with a record asks for confirmation
     * and updates, otherwise the insert starts at once.
     */
    public void confirmSave() {

        if (dateValid) {

            if (weightValue.length() == 0) {

                showToast("لطفا وزن خود را وارد کنید");

            } else if (hasWeightForDate) {

                new AlertDialog.Builder(this)
                        .setTitle("هشدار")
                        .setMessage("آیا از تغییر وزن برای این تاریخ اطمینان دارید؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                confirmUpdateWeight();

                            }
                        })
                        .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            // Choosing no only closes the dialog, so nothing is sent and the
                            // current selections stay.
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            } else {

                confirmInsertWeight();

            }

        } else {

            showToast("لطفا درتعیین تاریخ دقت نمایید");

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the date picker; cancelled results are ignored and keep the earlier
        // date and weight state.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {

                // Missing extras read as 0, and updatePregnancyDay still converts whatever values
                // arrive.
                selectedDay = data.getIntExtra("inputDay", 0);
                selectedMonth = data.getIntExtra("inputMonth", 0);
                selectedYear = data.getIntExtra("inputYear", 0);

                // Must run before the lookup below, since it sets the pregnancyDayNumber and
                // dateValid used there.
                updatePregnancyDay(selectedYear, selectedMonth, selectedDay);

                //set weight
                int length = allDays.size();
                hasWeightForDate = false;
                lastWeight = "";
                // Same last-match lookup as loadSelectedDate, but keyed on the newly computed
                // pregnancy day.
                for (int i = 0; i < length; i++) {
                    if (pregnancyDayNumber == Integer.parseInt(allDays.get(i))) {
                        hasWeightForDate = true;
                        lastWeight = allWeights.get(i);
                        weightId = allWeightIds.get(i);
                    }
                }

                //set message
                if (dateValid) {
                    if (hasWeightForDate == true) {
                        weightText.setText(lastWeight + "کیلوگرم ");
                        dateText.setText("روز " + selectedYear + "/" + selectedMonth + "/" + selectedDay + " - " + pregnancyDayNumber);
                    } else if (hasWeightForDate == false) {
                        weightText.setText("لطفا وزن خود را وارد کنید");
                        dateText.setText("روز " + selectedYear + "/" + selectedMonth + "/" + selectedDay + " - " + pregnancyDayNumber);
                    }
                } else {

                    // A rejected date resets both texts, and dateValid keeps the weight picker and
                    // save closed until a valid date is chosen.
                    dateText.setText("لطفا در انتخاب تاریخ دقت نمائید");
                    weightText.setText("لطفا وزن خود را وارد کنید");

                }

            }
        }
        // Request code 2 is the weight picker; its string becomes weightValue, whose non-empty
        // length lets confirmSave go on.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {

                weightValue = data.getStringExtra("inputWeight");
                weightText.setText(weightValue + "کیلوگرم ");

            }
        }

    }

    /**
     * The order matters: views are bound before text is set, and the intent lists and preferences
     * are loaded before loadSelectedDate reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.WeightInsertInfoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_insert_info);

        bindViews();

        readIntentExtras();

        loadPreferences();

        loadSelectedDate();

        bindClickListeners();

        setupFont();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens WeightActivity and finishes this screen instead of the default back
        // behaviour, and the key is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            startActivity(new Intent(this, WeightActivity.class));
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.WeightInsertInfoActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.WeightInsertInfoActivity");
        super.onStart();
    }

    /**
     * Leaves without saving; the same two steps as goToWeightActivity.
     */
    public void returnToWeight() {

        startActivity(new Intent(this, WeightActivity.class));
        finish();

    }

    /**
     * Starts the update chain; the dialog stays up until UpdateWeightTask or an error path hides
     * it.
     */
    public void confirmUpdateWeight() {

        showProgress(true);
        requestTimeUpdate(actionUrl, timeOperation);

    }

    /**
     * Starts the insert chain; its progress dialog is hidden by InsertWeightTask or by an error
     * path.
     */
    public void confirmInsertWeight() {

        showProgress(true);
        requestTimeInsert(actionUrl, timeOperation);

    }

    /**
     * Casts the date and weight text views from the inflated layout; other methods write to them
     * later.
     */
    public void bindViews() {

        //initializing views
        dateText = (TextView) findViewById(R.id.weightInsertInfoActivity_TXTView_Date);
        weightText = (TextView) findViewById(R.id.weightInsertInfoActivity_TXTView_Weight);

    }

    /**
     * Sets the process-wide Calligraphy default font, used by contexts wrapped in
     * attachBaseContext.
     */
    public void setupFont() {

        //font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());

    }

    /**
     * Reads the user's phone, mac code, current pregnancy day and due date from private
     * preferences; each missing key becomes the text "null".
     */
    public void loadPreferences() {

        SharedPreferences pref = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = pref.getString("phoneNum", "null");
        macCode = pref.getString("macCode", "null");
        dayOfPregnancy = pref.getString("dayOfPregnancy", "null");
        dueYear = pref.getString("dueDateYear", "null");
        dueMonth = pref.getString("dueDateMonth", "null");
        dueDay = pref.getString("dueDateDay", "null");

    }

    /**
     * Called after a stored result; finishing keeps this form off the back stack.
     */
    public void goToWeightActivity() {

        startActivity(new Intent(this, WeightActivity.class));
        finish();

    }

    /**
     * Removes the bar's listener first so repeated taps don't start several chains, shows the
     * retry state, then restarts from the time request of the chain named by pendingAction.
     */
    public void retryAfterError() {

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.weightInsertInfoActivity_RelativeLayout_onError);
        relativeLayout.setOnClickListener(null);
        showErrorBar(true, 1);

        // Any value other than 1 or 2 leaves the bar in the retry state with no request sent.
        if (pendingAction == 1) {

            requestTimeUpdate(actionUrl, timeOperation);

        } else if (pendingAction == 2) {

            requestTimeInsert(actionUrl, timeOperation);

        }
    }


}
