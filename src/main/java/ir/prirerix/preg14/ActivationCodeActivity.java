/*
 * Drives the phone-activation screen by chaining Volley POSTs to one endpoint, where each reply is
 * parsed in an AsyncTask whose handler sends the next request. On first launch the chain is:
 * server time, then phone lookup (MacCode and PhoneNumber), then server time again, then the SMS
 * send. Resend runs server time, then SMS send. Confirm runs server time, then the code check, and
 * success opens LoginActivity. The steps pass data through shared fields (phoneNumber, macCode,
 * sessionKey, totalMinutes, verifyCode), so each step relies on an earlier one having set them.
 * Failures show a tappable error bar whose retry path is picked by resendMode, and
 * ConnectivityReceiver shows the same bar when the network drops.
 */
package ir.prirerix.preg14;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Expects the starting Intent to carry a "phoneNum" extra, read in onCreate; back presses are
 * ignored, so this screen is left through openLoginActivity.
 */
public class ActivationCodeActivity extends AppCompatActivity {

    EditText codeEditText;

    private FirebaseAnalytics analytics;

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it listens only
     * while the screen is in the foreground.
     */
    BroadcastReceiver connectivityReceiver;

    /**
     * First set from the Intent, then replaced in applyResponse by the PhoneNumber value the
     * server returns; it is posted with every phone request and passed on to LoginActivity.
     */
    String phoneNumber;
    /**
     * Decoded MacCode from the server and null until applyResponse runs, which
     * ConnectivityReceiver checks before showing its bar; later requests send it with a fixed
     * string and totalMinutes appended.
     */
    String macCode;
    /**
     * Server time as hour times 60 plus minute, in decimal text; e.g. hour 13 and minute 5 give
     * "785". Each time-fetch task rebuilds it just before the request that uses it.
     */
    String totalMinutes = "" ;
    /**
     * The salt followed by totalMinutes, e.g. salt + "785"; Base64-encoded as the authcode of
     * every phone request.
     */
    String sessionKey;
    /**
     * Loaded by loadVerifyState, with "0" as the default. onCreate writes "1" to preferences but
     * leaves this field at "0", and that is what lets applyResponse send the SMS on the first run
     * only.
     */
    String verifyCodeState;
    /**
     * Set only by onConfirmClick after the five-digit check passes and null before that; it is
     * sent in the code check and logged to analytics.
     */
    String verifyCode;

    View resendButton;
    TextView secondTextView;
    TextView minuteTextView;

    /**
     * Every request goes to this one endpoint; the posted operation code is what tells the
     * requests apart.
     */
    final String actionUrl = "https://app.example/androidapp/inc/action.php";
    /**
     * Prefix of every authcode before Base64 encoding: a random number follows it in time fetches,
     * and totalMinutes follows it in phone requests.
     */
    final String salt = "YOUR_SALT_HERE" ;
    /**
     * Operation codes posted with the requests: Send with every time fetch, Initial with the phone
     * lookup, Resend with both SMS requests, Verify with the code check.
     */
    String operationCodeInitial = "1100";
    String operationCodeResend = "1200";
    String operationCodeSend = "1020";
    String operationCodeVerify = "1300";

    /**
     * Opened only by showProgress(true) in onConfirmClick; each way the confirm chain can end
     * dismisses it.
     */
    ProgressDialog progressDialog;

    /**
     * Set to true by every showErrorBar call and every error listener, and never set back to
     * false; once true, the success handlers flash the green state-2 bar for one second.
     */
    boolean requestSucceeded = false;
    /**
     * Picks what a tap on the error bar retries: 1 restarts the first-run chain with
     * sendOperation, and 2 repeats the code check with sendResendVerify. The confirm chain's error
     * paths set 2, and all others set 1.
     */
    int resendMode = 1;

