/*
 * Shows a paginated list of doctors for a city picked in CityChooseDrProfileActivity, fetched from
 * one POST endpoint in two steps. A connectivity broadcast, or a tap on the error bar, starts a
 * time request (operation timeOperation). TimeTask turns the returned hour and minute into a
 * minute count, builds the credentials and sends the doctor request (operation doctorOperation).
 * DoctorListTask parses the rows into dataList and either shows them or, when the server's record
 * count exceeds 10, runs the time request once more so all records come in one page. The shared
 * fields cityChosen, errorShown, recordCount, recordCountFixed, pageOffset and pageSize carry
 * state between these callbacks.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import com.facebook.drawee.generic.GenericDraweeHierarchy;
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
 * The ListView and error bar are driven from Volley callbacks and AsyncTask.onPostExecute, so all
 * view changes here happen on the main thread.
 */
public class DrProfileListActivity extends AppCompatActivity {
    // App Modes
    static boolean debugMode = false;
    private ListView listView;
    /**
     * Bottom position (first visible index plus visible count) at which the bottom padding was
     * last applied; the scroll listener uses it so the padding is set once per position, not on
     * every onScroll callback.
     */
    private int lastVisibleIndex;
    // Views
    TextView cityNameText;
    ImageView cityImage;
    SimpleDraweeView mainImage;
    BroadcastReceiver connectivityReceiver;
    // Server info
    String timeMinutes = "";
    /**
     * Built in TimeTask.queryDoctors as secretKey followed by the server minute count, and
     * Base64-encoded again in requestDoctors before it is sent.
     */
    String authCode;
    String phoneNumber;
    String macCode;
    String cityId = "";
    String cityName;
    /**
     * Operation codes sent as the "operation" POST field: doctorOperation selects the doctor list
     * and timeOperation selects the server time.
     */
    String doctorOperation = "4040";
    String timeOperation = "1020";
    /**
     * Row bounds sent as strings: pageOffset goes out as pezeshkfirstrow and pageSize as
     * pezeshklastrow; pageSize starts at "10" and is replaced by recordCount once that is known.
     */
    String pageOffset = "0";
    String pageSize = "10";
    final String serverUrl = "https://backend.example/app/inc/action.php";
    final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Empty until the first doctor response is read; showResults fills it from the "recordcount"
     * field of the first row, and TimeTask checks its length to decide whether to fix the page
     * size.
     */
    String recordCount = "";
    /**
     * False on the first pass for a city and true on the second; it tells showResults whether to
     * read the record count or simply show the adapter, and onActivityResult resets it to false.
     */
    boolean recordCountFixed = false;
    // Flags
    private boolean loading = false;
    /**
     * Set whenever the red error bar is shown; after a successful load it makes showResults flash
     * the green state-2 bar for one second, and the receiver uses it to switch the bar to the
     * retry text.
     */
    boolean errorShown = false;
    /**
     * Only set by onActivityResult; until then the connectivity receiver shows the choose-a-city
     * prompt and sends no request.
     */
    boolean cityChosen = false;
    // Array and Map
    private List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
    private int defaultState = 2;
    HashMap<String, List<HashMap<String, String>>> cache = new HashMap<String, List<HashMap<String, String>>>();

    public void loadAsset(String imageName, SimpleDraweeView simpleDraweeView) {
        // Showing the image
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(300)
                .build();
        simpleDraweeView.setHierarchy(hierarchy);
        Uri uri = Uri.parse("asset:///" + imageName);
        simpleDraweeView.setImageURI(uri);
    }

