/*
 * Shows a pregnancy weight chart and summary for the stored user, loading the data from the server
 * in two chained requests. A connectivity receiver registered in onResume starts the chain:
 * sendOperation asks for the server time, ServerTimeTask parses it off the main thread, and
 * requestWeightList builds time-salted codes for sendWeightListRequest. WeightLoadTask then parses
 * the list and hands it to drawChart and updateSummary. The progress dialog, error bar, weightList
 * and the dataLoaded and errorShown flags are shared by these callbacks, and the bar's tap handler
 * restarts the chain through retryLoad.
 */
package ir.prirerix.preg14;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WeightActivity extends AppCompatActivity {

    ImageView imageButton;
    TextView leftValueText,rightValueText,changeText;
    /**
     * Created in initNetworkReceiver, registered in onResume and unregistered in onPause, so each
     * registration pairs with exactly one unregistration.
     */
    BroadcastReceiver connectivityReceiver;
    SimpleDraweeView mainImage,backgroundImage;
    /**
     * Filled from preferences by loadPreferences; a missing key yields the literal text "null",
     * not a Java null.
     */
    String phoneNumber="";
    String macCode="";
    /**
     * Server time as minutes since midnight, written by requestWeightList and salted into both
     * request codes.
     */
    String timeInMinutes="";
    String authCode="";
    String dayOfPregnancy="";
    final String weightListOperation="4020";
    final String timeOperation="1020";
    final String apiUrl = "http://pregnancy-app.example/androidapp/inc/action.php";
    final String secretKey="SECRET_KEY_PLACEHOLDER";
    ProgressDialog progressDialog;
    /**
     * Latest parsed list, replaced whole on each successful load and read by openInsertActivity;
     * each map is expected to hold "bardarirooz", "vazn" and "id".
     */
    private List<HashMap<String,Object>> weightList =new ArrayList<HashMap<String,Object>>();
    /**
     * dataLoaded gates the insert screen until one list has arrived; errorShown lets a later
     * success replace the error with a brief confirmation bar.
     */
    boolean dataLoaded=false,errorShown=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.WeightActivity");
        super.onCreate(savedInstanceState);
        Fresco.initialize(this);
        setContentView(R.layout.activity_weight);
        // Views must be bound before loadBackgrounds, which loads images into two of them.
        bindViews();
        loadBackgrounds();
        loadPreferences();
        LineChart chart = (LineChart) findViewById(R.id.weightActivity_Chart);
        // Placeholder text the chart shows until setData is called or the text is replaced in
        // showWeights.
        chart.setNoDataText("در حال بارگذاری اطلاعات");
        chart.setNoDataTextColor(getResources().getColor(R.color.Weight_NoDataTXT));
        chart.invalidate();
        chart.setNoDataTextTypeface(Typeface.createFromAsset(getAssets(), "fonts/helta.ttf"));
        // Only builds the receiver here; loading begins when onResume registers it and a CONNECTED
        // state arrives.
        initNetworkReceiver();
        setupNavigation();
        setupImageButton();
        initFonts();
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.WeightActivity");
        super.onStart();}
    public void bindViews(){
        imageButton=(ImageView) findViewById(R.id.weightActivity_ImageView_BTNImage);
        rightValueText=(TextView) findViewById(R.id.weightActivity_TXTView_TextRow1Right2);
        leftValueText=(TextView) findViewById(R.id.weightActivity_TXTView_TextRow1Left2);
        changeText=(TextView) findViewById(R.id.weightActivity_TXTView_TextRow2Line2);
        backgroundImage=(SimpleDraweeView) findViewById(R.id.weightActivity_Fresco_BG);
        mainImage=(SimpleDraweeView) findViewById(R.id.weightActivity_Fresco_MainImage);
    }
    public void initFonts(){
        // Sets the default font that CalligraphyContextWrapper, applied in attachBaseContext, uses
        // for text views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class,android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());}
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));}
    public void loadPreferences(){
        // Missing keys fall back to the string "null", so dayOfPregnancy then never matches a real
        // day in updateSummary.
        SharedPreferences loadPrefs = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = loadPrefs.getString("phoneNum", "null");
        macCode = loadPrefs.getString("macCode", "null");
        dayOfPregnancy = loadPrefs.getString("dayOfPregnancy", "null");}
    public void loadBackgrounds(){
        loadAssetImage("bg7.jpg", backgroundImage);
        loadAssetImage("weighttopbar.png", mainImage);}
    public void loadAssetImage(String imageFilePath , SimpleDraweeView whichImageContainer) {
        GenericDraweeHierarchy hierarchy=new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300).build();
        whichImageContainer.setHierarchy(hierarchy);
        whichImageContainer.setImageURI(Uri.parse("asset:///" + imageFilePath));}
    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.WeightActivity");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration happens on every resume and is undone in onPause, so no connectivity events
        // reach this activity while it is paused.
        registerReceiver(connectivityReceiver, intentFilter);}
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(connectivityReceiver);}
    /**
     * A true call first dismisses any dialog already open, so repeated connectivity events never
     * stack dialogs; a false call expects an earlier true call to have created the dialog.
     */
    public void showProgress(boolean conditionBool){
        if(conditionBool==true){
            if(progressDialog!=null) progressDialog.dismiss();
            progressDialog=ProgressDialog.show(this,getResources().getString(R.string.ProgressDialog_Title),
                    getResources().getString(R.string.ProgressDialog_Disc), true);}
        else if(conditionBool==false){
            progressDialog.dismiss();}
    }
    public void initNetworkReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras()
                            .get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Each CONNECTED event shows the dialog and restarts the whole load chain from
                    // the time request.
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        showProgress(true);
                        sendOperation(apiUrl,timeOperation);
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        // no network available: nothing is done
                    }
                }
            }
        };
    }
    public void setupNavigation(){
        findViewById(R.id.weightActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToToday();}
        });
        findViewById(R.id.weightActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToToDo();}
        });
        findViewById(R.id.weightActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTools();}
        });
        findViewById(R.id.weightActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMore();}
        });
    }
    /**
     * Closes this screen instead of starting a new activity.
     */
    public void goToToday(){finish();}
    public void goToToDo(){}
    public void goToTools(){
        Intent intent = new Intent(this, ToolsActivity.class);
        startActivity(intent);
        finish();}
    public void goToMore(){
        Intent intent = new Intent(this, MoreActivity.class);
        startActivity(intent);
        finish();}
    /**
     * Each call makes its own queue and stops it once its single request finishes, so no queue
     * outlives one request.
     */
    public void sendOperation (final String apiUrl, final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest( Request.Method.POST, apiUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parsing runs in ServerTimeTask off the main thread; the raw response is
                    // passed as its only parameter.
                    new ServerTimeTask().execute(new String[]{response});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure, including a timeout, hides the dialog and shows the state 0 error
                // bar, whose tap calls retryLoad.
                showProgress(false);
                showErrorBar(true,0);
                errorShown=true;
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Random random = new Random();
                // Suffix ranges from 55 to 1699, e.g. nextInt returning 100 gives "155", so the
                // encoded authcode changes from one call to the next.
                String randomCode = (random.nextInt(1645) + 55) + "";
                Map<String,String> params = new HashMap<String,String>();
                String authCoding= secretKey + randomCode;
                byte[] authBytes = authCoding.getBytes();
                params.put("authcode", Base64.encodeToString(authBytes, Base64.DEFAULT));
                params.put("operation",operation);
                return params;}
        };
        int socketTimeout = 2500;
        // Waits 2500 ms with zero retries and a backoff multiplier of 1, so a slow reply fails
        // once and falls to the error listener.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);}
    private class ServerTimeTask extends AsyncTask {
        HashMap<String, Object> timeInfo = new HashMap<>();

        /**
         * If parseTimeInfo throws, the error is logged and the map stays empty, which
         * onPostExecute turns into an error bar.
         */
        protected HashMap fetchTime(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                timeInfo.putAll(parser.parseTimeInfo(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return timeInfo;
        }

        /**
         * Both "hour" and "minute" must be present and parse as integers, e.g. hour 13 and minute
         * 5 give timeInMinutes "785".
         */
        protected void requestWeightList(HashMap time) {
            String hourValue=time.get("hour").toString();
            String minuteValue=time.get("minute").toString();
            int hours=Integer.parseInt(hourValue);
            int minutes=Integer.parseInt(minuteValue);
            // the server time in minutes is mixed into both request codes
            timeInMinutes=((hours*60)+minutes)+"";
            authCode=secretKey+timeInMinutes;
            String macAuthCode=macCode+"MAC_SALT_PLACEHOLDER"+timeInMinutes;
            // This local dayOfPregnancy shadows the field, so the request always covers days 1 to
            // 280 and weights 0 to 280 whatever day is stored.
            String dayOfPregnancy="1";
            String endOfPregnancy="280";
            String firstMinimumWeight="0";
            String firstMaximumWeight="280";
            sendWeightListRequest(apiUrl,phoneNumber,authCode,macAuthCode,dayOfPregnancy,endOfPregnancy,firstMinimumWeight,firstMaximumWeight,weightListOperation);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[] as its varargs array, so this cast to String[] holds.
            return fetchTime((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            // An empty map means parsing failed; the chain stops here and the user is offered a
            // retry through the error bar.
            if (((HashMap) result).isEmpty()) { showProgress(false); showErrorBar(true,0); return; }
            requestWeightList((HashMap) result);
        }
    }
    /**
     * Same single-request queue and 2500 ms no-retry policy as sendOperation; success hands the
     * body to WeightLoadTask, failure shows the state 0 bar.
     */
    public void sendWeightListRequest (final String apiUrl, final String phoneNumber, final String authCoding, final String macAndAuth, final String firstDayOfPregnancy,
                                       final String lastDayOfPregnancy, final String firstMinimumWeight, final String firstMaximumWeight,final String operation) {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest( Request.Method.POST, apiUrl,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    new WeightLoadTask().execute(new String[]{response});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showErrorBar(true,0);
                errorShown=true;
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<String,String>();
                // Both codes are sent Base64-encoded, while the phone number, operation and day
                // and weight bounds go as plain form fields.
                byte[] authBytes = authCoding.getBytes();
                byte[] macCodeMixed = macAndAuth.getBytes();
                String authCode_base64 = Base64.encodeToString(authBytes, Base64.DEFAULT);
                String macCode_base64=Base64.encodeToString(macCodeMixed, Base64.DEFAULT);
                params.put("authcode",authCode_base64);
                params.put("phonenumber",phoneNumber);
                params.put("operation",operation);
                params.put("maccode",macCode_base64);
                params.put("ebteda_bardarirooz",firstDayOfPregnancy);
                params.put("enteha_bardarirooz",lastDayOfPregnancy);
                params.put("vaznfirstrow",firstMinimumWeight);
                params.put("vaznlastrow",firstMaximumWeight);
                return params;
            }};
        int socketTimeout = 2500;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout, 0, 1);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);}
    private class WeightLoadTask extends AsyncTask {
        /**
         * A parse failure leaves the empty list in place, so it shows as "no weights recorded"
         * rather than as an error.
         */
        protected List<HashMap<String, Object>> fetchWeights(String... urls) {
            List<HashMap<String, Object>> weights = new ArrayList<HashMap<String, Object>>();
            try {
                ReportParser parser = new ReportParser();
                weights = parser.parseWeightList(urls[0]);
            }  catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->"+e.toString());}
            return weights;
        }
        protected void showWeights(List<HashMap<String, Object>> weights) {
            // The shared list is cleared and refilled in place, so openInsertActivity always sees
            // the latest load.
            weightList.clear();
            weightList.addAll(weights);
            dataLoaded=true;
            showProgress(false);
            // After an earlier failure, a success shows the state 2 bar for 1000 ms and then
            // collapses it.
            if(errorShown==true){
                showErrorBar(true,2);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showErrorBar(false,0);
                    }}, 1000);}
            // With no entries, the chart keeps its no-data text and all three summary fields show
            // a dash.
            if(weights.size()==0){
                LineChart chart = (LineChart) findViewById(R.id.weightActivity_Chart);
                chart.setNoDataText("تا کنون هیچ وزنی را ثبت نکرده اید!");
                chart.invalidate();
                leftValueText.setText(" - ");
                rightValueText.setText(" - ");
                changeText.setText(" - ");
            }
            else if(weights.size()>=1){
                drawChart(weights);
                updateSummary(weights);
            }
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchWeights((String[]) params);}
        @Override
        protected void onPostExecute(Object result) {
            showWeights((List<HashMap<String, Object>>) result);}
    }
    public void drawChart(List<HashMap<String, Object>> weights){
        int sizeOfWeights = weights.size();
        List<Entry> hashMapEntries = new ArrayList<Entry>();
        // Each map becomes one point with "bardarirooz" as x and "vazn" as y, in list order; a
        // non-numeric value throws NumberFormatException.
        for (int counter = 0; counter < sizeOfWeights; counter++) {
            HashMap<String, Object> map = weights.get(counter);
            String xPositionStr = map.get("bardarirooz").toString();
            String yPositionStr = map.get("vazn").toString();
            float yPosition = Float.parseFloat(yPositionStr);
            float xPosition = Float.parseFloat(xPositionStr);
            hashMapEntries.add(new Entry(xPosition, yPosition));
        }
        Typeface helta = Typeface.createFromAsset(getAssets(), "fonts/helta.ttf");
        LineDataSet lineData = new LineDataSet(hashMapEntries,"lable");
        lineData.setFillAlpha(140);
        lineData.setDrawFilled(true);
        lineData.setFillColor(getResources().getColor(R.color.ChartFillColor));
        int[] colorList=new int[1];
        colorList[0]=getResources().getColor(R.color.colorPrimaryDark);
        lineData.setColors(colorList);
        lineData.setDrawCircleHole(false);
        lineData.setCircleRadius(4f);
        lineData.setCircleHoleRadius(0f);
        lineData.setCircleColorHole(getResources().getColor(R.color.colorPrimary));
        lineData.setCircleColor(getResources().getColor(R.color.colorPrimary));
        lineData.setLineWidth(2f);
        LineData d = new LineData(lineData);
        d.setValueTypeface(helta);
        d.setValueTextColor(getResources().getColor(R.color.ChartFlagColor));
        d.setValueTextSize(14f);
        // Point labels use WeightValueFormatter, so 60.0 is drawn as "60" and 62.5 as "62.5".
        d.setValueFormatter(new WeightValueFormatter());
        LineChart chart = (LineChart) findViewById(R.id.weightActivity_Chart);
        chart.setNoDataText("تا کنون هیچ وزنی را ثبت نکرده اید!");
        chart.setNoDataTextColor(getResources().getColor(R.color.Weight_NoDataTXT));
        chart.invalidate();
        chart.setDrawGridBackground(false);
        chart.setData(d);
        chart.invalidate();
        Description desc=new Description();
        desc.setEnabled(false);
        chart.setDescription(desc);
        // Only the x axis is drawn, at the bottom with four labels; the legend, the description
        // and both y axes are hidden.
        chart.getLegend().setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisRight().setEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setEnabled(true);
        xAxis.setLabelCount(4);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGridColor(getResources().getColor(R.color.ChartFillColor));
        xAxis.setAxisLineColor(getResources().getColor(R.color.ChartFillColor));
        xAxis.setTypeface(helta);
        xAxis.setTextColor(getResources().getColor(R.color.ChartFillColor));
    }
    public class WeightValueFormatter implements IValueFormatter
    {
        private DecimalFormat format;

        public WeightValueFormatter() {
            // At most one decimal digit and no trailing zero.
            format = new DecimalFormat("###.#");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "" + format.format(value);
        }
    }
    public void showErrorBar(boolean show,int state) {
        // Set even on a hide call; the hide branch then resets it to false.
        errorShown=true;
        RelativeLayout bar = (RelativeLayout) findViewById(R.id.weightActivity_RelativeLayout_onError);
        TextView barText = (TextView) findViewById(R.id.weightActivity_TXTView_onError);
        ViewGroup.LayoutParams barParam = bar.getLayoutParams();
        if (show == true) {
            // The 30 dp height is converted to pixels, e.g. 60 px at a display density of 2.0.
            int barHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            barParam.height = barHeight;
            bar.setLayoutParams(barParam);
            // States 0 and 1 use the error color and state 2 the success color; any other state
            // keeps the earlier text and color.
            if (state == 0){
                barText.setText(R.string.ErrorBar_State0);
                bar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));}
            else if (state == 1){
                barText.setText(R.string.ErrorBar_State1);
                bar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));}
            else if (state == 2){
                barText.setText(R.string.ErrorBar_State2);
                bar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));}
            // Any visible bar, including the success bar, retries on tap until it is hidden.
            bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();}
            });}
        else if (show == false) {
            errorShown=false;
            // Collapsing to zero height hides the bar while leaving it in the layout, and removing
            // the listener stops taps from retrying.
            barParam.height = 0;
            bar.setLayoutParams(barParam);
            bar.setOnClickListener(null);}
    }
    public void updateSummary(List<HashMap<String, Object>> weights) {
        // Expects at least one entry; showWeights only calls this for a non-empty list.
        String firstWeight=weights.get(0).get("vazn").toString();
        rightValueText.setText(" " + firstWeight+" ");
        int sizeOfWeights = weights.size();
        String lastWeight=weights.get(sizeOfWeights-1).get("vazn").toString();
        float first=Float.parseFloat(firstWeight);
        float last=Float.parseFloat(lastWeight);
        // Change is last minus first to one decimal, e.g. 60.0 then 62.5 gives "+2.5" and 62.0
        // then 60.5 gives "-1.5". Zero shows as "0.0" without a plus sign.
        float subs=last-first;
        if(subs>0){
            String val=String.format("%.1f", subs);
            changeText.setText("+"+val);}
        else if(subs<=0){
            String val=String.format("%.1f", subs);
            changeText.setText(val);}
        String lastValueRecorded=weights.get(sizeOfWeights-1).get("bardarirooz").toString();
        // String comparison, so the latest weight is shown only if its day text exactly matches
        // the stored day of pregnancy.
        if(lastValueRecorded.equals(dayOfPregnancy)){
            leftValueText.setText(" " + lastWeight+" ");}
        else {
            leftValueText.setText(" - ");}
    }
    public void openInsertActivity(){
        // Ignored until a list has loaded, so the insert screen always receives the current data.
        if(dataLoaded==true) {
            Intent intent = new Intent(this, WeightInsertInfoActivity.class);
            ArrayList<String> allDays = new ArrayList<String>();
            ArrayList<String> allWeights = new ArrayList<String>();
            ArrayList<String> allWeightsID = new ArrayList<String>();
            int dataSetSize=weightList.size();
            // The three lists are filled in the same order, so index i refers to one record in
            // each.
            for (int i=0;i<dataSetSize;i++){
                allDays.add(weightList.get(i).get("bardarirooz").toString());
                allWeights.add(weightList.get(i).get("vazn").toString());
                allWeightsID.add(weightList.get(i).get("id").toString());}
            intent.putStringArrayListExtra("allDay", allDays);
            intent.putStringArrayListExtra("allWeight", allWeights);
            intent.putStringArrayListExtra("allWeightID", allWeightsID);
            startActivity(intent);
            this.finish();
        }

    }
    public void setupImageButton(){
        // Rebinds the view already found in bindViews, then makes a tap open the insert screen.
        imageButton=(ImageView) findViewById(R.id.weightActivity_ImageView_BTNImage);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInsertActivity();}
        });
    }
    public void retryLoad(){
        RelativeLayout errorLayout = (RelativeLayout) findViewById(R.id.weightActivity_RelativeLayout_onError);
        // Clears the tap handler before showing the state 1 bar, which sets the handler again,
        // then restarts the chain from the time request.
        errorLayout.setOnClickListener(null);
        showErrorBar(true,1);
        sendOperation(apiUrl,timeOperation);
    }
}
