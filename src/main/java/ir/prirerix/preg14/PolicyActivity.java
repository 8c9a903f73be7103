/*
 * onCreate loads the stored phone number and code, then requestTime starts a two-step chain. Each
 * Volley reply is parsed off the main thread by ReplyTask; a parsed time triggers requestRules,
 * and parsed rules go to showRules. Any network or parse failure shows the error bar, and tapping
 * it restarts the chain from requestTime. errorBarShown records that the bar is in use, so a later
 * success briefly shows the success state before hiding it.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Shows the app's rules from the server (operation 4080), asked for the way ContactUsActivity asks
 * for its text: the server's time first (1020), then the rules with the time-based codes.
 */
public class PolicyActivity extends AppCompatActivity {

    /**
     * Read in onCreate. When no value is stored, this is the string "null", which is sent to the
     * server as it is.
     */
    String phoneNum;
    String macCode;

    TextView titleView;
    TextView discView;

    final String actionUrl = "http://service.example/inc/action.php";
    final String secretKey = "YOUR_SECRET_KEY";

    String timeOperation = "1020";
    String rulesOperation = "4080";
    /**
     * Set by every setErrorBar call; cleared only when the bar is hidden.
     */
    boolean errorBarShown = false;

    /**
     * Each call builds its own queue and stops it once its single request finishes. timeRequest
     * tells the reply parser which step this is.
     */
    public void sendRequest(final Map<String, String> params, final boolean timeRequest) {
        RequestQueue requestQueue = Volley.newRequestQueue(PolicyActivity.this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, actionUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        new ReplyTask(timeRequest).execute(new String[]{response});
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, a timeout included, shows state 0 with tap-to-retry.
                        setErrorBar(true, 0);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A 2500 ms timeout with zero retries, so a single failed attempt goes straight to the
        // error bar.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    public void requestTime() {
        Map<String, String> params = new HashMap<>();
        // nextInt(1645) gives 0 to 1644, so the salt runs from 55 to 1699.
        int salt = new Random().nextInt(1645) + 55;
        // With the DEFAULT flag the encoded text ends with a newline, and that newline is sent as
        // part of the parameter.
        params.put("authcode", Base64.encodeToString((secretKey + salt).getBytes(), Base64.DEFAULT));
        params.put("operation", timeOperation);
        sendRequest(params, true);
    }

    public void requestRules(HashMap timeInfo) {
        // Minutes since midnight from the server's reply. For example, hour 14 and minute 5 give
        // 845.
        int minuteOfDay = Integer.parseInt(timeInfo.get("hour").toString()) * 60
                + Integer.parseInt(timeInfo.get("minute").toString());
        Map<String, String> params = new HashMap<>();
        params.put("authcode", Base64.encodeToString((secretKey + minuteOfDay).getBytes(), Base64.DEFAULT));
        params.put("phonenumber", phoneNum);
        params.put("operation", rulesOperation);
        // Uses the same minuteOfDay as the authcode, so both codes are built from the same minute.
        params.put("maccode", Base64.encodeToString((macCode + "YOUR_MAC_SALT" + minuteOfDay).getBytes(), Base64.DEFAULT));
        sendRequest(params, false);
    }

    public void showRules(HashMap rules) {
        // Only when the bar was shown earlier does a success flash state 2 for 1000 ms and then
        // hide the bar. A success on the first try leaves the bar untouched.
        if (errorBarShown) {
            setErrorBar(true, 2);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setErrorBar(false, 0);
                }
            }, 1000);
        }
        titleView.setText(rules.get("ghavaninonvan").toString());
        discView.setText(rules.get("ghavaninmatn").toString());
    }

    /**
     * Parses a reply off the main thread, then acts on it back on the main thread. One class
     * handles both steps, chosen by timeReply.
     */
    private class ReplyTask extends AsyncTask<String, Void, HashMap<String, Object>> {
        final boolean timeReply;

        ReplyTask(boolean timeReply) {
            this.timeReply = timeReply;
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... replies) {
            HashMap<String, Object> result = new HashMap<>();
            try {
                ReportParser reportParser = new ReportParser();
                // If parsing throws, putAll never runs and the map stays empty.
                result.putAll(timeReply ? reportParser.parseTimeInfo(replies[0]) : reportParser.parseRulesReport(replies[0]));
            } catch (Exception e) {
                Log.i("appMessage", "error in JSONParserTask->" + e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> result) {
            // A single key decides success for each step. An empty map, from a parse failure,
            // therefore shows state 0.
            if (!result.containsKey(timeReply ? "hour" : "ghavaninonvan")) {
                setErrorBar(true, 0);
            } else if (timeReply) {
                requestRules(result);
            } else {
                showRules(result);
            }
        }
    }

    /** States: 0 = request failed (a tap retries), 1 = retrying, 2 = success. */
    public void setErrorBar(boolean show, int state) {
        // Set first even when hiding; the hide branch then resets it.
        errorBarShown = true;
        RelativeLayout errorBarLayout = (RelativeLayout) findViewById(R.id.policyActivity_RelativeLayout_onError);
        TextView errorBarText = (TextView) findViewById(R.id.policyActivity_TXTView_onError);
        ViewGroup.LayoutParams params = errorBarLayout.getLayoutParams();
        if (show) {
            // Converts 30 dp to pixels. At density 2.0 this gives 60 px.
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            errorBarLayout.setLayoutParams(params);
            if (state == 0) {
                errorBarText.setText(R.string.ErrorBar_State0);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 1) {
                errorBarText.setText(R.string.ErrorBar_State1);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 2) {
                errorBarText.setText(R.string.ErrorBar_State2);
                errorBarLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // Attached for every shown state, including 1 and 2, so any tap on a visible bar
            // restarts the chain.
            errorBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryRequest();
                }
            });
        } else {
            errorBarShown = false;
            params.height = 0;
            errorBarLayout.setLayoutParams(params);
            errorBarLayout.setOnClickListener(null);
        }
    }

    public void retryRequest() {
        findViewById(R.id.policyActivity_RelativeLayout_onError).setOnClickListener(null);
        // State 1 stays up until the chain ends in showRules or in the state-0 bar.
        setErrorBar(true, 1);
        requestTime();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Calligraphy's default font is applied to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.PolicyActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        titleView = (TextView) findViewById(R.id.policyActivity_TXTView_Title);
        discView = (TextView) findViewById(R.id.policyActivity_TXTView_Disc);
        // The config is global, so it also sets the default font for activities created after this
        // one.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNum = preferences.getString("phoneNum", "null");
        macCode = preferences.getString("macCode", "null");
        // The first request runs without showing the bar; the bar appears only on failure.
        requestTime();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.PolicyActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.PolicyActivity");
        super.onResume();
    }
}
