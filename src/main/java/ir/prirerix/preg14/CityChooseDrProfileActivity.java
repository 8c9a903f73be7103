/*
 * Lets the user pick a city from a list fetched from a server and return it to the calling
 * activity, in two chained POST requests. A connectivity broadcast (or a tap on the error bar)
 * starts requestTime, whose response ServerTimeTask parses into the server's minute of the day;
 * that value builds the auth and mac codes for requestCities, whose response CityListTask parses
 * into the shared cities list. The first city response only supplies a record count, after which
 * the time request runs again and the second city response fills the list. hasError, recordCount
 * and recordCountKnown carry state between these passes, and showErrorBar reports failures along
 * the way.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressWarnings("deprecation")
public class CityChooseDrProfileActivity extends AppCompatActivity {

    /**
     * Static and not read anywhere in this class.
     */
    static boolean debugMode = false;

    private ListView cityListView;
    /**
     * Holds the position one past the last visible row as last logged by the scroll listener; a
     * scroll-state change sets it back to 1.
     */
    private int lastVisibleItem;

    private final String serverUrl = "http://service.example/androidapp/inc/action.php";
    private final String secretKey = "SECRET_KEY_PLACEHOLDER";

    private boolean isLoading = false;
    /**
     * phoneNumber and macCode come from loadSavedCredentials; authCode and minuteOfDay are rebuilt
     * by ServerTimeTask on every time response.
     */
    String phoneNumber , macCode , authCode , minuteOfDay = "" ;
    /**
     * The two operation codes pick what the server returns; pageSize is overwritten with the
     * record count on the second pass.
     */
    String cityOperation = "4030" , timeOperation = "1020" , pageOffset = "0" , pageSize = "10";

    /**
     * Empty until the first city response arrives; together with recordCountKnown it tells
     * ServerTimeTask and CityListTask which pass is running.
     */
    String recordCount = "";
    boolean recordCountKnown = false;
    /**
     * Shared with the adapter built in CityListTask, so clearing or refilling it changes what the
     * list shows.
     */
    private List<HashMap<String, Object>> cities = new ArrayList<HashMap<String, Object>>();
    /**
     * Set by every failure path and by any call to showErrorBar with mode true; only hiding the
     * bar clears it.
     */
    boolean hasError = false;

    BroadcastReceiver networkReceiver;


    /**
     * Starts each load cycle by asking the server for its current time; the response goes to
     * ServerTimeTask, and a network error shows error state 0.
     */
    public void requestTime(String strUrl, final String operation) {
        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        // Each call makes its own queue, and this listener stops it once its single request
        // finishes, so no queue stays running afterwards.
        mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, strUrl,
                new Response.Listener<String>() {


                    @Override
                    public void onResponse(String response) {
                        try {
                            ServerTimeTask serverTimeTask = new ServerTimeTask();
                            // Parsing runs off the main thread; onPostExecute then continues the
                            // chain with requestCities.
                            serverTimeTask.execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorBar(true, 0);
                        hasError = true;

                    }

                }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> parameters = new HashMap<String, String>();


                Random r = new Random();
                // nextInt(1645) returns 0 to 1644, so the appended number is between 55 and 1699,
                // for example 0 gives 55.
                int randomInt = r.nextInt(1645) + 55;
                String base = secretKey + "" + randomInt;
                byte[] data = base.getBytes();
                // Base64.DEFAULT wraps long output and adds a trailing newline, and the encoded
                // value is sent as-is.
                String encodedBase64 = Base64.encodeToString(data, Base64.DEFAULT);
                parameters.put("authcode", encodedBase64);
                parameters.put("operation", operation);
                return parameters;
            }

        };

        int socketTimeout = 2500;
        // 2500 ms timeout, zero retries and a backoff multiplier of 1.0, so a slow reply fails at
        // once and the error listener shows the bar.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(policy);

        mRequestQueue.add(stringRequest);
        
    }

    /**
     * Shows or hides the error bar.
     *
     * @param mode           <b>True</b> for Show , <b>False</b> for Hide Error Bar
     * @param onErrorBarMode Message of the bar : <b>0</b> and <b>1</b> are error states , <b>2</b> is a success state
     */
    public void showErrorBar(boolean mode, int onErrorBarMode) {

        // Set before the branch, so any visible bar, even the success state 2, leaves hasError
        // true.
        hasError = true;
        RelativeLayout mErrorBar = (RelativeLayout)
                findViewById(R.id.drProfileCityChooseActivity_RelativeLayout_onError);
        TextView mErrorBarTXTView = (TextView) findViewById(R.id.drProfileCityChooseActivity_TXTView_onError);

        ViewGroup.LayoutParams layoutParams = mErrorBar.getLayoutParams();

        if (mode) {

            // Converts 30 dp to pixels for this screen; at a density of 2.0 the bar becomes 60 px
            // tall.
            layoutParams.height = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    30,
                    getResources().getDisplayMetrics()
            ));

            mErrorBar.setLayoutParams(layoutParams);

            if (onErrorBarMode == 0) {
                mErrorBarTXTView.setText(R.string.ErrorBar_State0);
                mErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (onErrorBarMode == 1) {
                mErrorBarTXTView.setText(R.string.ErrorBar_State1);
                mErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (onErrorBarMode == 2) {
                mErrorBarTXTView.setText(R.string.ErrorBar_State2);
                mErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            // A tap on a visible bar in any state starts a retry.
            mErrorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    retryLoad();

                }
            });
        } else {
            hasError = false;
            // Height 0 hides the bar while keeping it in the layout.
            layoutParams.height = 0;
            mErrorBar.setLayoutParams(layoutParams);
            mErrorBar.setOnClickListener(null);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated by this activity get the font set up in
        // initFont.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void setLoading(boolean mode) {
        ProgressBar pBar = (ProgressBar) findViewById(R.id.drProfileCityChooseActivity_ProgressBar);
        // Tints the spinner on every call; MULTIPLY blends colorPrimaryDark with the drawable's
        // own colors.
        pBar.getIndeterminateDrawable().setColorFilter(getResources()
                .getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (mode == true) {
            pBar.setVisibility(View.VISIBLE);
        } else {
            pBar.setVisibility(View.GONE);
        }
    }

    public void initNetworkReceiver() {
        // Built in onCreate so it exists before onResume registers it.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {

                    NetworkInfo ni = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);

                    // Each broadcast reporting a connected network starts a new load cycle, even
                    // if a list is already showing.
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        setLoading(true);
                        if(hasError){
                            showErrorBar(true, 1);
                        }
                        requestTime(serverUrl, timeOperation);

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        showErrorBar(true, 0);
                        setLoading(true);
                    }

                }
            }
        };
    }

    /**
     * Initial City List
     */
    public void initListView() {
        cityListView = (ListView) findViewById(R.id.drProfileCityChooseActivity_ListView);
    }


    public void initFont() {
        CalligraphyConfig.initDefault(
                new CalligraphyConfig.Builder()
                        .setDefaultFontPath("fonts/helta.ttf")
                        .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                        .setFontAttrId(R.attr.fontPath)
                        .build());
    }

    public void loadSavedCredentials() {
        // Both values default to the literal text "null" when nothing is saved, and that text is
        // then sent to the server.
        SharedPreferences sharedPreferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = sharedPreferences.getString("phoneNum", "null");
        macCode = sharedPreferences.getString("macCode", "null");
    }


    public void retryLoad() {
        //Disable Error Bar
        RelativeLayout mErrorBar = (RelativeLayout)
                findViewById(R.id.drProfileCityChooseActivity_RelativeLayout_onError);
        // Clears the tap handler first; showErrorBar below attaches it again while showing state
        // 1.
        mErrorBar.setOnClickListener(null);
        showErrorBar(true, 1);
        // Restarts the whole cycle from the time request, keeping the current recordCount state.
        requestTime(serverUrl, timeOperation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records launch timing for performance monitoring; onStart and onResume do the same for
        // their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.CityChooseDrProfileActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr_profile_city_choose);

        // The list must be found before the listeners below are attached to it, and the receiver
        // must exist before onResume.
        initListView();
        initFont();
        loadSavedCredentials();
        initNetworkReceiver();


        cityListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                lastVisibleItem = 1;
            }

            @Override
            public void onScroll(AbsListView absListView, int ll, int hh, int tt) {

                // The body runs only when the scrolled list has the namesActivity_ListView id; any
                // other id falls through to default.
                switch (absListView.getId()) {

                    case R.id.namesActivity_ListView:

                        // First visible index plus visible count; when it equals the total count
                        // the last row is on screen, e.g. 5 + 5 == 10.
                        final int lastItem = ll + hh;
                        if (lastItem == tt) {

                            // Logs once per distinct value, so repeated scroll events at the
                            // bottom do not log again.
                            if (lastVisibleItem != lastItem) {
                                Log.d("Last", "Last");
                                lastVisibleItem = lastItem;

                            }
                        }
                        break;
                    default:
                        break;
                };

            }
        });

        cityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                // i indexes cities directly, which matches the adapter because both share the same
                // list.
                HashMap<String , Object> temp = cities.get(i);
                String selectedId = temp.get("id").toString();
                String selectedName = temp.get("shahrname").toString();
                Intent intent = new Intent();
                intent.putExtra("cityId", selectedId);
                intent.putExtra("cityName", selectedName);
                // Hands the chosen city's id and name back to the caller, then closes this screen.
                setResult(RESULT_OK, intent);
                finish();
            }
        });


    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is registered only while the
        // activity is in the foreground.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.CityChooseDrProfileActivity");
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.CityChooseDrProfileActivity");
        super.onStart();
    }


    /**
     * Parses the time response on a background thread and continues the chain on the main thread.
     */
    private class ServerTimeTask extends AsyncTask {

        HashMap<String, Object> timeInfo = new HashMap<String, Object>();

        protected HashMap fetchTime(String... arg0) {
            String feedRawData;

            try {
                feedRawData = arg0[0];
                ReportParser reportParser = new ReportParser();
                // On a parse error the map stays empty, which onPostExecute treats as a failure.
                timeInfo.putAll(reportParser.parseTimeInfo(feedRawData));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser1020 in CityChooseDrProfileActivity->" + e.toString());
            }
            return timeInfo;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTime((String[]) params);
        }

        @Override
        protected void onPostExecute(Object p) {

            HashMap h = (HashMap<String, Object>) p;
            // An empty result stops the chain here with error state 0.
            if (h.isEmpty()) { showErrorBar(true, 0); hasError = true; return; }

            String hourS, minuteS;
            int hourI, minuteI;
            hourS = h.get("hour").toString();
            minuteS = h.get("minute").toString();
            // A missing key or a non-numeric value would throw here, on the main thread.
            hourI = Integer.parseInt(hourS);
            minuteI = Integer.parseInt(minuteS);
            // Server time as minute of the day, used to build the auth and mac codes
            minuteOfDay = "" + (hourI * 60 + minuteI);

            // Server time at 14:05 gives 14 * 60 + 5 = 845, so both codes end in "845" and are
            // valid only for that minute's request.
            authCode = secretKey + minuteOfDay;
            String saltedMacCode = macCode + "MAC_SALT_PLACEHOLDER" + minuteOfDay;

            // True only on the second pass, after the first city response has stored recordCount;
            // later cycles skip it because the flag stays set.
            if (recordCount.length() > 0 && !recordCountKnown) {
                recordCountKnown = true;
                pageSize = recordCount;
            }

            requestCities(serverUrl, phoneNumber, authCode, saltedMacCode, cityOperation);

        }

    }


    /**
     * Parses the city response off the main thread and shows the result, or starts the second
     * pass, on the main thread.
     */
    private class CityListTask extends AsyncTask {
        List<HashMap<String, Object>> newFeeds = new ArrayList<HashMap<String, Object>>();

        protected SimpleAdapter loadCityList(String... arg0) {
            String feedRawData;

            try {
                feedRawData = arg0[0];
                ReportParser reportParser = new ReportParser();
                // If parsing throws, newFeeds stays the empty list created above.
                newFeeds = reportParser.parseCityList(feedRawData);
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser4030 in DrProfileActivity->" + e.toString());
            }
            String[] from = {"shahrname"};
            int[] to = {R.id.listViewDrProfileCityChoose_TXTView_Name};

            // The adapter is bound to the shared cities list, which is filled only later in
            // showCityList on the main thread.
            SimpleAdapter simpleAdapter = new SimpleAdapter(
                    getBaseContext(), cities,
                    R.layout.listview_row_drprofile_citychoose, from, to);
            return simpleAdapter;
        }

        protected void showCityList(SimpleAdapter simpleAdapter) {
            // Replaces the list contents in place so the adapter built above sees the new rows.
            cities.clear();
            cities.addAll(newFeeds);
            // On the first pass the first row must carry "recordcount"; an empty or malformed
            // reply shows error state 0 and stops.
            if (!recordCountKnown && (cities.isEmpty() || cities.get(0).get("recordcount") == null)) { showErrorBar(true, 0); hasError = true; return; }

            // Only the second and later passes attach the adapter and hide the spinner.
            if (recordCountKnown) {
                setLoading(false);
                cityListView.setAdapter(simpleAdapter);
            }
            if (!recordCountKnown) {
                // First pass only reads the record count, then the list is requested again
                recordCount = ((HashMap) cities.get(0)).get("recordcount").toString();
                // Empties the list again so the count-only rows from the first pass are never
                // shown.
                cities.clear();
                pageOffset = "0";
                requestTime(serverUrl, timeOperation);
            }
            // After an earlier failure, shows the success state, then hides the bar one second
            // later; a record count of exactly "10" skips this.
            if (hasError && !recordCount.equals("10")) {
                setLoading(false);
                showErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadCityList((String[]) params);
        }

        @Override
        protected void onPostExecute(Object simpleAdapter) {
            showCityList((SimpleAdapter) simpleAdapter);
        }

    }

    /**
     * Sends the phone number, the time-based auth code, the salted mac code and the operation
     * code; the reply goes to CityListTask.
     */
    public void requestCities(String strUrl, final String phoneNumber, final String authCode, final String macCode, final String operationCode) {

        RequestQueue mRequestQueue = Volley.newRequestQueue(this);
        mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, strUrl,
                new Response.Listener<String>() {


                    @Override
                    public void onResponse(String response) {
                        try {
                            CityListTask cityListTask = new CityListTask();
                            cityListTask.execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorBar(true, 0);
                        hasError = true;
                    }

                }) {


            @Override
            protected Map<String, String> getParams() {

                Map<String, String> parameters = new HashMap<String, String>();

                // Both codes are Base64-encoded before sending; the phone number is sent as plain
                // text.
                byte[] data = authCode.getBytes();
                byte[] data2 = macCode.getBytes();
                String encodedBase64 = Base64.encodeToString(data, Base64.DEFAULT);
                String encodedBase642 = Base64.encodeToString(data2, Base64.DEFAULT);
                parameters.put("authcode", encodedBase64);
                parameters.put("phonenumber", phoneNumber);
                parameters.put("operation", operationCode);
                parameters.put("maccode", encodedBase642);

                return parameters;
            }

        };

        // Same single-attempt 2500 ms policy as requestTime.
        int socketTimeout = 2500;
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1.0f);
        stringRequest.setRetryPolicy(policy);

        mRequestQueue.add(stringRequest);

    }
}
