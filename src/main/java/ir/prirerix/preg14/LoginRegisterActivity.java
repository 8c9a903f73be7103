/*
 * Registers a new user once they enter a nickname and a due date, through a chain of POST requests
 * to one endpoint. A register tap sends operation 1020. RegistrationSubmitTask turns the reply's
 * hour and minute into a minute count, builds the client and device codes from it, and sends
 * operation 1400 or 1600 depending on the stored phoneNumCount. The matching activation task then
 * opens MainActivity when the server reports an active user. Fields such as newUserName, nickName,
 * dueDateText, dayOfPregnancy and dueTimeMinutes carry data between steps, so each step relies on
 * earlier ones having set them, and any failure shows a tappable error bar whose retry path is
 * chosen by retryMode.
 */
package ir.prirerix.preg14;

import android.app.Activity;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Days;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginRegisterActivity extends AppCompatActivity {

    private FirebaseAnalytics firebaseAnalytics;
    View registerButton;
    TextView calcDueTimeView;
    TextView registerButtonView;
    /**
     * Static, so it refers to the due-date view of the most recently created instance of this
     * activity; its text length is also the check that a due date was chosen.
     */
    public static TextView dueTimeView;
    EditText userNameField, nickNameField;
    /**
     * Persian-calendar year, month and day last returned by the picker or calculator; each is 0 if
     * the result omitted that extra.
     */
    int inputDay;
    int inputMonth;
    int inputYear;
    /**
     * Gregorian due-date parts read back from preferences; each is the string "null" when nothing
     * has been saved.
     */
    String savedDueDateYear, savedDueDateMonth, savedDueDateDay;
    /**
     * Both come from the launching intent's extras; they are sent with requests and saved once
     * registration succeeds.
     */
    String phoneNumber, macCode;
    String clientCode;
    /**
     * Read from preferences; "0" leads to operation 1400 and "1" to operation 1600 after the first
     * server reply.
     */
    String phoneNumCount;
    ProgressDialog progressDialog;
    /**
     * dueDateText and dayOfPregnancy are set by applyDueDate and later posted as the due date and
     * pregnancy day; nickName is captured on the register tap.
     */
    String dueDateText, nickName, dayOfPregnancy;
    /**
     * Generated afresh on every register tap, so each new tap gets new credentials.
     */
    String newUserName, newUserPassword;
    final String apiUrl = "https://app.example/mobileapp/inc/action.php";
    final String secretKey = "YOUR_SECRET_KEY";
    /**
     * Set on every failure path and by showErrorBar itself; when true, a later activation reply
     * briefly shows the success state of the error bar.
     */
    boolean registrationAttempted = false;
    /**
     * Server time as minutes past midnight, e.g. 14:30 gives "870"; it is appended to the client
     * and device codes.
     */
    String dueTimeMinutes;
    /**
     * Values sent as the "operation" parameter: 1020 fetches server time, 1400 and 1600 submit
     * registration, and 1850 checks the user name.
     */
    String operationCode1020 = "1020";
    String operationCode1400 = "1400";
    String operationCode1600 = "1600";
    String operationCode1850 = "1850";
    /**
     * Chooses what a tap on the error bar resends: 1 restarts at operation 1020 and 4 restarts at
     * the due-time request; values 1 and 2 also make showErrorBar re-enable the buttons.
     */
    int retryMode = 1;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Each lifecycle override reports its time to the Firebase Performance start trace before
        // calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.LoginRegisterActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);


        bindViews();
        setupFont();

        //get data from the previous activity
        Bundle bundle = getIntent().getExtras();
        // Requires the launching intent to carry extras; getExtras returns null otherwise, and
        // this line would then throw.
        phoneNumber = bundle.getString("phoneNum");
        macCode = bundle.getString("macCode");

        // Loads phoneNumCount now because RegistrationSubmitTask needs it to pick the registration
        // operation.
        loadSavedPreferences();

        // Called again after failures to re-attach the register listener that onRegisterClicked
        // removes.
        setupClickListeners();

        setupFooterLink();
    }



    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.LoginRegisterActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.LoginRegisterActivity");
        super.onStart();
    }

    public void setupFooterLink() {

        TextView footerLink = (TextView)findViewById(R.id.loginRegisterActivity_TXTView_Footer1);
        footerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the URL and its page title come from string resources.
                openUrlActivity(getResources().getString(R.string.footerURL), getResources().getString(R.string.footerURLTitle));
            }
        });
    }

    /**
     * Attaches all three button listeners, replacing any earlier ones, so it serves both for first
     * setup and for re-enabling the register button after a failed attempt.
     */
    public void setupClickListeners() {

        findViewById(R.id.loginregisterActivity_RelativeLayout_DueTimeCalcBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDueDateCalculator();
            }
        });

        // Kept in a field so onRegisterClicked can detach its listener while a request is running.
        registerButton = findViewById(R.id.loginregisterActivity_RelativeLayout_RegisterBTN);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRegisterClicked();
            }
        });

        findViewById(R.id.loginregisterActivity_RelativeLayout_DueTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDueDatePicker();
            }
        });

    }

    public void setupFont() {
        // Sets Calligraphy's default font configuration, which the context wrapper applies to text
        // views.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public void bindViews() {

        calcDueTimeView = (TextView) findViewById(R.id.loginregisterActivity_TXTView_DueTimeCalc);
        dueTimeView = (TextView) findViewById(R.id.loginregisterActivity_TXTView_DueTime);
        registerButtonView = (TextView) findViewById(R.id.loginregisterActivity_TXTView_RegisterBTN);
        nickNameField = (EditText) findViewById(R.id.loginregisterActivity_EditText_NickName);
    }

    /**
     * Logs the tap, then opens the date picker preset to today's Persian date; the choice comes
     * back through onActivityResult with request code 1.
     */
    public void openDueDatePicker () {

        Bundle logBundle = new Bundle();
        logBundle.putString("phoneNum", phoneNumber);
        firebaseAnalytics.logEvent("ondueDataPickerBTNClick", logBundle);

        Intent datePickerIntent = new Intent(LoginRegisterActivity.this, DialogDatePickerActivity.class);
        Calendar calendar = Calendar.getInstance();
        int gregorianYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so adding 1 gives months 1 to 12.
        int gregorianMonth = calendar.get(Calendar.MONTH)+1;
        int gregorianDay = calendar.get(Calendar.DAY_OF_MONTH);
        PersianDate today = new PersianDate();
        // Converts the device's Gregorian date so the picker opens on today in the Persian
        // calendar.
        today.gregorianToPersian(gregorianYear, gregorianMonth, gregorianDay);
        int convertedYear = today.getPersianYear();
        int convertedMonth = today.getPersianMonth();
        int convertedDay = today.getPersianDay();
        datePickerIntent.putExtra("dateYear", convertedYear);
        datePickerIntent.putExtra("dateMonth", convertedMonth);
        datePickerIntent.putExtra("dateDay", convertedDay);
        startActivityForResult(datePickerIntent, 1);
    }

    public void openDueDateCalculator() {

        Bundle logBundle = new Bundle();
        logBundle.putString("phoneNum", phoneNumber);
        firebaseAnalytics.logEvent("oncalculateBTNClick", logBundle);

        Intent dueDateCalcIntent = new Intent(LoginRegisterActivity.this, DueDateCalcActivity.class);
        // Request code 2 routes the calculator's result to the second branch in onActivityResult.
        startActivityForResult(dueDateCalcIntent, 2);
    }


    /**
     * Builds fresh credentials, then starts registration only when both the nickname and the due
     * date are filled.
     */
    public void onRegisterClicked() {

        Random random = new SecureRandom();
        // nextInt(89999) yields 0 to 89998, so the number runs from 100000 to 189998 and always
        // has six digits; with phone number P the user name is P followed by those digits.
        int randomNumber = random.nextInt(89999) + 100000;
        newUserName = phoneNumber + randomNumber;
        // The password is the same six digits that end the user name.
        newUserPassword = "" + randomNumber;

        nickName = nickNameField.getText().toString();

        // dueTimeView stays empty until a date is applied, and applyDueDate clears it for
        // out-of-range dates.
        if (nickName.length() > 0 && dueTimeView.length() > 0) {

            Bundle logBundle = new Bundle();
            logBundle.putString("phoneNum", phoneNumber);
            logBundle.putString("newUserName", newUserName);
            logBundle.putString("nickName", nickName);
            logBundle.putString("dueTime", dueTimeView.getText().toString());
            firebaseAnalytics.logEvent("onRegisterBTNClick", logBundle);

            savePreference("nickName", nickName);
            // Removing the listener stops repeated taps from starting parallel registrations;
            // setupClickListeners restores it on failure.
            registerButton.setOnClickListener(null);
            showProgress(true);
            // First step of the chain: its reply carries the server time that
            // RegistrationSubmitTask consumes.
            sendRandomCodeRequest("https://app.example/mobileapp/inc/action.php", operationCode1020);

        } else {
            // Shown when either field is blank; no request is sent.
            showToast("لطفا تمامی موارد را تکمیل نمایید");
        }
    }


    public void openUrlActivity(String urlAddress, String pageTitle) {

        Intent intent = new Intent(this, URLViewActivityBasic.class);
        intent.putExtra("URL", urlAddress);
        intent.putExtra("pageTitle", pageTitle);
        startActivity(intent);
    }

    /**
     * Both branches read the same three values under different extra keys, show them as
     * year/month/day and pass them to applyDueDate; a cancelled result changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //Due Date Time Picker
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                inputDay = data.getIntExtra("inputDay", 0);
                inputMonth = data.getIntExtra("inputMonth", 0);
                inputYear = data.getIntExtra("inputYear", 0);
                dueTimeView.setText(inputYear + "/" + inputMonth + "/" + inputDay);
                applyDueDate(inputYear, inputMonth, inputDay);
            }
        }
        //Due Date Calculator
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                inputDay = data.getIntExtra("inputDay_Calc", 0);
                inputMonth = data.getIntExtra("inputMonth_Calc", 0);
                inputYear = data.getIntExtra("inputYear_Calc", 0);
                dueTimeView.setText(inputYear + "/" + inputMonth + "/" + inputDay);
                applyDueDate(inputYear, inputMonth, inputDay);
            }
        }
    }


    /**
     * Converts the Persian due date to Gregorian, counts whole days from today to it and derives
     * the day of pregnancy, then saves the Gregorian parts and rebuilds dueDateText from
     * preferences.
     */
    public void applyDueDate(int userInputYear, int userInputMonth, int userInputDay) {


        //convert the input date to Gregorian date
        int convertedYear;
        int convertedMonth;
        int convertedDay;
        PersianDate convertDueDate = new PersianDate();
        convertDueDate.persianToGregorian(userInputYear, userInputMonth, userInputDay);
        convertedYear = convertDueDate.getGregorianYear();
        convertedMonth = convertDueDate.getGregorianMonth();
        convertedDay = convertDueDate.getGregorianDay();

        //get device's calendar date
        Calendar calendar = Calendar.getInstance();
        int todayYear = calendar.get(Calendar.YEAR);
        int todayMonth = calendar.get(Calendar.MONTH)+1; //Calendar.MONTH is zero-based
        int todayDay = calendar.get(Calendar.DAY_OF_MONTH);

        //convert int date into DateTime object
        DateTime todayDate = new DateTime(todayYear, todayMonth, todayDay, 0, 0, 0, 0);
        // Both dates are set to midnight, so daysBetween counts whole calendar days.
        DateTime dueDate = new DateTime(convertedYear, convertedMonth, convertedDay, 0, 0, 0, 0);

        //calculate day difference between today and due date
        Days d = Days.daysBetween(todayDate, dueDate);
        // Negative when the due date has already passed.
        int daysDifference = d.getDays();

        //day of pregnancy counted back from a 280-day term
        if(daysDifference <= 281 && daysDifference >= 0) {
            // A due date 100 days away gives 280 - 100 + 1 = 181; a due date of today gives 281,
            // and one 281 days away gives 0.
            dayOfPregnancy = ""+(280-daysDifference+1);
        } else {
            // Outside 0 to 281 days the date is rejected and the view cleared, which also makes
            // the register tap fail its check.
            showToast("تاریخ وارد شده معتبر نیست");
            dueTimeView.setText("");
        }

        // These saves run whether or not the date was accepted; on rejection dayOfPregnancy keeps
        // whatever an earlier call set.
        savePreference("dayOfPregnancy", dayOfPregnancy);
        savePreference("dueDateYear", ""+convertedYear);
        savePreference("dueDateMonth", ""+convertedMonth);
        savePreference("dueDateDay", ""+convertedDay);

        // Reading back right after the synchronous commits returns the values just written.
        loadSavedPreferences();
        // Gregorian year, month and day joined with slashes; this is the due date posted at
        // registration.
        dueDateText = savedDueDateYear + "/" + savedDueDateMonth + "/" + savedDueDateDay;

    }

    /**
     * commit writes synchronously, so a load right after sees the new value.
     */
    public void savePreference (String name, String value) {

        // Same preference file name as in loadSavedPreferences; the two must match for saved
        // values to be found.
        SharedPreferences sharedPref = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(name, value);
        editor.commit();

    }

    public void loadSavedPreferences() {

        SharedPreferences sharedPref = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        // Absent keys come back as the string "null", not a null reference.
        phoneNumCount = sharedPref.getString("phoneNumCount", "null");
        savedDueDateYear = sharedPref.getString("dueDateYear", "null");
        savedDueDateMonth = sharedPref.getString("dueDateMonth", "null");
        savedDueDateDay = sharedPref.getString("dueDateDay", "null");
    }

    /**
     * true shows an indeterminate modal dialog and keeps it in progressDialog; false dismisses
     * that dialog, so it needs a prior true call.
     */
    public void showProgress(boolean showHide) {

        if (showHide) {
            progressDialog = ProgressDialog.show(LoginRegisterActivity.this,
                    getResources().getString(R.string.ProgressDialog_Title), getResources().getString(R.string.ProgressDialog_Disc), true);

        } else if (!showHide) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows or hides the error bar by setting its height. States 0 and 1 use the error colour with
     * their own messages, state 2 uses the success colour, and a shown bar retries on tap.
     */
    public void showErrorBar (boolean showHide, int state) {

        // Every call, including one that hides the bar, marks an attempt.
        registrationAttempted = true;
        // With retryMode 4 the register button stays detached, so only the bar can retry.
        if (retryMode == 1 || retryMode == 2) {
            setupClickListeners();
        }

        RelativeLayout errorBar = (RelativeLayout) findViewById(R.id.loginRegisterActivity_RelativeLayout_onError);
        TextView errorBarText = (TextView) findViewById(R.id.loginRegisterActivity_TXTView_onError);
        ViewGroup.LayoutParams errorBarParam = errorBar.getLayoutParams();
        if (showHide) {
            // Converts 30 dp to pixels for the current screen; at density 2.0 this is 60 px.
            int pxValue = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    30, getResources().getDisplayMetrics()));
            errorBarParam.height = pxValue;
            errorBar.setLayoutParams(errorBarParam);
            if (state == 0) {
                errorBarText.setText(R.string.ErrorBar_State0);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 1) {
                errorBarText.setText(R.string.ErrorBar_State1);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 2){
                errorBarText.setText(R.string.ErrorBar_State2);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            errorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryRequest();
                }
            });
        } else if (!showHide) {
            // Zero height collapses the bar, and removing its listener stops further retries from
            // it.
            errorBarParam.height = 0;
            errorBar.setLayoutParams(errorBarParam);
            errorBar.setOnClickListener(null);
        }
    }

    /**
     * Shows state 1 on the bar, then resends the step chosen by retryMode; other values send
     * nothing.
     */
    public void retryRequest() {

        RelativeLayout errorBar = (RelativeLayout) findViewById(R.id.loginRegisterActivity_RelativeLayout_onError);
        errorBar.setOnClickListener(null);
        showErrorBar(true, 1);

        if (retryMode == 1) {
            sendRandomCodeRequest("https://app.example/mobileapp/inc/action.php", operationCode1020);
        } else if (retryMode == 4) {
            sendDueTimeRequest("https://app.example/mobileapp/inc/action.php", operationCode1020);
        }

    }

    /**
     * Posting to the UI thread lets callers on any thread show a toast.
     */
    public void showToast(String incomeText) {
        final String toastText = incomeText;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Sends the operation with a one-off client code; the reply goes to RegistrationSubmitTask,
     * and a network failure sets retryMode 1.
     */
    public void sendRandomCodeRequest(final String site, final String operation) {

        RequestQueue queue = Volley.newRequestQueue(this);
        // Each call builds its own queue and stops it once its single request finishes.
        queue.addRequestFinishedListener(request -> queue.stop());
        //post the parameters to the provided url and read a string response
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                site, new Response.Listener<String>() {

            @Override
            public void onResponse(String input) {
                try {
                    // Parsing runs in an AsyncTask so it happens off the main thread.
                    new RegistrationSubmitTask().execute(new String[]{input});
                } catch (Exception e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showErrorBar(true, 0);
                registrationAttempted = true;
                retryMode = 1;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                //parameters
                Random random = new Random();
                int rnd = random.nextInt(1645) + 55; // a number between 55 and 1699
                // The code is the secret key followed by the random number, e.g. the key then
                // "700"; getParams builds a new one each time it is called.
                String derivedKey = secretKey + rnd;

                // Base64.DEFAULT wraps lines and ends the output with a newline, so the posted
                // value includes it.
                String operationEncBase64 = Base64.encodeToString(derivedKey.getBytes(), Base64.DEFAULT);

                map.put("clientcode", operationEncBase64);
                map.put("operation", operation);
                return map;
            }
        };

        // 2500 ms timeout, no retries and a backoff multiplier of 1, so a slow reply goes straight
        // to the error listener.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        queue.add(jsonReq);

    }

    /**
     * Same request as sendRandomCodeRequest, but the reply goes to DueTimeRegisterTask, which
     * leads on to the user-name check; failure sets retryMode 4.
     */
    public void sendDueTimeRequest(final String site, final String operation) {

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        //post the parameters to the provided url and read a string response
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                site, new Response.Listener<String>() {

            @Override
            public void onResponse(String input) {
                try {
                    new DueTimeRegisterTask().execute(new String[]{input});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showErrorBar(true, 0);
                registrationAttempted = true;
                retryMode = 4;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                //parameters
                Random random = new Random();
                int rnd = random.nextInt(1645) + 55; // a number between 55 and 1699
                String derivedKey = secretKey + rnd;

                String operationEncBase64 = Base64.encodeToString(derivedKey.getBytes(), Base64.DEFAULT);

                map.put("clientcode", operationEncBase64);
                map.put("operation", operation);
                return map;
            }
        };

        jsonReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        queue.add(jsonReq);
    }

    /**
     * Parses the server time from the 1020 reply, builds the minute-based codes and sends the
     * user-name uniqueness check.
     */
    private class DueTimeRegisterTask extends AsyncTask {

        /**
         * Filled by parseResponse; it stays empty when parsing throws, which onPostExecute treats
         * as a failure.
         */
        HashMap<String, Object> map = new HashMap<String, Object>();

        /**
         * Runs on a background thread; the response string arrives as the single array element.
         */
        @Override
        protected HashMap doInBackground(Object[] params) {
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) result;
            // An empty map means parsing failed; the bar then retries through the due-time path.
            if (hashMap.isEmpty()) { showProgress(false); showErrorBar(true, 0); retryMode = 4; return; }
            handleResult(hashMap);
        }

        protected HashMap parseResponse(String... arg) {

            try {
                ReportParser parser = new ReportParser();
                map.putAll(parser.parseTimeInfo(arg[0]));
            } catch (Exception ee) {
                Log.i("mhmMessage", "error in JSONParserTask->" + ee.toString());
            }
            return map;
        }

        protected void handleResult(HashMap<String, Object> result) {


            String hour = result.get("hour").toString();
            String minute = result.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            int hourToMinutes = hourInt * 60;
            // hour 14 and minute 30 give 840 + 30 = 870.
            int unifiedMinutes = hourToMinutes + minuteInt;
            dueTimeMinutes = ""+unifiedMinutes;


            // Both codes depend on server time: the key plus minutes, and the device code plus
            // salt plus minutes.
            clientCode = secretKey + dueTimeMinutes;
            String saltedMacCode = macCode + "YOUR_SALT" + dueTimeMinutes;

            // Sends the generated user name with operation 1850.
            sendUniqueCheckRequest(apiUrl, phoneNumber, clientCode, saltedMacCode, newUserName, operationCode1850);
        }
    }

    /**
     * Reads the CheckUnique flag from the 1850 reply: 1 continues with operation 1020, while 0
     * reports a taken user name and re-enables the buttons.
     */
    private class UniqueNameCheckTask extends AsyncTask {

        HashMap<String, Object> map = new HashMap<String, Object>();

        @Override
        protected HashMap doInBackground(Object[] params) {
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) result;
            if (hashMap.isEmpty()) { showProgress(false); showErrorBar(true, 0); retryMode = 4; return; }
            handleResult(hashMap);
        }

        protected HashMap parseResponse(String... arg) {

            try {
                ReportParser parser = new ReportParser();
                map.putAll(parser.parseCheckUnique(arg[0]));
            } catch (Exception ee) {
                Log.i("mhmMessage", "error in JSONParserTask->" + ee.toString());
            }
            return map;
        }

        protected void handleResult(HashMap<String, Object> result) {

            String count = result.get("CheckUnique").toString();
            if(Integer.parseInt(count)==1) {
                // A unique name restarts the main chain at the time request.
                sendRandomCodeRequest(apiUrl, operationCode1020);
            } else if(Integer.parseInt(count)==0) {
                // Any value other than 0 or 1 leads to no action here.
                setupClickListeners();
                showProgress(false);
                showToast("نام کاربری تکراری است");
                userNameField.setTextColor(getResources().getColor(R.color.loginRegister_userNotUnique));
            }
        }
    }



    /**
     * Posts the phone, user name, operation and the Base64-encoded client and device codes; the
     * reply goes to UniqueNameCheckTask and a failure sets retryMode 4.
     */
    public void sendUniqueCheckRequest(final String site, final String phone, final String clientCode, final String saltedMacCode, final String userName, final String operation) {

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        //post the parameters to the provided url and read a string response
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                site, new Response.Listener<String>() {

            @Override
            public void onResponse(String input) {

                try {
                    new UniqueNameCheckTask().execute(new String[]{input});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showErrorBar(true, 0);
                registrationAttempted = true;
                retryMode = 4;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                //parameters
                byte[] clientCodeBytes = clientCode.getBytes();
                byte[] macCodeBytes = saltedMacCode.getBytes();
                String encodedClientCode = Base64.encodeToString(clientCodeBytes,  Base64.DEFAULT);
                String encodedMacCode = Base64.encodeToString(macCodeBytes,  Base64.DEFAULT);
                map.put("clientcode", encodedClientCode);
                map.put("phonenumber", phone);
                map.put("operation", operation);
                map.put("maccode", encodedMacCode);
                // The generated user name is sent under the key shenaseh.
                map.put("shenaseh", userName);
                return map;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));

        queue.add(jsonReq);

    }

    /**
     * Parses the server time from the 1020 reply and submits the registration with codes derived
     * from it.
     */
    private class RegistrationSubmitTask extends AsyncTask {

        HashMap<String, Object> map = new HashMap<String, Object>();

        @Override
        protected HashMap doInBackground(Object[] params) {
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) result;
            if (hashMap.isEmpty()) { showProgress(false); showErrorBar(true, 0); retryMode = 1; return; }
            handleResult(hashMap);
        }

        protected HashMap parseResponse(String... arg) {

            try {
                ReportParser parser = new ReportParser();
                // Same time parser as DueTimeRegisterTask, so both expect hour and minute keys.
                map.putAll(parser.parseTimeInfo(arg[0]));
            } catch (Exception ee) {
                Log.i("mhmMessage", "error in JSONParserTask->" + ee.toString());
            }
            return map;
        }

        protected void handleResult(HashMap<String, Object> result) {


            String hour = result.get("hour").toString();
            String minute = result.get("minute").toString();

            int hourInt = Integer.parseInt(hour);
            int minuteInt = Integer.parseInt(minute);
            int hourToMinutes = hourInt * 60;
            int unifiedMinutes = hourToMinutes + minuteInt;
            dueTimeMinutes = ""+unifiedMinutes;


            clientCode = secretKey + dueTimeMinutes;
            String saltedMacCode = macCode + "YOUR_SALT" + dueTimeMinutes;

            // For any value other than "0" or "1", including the default "null", nothing further
            // is sent.
            if(phoneNumCount.equals("0")) {
                sendRegistrationRequest(apiUrl, phoneNumber, clientCode, saltedMacCode, nickName, dueDateText, dayOfPregnancy, newUserName, newUserPassword, operationCode1400);
            } else if(phoneNumCount.equals("1")) {
                sendRegistrationRequest(apiUrl, phoneNumber, clientCode, saltedMacCode, nickName, dueDateText, dayOfPregnancy, newUserName, newUserPassword, operationCode1600);
            }
        }
    }

/**
 * Handles the 1600 reply: reads activeuser through parseActiveUserReport600 and opens MainActivity
 * when it equals "1", otherwise re-enables the buttons.
 */
private class ActivationStatusTask extends AsyncTask {

        HashMap<String, Object> map = new HashMap<String, Object>();

        @Override
        protected HashMap doInBackground(Object[] params) {
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) result;
            if (hashMap.isEmpty()) { showProgress(false); showErrorBar(true, 0); retryMode = 1; return; }
            handleResult(hashMap);
        }

        protected HashMap parseResponse(String... arg) {

            try {
                ReportParser parser = new ReportParser();
                map.putAll(parser.parseActiveUserReport600(arg[0]));
            } catch (Exception ee) {
                Log.i("mhmMessage", "error in JSONParserTask->" + ee.toString());
            }
            return map;
        }

        protected void handleResult(HashMap<String, Object> result) {

            // After an earlier failure, flashes the success state of the bar and hides it 1000 ms
            // later.
            if (registrationAttempted) {
                showErrorBar(true, 2);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

            String activeuser = result.get("activeuser").toString();

            if(activeuser.toString().equals("1")) {
                goToMainActivity();
            } else {
                //registration was not accepted
                showToast("ثبت نام انجام نشد");
                showProgress(false);
                setupClickListeners();
            }
        }
    }

/**
 * Same as ActivationStatusTask but for the 1400 reply, parsed with parseActiveUserReport400.
 */
private class ActivationStatusRetryTask extends AsyncTask {

        HashMap<String, Object> map = new HashMap<String, Object>();

        @Override
        protected HashMap doInBackground(Object[] params) {
            return parseResponse((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            HashMap<String, Object> hashMap = (HashMap<String, Object>) result;
            if (hashMap.isEmpty()) { showProgress(false); showErrorBar(true, 0); retryMode = 1; return; }
            handleResult(hashMap);
        }

        protected HashMap parseResponse(String... arg) {

            try {
                ReportParser parser = new ReportParser();
                map.putAll(parser.parseActiveUserReport400(arg[0]));
            } catch (Exception ee) {
                Log.i("mhmMessage", "error in JSONParserTask->" + ee.toString());
            }
            return map;
        }

        protected void handleResult(HashMap<String, Object> result) {

            if (registrationAttempted) {
                showErrorBar(true, 2);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showErrorBar(false, 0);
                    }
                }, 1000);
            }

            String activeuser = result.get("activeuser").toString();

            if(activeuser.toString().equals("1")) {
                goToMainActivity();
            } else {
                //registration was not accepted
                showToast("ثبت نام انجام نشد");
                showProgress(false);
                setupClickListeners();
            }
        }
    }

    /**
     * Posts the full registration: credentials, encoded codes, nickname, Gregorian due date and
     * pregnancy day; a failure sets retryMode 1.
     */
    public void sendRegistrationRequest(final String site, final String phone, final String clientCode, final String saltedMacCode, final String nickname, final String dueDate, final String pregnancyDay, final String userName, final String password, final String operation) {

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());
        //post the parameters to the provided url and read a string response
        StringRequest jsonReq = new StringRequest(Request.Method.POST,
                site, new Response.Listener<String>() {

            @Override
            public void onResponse(String input) {
                try {
                    // The operation picks the parser: 1400 goes to the 400 report task and 1600 to
                    // the 600 report task.
                    if(operation.equals(operationCode1400))
                    {
                        new ActivationStatusRetryTask().execute(new String[]{input});
                    } else if (operation.equals(operationCode1600)) {
                        new ActivationStatusTask().execute(new String[]{input});
                    }
                } catch (Exception e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false);
                showErrorBar(true, 0);
                registrationAttempted = true;
                retryMode = 1;
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                //parameters
                byte[] clientCodeBytes = clientCode.getBytes();
                byte[] macCodeBytes = saltedMacCode.getBytes();
                String encodedClientCode = Base64.encodeToString(clientCodeBytes,  Base64.DEFAULT);
                String encodedMacCode = Base64.encodeToString(macCodeBytes,  Base64.DEFAULT);
                map.put("clientcode", encodedClientCode);
                map.put("phonenumber", phone);
                map.put("operation", operation);
                map.put("maccode", encodedMacCode);
                map.put("shenaseh", userName);
                map.put("password", password);
                map.put("ZaiemanDate", dueDate);
                map.put("BardariRooz", pregnancyDay);
                map.put("Nickname", nickname);
                return map;
            }
        };
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));

        queue.add(jsonReq);

    }

    /**
     * Logs the completed sign-up, saves the phone number and device code, then leaves for
     * MainActivity.
     */
    public void goToMainActivity() {

        Bundle logBundle = new Bundle();
        logBundle.putString("phoneNum", phoneNumber);
        firebaseAnalytics.logEvent("SignUpCompleted_goToMainActivity", logBundle);

        // Concatenating with "" stores the text "null" rather than a null reference when the value
        // is missing.
        savePreference("phoneNum", ""+phoneNumber);
        savePreference("macCode", ""+macCode);

        Handler handler=new Handler();
        Runnable r=new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        };
        // The dialog is dismissed 500 ms later, after finish has already been called.
        handler.postDelayed(r, 500);

        // finish removes this screen, so going back from MainActivity does not return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        //disable back button!!!
    }

}