    /**
     * First step of every load: asks the server for its time, and on success hands the raw
     * response to TimeTask, which then sends the doctor request.
     */
    public void requestOperation(String URL, final String timeOperation) {
        RequestQueue MyRequestQueue = Volley.newRequestQueue(DrProfileListActivity.this);
        // A new queue is created per call, so stopping it when its single request finishes shuts
        // down that queue's threads.
        MyRequestQueue.addRequestFinishedListener(request -> MyRequestQueue.stop());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Volley delivers the response on the main thread; the JSON is parsed
                            // in TimeTask's background step instead.
                            new TimeTask().execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network error, timeout included, shows the red state-0 bar, which
                        // turns into a retry button.
                        showErrorBar(true, 0);
                        errorShown = true;
                    }


                }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                Map<String, String> params = new HashMap<String, String>();
                Random r = new Random();
                // nextInt(1645) returns 0 to 1644, so randomInt falls between 55 and 1699
                // inclusive.
                int randomInt = (r.nextInt(1700 - 55) + 55);
                String randomNumber = "" + randomInt;
                String tempAuthCode = secretKey + randomNumber;
                // Base64.DEFAULT wraps output and ends it with a line break, and that break is
                // sent as part of the authcode value.
                String encodedData= Base64.encodeToString(tempAuthCode.getBytes(),Base64.DEFAULT);
                params.put("authcode", encodedData);
                params.put("operation", timeOperation);
                return params;
            }
        };
        // 2500 ms timeout with 0 retries, so one timeout goes straight to the error listener.
        MyStringRequest.setRetryPolicy((new DefaultRetryPolicy(2500, 0, 1.0f)));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Second step, called only from TimeTask.queryDoctors: posts the phone number, Base64 forms of
     * authCode and macCode, the row bounds and the city id, and routes the reply to
     * DoctorListTask.
     */
    public void requestDoctors(String URL, final String phoneNumber, final String authCode, final String macCode, final String rowStart, final String rowEnd, final String cityID, final String operation) {
        RequestQueue MyRequestQueue = Volley.newRequestQueue(DrProfileListActivity.this);
        MyRequestQueue.addRequestFinishedListener(request -> MyRequestQueue.stop());
        StringRequest MyStringRequest = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Replies shorter than 21 characters are treated as "no doctors for
                            // this city": the spinner stops and the no-record message naming
                            // cityName is shown, without parsing.
                            if(response.length() < 21){
                                showProgress(false);
                                showNoRecord(true);
                            }else{
                                new DoctorListTask().execute(new String[]{response});
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                // Error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorBar(true, 0);
                        errorShown = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                Map<String, String> params = new HashMap<String, String>();
                // Both credential strings are Base64-encoded here with the same DEFAULT flags as
                // in requestOperation; the phone number is sent as read from preferences.
                byte[] codeBytes = authCode.getBytes();
                byte[] maccodeBytes = macCode.getBytes();
                String encodedData= Base64.encodeToString(codeBytes,Base64.DEFAULT);
                String encodedData1= Base64.encodeToString(maccodeBytes,Base64.DEFAULT);
                params.put("authcode", encodedData);
                params.put("phonenumber", phoneNumber);
                params.put("operation", operation);
                params.put("maccode", encodedData1);
                params.put("pezeshkfirstrow", rowStart);
                params.put("pezeshklastrow", rowEnd);
                params.put("pezeshk_shahrcode", cityID);
                return params;
            }
        };
        MyStringRequest.setRetryPolicy((new DefaultRetryPolicy(2500, 0, 1.0f)));
        MyRequestQueue.add(MyStringRequest);
    }

    /**
     * Shows the bar at 30 dp with a text and color chosen by state (0 and 1 use the error color, 2
     * the OK color; other values keep the old text), or collapses it to 0 height when errorIsShown
     * is false.
     */
    public void showErrorBar(boolean errorIsShown, int state) {
        // Set before the branch, so the hiding branch must reset it to false below.
        errorShown = true;
        if (errorIsShown) {
            RelativeLayout errorBar = ((RelativeLayout) findViewById(R.id.drProfileActivity_RelativeLayout_onError));
            TextView errorText = (TextView) findViewById(R.id.drProfileActivity_TXTView_onError);
            ViewGroup.LayoutParams layoutParam = errorBar.getLayoutParams();
            Resources r = getResources();
            // 30 dp is converted to pixels for the current density, e.g. 90 px at a density of
            // 3.0.
            layoutParam.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()));
            errorBar.setLayoutParams(layoutParam);
            if (state == 0) {
                errorText.setText(R.string.ErrorBar_State0);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 1) {
                errorText.setText(R.string.ErrorBar_State1);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 2) {
                errorText.setText(R.string.ErrorBar_State2);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // While shown in any state, the bar acts as a retry button; hiding removes the
            // listener so a collapsed bar does not react to taps.
            errorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryRequest();
                }
            });
        } else {
            errorShown = false;
            RelativeLayout errorBar = ((RelativeLayout) findViewById(R.id.drProfileActivity_RelativeLayout_onError));
            ViewGroup.LayoutParams layoutParam = errorBar.getLayoutParams();
            layoutParam.height = 0;
            errorBar.setLayoutParams(layoutParam);
            errorBar.setOnClickListener(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the font settings made in setupFont to
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void showProgress(boolean showProgress) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.drProfileActivity_ProgressBar);
        // The tint is applied on every call, whether the bar is being shown or hidden.
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (showProgress) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Passing false clears the text instead of hiding the view.
     */
    public void showNoRecord(boolean showRecord) {
        TextView noRecord = (TextView) findViewById(R.id.drProfileActivity_TXTView_NoRecord);
        if(showRecord){
            noRecord.setText("نتیجه ای برای شهر "+cityName+" یافت نشد؛ لطفا شهر دیگری را انتخاب نمایید.");
        }else{
            noRecord.setText(null);
        }
    }

    /**
     * Only builds the receiver; onResume registers it and onPause unregisters it, so it runs only
     * while the activity is in the foreground.
     */
    public void initConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A connected network restarts the whole load from the time request; an explicit
                // no-connectivity extra shows the red bar; anything else is ignored.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        if (cityChosen) {
                            showProgress(true);
                            // If a failure was showing, the bar switches to the state-1 text while
                            // the new request runs.
                            if (errorShown) {
                                showErrorBar(true, 1);
                            }
                            // CONNECTIVITY_ACTION is a sticky broadcast, so registering in
                            // onResume delivers the current state at once; this is what starts the
                            // load after a city is picked, because onActivityResult runs just
                            // before onResume.
                            requestOperation(serverUrl, timeOperation);
                        } else {
                            TextView noRecord = (TextView) findViewById(R.id.drProfileActivity_TXTView_NoRecord);
                            noRecord.setText(R.string.cityChooseAlert);
                            showProgress(false);
                            showErrorBar(false, 0);
                        }
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        if (cityChosen) {
                            showErrorBar(true, 0);
                            // The spinner is kept visible while offline, so the list area shows
                            // loading until the next connected broadcast.
                            showProgress(true);
                        } else {
                            TextView noRecord = (TextView) findViewById(R.id.drProfileActivity_TXTView_NoRecord);
                            noRecord.setText(R.string.cityChooseAlert);
                            showProgress(false);
                            showErrorBar(false, 0);
                        }
                    }
                }
            }
        };
    }

    /**
     * Wires the four bottom tabs; each one finishes this activity with RESULT_OK and, except
     * Today, opens the matching screen.
     */
    public void setupTabs() {
        View today = findViewById(R.id.drProfileActivity_LinearLayout_Today);
        View toDo = findViewById(R.id.drProfileActivity_LinearLayout_ToDo);
        View tools = findViewById(R.id.drProfileActivity_LinearLayout_Tools);
        View more = findViewById(R.id.drProfileActivity_LinearLayout_More);
        today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToday();
            }
        });
        toDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToDo();
            }
        });
        tools.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTools();
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMore();
            }
        });
    }

    /**
     * Today only returns RESULT_OK to the caller, which is assumed to be the Today screen.
     */
    public void openToday() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void openToDo() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
        // finish() only schedules the close, so startActivity still runs from this activity
        // afterward.
        Intent intent = new Intent(DrProfileListActivity.this, WeightActivity.class);
        startActivity(intent);
    }

    public void openTools() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
        Intent intent = new Intent(DrProfileListActivity.this, ToolsActivity.class);
        startActivity(intent);
    }

    public void openMore() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
        Intent intent = new Intent(DrProfileListActivity.this, MoreActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes only from openCityChooser; any other code or a cancelled result
        // keeps the current list.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Make the flag -> city is chosen..
                cityChosen = true;
                // Clear the listView
                listView.setAdapter(null);
                // clear the List object to release its children
                dataList.clear();
                // Don't show old error bar
                errorShown = false;
                // Everything is reset to the first-pass state, so the next load reads the record
                // count again for the new city.
                showErrorBar(false,0);
                // Re-initialize pageOffset
                pageOffset = "0";
                pageSize = "10";
                recordCount = "";
                recordCountFixed = false;
                // Set the City ID and NAME
                cityId = data.getStringExtra("cityId");
                cityName = data.getStringExtra("cityName");
                cityNameText.setText(cityName);
                // Remove the image from the city-image-view
                cityImage.setImageBitmap(null);
                // Don't show noRecord
                showNoRecord(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records start-up timing for this activity with Firebase Performance.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.DrProfileListActivity");
        super.onCreate(savedInstanceState);
        // Fresco has to be initialized before setContentView, because the layout inflates a
        // SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_dr_profile);
        // Views are bound first, since loadHeaderImage uses mainImage and the scroll listener
        // below uses listView.
        bindViews();
        setupFont();
        loadHeaderImage();
        loadUserPrefs();
        setupTabs();
        // The receiver has to exist before onResume registers it.
        initConnectivityReceiver();
        setupFilters();
        // ListView on scroll listener
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Any scroll-state change resets the guard, so reaching the bottom again reapplies
                // the padding.
                lastVisibleIndex = 1;
            }

            //Get lastChild of lv. is it onScreen?
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                switch (absListView.getId()) {
                    case R.id.drProfileActivity_ListView:

                        // Index just past the last visible row: with first index 5 and 5 visible
                        // rows it is 10, and if the adapter has 10 rows the end is on screen.
                        final int lastItem = i + i1;
                        if (lastItem == i2) {
                            if (lastVisibleIndex != lastItem) {
                                ListView lv = listView;
                                Resources r = getResources();
                                int left = 0, right = 0, bottom, top = 0;
                                // 75 dp of bottom padding lets the last row scroll clear of
                                // whatever sits over the bottom of the list.
                                bottom = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, r.getDisplayMetrics()));
                                lv.setPaddingRelative(left, top, right, bottom);
                                Log.d("Last", "Last");
                                lastVisibleIndex = lastItem;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; the receiver is registered only between
        // onResume and onPause.
        unregisterReceiver(this.connectivityReceiver);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.DrProfileListActivity");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered again on every resume, which also replays the current sticky connectivity
        // state to the receiver.
        registerReceiver(this.connectivityReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.DrProfileListActivity");
        super.onStart();
    }

    public void setupFilters(){
        View filters = findViewById(R.id.drProfileActivity_RelativeLayout_Filters);
        filters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCityChooser();
            }
        });
    }

    public void openCityChooser(){
        Intent intent = new Intent(DrProfileListActivity.this, CityChooseDrProfileActivity.class);
        // The result comes back to onActivityResult under request code 1.
        startActivityForResult(intent, 1);
    }

    public void bindViews() {
        listView = (ListView) findViewById(R.id.drProfileActivity_ListView);
        cityNameText = (TextView) findViewById(R.id.drProfileActivity_TXTView_CityName);
        cityImage = (ImageView) findViewById(R.id.drProfileActivity_ImageView_CitySelect);
        mainImage = (SimpleDraweeView) findViewById(R.id.drProfileActivity_Fresco_Main);
    }

    public void setupFont() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void loadUserPrefs() {
        // The file name and keys must match those used where the values are saved.
        SharedPreferences prefs= ir.prirerix.preg14.DrProfileListActivity.this.getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        // A missing value becomes the literal string "null", and that string is what gets sent.
        phoneNumber = prefs.getString("phoneNum", "null");
        macCode = prefs.getString("macCode", "null");
    }

    /**
     * Restarts the two-step load from the time request and shows the state-1 text meanwhile.
     */
    public void retryRequest() {
        RelativeLayout errorBar = ((RelativeLayout) findViewById(R.id.drProfileActivity_RelativeLayout_onError));
        errorBar.setOnClickListener(null);
        showErrorBar(true, 1);

        requestOperation(serverUrl, timeOperation);
    }

    public void loadHeaderImage() {
        String imageName = "dr_profile.jpg";
        loadAsset(imageName, mainImage);
    }

    /**
     * Parses a doctor response in the background and updates the list on the main thread; the task
     * and the showResults branches depend on recordCountFixed.
     */
    private class DoctorListTask extends AsyncTask {
        List<HashMap<String, Object>> doctors = new ArrayList<>();

        /**
         * If parsing throws, doctors stays empty, and showResults reports that as an error on the
         * first pass.
         */
        protected SimpleAdapter buildAdapter(String... result) {
            try {
                ReportParser reportParser = new ReportParser();
                doctors = reportParser.parseDoctorList(result[0]);
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser4040 in NamesActivity->" + e.toString());
            }

            String[] from = new String[]{"pezeshkname", "pezeshktakhasos", "pezeshkadres", "pezeshktel"};
            // The adapter is built around dataList while it is still holding the old contents;
            // showResults fills the same list before attaching the adapter.
            SimpleAdapter adapter = new SimpleAdapter(DrProfileListActivity.this.getBaseContext(), dataList, R.layout.listview_row_drprofile, from,
                    new int[]{R.id.listViewRowDrProfile_TXTView_Name, R.id.listViewRowDrProfile_TXTView_Expertise, R.id.listViewRowDrProfile_TXTView_Address, R.id.listViewRowDrProfile_TXTView_PhoneNum}) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The from/to arrays bind only the four text fields, so the row icon is set
                    // here for every row.
                    View rowView = super.getView(position, convertView, parent);
                    ImageView imageRow = (ImageView) rowView.findViewById(R.id.listViewRowDrProfile_ImageView_Image);
                    imageRow.setImageResource(R.drawable.icon_pezeshkan);
                    return rowView;
                }

                @Override
                public ViewBinder getViewBinder() {

                    return super.getViewBinder();
                }
            };
            return adapter;
        }

        protected void showResults(SimpleAdapter adapter) {
            // Runs on the main thread, so dataList is only changed where the ListView reads it.
            dataList.clear();
            dataList.addAll(doctors);
            // On the first pass an empty result means no count can be read, so it is shown as an
            // error and nothing else happens.
            if (!recordCountFixed && dataList.isEmpty()) { showErrorBar(true, 0); errorShown = true; return; }
            // Second pass: the rows were requested with pageSize equal to the full count, so they
            // are shown as they are.
            if (recordCountFixed) {
                listView.setAdapter(adapter);
                showProgress(false);
                showNoRecord(false);
            }

            if (!recordCountFixed) {
                // The count is read from the first row's "recordcount" field, which every row is
                // expected to carry as an integer string.
                HashMap<String, Object> recordCountMap = dataList.get(0);
                recordCount = recordCountMap.get("recordcount").toString();
                int recordNum = Integer.parseInt(recordCount);
                // With 10 or fewer records the first 10-row page already holds them all and is
                // shown directly.
                if (recordNum <= 10) {
                    listView.setAdapter(adapter);
                    showProgress(false);
                    showNoRecord(false);
                } else {
                    // More than 10, e.g. 25: this page is dropped and the time request runs again;
                    // TimeTask then sees recordCount "25", sets pageSize to "25" and fetches all
                    // rows in one page.
                    dataList.clear();
                    pageOffset = "0";
                    showNoRecord(false);
                    requestOperation(serverUrl, timeOperation);
                }
            }
            // After a successful load that followed an error, the green state-2 bar is shown for
            // 1000 ms and then collapsed.
            if (errorShown) {
                showErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000); // millisecond
            }
        }

        @Override
        protected Object doInBackground(Object[] result) {
            return buildAdapter((String[]) result);
        }

        @Override
        protected void onPostExecute(Object adapter) {
            showResults((SimpleAdapter) adapter);
        }
    }

    /**
     * Parses the server time off the main thread and then, on the main thread, builds the
     * credentials and sends the doctor request.
     */
    private class TimeTask extends AsyncTask {
        HashMap<String, Object> resultMap = new HashMap<String, Object>();

        /**
         * A failed parse leaves resultMap empty, which onPostExecute treats as an error.
         */
        protected HashMap parseResponse(String... result) {
            try {
                ReportParser reportParser = new ReportParser();
                resultMap.putAll(reportParser.parseTimeInfo(result[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser1020 in DrProfileActivity->" + e.toString());
            }
            return resultMap;
        }

        /**
         * Expects "hour" and "minute" entries holding integer strings.
         */
        protected void queryDoctors(HashMap timeMap) {
            String hour = timeMap.get("hour").toString();
            String minute = timeMap.get("minute").toString();
            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            // Minutes since midnight: hour 14 and minute 5 give 845.
            int totalMinutes = hourInt * 60 + minuteInt;
            timeMinutes = "" + totalMinutes;

            // authCode and the MAC string both end with this minute count, so they are tied to the
            // server time fetched just before.
            authCode = secretKey + timeMinutes;
            String macAddress = macCode;
            // The stored macCode is combined with a fixed string and the minute count;
            // requestDoctors Base64-encodes the result.
            String macAddressRaw = macAddress + "YOUR_MAC_SALT" + timeMinutes;
            // Once a record count is known, fix the page size to it
            if (recordCount.length() > 0) {
                if (!recordCountFixed) {
                    recordCountFixed = true;
                    // The first pass sends 0 and "10"; on the second pass, with recordCount "25",
                    // it sends 0 and "25", and recordCountFixed makes showResults show the rows.
                    pageSize = recordCount;
                }
            }
            // The doctor response then goes to DoctorListTask through the listener in
            // requestDoctors.
            requestDoctors(serverUrl, phoneNumber, authCode, macAddressRaw, pageOffset, pageSize, cityId, doctorOperation);
        }

        @Override
        protected Object doInBackground(Object[] result) {
            return parseResponse((String[]) result);
        }

        @Override
        protected void onPostExecute(Object resultMap) {
            // An empty map stops the chain and shows the red bar; tapping the bar starts the time
            // request again.
            if (((HashMap) resultMap).isEmpty()) { showErrorBar(true, 0); errorShown = true; return; }
            queryDoctors((HashMap) resultMap);
        }
    }
}