    public void showToast(final String text)
    {
        // Posting to the UI thread lets this be called from any thread; it uses the application
        // context and the long duration.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),text,Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Starts the first-run chain by posting a random authcode with the operation code, and hands
     * the reply to InitialTimeTask. A network error, HTTP error or timeout shows bar state 0 and
     * sets resendMode 1, so a tap runs this same chain again.
     */
    public void sendOperation(String url,final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        // Each call builds its own queue, and this listener stops it once the one request has
        // finished, after either callback, so no queue outlives its request.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley calls onResponse on the UI thread, where AsyncTask.execute must
                        // be called; parsing then runs on a worker thread and the task's
                        // onPostExecute returns to the UI thread.
                        try {
                            InitialTimeTask process = new InitialTimeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                // nextInt(1645) yields 0..1644, so the appended number is 55..1699; e.g. a draw of
                // 300 makes the key the salt followed by "355". Volley calls getParams when it
                // builds the body, so the number is drawn at that point.
                String randomNum = (new Random()).nextInt(1645) + 55 + "" ;

                String saltedKey = salt + randomNum ;

                // Base64.DEFAULT wraps long output and ends it with a newline, so the posted
                // authcode ends with a line break.
                String encodedKey = Base64.encodeToString(saltedKey.getBytes(), Base64.DEFAULT) ;


                params.put("authcode", encodedKey );
                params.put("operation", operationCode );

                return params;
            }
        };
        // A 2500 ms timeout with zero retries and multiplier 1.0 means one attempt only, and a
        // slow reply goes straight to the error listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Second step of the first-run chain: it posts the Base64 session key, the phone number and
     * operationCodeInitial, and MacCodeTask handles the reply. The sessionKey parameter shadows
     * the field; InitialTimeTask passes the field it has just built from server time.
     */
    public void sendPhoneOperation(String url, final String phoneNum, final String sessionKey, final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            MacCodeTask process = new MacCodeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String encodedKey = Base64.encodeToString(sessionKey.getBytes(), Base64.DEFAULT) ;


                params.put("authcode", encodedKey );
                params.put("phonenumber", phoneNum );
                params.put("operation", operationCode );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Last step of the first-run chain: it posts the session key and salted MAC code, both Base64,
     * with the phone number and operationCodeResend. The reply goes to SendFailureTask, which
     * speaks up only when the SMS send failed.
     */
    public void sendPhoneMacOperation(String url, final String phoneNum, final String sessionKey, final String macCode, final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            SendFailureTask process = new SendFailureTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String sessionKeyBase64 ;
                String macCodeBase64 ;

                // Both strings must be non-null when Volley builds the body, since getBytes is
                // called on them here.
                byte[] sessionKeyB = sessionKey.getBytes();
                byte[] macCodeB = macCode.getBytes();

                sessionKeyBase64 =  Base64.encodeToString(sessionKeyB, Base64.DEFAULT) ;
                macCodeBase64 =  Base64.encodeToString(macCodeB, Base64.DEFAULT) ;

                params.put("authcode", sessionKeyBase64 );
                params.put("phonenumber", phoneNum );
                params.put("operation", operationCode );
                params.put("maccode", macCodeBase64 );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Final step of the confirm chain: it posts the same fields as sendPhoneMacOperation plus the
     * typed verifyCode as plain text, with operationCodeVerify. VerifyCodeTask then chooses
     * between LoginActivity and an error toast.
     */
    public void sendVerifyCode(String url, final String phoneNum, final String sessionKey, final String macCode, final String verifyCode, final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            VerifyCodeTask process = new VerifyCodeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Setting resendMode 2 makes a tap on the bar repeat the code check
                        // instead of resending the SMS, and the progress dialog from
                        // onConfirmClick is closed.
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 2;
                        showProgress(false);
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String sessionKeyBase64 ;
                String macCodeBase64 ;

                byte[] sessionKeyB = sessionKey.getBytes();
                byte[] macCodeB = macCode.getBytes();

                sessionKeyBase64 =  Base64.encodeToString(sessionKeyB, Base64.DEFAULT) ;
                macCodeBase64 =  Base64.encodeToString(macCodeB, Base64.DEFAULT) ;

                params.put("authcode", sessionKeyBase64 );
                params.put("phonenumber", phoneNum );
                params.put("operation", operationCode );
                params.put("maccode", macCodeBase64 );
                params.put("verifycode", verifyCode );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Called on the UI thread by MacCodeTask. It expects a Base64 MacCode and a PhoneNumber key,
     * and both values replace the fields that all later requests read. Only while verifyCodeState
     * is still "0" does it go on to request the SMS through sendRandomOperation.
     */
    public void applyResponse(HashMap resultMap)
    {
        // The decoded bytes become a String in the platform default charset.
        byte[] macB = Base64.decode(resultMap.get("MacCode").toString(), Base64.DEFAULT) ;
        macCode  = new String(macB) ;
        phoneNumber = resultMap.get("PhoneNumber").toString();

        if (verifyCodeState.equals("0")) sendRandomOperation(actionUrl,operationCodeSend);
    }

    /**
     * Shows or hides the bar by changing its height rather than its visibility. States 0 and 1 use
     * the error colour and state 2 the OK colour, and any other state keeps the previous text and
     * colour. While the bar is shown, a tap runs onErrorBarClick; hiding it removes the listener.
     */
    public void showErrorBar(boolean isShow, int state ){

        // This is set on every call, hiding included, so every later success handler flashes the
        // OK bar.
        requestSucceeded = true;

        RelativeLayout errorBarRelLay = (RelativeLayout) findViewById(R.id.activationCodeActivity_RelativeLayout_onError);
        TextView errorBarTxtView = (TextView) findViewById(R.id.activationCodeActivity_TXTView_onError);

        ViewGroup.LayoutParams params = errorBarRelLay.getLayoutParams();

        if(isShow) {

            // Converts 30 dp to pixels for this screen; e.g. at density 2.0 that is 60 px.
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));

            errorBarRelLay.setLayoutParams(params);

            if(state == 0) {

                errorBarTxtView.setText(R.string.ErrorBar_State0);

                errorBarRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 1){
                errorBarTxtView.setText(R.string.ErrorBar_State1);

                errorBarRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 2) {

                errorBarTxtView.setText(R.string.ErrorBar_State2);

                errorBarRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            errorBarRelLay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onErrorBarClick();
                }
            });

        } else {

            params.height = 0;

            errorBarRelLay.setLayoutParams(params);

            errorBarRelLay.setOnClickListener(null);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets Calligraphy apply the default font set in initFont to the
        // views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * First-run step after sendOperation: it parses the time reply off the UI thread, then on the
     * UI thread builds totalMinutes and sessionKey and sends the phone lookup. A parse failure is
     * caught and returns an empty map, which shows bar state 0 with resendMode 1.
     */
    private class InitialTimeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            // execute received a one-element String[] as its whole varargs array, so this cast
            // holds and address[0] is the response body.
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseTimeInfo(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            // Expects "hour" and "minute" as decimal integer strings; e.g. "13" and "5" give 60 ×
            // 13 + 5 = 785.
            String hour = resultMap.get("hour").toString();
            String minute = resultMap.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);

            totalMinutes  = ((60 * hourInt) + minuteInt) + "" ;

            // Overwrites the shared fields that the next request reads.
            sessionKey = salt + totalMinutes ;

            sendPhoneOperation(actionUrl,phoneNumber,sessionKey,operationCodeInitial);
        }
    }
    /**
     * Parses the phone-lookup reply with parsePhoneMac and passes the map to applyResponse. An
     * empty map shows bar state 0 with resendMode 1.
     */
    private class MacCodeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();
            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parsePhoneMac(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            applyResponse(resultMap);
        }
    }
    /**
     * Follows sendRandomOperation in the first-run chain: it rebuilds totalMinutes and sessionKey
     * from fresh server time, salts macCode with them and sends the SMS request through
     * sendPhoneMacOperation.
     */
    private class ActivationCodeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseTimeInfo(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            String hour = resultMap.get("hour").toString();
            String minute = resultMap.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);

            totalMinutes  = ((60 * hourInt) + minuteInt) + "" ;

            sessionKey = salt + totalMinutes ;

            // macCode must already be set by applyResponse. With totalMinutes "785" this is
            // macCode, then the fixed string, then "785", so the value changes every minute.
            String saltedMacCode = macCode + "YOUR_MAC_SALT_HERE" + totalMinutes ;

            sendPhoneMacOperation(actionUrl,phoneNumber,sessionKey,saltedMacCode,operationCodeResend);
        }
    }
    /**
     * Performs the same steps as ActivationCodeTask for the resend button, but sends through
     * sendMacOperation so that SendStatusTask, which reports success as well as failure, gets the
     * reply.
     */
    private class RetryCodeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseTimeInfo(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            String hour = resultMap.get("hour").toString();
            String minute = resultMap.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);

            totalMinutes  = ((60 * hourInt) + minuteInt) + "" ;

            sessionKey = salt + totalMinutes ;

            String saltedMacCode = macCode + "YOUR_MAC_SALT_HERE" + totalMinutes ;

            sendMacOperation(actionUrl,phoneNumber,sessionKey,saltedMacCode,operationCodeResend);
        }
    }


    /**
     * Reads "sendverify" from the first-run SMS reply. Any value other than exactly "1" shows a
     * retry toast; on success it only flashes the OK bar if requestSucceeded is set.
     */
    private class SendFailureTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseSendVerify(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            if (requestSucceeded)
            {
                showErrorBar(true, 2);

                // The no-argument Handler binds to the current thread's looper, which is the UI
                // thread here, so the hide runs there one second later.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

            String resultVal = resultMap.get("sendverify").toString();

            // matches applies the text as a regex to the whole string, so only exactly "1" passes;
            // "10" or " 1" fail.
            if (!resultVal.matches("1"))
            {
                showToast("خطا در برقراری ارتباط با اپراتور جهت ارسال پیامک؛ لطفا مجدد تلاش کنید");
            }

        }
    }
    /**
     * Handles the code-check reply: it stores phonenumbercount, then opens LoginActivity if
     * acceptverify is "1", and otherwise shows an error toast and closes the progress dialog. An
     * empty map sets resendMode 2, so the bar repeats the check.
     */
    private class VerifyCodeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 2; showProgress(false); return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseAcceptVerify(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage","error in JSONParserTask->"+e.toString());
            }

            return resultMap ;
        }

        protected void handleResult(HashMap resultMap)
        {
            String acceptVal = resultMap.get("acceptverify").toString() ;
            String phoneNumCount = resultMap.get("phonenumbercount").toString() ;

            // Saved before acceptVal is checked, so a rejected code also updates this setting.
            saveSetting("phoneNumCount",phoneNumCount);

            if(acceptVal.equals("1"))
            {

                if(requestSucceeded)
                {
                    showErrorBar(true,2);

                    Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {

                        public void run() {
                            showErrorBar(false,0);
                        }
                    }, 1000);
                }

                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", phoneNumber);
                bundle.putString("verifyCode", verifyCode);
                // The analytics event carries the phone number and the typed code; acceptance and
                // rejection log under different event names.
                analytics.logEvent("onActivationBTNClick_ActivationSucceed", bundle);

                openLoginActivity();
            }
            else
            {
                Bundle bundle = new Bundle();
                bundle.putString("phoneNum", phoneNumber);
                bundle.putString("verifyCode", verifyCode);
                analytics.logEvent("onActivationBTNClick_incorrectCodeResponse", bundle);

                showToast("کد وارد شده صحیح نیست!");

                showProgress(false);
            }

        }
    }
    /**
     * Confirm-chain time step: once sendResendVerify returns server time, it rebuilds
     * totalMinutes, sessionKey and the salted MAC code and calls sendVerifyCode with the code from
     * onConfirmClick. Its empty-result path sets resendMode 2 and dismisses the progress dialog.
     */
    private class ResendCodeTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 2; showProgress(false); return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseTimeInfo(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {
            String hour = resultMap.get("hour").toString();
            String minute = resultMap.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);

            totalMinutes  = ((60 * hourInt) + minuteInt) + "" ;

            sessionKey = salt + totalMinutes ;

            String saltedMacCode = macCode + "YOUR_MAC_SALT_HERE" + totalMinutes ;

            sendVerifyCode(actionUrl,phoneNumber,sessionKey,saltedMacCode,verifyCode,operationCodeVerify);
        }
    }

    /**
     * Posts the same fields as sendOperation with the same 55..1699 random authcode, and is called
     * from applyResponse. Its reply goes to ActivationCodeTask, which sends the SMS.
     */
    public void sendRandomOperation(String url,final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ActivationCodeTask process = new ActivationCodeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String randomNum = (new Random()).nextInt(1645) + 55 + "" ;

                String saltedKey = salt + randomNum ;

                String encodedKey = Base64.encodeToString(saltedKey.getBytes(), Base64.DEFAULT) ;


                params.put("authcode", encodedKey );
                params.put("operation", operationCode );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * Posts the same fields as sendPhoneMacOperation, but the reply goes to SendStatusTask; only
     * the resend path calls it, through RetryCodeTask.
     */
    public void sendMacOperation(String url,final String phoneNum,final String sessionKey,final String macCode , final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            SendStatusTask process = new SendStatusTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String sessionKeyBase64 ;
                String mcBase64 ;

                byte[] sessionKeyB = sessionKey.getBytes();
                byte[] mcB = macCode.getBytes();

                sessionKeyBase64 =  Base64.encodeToString(sessionKeyB, Base64.DEFAULT) ;
                mcBase64 =  Base64.encodeToString(mcB, Base64.DEFAULT) ;

                params.put("authcode", sessionKeyBase64 );
                params.put("phonenumber", phoneNum );
                params.put("operation", operationCode );
                params.put("maccode", mcBase64 );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Resend-path reply handler: it shows an SMS-sent toast when sendverify is exactly "1" and a
     * retry toast otherwise, then flashes the OK bar if requestSucceeded is set.
     */
    private class SendStatusTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchJson((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            if (((HashMap) result).isEmpty()) { showErrorBar(true, 0); resendMode = 1; return; }
            handleResult((HashMap) result);
        }

        protected HashMap fetchJson(String... address)
        {
            HashMap resultMap = new HashMap();

            try
            {
                ReportParser parser = new ReportParser();

                resultMap.putAll(parser.parseSendVerify(address[0]));
            }
            catch (Exception e)
            {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return resultMap;
        }

        protected void handleResult(HashMap resultMap)
        {

            String resultVal = resultMap.get("sendverify").toString();


            if(resultVal.matches("1"))
            {
                showToast("پیامک ارسال شد");
            }
            else
            {
                showToast("خطا در برقراری ارتباط با اپراتور جهت ارسال پیامک؛ لطفا مجدد تلاش کنید");
            }

            if(requestSucceeded)
            {
                showErrorBar(true,2);

                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {

                    public void run() {
                        showErrorBar(false,0);
                    }
                }, 1000);
            }



        }
    }
    /**
     * First step of the resend path: a random-authcode time fetch whose reply goes to
     * RetryCodeTask. Its errors set resendMode 1.
     */
    public void sendResendRequest(String url, final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            RetryCodeTask process = new RetryCodeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 1;
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String randomNum = (new Random()).nextInt(1645) + 55 + "" ;

                String saltedKey = salt + randomNum ;

                String encodedKey = Base64.encodeToString(saltedKey.getBytes(), Base64.DEFAULT) ;


                params.put("authcode", encodedKey );
                params.put("operation", operationCode );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }
    /**
     * First step of the confirm path: a random-authcode time fetch whose reply goes to
     * ResendCodeTask. Its errors set resendMode 2 and close the progress dialog.
     */
    public void sendResendVerify(String url, final String operationCode)
    {
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ResendCodeTask process = new ResendCodeTask();
                            process.execute(new String[]{response});
                        }catch (Exception e)
                        {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorBar(true,0);
                        requestSucceeded = true;
                        resendMode = 2;
                        showProgress(false);
                    }
                }) {
            @Override
            protected Map<String,String> getParams() {
                Map <String,String> params = new HashMap<>();

                String randomNum = (new Random()).nextInt(1645) + 55 + "" ;

                String saltedKey = salt + randomNum ;

                String encodedKey = Base64.encodeToString(saltedKey.getBytes(), Base64.DEFAULT) ;


                params.put("authcode", encodedKey );
                params.put("operation", operationCode );

                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * Passes the URL and title as the "URL" and "pageTitle" extras; the footer link uses it.
     */
    public void openUrlActivity(String url,String title)
    {
        Intent URLViewActivityBasicIntent = new Intent(this, URLViewActivityBasic.class);
        URLViewActivityBasicIntent.putExtra("URL",url);
        URLViewActivityBasicIntent.putExtra("pageTitle",title);
        startActivity(URLViewActivityBasicIntent);
    }

    //Save user's setting into SharedPreference file
    public void saveSetting(String key, String value) {

        // This is the same preferences file that loadVerifyState reads. commit writes
        // synchronously, so the value is stored before the next step, and an existing key is
        // overwritten.
        SharedPreferences sharedpreferences = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString(key, value);

        editor.commit();
    }
    /**
     * Called once from onCreate; unlike the resend button, this listener is never detached.
     */
    public void setupConfirmButton() {
        findViewById(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConfirmClick();
            }
        });
    }
    /**
     * Stores the button in resendButton, which startCountdown needs for detaching the listener, so
     * it must run before startCountdown, as in onCreate and onFinish.
     */
    public void setupResendButton() {

        resendButton = findViewById(R.id.activationCodeActivity_RelativeLayout_ResendBTN);

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResendClick();
            }
        });
    }
    /**
     * Accepts exactly five characters that are all digits: "12345" passes, while "1234a" and
     * "123456" fail. A valid code is kept in verifyCode, the progress dialog opens and the confirm
     * chain starts; otherwise a toast asks for the code again.
     */
    public void onConfirmClick()
    {
        codeEditText = (EditText) findViewById(R.id.activationCodeActivity_EditText_Code);

        verifyCode = codeEditText.getText().toString();

        if (verifyCode.length() == 5 && verifyCode.matches("[0-9]+"))
        {

            Bundle bundle = new Bundle();
            bundle.putString("phoneNum", phoneNumber);
            bundle.putString("verifyCode", verifyCode);
            analytics.logEvent("onActivationBTNClick", bundle);

            showProgress(true);

            sendResendVerify(actionUrl, operationCodeSend);

        }
        else
        {
            showToast("لطفا کد فعالسازی را به صورت صحیح وارد نمائید!");
        }
    }
    /**
     * Logs the same event name as confirm, greys the button, starts the resend chain and starts
     * the two-minute countdown that detaches the button until it ends.
     */
    public void onResendClick()
    {
        Bundle bundle = new Bundle();
        bundle.putString("phoneNum", phoneNumber);
        bundle.putString("verifyCode", verifyCode);
        analytics.logEvent("onActivationBTNClick", bundle);

        RelativeLayout resendBTN = (RelativeLayout) findViewById(R.id.activationCodeActivity_RelativeLayout_ResendBTN);
        resendBTN.setBackgroundResource(R.color.BetweenRowSeparator);

        sendResendRequest(actionUrl,operationCodeSend);

        startCountdown();

    }
    /**
     * Locks resend for 120 s, writing the minutes and seconds left into two text fields each
     * second, then restores the pink background and the listener. It needs resendButton to be set
     * already.
     */
    public void startCountdown()
    {
        secondTextView = (TextView) findViewById(R.id.activationCodeActivity_TXTView_ResendDisc12);
        minuteTextView = (TextView) findViewById(R.id.activationCodeActivity_TXTView_ResendDisc14);

        resendButton.setOnClickListener(null);

        CountDownTimer countDownTimer = new CountDownTimer(120000, 1000)
        {
            public void onTick(long millisUntilFinished) {

                // Splits the remaining time into minutes and seconds: 75000 ms shows 01 and 15,
                // 65000 ms shows 01 and 05, and 42000 ms shows 00 and 42; seconds under ten get a
                // leading zero.
                if(millisUntilFinished >= 60000)
                {
                    minuteTextView.setText("01");

                    millisUntilFinished = millisUntilFinished - 60000;

                    if(millisUntilFinished >= 10000)
                    {
                        secondTextView.setText((millisUntilFinished / 1000) + "");
                    }

                    if(millisUntilFinished < 10000)
                    {
                        secondTextView.setText("0" + (millisUntilFinished / 1000));
                    }

                }
                else if(millisUntilFinished < 60000)
                {
                    minuteTextView.setText("00");

                    if(millisUntilFinished >= 10000)
                    {
                        secondTextView.setText((millisUntilFinished/1000) + "");
                    }

                    if(millisUntilFinished < 10000)
                    {
                        secondTextView.setText("0" + (millisUntilFinished/1000));
                    }

                }

            }

            // Sets only the seconds to 00; the minute field keeps its last value, which is already
            // 00 after the first minute.
            public void onFinish() {

                secondTextView.setText("00");

                RelativeLayout resendBTN = (RelativeLayout) findViewById(R.id.activationCodeActivity_RelativeLayout_ResendBTN);
                resendBTN.setBackgroundResource(R.color.PinkBTN);

                setupResendButton();

            }
        }.start();

    }
    /**
     * Closes the progress dialog and finishes this screen before starting LoginActivity with the
     * MAC code and phone number, so going back from login does not come back here.
     */
    public void openLoginActivity()
    {
        showProgress(false);

        finish();

        Intent doesHaveAccountIntent = new Intent(this, LoginActivity.class);
        doesHaveAccountIntent.putExtra("macCode",macCode);
        doesHaveAccountIntent.putExtra("phoneNum",phoneNumber);

        startActivity(doesHaveAccountIntent);
    }
    @Override
    public void onBackPressed() {/*Do Nothing*/}

    /**
     * The order matters: the receiver gets its activity before onResume registers it, analytics
     * exists before any click, and verifyCodeState is loaded before the first request. States "0"
     * and "1" both start the first-run chain, and any other stored value skips it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.ActivationCodeActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation_code);
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        receiver.activity = this;
        connectivityReceiver = receiver;

        analytics = FirebaseAnalytics.getInstance(this);

        //Initial font
        initFont();

        Bundle extras = getIntent().getExtras();
        // The extras bundle must be present and hold phoneNum; the server's PhoneNumber replaces
        // this value later.
        phoneNumber = extras.getString("phoneNum");

        loadVerifyState();

        if(verifyCodeState.equals("0"))
        {
            // Writing "1" here keeps the automatic SMS from being sent on any later launch, while
            // the field stays "0" for this one.
            saveSetting("verifyCodeState","1");
            sendOperation(actionUrl,operationCodeSend);
        }
        else if(verifyCodeState.equals("1"))
        {
            sendOperation(actionUrl,operationCodeSend);
        }

        // setupResendButton must come before startCountdown, which reads resendButton; the screen
        // opens with resend locked for two minutes.
        setupResendButton();
        startCountdown();
        setupConfirmButton();
        setupFooter();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with registerReceiver in onResume so that registrations stay balanced.
        unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.ActivationCodeActivity");
        super.onResume();
        IntentFilter connectivityChangeReceiverIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, connectivityChangeReceiverIntentFilter);
    }
    @Override
    protected void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.ActivationCodeActivity");
        super.onStart();
    }

    public void setupFooter() {
        TextView footerTxtView = (TextView) findViewById(R.id.activationCodeActivity_TXTView_Footer1);
        footerTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrlActivity(getResources().getString(R.string.footerURL),getResources().getString(R.string.footerURLTitle));
            }
        });
    }
    /**
     * Detaches the bar's listener so a second tap does nothing, shows the state-1 text, then
     * retries according to resendMode. The retried request's own callbacks set the next bar state.
     */
    public void onErrorBarClick(){

        RelativeLayout errorBarRelLay = (RelativeLayout) findViewById(R.id.activationCodeActivity_RelativeLayout_onError);
        errorBarRelLay.setOnClickListener(null);

        showErrorBar(true, 1);

        // resendMode only ever holds 1 or 2, so exactly one of these two branches runs.
        if(resendMode == 1)
        {
            sendOperation(actionUrl,operationCodeSend);
        }
        if(resendMode == 2)
        {
            sendResendVerify(actionUrl,operationCodeSend);
        }


    }
    public void loadVerifyState()
    {
        // Reads the file that saveSetting writes; "0" is returned when no state has been saved.
        SharedPreferences sharedpreferences = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        verifyCodeState = sharedpreferences.getString("verifyCodeState","0");
    }
    //Using custom font library
    public void initFont() {
        // Sets the process-wide Calligraphy default font, which the context wrapped in
        // attachBaseContext applies.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")//set default font path
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
    /**
     * true opens an indeterminate dialog and keeps it in progressDialog; false dismisses that
     * dialog, so a false call relies on an earlier true call.
     */
    public void showProgress(boolean isShow){
        if(isShow)
        {
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.ProgressDialog_Title), getResources().getString(R.string.ProgressDialog_Disc) , true);
        }
        else if(!isShow)
        {
            progressDialog.dismiss();
        }

    }

}
