/*
 * Runs a username and password login as a chain of POST requests to one server, where each reply
 * is parsed by an AsyncTask using ReportParser and the task then sends the next request.
 * validateAndLogin starts the chain; the first reply gives a server hour and minute, which are
 * mixed into the auth and mac codes of the login request. A successful login triggers a second
 * time request and then a phone registration, whose reply carries pregnancy data saved to
 * SharedPreferences before MainActivity opens. Shared fields hold the phone, the mac code, the
 * time-derived codes and a stage number that tells retryLogin which half of the chain to restart.
 * Any network error or empty parse shows one tappable error bar.
 */
package ir.prirerix.preg14;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    /**
     * Every request in this activity posts to this single URL; the "operation" parameter alone
     * tells the calls apart.
     */
    final String serverUrl   =   "http://server.example/androidapp/inc/action.php";
    /**
     * Prefix of every authcode before Base64 encoding: followed by a random number in the two code
     * requests, and by the server's minute-of-day in the time-based ones.
     */
    final String secretKey   =   "YOUR_SECRET_KEY";
    /**
     * secretCode is rebuilt from the server time by the two time tasks; phoneNumber and macCode
     * come from the launching Intent; phoneNumCount comes from preferences and picks the login
     * operation.
     */
    String secretCode,phoneNumber,phoneNumCount,macCode;
    /**
     * loginCode is the operation of both time requests; registerNewCode and registerExistingCode
     * must keep the values "1500" and "1700", because sendLoginRequest routes replies by comparing
     * against those literals.
     */
    String loginCode         =   "1020";
    String registerNewCode   =   "1500";
    String registerExistingCode  =   "1700";
    String timeCode = "4510";
    String password;
    String userName;
    ProgressDialog progressDialog;
    /**
     * Minutes since midnight as a decimal string, written by the last time task that ran.
     */
    String totalMinutes;
    View loginButton;
    EditText userNameInput,passwordInput;
    TextView footerText1,footerText2,footerText3;
    /**
     * Starts false and becomes true once any error bar has been shown. After that, a later
     * successful login or registration shows the confirmation bar.
     */
    boolean requestSucceeded=false;
    /**
     * Progress marker for retries: 1 before any failure, 2 after a failure in the login half, 3
     * after a failure in the registration half. retryLogin restarts from the phone-registration
     * time request only when it is 3.
     */
    int stage=1;


    /**
     * Posts to the UI thread, so callers on any thread can use it.
     */
    public void showToast(final String message){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        message, Toast.LENGTH_LONG).show();

            }

        });
    }


    //requests the server time, then continues with the login request
    public void sendCodeRequest(String url, final String operation) {
        // Each call builds its own queue and stops it once its single request finishes, so no
        // dispatcher threads stay alive between steps.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        // A successful reply is handed to TimeAndLoginTask, which reads the server time from it
        // and sends the login request.
        StringRequest loginResultTask = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The raw AsyncTask receives this String[] itself as its varargs
                            // array, which is why doInBackground can cast it back to String[].
                            new TimeAndLoginTask().execute(new String[]{response});
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                showProgress(false);
                // State 0 shows the failure bar. Setting stage 2 makes a tap on the bar restart at
                // sendCodeRequest, and showErrorBar also re-enables the login button.
                showErrorBar(true, 0);
                requestSucceeded = true;
                stage = 2;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The authcode carries a random suffix rather than a time. nextInt(1645) gives
                // 0..1644, plus 55, so the suffix is in 55..1699; for example, 300 gives the
                // secret key followed by "300".
                Random r = new Random();
                final int min = 55;
                final int max = 1700;
                int randInt = r.nextInt(max - min) + min;
                String modifiedTime= "" + randInt;
                String newAuthCode =  secretKey + modifiedTime;
                byte[] authCodeByte = newAuthCode.getBytes();
                // Base64.DEFAULT output ends with a newline, and that newline is sent as part of
                // the parameter.
                String authCodeEncoded = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                params.put("authcode", authCodeEncoded);
                params.put("operation", operation);
                return params;
            }

            ;
        };
        // A 2500 ms timeout with zero retries means a slow or failed server goes straight to the
        // error listener.
        loginResultTask.setRetryPolicy(new DefaultRetryPolicy(
                2500, 0, 1.0f));
        queue.add(loginResultTask);
    }

    //send phone and mac code as a request and get back the pregnancy data
    public void sendPhoneRegistration(String url, final String phoneNumber,final String secretCode,final String macCode, final String operation) {
        // Final step before saving data; its reply goes to PregnancyDateTask. A failure sets stage
        // 3 so a retry repeats the registration-side time request.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest loginResultTask = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new PregnancyDateTask().execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                showProgress(false);
                showErrorBar(true,0);
                requestSucceeded = true;
                stage = 3;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Here secretCode is already the secret key plus the server minute-of-day, set by
                // TimeTask; macCode carries the salt and the same minutes.
                byte[] authCodeByte = secretCode.getBytes();
                byte[] maccodeByte = macCode.getBytes();
                final String authCodeEncoded = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                final String maccodeEncoded = Base64.encodeToString(maccodeByte, Base64.DEFAULT);
                params.put("authcode", authCodeEncoded);
                params.put("phonenumber", phoneNumber);
                params.put("operation", operation);
                params.put("maccode", maccodeEncoded);
                return params;
            }

            ;
        };
        loginResultTask.setRetryPolicy(new DefaultRetryPolicy(
                2500, 0, 1.0f));
        queue.add(loginResultTask);
    }

    //send login request to server (operation can be new or existing)
    public void sendLoginRequest(String url, final String phoneNumber,final String secretCode,final String macCode,final String userName, final String password,final String operation) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest loginResultTask = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if(operation.equals("1500")){
                                new LoginResultTask().execute(new String[]{response});
                            }else if(operation.equals("1700")){
                                new RegisterResultTask().execute(new String[]{response});
                            }
                        } catch (Exception e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                showProgress(false);
                showErrorBar(true,0);
                requestSucceeded = true;
                stage = 2;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                byte[] authCodeByte = secretCode.getBytes();
                byte[] maccodeByte = macCode.getBytes();
                final String authCodeEncoded = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                final String maccodeEncoded = Base64.encodeToString(maccodeByte, Base64.DEFAULT);
                params.put("authcode", authCodeEncoded);
                params.put("phonenumber", phoneNumber);
                params.put("maccode", maccodeEncoded);
                // The user name entered in the form travels under the key "shenaseh".
                params.put("shenaseh", userName);
                params.put("password", password);
                params.put("operation", operation);
                return params;
            }

            ;
        };
        loginResultTask.setRetryPolicy(new DefaultRetryPolicy(
                2500, 0, 1.0f));
        queue.add(loginResultTask);
    }



    //this task parses the register result
    private class RegisterResultTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<String, Object>();
        /**
         * An exception from the parser is only logged, leaving results empty, which onPostExecute
         * treats as a failure.
         */
        protected HashMap fetchRegisterResult(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseUpdateUserReport700(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }
        protected void applyRegisterResult(HashMap hashMap) {
            // True only after an error bar has appeared earlier, that is, on a retry. The bar then
            // switches to the success state and collapses after 1000 ms.
            if (requestSucceeded) {
                showErrorBar(true, 2);
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        showErrorBar(false,0);
                    }}, 1000);
            }
            if (hashMap.get("updateuser").toString().equals("1")) {
                // Starts the second half of the chain: another random-authcode request whose reply
                // TimeTask turns into the phone registration.
                sendRegistrationCode(serverUrl, loginCode);
            }else{
                showToast("ثبت نام انجام نشد");
                showProgress(false);
                setupLoginButton();
            }

        }
        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchRegisterResult((String[]) urls);
        }
        @Override
        protected void onPostExecute(Object hashMap) {
            // An empty map means the parse threw or returned nothing; this is reported like a
            // network failure in the login half, with stage 2.
            if (((HashMap) hashMap).isEmpty()) { showProgress(false); showErrorBar(true, 0); stage = 2; return; }
            applyRegisterResult((HashMap) hashMap);
        }

    }


    //this task parses the login result
    private class LoginResultTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<String, Object>();
        protected HashMap fetchLoginResult(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                // Uses the 500 variant of the parser, whereas RegisterResultTask uses the 700
                // variant.
                results.putAll(parser.parseUpdateUserReport500(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }
        protected void applyLoginResult(HashMap hashMap) {
            if (requestSucceeded) {
            showErrorBar(true, 2);
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        showErrorBar(false,0);
                    }}, 1000);
            }
            if (hashMap.get("updateuser").toString().equals("1")) {
                sendRegistrationCode(serverUrl, loginCode);
            }else{
                showToast("نام کاربری و یا رمز عبور اشتباه است");
                showProgress(false);
                setupLoginButton();
            }

        }
        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchLoginResult((String[]) urls);
        }
        @Override
        protected void onPostExecute(Object hashMap) {
            if (((HashMap) hashMap).isEmpty()) { showProgress(false); showErrorBar(true, 0); stage = 2; return; }
            applyLoginResult((HashMap) hashMap);
        }

    }

    //this task parses the server time and sends the login request
    private class TimeAndLoginTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<String, Object>();


        protected HashMap fetchTimeAndLoginData(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseTimeInfo(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }

        protected void applyTimeAndLoginData(HashMap hashMap) {
            String h = hashMap.get("hour").toString();
            String m = hashMap.get("minute").toString();
            int intH = Integer.parseInt(h);
            int intM = Integer.parseInt(m);
            // For example, hour 13 and minute 5 give 785, so secretCode becomes the secret key
            // followed by "785", and the mac code becomes macCode, the salt, then "785".
            int minutes = (intH * 60) + intM;
            totalMinutes = "" + minutes;
            secretCode = secretKey + totalMinutes;
            String modifiedMacCode = macCode + "YOUR_MAC_SALT" + totalMinutes;
            // phoneNumCount is read in onCreate. Only the exact string "1" selects
            // registerNewCode, so a missing value (stored default "null") selects
            // registerExistingCode.
            if(phoneNumCount.equals("1")){
                sendLoginRequest(serverUrl, phoneNumber, secretCode ,modifiedMacCode ,userName, password , registerNewCode);
            }else{
                sendLoginRequest(serverUrl, phoneNumber, secretCode ,modifiedMacCode ,userName, password , registerExistingCode);
            }
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchTimeAndLoginData((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object hashMap) {
            if (((HashMap) hashMap).isEmpty()) { showProgress(false); showErrorBar(true, 0); stage = 2; return; }
            applyTimeAndLoginData((HashMap) hashMap);
        }

    }


    //this task parses the server time and sends the phone registration
    private class TimeTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<String, Object>();

        protected HashMap fetchTimeData(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseTimeInfo(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }

        protected void applyTimeData(HashMap hashMap) {
            String h = hashMap.get("hour").toString();
            String m = hashMap.get("minute").toString();
            int intH = Integer.parseInt(h);
            int intM = Integer.parseInt(m);
            int minutes = (intH * 60) + intM;
            totalMinutes = "" + minutes;
            secretCode = secretKey + totalMinutes;
            String modifiedMacCode = macCode + "YOUR_MAC_SALT" + totalMinutes;
            // Overwrites the shared secretCode and totalMinutes, so these fields always reflect
            // the most recent time reply.
            sendPhoneRegistration(serverUrl, phoneNumber, secretCode ,modifiedMacCode ,timeCode);
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchTimeData((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object hashMap) {
            if (((HashMap) hashMap).isEmpty()) { showProgress(false); showErrorBar(true, 0); stage = 3; return; }
            applyTimeData((HashMap) hashMap);
        }

    }

    //this task parses the pregnancy data and saves it
    private class PregnancyDateTask extends AsyncTask {
        HashMap<String, Object> results = new HashMap<String, Object>();

        protected HashMap fetchPregnancyData(String... urls) {
            try {
                ReportParser parser = new ReportParser();
                results.putAll(parser.parseProfileReport(urls[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return results;
        }

        protected void applyPregnancyData(HashMap hashMap) {
            String dayPregnancy = hashMap.get("BardariRooz").toString();
            savePreference("dayOfPregnancy", dayPregnancy);
            String zaiemanDate = hashMap.get("ZaiemanDate").toString();
            // ZaiemanDate must hold at least three dash-separated integers; extra tokens are
            // ignored. parseInt drops leading zeros, so a month token "07" is saved as "7".
            StringTokenizer d = new StringTokenizer(zaiemanDate, "-");
            int zaiemanYear = Integer.parseInt(d.nextToken());
            int zaiemanMonth = Integer.parseInt(d.nextToken());
            int zaiemanDay = Integer.parseInt(d.nextToken());
            savePreference("dueDateYear", ""+ zaiemanYear);
            savePreference("dueDateMonth", "" + zaiemanMonth);
            savePreference("dueDateDay", "" + zaiemanDay);
            navigateToMain();
        }

        @Override
        protected Object doInBackground(Object[] urls) {
            return fetchPregnancyData((String[]) urls);
        }

        @Override
        protected void onPostExecute(Object hashMap) {
            // Success is judged by the presence of BardariRooz rather than by a non-empty map.
            // Without it, the error bar is shown and stage 3 is set.
            if (!((HashMap) hashMap).containsKey("BardariRooz")) { showProgress(false); showErrorBar(true, 0); stage = 3; return; }
            applyPregnancyData((HashMap) hashMap);
        }

    }

    /**
     * Always marks requestSucceeded, so any later success shows the confirmation bar. In stages 1
     * and 2 it also re-attaches the login button listener that validateAndLogin removed.
     */
    public void showErrorBar(boolean b, int state) {
        requestSucceeded = true;
        if(stage==1 || stage==2){
            setupLoginButton();
        }
        RelativeLayout rl = findViewById(R.id.loginActivity_RelativeLayout_onError);
        TextView txt = findViewById(R.id.loginActivity_TXTView_onError);
        ViewGroup.LayoutParams lp;
        lp = rl.getLayoutParams();
        if(b){
            // The bar opens by giving it a 30 dp height; on a density-2.0 screen this is 60 px.
            // Closing it sets the height back to 0.
            lp.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            rl.setLayoutParams(lp);
            // State 0 is the initial failure and state 1 is the retry in progress; both use the
            // error color. State 2 uses the success color. Any other state keeps the previous text
            // and color.
            if(state==0){
                txt.setText(R.string.ErrorBar_State0);
                rl.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(state==1){
                txt.setText(R.string.ErrorBar_State1);
                rl.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(state==2){
                txt.setText(R.string.ErrorBar_State2);
                rl.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // Every visible bar is tappable and restarts the chain through retryLogin, including
            // the green state-2 bar during its one-second display.
            rl.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    retryLogin();
                }
            }
            );
        }else{
            lp.height = 0;
            rl.setLayoutParams(lp);
            rl.setOnClickListener(null);
        }
    }

    /**
     * Switches the bar to state 1 and picks the restart point from stage: stage 3 repeats only the
     * registration half, while any other stage starts again from the first time request.
     */
    public void retryLogin() {
        RelativeLayout rl = findViewById(R.id.loginActivity_RelativeLayout_onError);
        rl.setOnClickListener(null);
        showErrorBar(true, 1);
        if (stage == 3) {
            sendRegistrationCode(serverUrl,loginCode);
        } else {
            sendCodeRequest(serverUrl, loginCode);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context is what lets the Calligraphy font set in setupFont apply to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Same random-authcode request as sendCodeRequest, but its reply goes to TimeTask, which leads
     * to the phone registration, and its failure sets stage 3 instead of 2.
     */
    public void sendRegistrationCode(String url, final String operation) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        StringRequest codeRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new TimeTask().execute(new String[]{response});
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //error
                showProgress(false);
                showErrorBar(true,0);
                requestSucceeded = true;
                stage = 3;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                Random r = new Random();
                final int min = 55;
                final int max = 1700;
                int randInt = r.nextInt(max - min) + min;
                String modifiedTime= "" + randInt;
                String newAuthCode =  secretKey + modifiedTime;
                byte[] authCodeByte = newAuthCode.getBytes();
                String authCodeEncoded = Base64.encodeToString(authCodeByte, Base64.DEFAULT);
                params.put("authcode", authCodeEncoded);
                params.put("operation", operation);
                return params;
            }

            ;
        };
        codeRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500, 0, 1.0f));
        queue.add(codeRequest);
    }

    /**
     * Precondition: showProgress(true) must have run at least once before a false call, since
     * dismiss uses the stored dialog.
     */
    public void showProgress(boolean b){
        if(b){
            progressDialog=ProgressDialog.show(this, getResources().getString(R.string.ProgressDialog_Title), getResources().getString(R.string.ProgressDialog_Disc), true);
        }else if(!b){
            progressDialog.dismiss();
        }

    }

    public void savePreference(String key,String value) {
        // The same preferences file is read by loadPhoneCount. commit writes synchronously, so the
        // values are stored before navigateToMain finishes the activity.
        SharedPreferences sharedPref =  getSharedPreferences( "aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setupLoginButton(){
        loginButton = findViewById(R.id.loginActivity_RelativeLayout_LoginBTN);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                validateAndLogin();
            }
        });
    }

    /**
     * The checks run in order: an empty field first, then any character outside ASCII letters and
     * digits in the user name, then in the password. For example, "ali_1" is rejected because of
     * '_'. Only valid input starts the request chain.
     */
    public void validateAndLogin(){
        userName = userNameInput.getText().toString();
        password = passwordInput.getText().toString();
        Pattern regEx = Pattern.compile("[^A-Za-z0-9]");
        Matcher userNameMatch = regEx.matcher(userName);
        Matcher passwordMatch = regEx.matcher(password);
        boolean hasInvalidUserNameChar = userNameMatch.find();
        boolean hasInvalidPasswordChar = passwordMatch.find();

        if(!(userName.length()>0) || !(password.length()>0)){
            showToast("لطفا تمامی موارد را تکمیل نمایید");
        }else if(hasInvalidUserNameChar){
            showToast("لطفا در نام کاربری از کاراکتر های مجاز استفاده کنید");
        }else if(hasInvalidPasswordChar){
            showToast("لطفا در رمزعبور از کاراکتر های مجاز استفاده کنید");
        }else{
            // Removing the listener blocks a second chain while one is running. It is restored by
            // showErrorBar in stages 1 and 2, or by a rejected login or registration.
            loginButton.setOnClickListener(null);
            showProgress(true);
            sendCodeRequest(serverUrl ,loginCode);
        }
    }

    public void setupFont(){
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void bindViews(){
        footerText1 = findViewById(R.id.dueDateChangerActivity_TXTView_Footer1);
        footerText2 = findViewById(R.id.dueDateChangerActivity_TXTView_Footer2);
        footerText3 = findViewById(R.id.dueDateChangerActivity_TXTView_Footer3);
        userNameInput = findViewById(R.id.loginActivity_EditText_UserName);
        passwordInput = findViewById(R.id.loginActivity_EditText_Pass);
    }

    public void navigateToMain(){
            // A null phone number or mac code is stored as the text "null" because of the string
            // concatenation.
            savePreference("phoneNum", "" + phoneNumber);
            savePreference("macCode", "" + macCode);
            showProgress(false);
        finish();
        startActivity(new Intent(this, MainActivity.class));  //navigate to MainActivity
    }


    public void loadPhoneCount() {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        // Must run before any login, because TimeAndLoginTask reads phoneNumCount. A missing key
        // gives the string "null".
        phoneNumCount = prefs.getString("phoneNumCount", "null");
    }


    @Override
    public void onBackPressed() {
        // Returns to LoginRegisterActivity and passes back the same phoneNum and macCode extras
        // this activity read in onCreate.
        finish();
        Intent intent = new Intent(this, LoginRegisterActivity.class);
        intent.putExtra("macCode",macCode);
        intent.putExtra("phoneNum",phoneNumber);
        startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the activity's create, start and resume moments for Firebase Performance
        // app-start tracing.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.LoginActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        bindViews();
        setupFont();
        //get argument of phone and mac
        Bundle extras = getIntent().getExtras();
        // Precondition: the activity must be started with extras. getExtras on an Intent without
        // them returns null and this line would throw.
        phoneNumber = extras.getString("phoneNum");
        macCode = extras.getString("macCode");
        //choose register new or register existing
        loadPhoneCount();
        // Enables the button only after the views are bound and phoneNumCount is loaded, because
        // validateAndLogin depends on both.
        setupLoginButton();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.LoginActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.LoginActivity");
        super.onStart();
    }


}
