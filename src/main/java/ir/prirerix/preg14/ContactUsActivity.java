/*
 * Lets the user see contact texts fetched from the server, with an offline fallback to cached
 * copies. onCreate binds the views, loads the stored phone number, mac code and cached texts, and
 * builds a connectivity receiver. While the activity is resumed, that receiver starts a two-step
 * exchange when the network connects. A time request's reply goes to ClockSyncTask, which derives
 * time-based codes and sends the phone request. That reply goes to ContentLoadTask, which stores
 * and shows the texts. Failures and lost connectivity drive a tappable error bar whose tap
 * restarts the chain, and lost connectivity also redisplays the cached texts.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ContactUsActivity extends AppCompatActivity
{
    /**
     * Read from shared preferences in loadPreferences, where the string "null" is the default; the
     * connectivity receiver sends nothing while either still holds that marker.
     */
    String phoneNum;
    String macCode;
    /**
     * Rebuilt by ClockSyncTask from each server time reply, just before the phone request is sent.
     */
    String timeCode;
    String minuteOfDay;

    /**
     * Start as the cached copies from preferences (default "null") and are replaced by
     * applyContactInfo; showStoredContactInfo displays whatever these hold at the time.
     */
    String contactTitle;
    String contactDisc;
    String contactInfo;

    TextView titleView;
    TextView discView;
    TextView contactInfoView;

    /**
     * Built once in onCreate, registered in onResume and unregistered in onPause, so network
     * changes only start requests while the activity is in the foreground.
     */
    BroadcastReceiver connectivityReceiver;

    final String actionUrl = "http://service.example/inc/action.php";
    final String secretKey = "YOUR_SECRET_KEY";

    /**
     * Values posted in the "operation" field: timeOperation for the first request that
     * ClockSyncTask parses, contactOperation for the second request that ContentLoadTask parses.
     */
    String timeOperation  = "1020";
    String contactOperation = "4090";
    /**
     * Set true by every setErrorBar call and false only when the bar is hidden; ContentLoadTask
     * checks it to decide whether to flash the success state.
     */
    boolean errorBarShown = false;


    /**
     * First step of the exchange: posts only the operation code and a randomized authcode, and
     * hands the raw reply to ClockSyncTask; any Volley error shows error bar state 0.
     */
    public void sendOperationRequest(final String actionUrl, final String operation)
	{
		// A new queue per call; the finished listener stops it as soon as this single request
		// completes, so no queue threads stay running afterwards.
		RequestQueue MyRequestQueue = Volley.newRequestQueue(ContactUsActivity.this);
		MyRequestQueue.addRequestFinishedListener(request -> MyRequestQueue.stop());

		StringRequest myStringRequest = new StringRequest(Request.Method.POST, actionUrl,
				new Response.Listener<String>()
				{

					@Override
					public void onResponse(String response)
					{
						try
						{
							ClockSyncTask contentTask = new ClockSyncTask();
							contentTask.execute(new String[]{response});
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				},

				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						setErrorBar(true,0);
					}
				})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String,String> params = new HashMap<>();
				Random rand = new Random();
				// nextInt(1645) returns 0 to 1644, so the suffix lies in 55 to 1699; for example
				// 700 gives secretKey + "700", which is then Base64 encoded.
				int randomInt = rand.nextInt(1645)+55;
				String authText = secretKey + randomInt;
				byte[] data;
				data = authText.getBytes();
				authText = Base64.encodeToString(data, Base64.DEFAULT);
				params.put("authcode",authText);
				params.put("operation", operation);
				return params;
			}
		};

        // Zero retries with the default timeout: one failure goes straight to the error listener,
        // and the user retries by tapping the error bar.
        myStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyRequestQueue.add(myStringRequest);
	}

    /**
     * Second step, called only from ClockSyncTask.handleTime with the time-derived codes; its
     * reply is parsed by ContentLoadTask.
     */
    public void sendPhoneRequest(final String actionUrl, final String phoneNum,  String timeCode, String macCode, final String operation)
    {
		RequestQueue MyRequestQueue = Volley.newRequestQueue(ContactUsActivity.this);
		MyRequestQueue.addRequestFinishedListener(request -> MyRequestQueue.stop());

		StringRequest myStringRequest = new StringRequest(Request.Method.POST, actionUrl,
				new Response.Listener<String>()
				{

					@Override
					public void onResponse(String response)
					{
						try
						{
							ContentLoadTask contentTask = new ContentLoadTask();
							contentTask.execute(new String[]{response});
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				},

				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						setErrorBar(true,0);
					}
				})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String,String> params = new HashMap<>();
                byte[] data , data2;
				// Only the two codes are Base64 encoded; the phone number and operation are posted
				// as given.
				data = timeCode.getBytes();
                data2 = macCode.getBytes();
                String encodedTimeCode = Base64.encodeToString(data, Base64.DEFAULT);
                String encodedMacCode = Base64.encodeToString(data2, Base64.DEFAULT);
				params.put("authcode",encodedTimeCode);
				params.put("phonenumber", phoneNum);
				params.put("operation", operation);
				params.put("maccode", encodedMacCode);
				return params;
            }
		};

        myStringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MyRequestQueue.add(myStringRequest);
    }

    /**
     * Expects all three keys to be present, though ContentLoadTask checks only "ertebatonvan"
     * before calling. Each value is written to preferences before it is shown, so the offline path
     * later shows the last texts received.
     */
    public void applyContactInfo(HashMap reportMap)
    {
        contactTitle = reportMap.get("ertebatonvan").toString();
        contactDisc = reportMap.get("ertebatmatn").toString();
        contactInfo = reportMap.get("ertebattamas").toString();

        savePreference("contactUsTitle", contactTitle);
        savePreference("contactUsDisc", contactDisc);
        savePreference("contactUsContactInfo", contactInfo);

        titleView.setText(contactTitle);
        discView.setText(contactDisc);
        contactInfoView.setText(contactInfo);
    }


    /**
     * Parses the contact reply off the main thread, then, back on the main thread, updates the
     * error bar and applies the texts.
     */
    private class ContentLoadTask extends AsyncTask
	    {

		    /**
		     * Starts empty; if parsing throws, the error is logged and the empty map is returned,
		     * which onPostExecute turns into error state 0.
		     */
		    HashMap<String, Object> reportInfo = new HashMap<String, Object>();

		    protected HashMap fetchContent(String... urls){
			    try {
				    ReportParser reportParser = new ReportParser();
				    reportInfo.putAll(reportParser.parseContactReport(urls[0]));
			    }catch(Exception e){
				    Log.i("appMessage", "error in JSONParserTask->" + e.toString());

			    }

			    return reportInfo;
		    }

		    protected void handleResult(HashMap reportInfo)
		    {

			    // If a failure was on screen, switch the bar to state 2 (the ok colour), then hide
			    // it 1000 ms later through a Handler on the main thread.
			    if(errorBarShown == true)
			    {
                    setErrorBar(true,2);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            setErrorBar(false,0);
                        }
                    }, 1000);
                }

			    applyContactInfo(reportInfo);
		    }

		    @Override
		    protected Object doInBackground(Object[] params)
		    {
			    // execute is always called with a String[] holding the raw response, so params
			    // casts back to it and urls[0] is that response.
			    return fetchContent((String[])params);
		    }

		    @Override
		    protected void onPostExecute(Object result)
		    {
			    if (!((HashMap) result).containsKey("ertebatonvan")) { setErrorBar(true,0); return; }
			    handleResult((HashMap) result);
		    }

	    }

    /**
     * Parses the server time reply off the main thread and, on the main thread, turns it into the
     * codes for the phone request.
     */
    private class ClockSyncTask extends AsyncTask
    {
        HashMap<String, Object> reportInfo = new HashMap<String, Object>();

        protected HashMap fetchTime(String... urls){
            try {
                ReportParser reportParser = new ReportParser();
                reportInfo.putAll(reportParser.parseTimeInfo(urls[0]));
            }
            catch(Exception e){
                Log.i("appMessage", "error in JSONParserTask->" + e.toString());
            }
            return reportInfo;
        }

        protected void handleTime(HashMap reportInfo)
        {
            // Both keys must be present and hold integer text.
            String hour  = reportInfo.get("hour").toString();
            String minute  = reportInfo.get("minute").toString();
            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);

            int minuteOfDayInt;
            // For example, hour 13 and minute 5 give 13*60+5 = 785, stored as "785".
            minuteOfDayInt = hourInt*60+minuteInt;

            minuteOfDay = String.valueOf(minuteOfDayInt);
            // The time code and the combined mac code share the same minute suffix; for example,
            // macCode + salt + "785".
            timeCode = secretKey + minuteOfDay;

            String macCodeFix = "YOUR_MAC_SALT";
            String macCodeCombined = macCode + macCodeFix + minuteOfDay;

            // Contact texts are requested only after a time reply has been handled, never
            // directly.
            sendPhoneRequest(actionUrl, phoneNum, timeCode, macCodeCombined, contactOperation);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchTime((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // An empty map means parsing failed, so the chain stops and state 0 is shown.
            if (((HashMap) result).isEmpty()) { setErrorBar(true,0); return; }
            handleTime((HashMap) result);
        }

    }

    /**
     * show=true sets the bar to 30dp high; state 0, 1 or 2 picks the text and colour, and any
     * other state leaves the previous text and colour. show=false collapses the bar to height 0
     * and removes its tap handler.
     */
    public void setErrorBar(boolean show, int state)
    {
        // Set before branching, so even a hide call passes through true; the hide branch resets it
        // to false.
        errorBarShown = true;
        RelativeLayout errorBarLayout = (RelativeLayout) findViewById(R.id.contactUsActivity_RelativeLayout_onError);

        TextView errorBarText = (TextView) findViewById(R.id.contactUsActivity_TXTView_onError);

        ViewGroup.LayoutParams params = errorBarLayout.getLayoutParams();

        if(show)
        {
            // Converts 30dp to pixels for the current density; at density 3.0 this gives 90 px.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            params.height = Math.round(pixels);
            errorBarLayout.setLayoutParams(params);

            if( state == 0)
            {
                errorBarText.setText(R.string.ErrorBar_State0);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if( state == 1)
            {
                errorBarText.setText(R.string.ErrorBar_State1);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if( state == 2)
            {
                errorBarText.setText(R.string.ErrorBar_State2);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            // While the bar is shown, a tap restarts the exchange through retryRequest.
            errorBarLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    retryRequest();
                }
            });

        }

        else
        {
            errorBarShown = false;
            params.height = 0;
            errorBarLayout.setLayoutParams(params);
            errorBarLayout.setOnClickListener(null);
        }
    }

    /**
     * Writes into the same preferences file that loadPreferences reads. commit writes
     * synchronously, so the value is stored before the caller goes on to update the views.
     */
    public void savePreference(String field, String value)
    {
        String prefsName="aW5BcHBTYXZlZA==";
        SharedPreferences MyPreferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor MyEditor;
        MyEditor = MyPreferences.edit();
        MyEditor.putString(field, value);
        MyEditor.commit();
    }

    public void createConnectivityReceiver()
    {
        connectivityReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts without extras are ignored.
                if (intent.getExtras() != null)
                {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
                    {
                        //do stuff you want to run when connectivity is available
                        if (!phoneNum.equals("null")&&!macCode.equals("null"))
                        {
                            // A visible failure bar switches to state 1 while the new request
                            // runs.
                            if(errorBarShown) { setErrorBar(true,1); }
                            sendOperationRequest(actionUrl, timeOperation);
                        }
                    }

                    else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE))
                    {
                        // When connectivity is lost, show state 0 and fall back to the cached
                        // texts.
                        setErrorBar(true,0);
                        showStoredContactInfo();
                        //Do stuff to run when there is no connection
                    }
                }
            }
        };
    }

    /**
     * May display the text "null" if no texts were ever cached.
     */
    public void showStoredContactInfo()
    {
        titleView.setText(contactTitle);
        discView.setText(contactDisc);
        contactInfoView.setText(contactInfo);
    }

    public void bindViews()
    {
        titleView = (TextView)findViewById(R.id.contactUsActivity_TXTView_Title);
        discView = (TextView)findViewById(R.id.contactUsActivity_TXTView_Disc);
        contactInfoView = (TextView)findViewById(R.id.contactUsActivity_TXTView_ContactInfo);
    }

    public void setupCalligraphy()
    {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    /**
     * Must run before the receiver can fire, because the receiver compares phoneNum and macCode
     * against the "null" default set here.
     */
    public void loadPreferences()
    {
        String prefsName="aW5BcHBTYXZlZA==";
        SharedPreferences InAppPreference = getSharedPreferences(prefsName, MODE_PRIVATE);

        phoneNum = InAppPreference.getString("phoneNum","null");
        macCode = InAppPreference.getString("macCode","null");

        contactTitle = InAppPreference.getString("contactUsTitle","null");
        contactDisc = InAppPreference.getString("contactUsDisc","null");
        contactInfo = InAppPreference.getString("contactUsContactInfo","null");
    }

    /**
     * setErrorBar(true, 1) re-attaches the tap handler right after it is cleared, then the chain
     * restarts from the time request.
     */
    public void retryRequest()
    {
        RelativeLayout errorBarLayout = (RelativeLayout) findViewById(R.id.contactUsActivity_RelativeLayout_onError);
        errorBarLayout.setOnClickListener(null);
        setErrorBar(true, 1);
		sendOperationRequest(actionUrl, timeOperation);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Views are bound before anything sets text on them, and preferences are loaded and the
     * receiver built before onResume registers it.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.ContactUsActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
        bindViews();
        setupCalligraphy();
		loadPreferences();
        createConnectivityReceiver();
	}

    /**
     * Wraps the context so the Calligraphy font configuration applies to inflated text views.
     */
    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.ContactUsActivity");
		super.onStart();
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Mirrors the registration in onResume; the two calls must stay paired.
        unregisterReceiver(connectivityReceiver);
    }

	@Override
	public void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.ContactUsActivity");
		super.onResume();

        // Registered on every resume, so a connectivity change while the activity is visible
        // starts the request chain.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        ContactUsActivity.this.registerReceiver(connectivityReceiver, intentFilter);
	}


}
