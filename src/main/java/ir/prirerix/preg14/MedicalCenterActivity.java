/*
 * Shows a list of medical centers for a city the user picks, fetched from a server in two POST
 * steps. A connectivity broadcast, or a tap on the error bar, first requests the server time.
 * ServerTimeTask turns that reply into a minute-of-day value that keys the auth and MAC tokens,
 * then requestMedicalCenters asks for the rows. MedicalCentersTask parses them and fills the
 * shared medicalCenters list behind the ListView. The first page covers rows 0 to 10; if its
 * recordcount is larger, the list is cleared and the whole time-then-centers chain runs again with
 * lastRow widened to that count.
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
 * Lifecycle order matters: onCreate builds the connectivity receiver, onResume registers it and
 * onPause unregisters it, so connectivity changes only start fetches between onResume and onPause.
 */
public class MedicalCenterActivity extends AppCompatActivity {
    /**
     * Endpoint for both the time request and the center-list request; every call in this class
     * passes it explicitly.
     */
    private final String serverUrl = "http://medical-app.example/androidapp/inc/action.php";
    /**
     * Prefix of the clientcode sent with the time request and of authKey built in onTimeLoaded.
     */
    private final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Server time as minutes since midnight, in text form; empty until the first time reply is
     * parsed.
     */
    String minuteOfDay = "";
    /**
     * Set only from the city chooser result and sent as marakez_shahrcode.
     */
    String cityId = "";
    String cityName;
    /**
     * Values for the operation parameter: centersOperation for the list request, timeOperation for
     * the time request.
     */
    String centersOperation = "4050";
    String timeOperation = "1020";
    /**
     * Row bounds sent as marakezfirstrow and marakezlastrow; lastRow starts at one page of 10 and
     * is replaced by the full record count once that is known.
     */
    String firstRow = "0";
    String defaultOperation = "2";
    String defaultFlag = "1";
    String lastRow = "10";
    /**
     * Total read from the first item of the first page; while empty, onTimeLoaded keeps lastRow as
     * it is.
     */
    String recordCount = "";
    String phoneNumber;
    String macCode;
    String authKey;
    /**
     * False while the first page is fetched; set true in onTimeLoaded when lastRow takes the
     * record count, and cleared again when a new city is chosen.
     */
    boolean recordCountKnown = false;
    /**
     * Whether a failure has been reported since the last recovery; a successful load checks it to
     * flash the recovered state.
     */
    boolean errorShown = false;
    /**
     * Gates every connectivity-triggered fetch; false until the city chooser returns RESULT_OK.
     */
    boolean cityChosen = false;
    TextView cityNameView;
    ImageView citySelectImage;
    SimpleDraweeView mainImage;
    static boolean launched = false;
    private boolean loading = false;
    /**
     * Backing list of the ListView adapter. MedicalCentersTask builds its adapter over this list
     * and fills it on the UI thread, so clearing it also empties what the adapter shows.
     */
    private List<HashMap<String, Object>> medicalCenters = new ArrayList<>();
    private ListView listView;
    /**
     * Last bottom index for which the end-of-list padding was applied; reset to 1 whenever the
     * scroll state changes.
     */
    private int lastScrollPosition;
    BroadcastReceiver networkReceiver;

