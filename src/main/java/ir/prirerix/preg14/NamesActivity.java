/*
 * Shows a list of names filtered by gender and region, fetched from a remote action endpoint in
 * two chained POST requests. Each load first posts the time operation. InfoTask turns the returned
 * hour and minute into a minute count, which feeds the auth token and the mac code, and then posts
 * the list operation. NamesListTask turns that reply into list rows. The first round only reads
 * the record count from the first row; a second round then asks for that many rows and binds them.
 * The gender switch, region buttons, connectivity receiver and error bar all reset or reuse the
 * shared paging fields and restart the chain through sendOperation.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
 * Keeps paging and filter state in string fields that go straight into POST parameters. Volley
 * listeners and AsyncTask onPostExecute run on the main thread, so these fields are changed only
 * there.
 */
public class NamesActivity extends AppCompatActivity {

    private ListView listView;
    Switch genderSwitch;
    ImageView regionButton;
    TextView boysFilterText;
    TextView girlsFilterText;
    SimpleDraweeView mainImage;
    /**
     * Built in initConnectivityListener, registered in onResume and unregistered in onPause, so it
     * only hears connectivity changes while this screen is in the foreground.
     */
    BroadcastReceiver connectivityReceiver;

    /**
     * Filled by loadPreferences; if nothing was saved, it holds the literal text "null", which is
     * then sent as is.
     */
    String phoneNumber;
    String macCode;
    /**
     * secretKey followed by the minute count from the last time reply; sendNamesRequest
     * Base64-encodes it as the list request's authcode.
     */
    String timeToken;
    /**
     * hour*60+minute from the last time reply, kept as text; hour 13 and minute 5 give "785".
     */
    String totalMinutes = "";
    /**
     * Operation code sent with the names request; its reply is handled by NamesListTask.
     */
    String listOperation = "4010";
    /**
     * Operation code sent with the time request; its reply goes to InfoTask, which always follows
     * up with the names request.
     */
    String timeOperation = "1020";
    /**
     * Sent as esmfirstrow; every reset puts it back to "0", and nothing else changes it.
     */
    String startIndex = "0";
    /**
     * "1" when the gender switch is checked, "2" otherwise; sent as jensiat.
     */
    String genderCode = "2";
    /**
     * "1" Persian, "2" Turkish, "3" Arabic, as set by the region selectors; sent as zaban.
     */
    String regionCode = "1";
    /**
     * Sent as esmlastrow; starts at "10" for the count round and is replaced by totalRecords once
     * the count is known. The resets below leave it as it is.
     */
    String pageSize = "10";
    /**
     * Empty until a count-round reply supplies recordcount from its first row; a non-empty value
     * is what makes InfoTask switch to the full round.
     */
    String totalRecords = "";
    /**
     * False during the count round, true once InfoTask has copied totalRecords into pageSize;
     * NamesListTask attaches the adapter only when it is true.
     */
    boolean hasTotal = false;
    /**
     * Set whenever the error bar is shown and cleared only when it is hidden; a successful list
     * reply checks it to flash the OK state.
     */
    boolean hasError = false;


    private final String actionUrl="http://service.example/androidapp/inc/action.php";
    private final String secretKey="YOUR_SECRET_KEY";
    private boolean isLoading=false;

    /**
     * Item count at which the bottom padding was last applied; onScrollStateChanged sets it to 1
     * so the check can pass again after the next scroll gesture.
     */
    private int lastVisibleEnd;
    /**
     * Rows shown by the SimpleAdapter, read by the keys Esm, Mani and Region; in the count round
     * the first row also carries recordcount.
     */
    private List<HashMap<String, Object>> resultList = new ArrayList<>();
    /**
     * Also picks the progress bar tint in showProgressBar.
     */
    private int genderMode = 2;         // 2=pink, 1=blue


    static boolean isFirstRun = false;


//  for Facebook Fresco image load
    public void loadImage(String id, SimpleDraweeView imageView) {
        // Instantiate a GenericDraweeHierarchy.
        GenericDraweeHierarchyBuilder builder =
                new GenericDraweeHierarchyBuilder(getResources());

        // The hierarchy is set before the URI, so the first image already loads with center-crop
        // scaling and a 300 ms fade.
        imageView.setHierarchy(builder
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(300)
                .build());

        String asset = "asset:///"+id;
        Uri imageUri = Uri.parse(asset);
        imageView.setImageURI(imageUri);
    }


    /**
     * Posts the given operation code with a salted authcode. A successful reply is parsed in
     * InfoTask; a failure or timeout shows the error bar instead.
     */
    public void sendOperation(String URL, final String requestOperation){

        // A new queue is made for each call and stopped by the finished listener once its single
        // request completes, so no queue outlives its request.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = URL;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The String array becomes the task's varargs array, which is why
                            // doInBackground can cast it back to String[].
                            new InfoTask().execute(new String[]{response});  //AsyncTask will need the response data
                        }catch (Exception e){e.printStackTrace();}
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // State 0 shows the ErrorBar_State0 text in the error color; the chain
                        // stops here until a retry or reconnection.
                        showErrorBar(true, 0);
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // nextInt(1645) yields 0..1644, so the salt ranges from 55 to 1699; Volley calls
                // getParams when it builds the body, so each send draws a new one.
                int salt = new Random().nextInt(1645) + 55;
                // Base64.DEFAULT ends the encoded text with a newline, which is sent as part of
                // the value.
                params.put("authcode", Base64.encodeToString((secretKey+salt).getBytes(), Base64.DEFAULT));
                params.put("operation", requestOperation);

                return params;
            }
        };

        int socketTimeout = 2500; //2.5 seconds
        // Zero retries and a multiplier of 1: a request with no answer within 2.5 s fails once and
        // goes straight to the error listener.
        RetryPolicy policy =new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);

        queue.add(postRequest);
    }


    /**
     * Posts the list request built by InfoTask. authCode and macString arrive in plain form and
     * are Base64-encoded here; the other values go out unchanged. The reply goes to NamesListTask.
     */
    public void sendNamesRequest(String URL, final String phone, final String authCode, final String macString,
                              final String esmFRow, final String esmLRow, final String jensiat, final String zaban, final String operation){

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        String url = URL;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new NamesListTask().execute(new String[]{response});  //AsyncTask will need the response data
                        }catch (Exception e){e.printStackTrace();}
                    }
                },

                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorBar(true, 0);
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // getBytes uses the platform default charset, so non-ASCII text is encoded in that
                // charset before Base64.
                byte[] temp = authCode.getBytes();
                byte[] token = macString.getBytes();
                String encodedAuth = Base64.encodeToString(temp, Base64.DEFAULT);
                String mac = Base64.encodeToString(token, Base64.DEFAULT);

                params.put("authcode", encodedAuth);
                params.put("phonenumber", phone);
                params.put("operation", operation);
                params.put("maccode", mac);
                params.put("esmfirstrow", esmFRow);
                params.put("esmlastrow", esmLRow);
                params.put("zaban", zaban);
                params.put("jensiat", jensiat);

                return params;
            }
        };

        int socketTimeout = 2500; //2.5 seconds
        RetryPolicy policy =new DefaultRetryPolicy(socketTimeout, 0, 1f);
        postRequest.setRetryPolicy(policy);

        queue.add(postRequest);
    }


    /**
     * Shows or hides the error bar by changing its height rather than its visibility: 30 dp when
     * shown, 0 when hidden. States 0 and 1 use the error color with their own texts, and state 2
     * uses the OK color. Any other state only changes the height and keeps the previous text and
     * color.
     */
    public void showErrorBar(boolean isVisible, int state){
        hasError = true;
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.namesActivity_RelativeLayout_onError);
        TextView onErrorText = (TextView) findViewById(R.id.namesActivity_TXTView_onError);
        ViewGroup.LayoutParams errorBarLayoutParams = onErrorBar.getLayoutParams();

        if(isVisible){
            // applyDimension converts 30 dp to pixels; at a display density of 2.0 this gives 60
            // px.
            errorBarLayoutParams.height = Math.round(TypedValue .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            onErrorBar.setLayoutParams(errorBarLayoutParams);

            if(state == 0) {
                onErrorText.setText(R.string.ErrorBar_State0);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(state == 1) {
                onErrorText.setText(R.string.ErrorBar_State1);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(state == 2){
                onErrorText.setText(R.string.ErrorBar_State2);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            // In every shown state, a tap on the bar restarts the load through retryLoad.
            onErrorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });
        }else {
            // This is the only place hasError goes back to false.
            hasError = false;
            errorBarLayoutParams.height = 0;
            onErrorBar.setLayoutParams(errorBarLayoutParams);
            onErrorBar.setOnClickListener(null);
        }
    }


    /**
     * Wrapping the base context lets Calligraphy apply the font configured in initCalligraphy to
     * the views this activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    /**
     * Mode 1 tints the spinner blue and mode 2 pink, matching genderMode; any other mode keeps the
     * previous tint. MULTIPLY multiplies the drawable's colors by the tint color.
     */
    public void showProgressBar(boolean isVisible, int mode){
        ProgressBar pbar = (ProgressBar) findViewById(R.id.namesActivity_ProgressBar);

        if(mode == 1)
            pbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);        //blue
        else if(mode == 2)
            pbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.PinkBTN), PorterDuff.Mode.MULTIPLY); //pink

        if(isVisible)
            pbar.setVisibility(View.VISIBLE);
        else
            pbar.setVisibility(View.GONE);
    }


    /**
     * No request is sent from onCreate; loads start here when a connected broadcast arrives after
     * onResume registers the receiver. A no-connectivity broadcast shows the error bar, and
     * intents without extras are ignored.
     */
    public void initConnectivityListener(){
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        // ready for retry
                        showProgressBar(true, genderMode);
                        // Only the time request is sent here; InfoTask chains the list request
                        // once its reply arrives.
                        sendOperation(actionUrl, timeOperation);
                        // The bar is hidden right after sending, so hasError stays false unless
                        // this send fails again.
                        showErrorBar(false, 0);
                    }
                    else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        showErrorBar(true, 0);
                    }
                }
            }
        };
    }


    /**
     * Each region row calls its own selector, which resets paging and reloads the list.
     */
    public void bindRegionButtons(){

        findViewById(R.id.namesActivity_LinearLayout_RegionBTNPersian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPersianRegion();
            }
        });


        findViewById(R.id.namesActivity_LinearLayout_RegionBTNArabic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectArabicRegion();
            }
        });


        findViewById(R.id.namesActivity_LinearLayout_RegionBTNTorki).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTurkishRegion();
            }
        });

    }


    /**
     * Sets region "1", picks the blue or pink Persian image and the gender code from the switch,
     * then starts the time-then-list chain. Clearing the adapter and rows first removes the old
     * list from the screen. Resetting startIndex, totalRecords and hasTotal sends the chain back
     * to the count round.
     */
    public void selectPersianRegion(){
        listView.setAdapter(null);
        resultList.clear();
        startIndex = "0";
        totalRecords = "";
        hasTotal = false;
        regionCode = "1";

        if(genderSwitch.isChecked()) {
            genderCode = "1";
            regionButton.setImageResource(R.drawable.lanch_b_per);
            genderMode = 1;
            showProgressBar(true, genderMode);
        }
        else{
            genderCode = "2";
            regionButton.setImageResource(R.drawable.lanch_g_per);
            genderMode = 2;
            showProgressBar(true, genderMode);
        }

        sendOperation(actionUrl, timeOperation);
    }


    /**
     * Same reset and reload as selectPersianRegion, with region "3" and the Arabic images.
     */
    public void selectArabicRegion(){
        listView.setAdapter(null);
        resultList.clear();
        startIndex = "0";
        totalRecords = "";
        hasTotal = false;
        regionCode = "3";

        if(genderSwitch.isChecked()) {
            genderCode = "1";
            regionButton.setImageResource(R.drawable.lanch_b_ar);
            genderMode = 1;
            showProgressBar(true, genderMode);
        }
        else{
            genderCode = "2";
            regionButton.setImageResource(R.drawable.lanch_g_ar);
            genderMode = 2;
            showProgressBar(true, genderMode);
        }

        sendOperation(actionUrl, timeOperation);
    }


    /**
     * Same reset and reload as selectPersianRegion, with region "2" and the Turkish images.
     */
    public void selectTurkishRegion(){
        listView.setAdapter(null);
        resultList.clear();
        startIndex = "0";
        totalRecords = "";
        hasTotal = false;
        regionCode = "2";

        if(genderSwitch.isChecked()) {
            genderCode = "1";
            regionButton.setImageResource(R.drawable.lanch_b_tur);
            genderMode = 1;
            showProgressBar(true, genderMode);
        }
        else{
            genderCode = "2";
            regionButton.setImageResource(R.drawable.lanch_g_tur);
            genderMode = 2;
            showProgressBar(true, genderMode);
        }

        sendOperation(actionUrl, timeOperation);
    }


    /**
     * All four bottom-menu entries close this screen with RESULT_OK; three of them also open
     * another screen.
     */
    public void bindMenuButtons(){
        View todayBTN = findViewById(R.id.namesActivity_LinearLayout_Today);
        View toDoBTN = findViewById(R.id.namesActivity_LinearLayout_ToDo);
        View toolsBTN = findViewById(R.id.namesActivity_LinearLayout_Tools);
        View moreBTN = findViewById(R.id.namesActivity_LinearLayout_More);

        todayBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToday();
            }
        });

        toDoBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToDo();
            }
        });

        toolsBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTools();
            }
        });

        moreBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMore();
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.NamesActivity");
        super.onCreate(savedInstanceState);
        // Fresco has to be initialized before setContentView, because the layout inflates a
        // SimpleDraweeView.
        Fresco.initialize(this); // initialize fresco
        setContentView(R.layout.activity_names);

        // bindViews must run first, since loadHeaderImage and the listeners below use the fields
        // it fills.
        bindViews();
        initCalligraphy();
        loadHeaderImage();
        loadPreferences();
        bindMenuButtons();
        // This only builds the receiver; registration waits for onResume.
        initConnectivityListener();
        bindRegionButtons();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change sets the marker to 1, so reaching the end again can pass
                // the check below.
                lastVisibleEnd = 1;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                switch (view.getId()) {
                    case R.id.namesActivity_ListView:
                        // Determine if the last item is visible.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if(lastItem == totalItemCount) {
                            // Stops the padding from being applied on every onScroll call while
                            // the end stays visible. With an empty list the sum is 0, which
                            // matches the initial marker of 0, so nothing happens until a scroll
                            // state change sets the marker to 1.
                            if(lastVisibleEnd != lastItem) {
                                // Adds 80 dp of bottom padding once the end is reached; nothing in
                                // this class removes it again.
                                int listViewPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
                                listView.setPaddingRelative(0, 0, 0, listViewPadding);
                                Log.d("Last", "Last");
                                lastVisibleEnd = lastItem;
                            }
                        }

                        break;
                }
            }
        });


        // Checked selects code "1" with blue colors and images; unchecked selects code "2" with
        // pink. Both branches reset the list and paging like the region selectors, then reload for
        // the current regionCode.
        genderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    listView.setAdapter(null);
                    resultList.clear();
                    startIndex = "0";
                    totalRecords = "";
                    hasTotal = false;
                    genderMode = 1;
                    showProgressBar(true, genderMode);

                    boysFilterText.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    girlsFilterText.setTextColor(getResources().getColor(R.color.LightGray));
                    genderCode = "1";

                    if(regionCode.equals("1")){
                        regionButton.setImageResource(R.drawable.lanch_b_per);
                        sendOperation(actionUrl, timeOperation);
                    }
                    else if(regionCode.equals("2")){
                        regionButton.setImageResource(R.drawable.lanch_b_tur);
                        sendOperation(actionUrl, timeOperation);
                    }
                    else if(regionCode.equals("3")){
                        regionButton.setImageResource(R.drawable.lanch_b_ar);
                        sendOperation(actionUrl, timeOperation);
                    }
                }else{
                    listView.setAdapter(null);
                    resultList.clear();
                    startIndex = "0";
                    totalRecords = "";
                    hasTotal = false;
                    genderMode = 2;
                    showProgressBar(true, genderMode);

                    boysFilterText.setTextColor(getResources().getColor(R.color.LightGray));
                    girlsFilterText.setTextColor(getResources().getColor(R.color.PinkBTN));
                    genderCode = "2";

                    if(regionCode.equals("1")){
                        regionButton.setImageResource(R.drawable.lanch_g_per);
                        sendOperation(actionUrl, timeOperation);
                    }
                    else if(regionCode.equals("2")){
                        regionButton.setImageResource(R.drawable.lanch_g_tur);
                        sendOperation(actionUrl, timeOperation);
                    }
                    else if(regionCode.equals("3")){
                        regionButton.setImageResource(R.drawable.lanch_g_ar);
                        sendOperation(actionUrl, timeOperation);
                    }
                }
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume; a receiver left registered past this point
        // would keep starting loads for a paused screen.
        unregisterReceiver(connectivityReceiver);
    }


    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.NamesActivity");

        super.onResume();

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver can get the current state
        // right after registering, which starts a load when the device is connected.
        registerReceiver(connectivityReceiver, intentFilter);
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.NamesActivity");

        super.onStart();
    }


    /**
     * Returns RESULT_OK with an empty intent to the caller and closes this screen without opening
     * another.
     */
    public void openToday(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        this.finish();
    }


    /**
     * finish only marks the activity to close; the code after it still runs, so the weight screen
     * starts as this one ends.
     */
    public void openToDo(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        this.finish();

        Intent intent = new Intent(NamesActivity.this, WeightActivity.class);
        startActivity(intent);
    }


    public void openTools(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        this.finish();

        Intent intent = new Intent(NamesActivity.this, ToolsActivity.class);
        startActivity(intent);
    }


    public void openMore(){
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        this.finish();

        Intent intent = new Intent(NamesActivity.this, MoreActivity.class);
        startActivity(intent);
    }


    public void bindViews(){
        listView = (ListView) findViewById(R.id.namesActivity_ListView);
        genderSwitch = (Switch) findViewById(R.id.namesActivity_Switch_Gender);
        regionButton = (ImageView) findViewById(R.id.namesActivity_ImageView_RegionBTN);
        boysFilterText = (TextView) findViewById(R.id.namesActivity_TXTView_BoysFilter);
        girlsFilterText = (TextView) findViewById(R.id.namesActivity_TXTView_GirlsFilter);
        mainImage = (SimpleDraweeView) findViewById(R.id.namesActivity_Fresco_Main);
    }


    /**
     * Makes fonts/helta.ttf the default Calligraphy font, set through the fontPath attribute, and
     * applies it to AppCompatTextView through the standard text view style.
     */
    public void initCalligraphy(){
        //For Calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }


    public void loadPreferences(){
        // The preferences file name is used exactly as written; any code that saves these values
        // must use the same name.
        SharedPreferences messagePref = getSharedPreferences("aW5BcHBTYXZlZA==",MODE_PRIVATE);
        phoneNumber = messagePref.getString("phoneNum", "null");
        macCode = messagePref.getString("macCode", "null");
    }


    /**
     * Shows state 1 and resends the time request without resetting paging, so a failure during the
     * second round retries that same round. showErrorBar(true, 1) attaches the click listener
     * again after it is cleared here.
     */
    public void retryLoad(){
        RelativeLayout errorBar = (RelativeLayout) findViewById(R.id.namesActivity_RelativeLayout_onError);
        errorBar.setOnClickListener(null);

        showErrorBar(true, 1);
        sendOperation(actionUrl, timeOperation);
    }


    public void loadHeaderImage(){
        loadImage("baby_name.jpg", mainImage);
    }


    /**
     * Parses a list reply off the main thread, then, on the main thread, either starts the full
     * round or shows the rows.
     */
    private class NamesListTask extends AsyncTask {
        /**
         * Stays empty if parsing throws; during the count round, the empty check in
         * showNamesResult turns that into the error bar.
         */
        List<HashMap<String, Object>> loaded = new ArrayList<>();

        protected SimpleAdapter loadNamesInBackground(String... params) {
            try {
                ReportParser jsonParser = new ReportParser();
                loaded = jsonParser.parseEsmList(params[0]);
            } catch (Exception e) {
                Log.i("appMessage", "error in JSONParser4010 in NamesActivity->" + e.toString());
            }

            String[] columns = new String[]{"Esm", "Mani", "Region"};
            // The adapter is built on the shared resultList, not on loaded; showNamesResult copies
            // loaded into resultList before the adapter is attached.
            return new SimpleAdapter(getBaseContext(), resultList, R.layout.listview_row_names,
                    columns, new int[]{R.id.listViewRowNames_TXTView_Name,
                    R.id.listViewRowNames_TXTView_Means, R.id.listViewRowNames_TXTView_Region});
        }

        protected void showNamesResult(SimpleAdapter resultAdapter) {
            showProgressBar(false, genderMode);
            resultList.clear();
            resultList.addAll(loaded);
            // In the count round, an empty reply or a first row without recordcount stops the
            // chain and shows the error bar. In the full round, an empty reply just shows an empty
            // list.
            if (!hasTotal && (resultList.isEmpty() || resultList.get(0).get("recordcount") == null)) { showErrorBar(true, 0); hasError = true; return; }

            if(hasTotal) {
                listView.setAdapter(resultAdapter);
            }

            if(!hasTotal) {
                // Example: recordcount 37 sets totalRecords to "37"; InfoTask then sets pageSize
                // to "37", and the second list request sends esmfirstrow "0" and esmlastrow "37".
                totalRecords = resultList.get(0).get("recordcount").toString();
                // The count-round rows are dropped and never shown.
                resultList.clear();
                startIndex = "0";

                // Starts the second round; the new time reply recomputes the token and mac code
                // before the full list is requested.
                sendOperation(actionUrl, timeOperation);
            }

            // After an earlier failure or a retry, hasError is still true, so a successful reply
            // flashes state 2 and hides the bar one second later.
            if(hasError) {
                showErrorBar(true, 2);

                // Hide after some seconds
                final Handler handler = new Handler();
                // The Handler is created in onPostExecute on the main thread, so the delayed hide
                // also runs on the UI thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1 * 1000);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadNamesInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showNamesResult((SimpleAdapter) o);
        }
    }


    /**
     * Parses the time reply off the main thread, then, on the main thread, derives the token and
     * mac code and sends the list request.
     */
    private class InfoTask extends AsyncTask{
        HashMap<String, Object> timeResult = new HashMap<>();

        /**
         * Returns the map, which stays empty if parsing throws.
         */
        protected HashMap fetchInfoInBackground(String... params){
            try {
                ReportParser jsonParser = new ReportParser();
                timeResult.putAll(jsonParser.parseTimeInfo(params[0]));
            }catch (Exception e){
                Log.i("appMessage", "error in JSONParser1020 in NamesActivity->"+e.toString());
            }

            return timeResult;
        }

        protected void applyInfoResult(HashMap resultMap){
            String hourString = resultMap.get("hour").toString();
            String minString = resultMap.get("minute").toString();
            int hourInt = Integer.parseInt(hourString);
            int minInt = Integer.parseInt(minString);
            // Example: hour "13" and minute "5" give 13*60+5 = 785, so totalMinutes becomes "785".
            totalMinutes = ""+((hourInt*60)+minInt);
            timeToken = secretKey+totalMinutes;
            // The mac code sent is the stored macCode, a fixed text and the minute count joined
            // together; sendNamesRequest Base64-encodes it.
            String macCodeNew = macCode+"YOUR_MAC_SALT"+totalMinutes;

            // Switches to the full round only when a count-round reply has set totalRecords and
            // hasTotal is still false, so this happens once per reset.
            if(totalRecords.length()>0 && !hasTotal){
                hasTotal = true;
                pageSize = totalRecords;
            }

            // Sends startIndex and pageSize as the row range, followed by the gender, the region
            // and the list operation.
            sendNamesRequest(actionUrl, phoneNumber, timeToken, macCodeNew, startIndex, pageSize,
                    genderCode, regionCode, listOperation);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInfoInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // An empty map means the reply could not be parsed, so no list request is sent and the
            // error bar is shown.
            if (((HashMap) o).isEmpty()) { showErrorBar(true, 0); hasError = true; return; }
            applyInfoResult((HashMap) o);
        }
    }

}