    /**
     * Loads an image bundled in the app's assets into the given view, cropped to fill it, with a
     * 300 ms fade-in. The hierarchy is set first so the scale type applies to this image.
     */
    public void loadAssetImage(String name, SimpleDraweeView targetSimpleDraweeView) {
        Uri path;
        //مشخص کردن مکان تصویر
        path = Uri.parse("asset:///" + name);
        targetSimpleDraweeView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(300)
                .build());
        targetSimpleDraweeView.setImageURI(path);
    }

    public void requestOperation(final String serverUrl, final String operationCode) {

        // Each call makes its own queue and stops it once its single request finishes.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parsing runs off the UI thread, and ServerTimeTask then continues the chain
                    // by requesting the centers.
                    new ServerTimeTask().execute(new String[]{response});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed time request leaves the spinner as it is and shows the state-0 bar,
                // whose tap calls retryRequest.
                showErrorBar(true, 0);
                errorShown = true;
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                Random random = new Random();
                // nextInt(1645) gives 0 to 1644, so the suffix is 55 to 1699. For example, 700
                // yields secretKey followed by 700, which is then Base64-encoded with flag 0
                // (DEFAULT, which ends the text with a line break).
                int myRandomInt = random.nextInt(1645) + 55;
                String myKey = secretKey + myRandomInt;
                String sendKey = Base64.encodeToString(myKey.getBytes(), 0);
                params.put("clientcode", sendKey);
                params.put("operation", operationCode);
                return params;
            }
        };
        // 2500 ms timeout, no retries, backoff multiplier 1: a single attempt, with any failure
        // going straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        queue.add(request);
    }

    /**
     * Second step of the fetch. It receives the authKey and macKey that onTimeLoaded derived from
     * the latest server minute, plus the current row bounds and city.
     */
    public void requestMedicalCenters(final String serverUrl, final String phoneNumber, final String authKey, final String macKey, final String centersFirstRow, final String centersLastRow, final String cityId, final String operationCode) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest request = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // A very short response means the city has no records
                    if (response.length() < 21) {
                        // The spinner is hidden and the city's no-result text is shown, without
                        // touching the list.
                        setProgressVisible(false);
                        showNoRecord(true);
                    } else {
                        // Long replies are parsed off the UI thread, and the list is updated in
                        // onCentersLoaded.
                        new MedicalCentersTask().execute(new String[]{response});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorBar(true, 0);
                errorShown = true;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                // Both keys are Base64 DEFAULT encoded before sending, while the phone number, row
                // bounds and city id go as plain text.
                byte[] authBytes = authKey.getBytes();
                byte[] macBytes = macKey.getBytes();
                String encodedAuthBytes = Base64.encodeToString(authBytes, Base64.DEFAULT);
                String encodedMacBytes = Base64.encodeToString(macBytes, Base64.DEFAULT);
                params.put("clientcode", encodedAuthBytes);
                params.put("phonenumber", phoneNumber);
                params.put("operation", operationCode);
                params.put("maccode", encodedMacBytes);
                params.put("marakezfirstrow", centersFirstRow);
                params.put("marakezlastrow", centersLastRow);
                params.put("marakez_shahrcode", cityId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        queue.add(request);
    }

    /**
     * Shows or hides the bar by setting its height to 30 dp or 0 rather than changing visibility.
     * errorFlag picks the text and color: 0 and 1 use the error color, 2 the OK color, and any
     * other value keeps the previous text. While the bar is shown, a tap retries.
     */
    public void showErrorBar(boolean status, int errorFlag) {
        errorShown = true;
        RelativeLayout relativeLayoutWrapper = (RelativeLayout) findViewById(R.id.medicalCenterActivity_RelativeLayout_onError);
        TextView textView = (TextView) findViewById(R.id.medicalCenterActivity_TXTView_onError);
        ViewGroup.LayoutParams relativeLayoutWrapperParams = relativeLayoutWrapper.getLayoutParams();
        if (status) {
            relativeLayoutWrapperParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            relativeLayoutWrapper.setLayoutParams(relativeLayoutWrapperParams);
            if (errorFlag == 0) {
                textView.setText(R.string.ErrorBar_State0);
                relativeLayoutWrapper.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (errorFlag == 1) {
                textView.setText(R.string.ErrorBar_State1);
                relativeLayoutWrapper.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (errorFlag == 2) {
                textView.setText(R.string.ErrorBar_State2);
                relativeLayoutWrapper.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            relativeLayoutWrapper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryRequest();
                }
            });
        } else {
            // Hiding clears errorShown and the click listener, so a hidden bar cannot trigger a
            // retry.
            errorShown = false;
            relativeLayoutWrapperParams.height = 0;
            relativeLayoutWrapper.setLayoutParams(relativeLayoutWrapperParams);
            relativeLayoutWrapper.setOnClickListener(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy can apply the fonts configured in initCalligraphy to
        // inflated text views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void setProgressVisible(boolean state) {
        ProgressBar progress = (ProgressBar) findViewById(R.id.medicalCenterActivity_ProgressBar);
        // The tint is reapplied on every call; MULTIPLY blends colorPrimaryDark into the spinner
        // drawable.
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (state) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    public void showNoRecord(boolean state) {
        TextView noRecordView = (TextView) findViewById(R.id.medicalCenterActivity_TXTView_NoRecord);
        if (state) {
            // Splices cityName into a fixed message; passing false clears the text instead.
            String message = "\u0646\u062a\u06cc\u062c\u0647 \u0627\u06cc \u0628\u0631\u0627\u06cc \u0634\u0647\u0631 " + cityName + " \u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u061b \u0644\u0637\u0641\u0627 \u0634\u0647\u0631 \u062f\u06cc\u06af\u0631\u06cc \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.";
            noRecordView.setText(message);
        } else {
            noRecordView.setText((CharSequence) null);
        }
    }

    public void createNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts with extras are handled. A CONNECTED network with a chosen city
                // restarts the whole fetch at the time request; without a city, it only prompts
                // the user to choose one and hides the spinner and bar.
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        if (cityChosen) {
                            setProgressVisible(true);
                            // If an earlier failure is on screen, the bar switches to state 1
                            // while the new attempt runs.
                            if (errorShown) {
                                showErrorBar(true, 1);
                            }
                            requestOperation(serverUrl, timeOperation);
                        } else {
                            TextView mustChooseCity = (TextView) findViewById(R.id.medicalCenterActivity_TXTView_NoRecord);
                            mustChooseCity.setText(R.string.cityChooseAlert);
                            setProgressVisible(false);
                            showErrorBar(false, 0);
                        }
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        if (cityChosen) {
                            showErrorBar(true, 0);
                            setProgressVisible(true);
                        } else {
                            TextView mustChooseCity = (TextView) findViewById(R.id.medicalCenterActivity_TXTView_NoRecord);
                            mustChooseCity.setText(R.string.cityChooseAlert);
                            setProgressVisible(false);
                            showErrorBar(false, 0);
                        }
                    }
                }
            }
        };
    }

    public void setupFiltersClick() {
        View relativeLayout = findViewById(R.id.medicalCenterActivity_RelativeLayout_Filters);
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCityChoose();
            }
        });
    }

    public void openCityChoose() {
        Intent cityChooseScreen = new Intent(this, CityChooseDrProfileActivity.class);
        // Request code 1 is what onActivityResult checks before accepting the chosen city.
        startActivityForResult(cityChooseScreen, 1);
    }

    /**
     * Each of the four bottom buttons closes this screen with RESULT_OK; three of them then open
     * another screen.
     */
    public void setupBottomButtons() {
        View todayLayout = findViewById(R.id.medicalCenterActivity_LinearLayout_Today);
        View weightLayout = findViewById(R.id.medicalCenterActivity_LinearLayout_ToDo);
        View toolsLayout = findViewById(R.id.medicalCenterActivity_LinearLayout_Tools);
        View moreLayout = findViewById(R.id.medicalCenterActivity_LinearLayout_More);


        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeightScreen();
            }
        });
        toolsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToolsScreen();
            }
        });
        moreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreScreen();
            }
        });
    }

    public void finishWithResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    public void openWeightScreen() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        // finish() only schedules the close, so the activity is still a valid context for starting
        // the next screen.
        Intent weightScreen = new Intent(this, WeightActivity.class);
        startActivity(weightScreen);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new city resets the list, the error bar and all paging state, so the next fetch starts
        // over with rows 0 to 10 and recordCountKnown false. This runs before onResume registers
        // the receiver again.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                cityChosen = true;
                listView.setAdapter(null);
                medicalCenters.clear();
                errorShown = false;
                showErrorBar(false, 0);
                firstRow = "0";
                lastRow = "10";
                recordCount = "";
                recordCountKnown = false;
                cityId = data.getStringExtra("cityId");
                cityName = data.getStringExtra("cityName");
                cityNameView.setText(cityName);
                citySelectImage.setImageBitmap(null);
                showNoRecord(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.MedicalCenterActivity");
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the SimpleDraweeView in the
        // layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_medical_center);
        // bindViews has to come before loadHeaderImage and the scroll listener, which use
        // mainImage and listView.
        bindViews();
        initCalligraphy();
        loadHeaderImage();
        loadPreferences();
        setupBottomButtons();
        // The receiver object is created here but only registered in onResume.
        createNetworkReceiver();
        setupFiltersClick();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                lastScrollPosition = 1;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {

                    case R.id.medicalCenterActivity_ListView:
                        // Example: with the first visible item at 4 and 6 items visible in a list
                        // of 10, the sum is 10, which equals totalItemCount, so 75 dp of bottom
                        // padding is applied. The lastScrollPosition check stops this repeating on
                        // every scroll callback until the scroll state changes.
                        final int currentScrollPosition = firstVisibleItem + visibleItemCount;
                        //Detect if the bottom of the list reached
                        if (currentScrollPosition == totalItemCount && lastScrollPosition != currentScrollPosition) {
                            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
                            listView.setPaddingRelative(0, 0, 0, px);
                            Log.d("Last", "Last");
                            lastScrollPosition = currentScrollPosition;
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume; unregisterReceiver throws if the receiver is
        // not registered.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.MedicalCenterActivity");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering here means each return to the screen, including from the city chooser, lets
        // connectivity broadcasts restart the fetch.
        registerReceiver(networkReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.MedicalCenterActivity");
        super.onStart();
    }

    /**
     * Parses the time reply in the background and, on the UI thread, turns it into the tokens for
     * the centers request. An empty map means parsing failed and ends the chain with the error
     * bar.
     */
    private class ServerTimeTask extends AsyncTask {
        HashMap<String, Object> hm = new HashMap();

        protected HashMap fetchTime(String... params) {
            try {
                ReportParser jsonParser = new ReportParser();
                // Parser exceptions are logged and leave hm empty, which onPostExecute treats as a
                // failure.
                hm.putAll(jsonParser.parseTimeInfo(params[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser1020 in MedicalCenterActivity->" + e.toString());
            }
            return hm;
        }

        protected void onTimeLoaded(HashMap timeInfo) {
            String hour = timeInfo.get("hour").toString();
            String minute = timeInfo.get("minute").toString();
            int convertHour = Integer.parseInt(hour);
            int convertMinute = Integer.parseInt(minute);
            // Example: hour 13 and minute 5 give 13 * 60 + 5 = 785, so minuteOfDay becomes 785 and
            // authKey is secretKey followed by 785.
            int convertMinuteOfDay = convertHour * 60 + convertMinute;
            //ذخیره کردن دقیقه از روز
            minuteOfDay = String.valueOf(convertMinuteOfDay);
            //ساخت کلید
            authKey = secretKey + minuteOfDay;
            //ساخت کد مک با توجه به دقیقه از روز
            String macKeyToken = macCode + "YOUR_MAC_SALT" + minuteOfDay;
            // On the second pass after a large first page, recordCount is set and recordCountKnown
            // is still false. lastRow then widens to the total, say 25, and the centers request
            // asks for rows 0 to 25.
            if (recordCount.length() > 0 && !recordCountKnown) {
                recordCountKnown = true;
                lastRow = recordCount;
            }
            requestMedicalCenters(serverUrl, phoneNumber, authKey, macKeyToken, firstRow, lastRow, cityId, centersOperation);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchTime((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); errorShown = true; return; }
            onTimeLoaded((HashMap) result);
        }
    }

    /**
     * Parses the center list in the background and builds an adapter over the shared
     * medicalCenters list. The list itself is filled in onCentersLoaded on the UI thread, before
     * the adapter is attached.
     */
    private class MedicalCentersTask extends AsyncTask {
        List<HashMap<String, Object>> centers = new ArrayList<>();

        protected SimpleAdapter loadCenters(String... params) {
            try {
                ReportParser jsonParser = new ReportParser();
                // On a parse error centers stays empty. onCentersLoaded reports that as a failure
                // on the first page and shows an empty list on the widened page.
                centers = jsonParser.parseCenterList(params[0]);

            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParser4050 in MedicalCenterActivity->" + e.toString());
            }

            // The four keys fill, in order, the Name, Expertise, Address and PhoneNum text views
            // of each row.
            String[] from = {"markazname", "markaztakhasos", "markazadres", "markaztamas"};
            int[] to = {R.id.listViewRowMedicalCenter_TXTView_Name, R.id.listViewRowMedicalCenter_TXTView_Expertise, R.id.listViewRowMedicalCenter_TXTView_Address, R.id.listViewRowMedicalCenter_TXTView_PhoneNum};
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), medicalCenters, R.layout.listview_row_medical_center, from, to) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ImageView image = (ImageView) view.findViewById(R.id.listViewRowMedicalCenter_ImageView_Image);
                    // Every row gets the same fixed icon, whatever its data.
                    image.setImageResource(R.drawable.icon_medical_center);
                    return view;
                }

                @Override
                public ViewBinder getViewBinder() {
                    ViewBinder viewBinder = super.getViewBinder();
                    return viewBinder;
                }
            };
            return adapter;
        }

        protected void onCentersLoaded(SimpleAdapter adapter) {
            // Replace rather than append: the list always holds exactly the latest reply.
            medicalCenters.clear();
            medicalCenters.addAll(centers);
            // An empty first page counts as a failure, because replies short enough to mean no
            // records were already handled in requestMedicalCenters.
            if (!recordCountKnown && medicalCenters.isEmpty()) { showErrorBar(true, 0); errorShown = true; return; }
            if (recordCountKnown) {
                listView.setAdapter(adapter);
                setProgressVisible(false);
                showNoRecord(false);
            }
            if (!recordCountKnown) {
                // The total comes from the recordcount field of the first item. Example: 8 shows
                // the list at once; 25 clears it and restarts from the time request, and the
                // second pass sets lastRow to 25.
                recordCount = medicalCenters.get(0).get("recordcount").toString();
                if (Integer.parseInt(recordCount) <= 10) {
                    listView.setAdapter(adapter);
                    setProgressVisible(false);
                    showNoRecord(false);
                } else {
                    // More records than the first page: request again with the full count
                    medicalCenters.clear();
                    firstRow = "0";
                    showNoRecord(false);
                    // The repeat goes through the time request again, so the tokens are rebuilt
                    // from a fresh server minute.
                    requestOperation(serverUrl, timeOperation);
                }
            }
            // After a recovery, the bar turns to the OK state for one second and then hides. The
            // Handler posts to the UI thread, where this callback runs.
            if (errorShown) {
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
            return loadCenters((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCentersLoaded((SimpleAdapter) result);
        }
    }

    public void openToolsScreen() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        Intent toolsScreen = new Intent(this, ToolsActivity.class);
        startActivity(toolsScreen);
    }

    public void openMoreScreen() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        Intent moreScreen = new Intent(this, MoreActivity.class);
        startActivity(moreScreen);
    }

    public void bindViews() {
        listView = (ListView) findViewById(R.id.medicalCenterActivity_ListView);
        cityNameView = (TextView) findViewById(R.id.medicalCenterActivity_TXTView_CityName);
        citySelectImage = (ImageView) findViewById(R.id.medicalCenterActivity_ImageView_CitySelect);
        mainImage = (SimpleDraweeView) findViewById(R.id.medicalCenterActivity_Fresco_Main);
    }

    public void initCalligraphy() {
        // Sets the default font for views inflated through the wrapped context, including
        // AppCompatTextView through textViewStyle; the fontPath attribute lets a layout override
        // it per view.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void loadPreferences() {
        // Missing keys fall back to the text null, which is then sent as the phone number and used
        // in the MAC token.
        SharedPreferences filters = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = filters.getString("phoneNum", "null");
        macCode = filters.getString("macCode", "null");
    }

    public void retryRequest() {
        // Shows state 1 while the chain restarts at the time request. showErrorBar attaches the
        // tap listener again, so a later tap can start another attempt.
        RelativeLayout relativeLayoutWrapper = (RelativeLayout) findViewById(R.id.medicalCenterActivity_RelativeLayout_onError);
        relativeLayoutWrapper.setOnClickListener(null);
        showErrorBar(true, 1);
        requestOperation(serverUrl, timeOperation);
    }

    public void loadHeaderImage() {
        // The header image comes from the bundled assets, not the network.
        loadAssetImage("medical_center.jpg", mainImage);
    }
}
