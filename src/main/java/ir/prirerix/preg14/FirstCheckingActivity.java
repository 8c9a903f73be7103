/*
 * Acts as a launch check: it shows a spinner, resets verifyCodeState to "0" and reads the stored
 * phone number and macCode from shared preferences. After one second it either finishes, when both
 * values are stored, or finishes and opens SignUpActivity, when neither is stored. Each case also
 * logs a Firebase Analytics event. If only one value is stored, neither branch runs. The back
 * button is ignored. A footer link opens a web page in URLViewActivityBasic.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FirstCheckingActivity extends AppCompatActivity {

    /**
     * Filled by loadStoredCredentials; each holds the literal string "null" when its key is
     * absent.
     */
    private String phoneNumber, macCode;
    private FirebaseAnalytics analytics;

    public void saveSetting(String itemName, String itemValue){
        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(itemName, itemValue);
        preferencesEditor.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void openUrl(String url, String pageTitle){
        Intent intent = new Intent(this, URLViewActivityBasic.class);
        intent.putExtra("URL", url);
        intent.putExtra("pageTitle", pageTitle);
        startActivity(intent);
    }

    /**
     * On every call, tints the spinner's indeterminate drawable with R.color.Wight using MULTIPLY,
     * then shows or removes it.
     */
    public void setProgressVisible(boolean visibility){
        ProgressBar progress = (ProgressBar)findViewById(R.id.firstCheckingActivity_ProgressBar);
        progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.Wight), PorterDuff.Mode.MULTIPLY );
        if (visibility) progress.setVisibility(View.VISIBLE);
        else progress.setVisibility(View.GONE);
    }

    /**
     * The Handler is created in onCreate, so its delayed runnables run on the main thread.
     */
    public void checkSignUpStatus(){
        final Handler myHandler = new Handler();


        // Compares against the "null" default, so loadStoredCredentials must run first, or the
        // equals calls throw a NullPointerException.
        if((!phoneNumber.equals("null")) && (!macCode.equals("null"))) {

            Bundle bundle = new Bundle();
            bundle.putString("phoneNum", phoneNumber);
            bundle.putString("macCode", macCode);
            bundle.putString("isSignedUpBefore", "true");
            // The event parameters carry the stored phone number and macCode as strings.
            analytics.logEvent("phone&macCode_checked&exist", bundle);

            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);

        } else if((phoneNumber.equals("null")) && (macCode.equals("null"))) {

            Bundle bundle = new Bundle();
            bundle.putString("isSignedUpBefore", "false");
            analytics.logEvent("phone&macCode_checked&notExist", bundle);

            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Intent intent = new Intent(getApplicationContext(), SignUpActivity.class);
                    startActivity(intent);
                }
            }, 1000);
        }
    }

    public void setupFont(){
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public void loadStoredCredentials(){
        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = preferences.getString("phoneNum", "null");
        macCode = preferences.getString("macCode", "null");
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.FirstCheckingActivity");
        super.onResume();
    }

    /**
     * A click passes the footer URL and title from string resources to openUrl.
     */
    public void setupFooterLink(){
        TextView footer = (TextView)findViewById(R.id.firstCheckingActivity_TXTView_Footer1);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(getResources().getString(R.string.footerURL),
                        getResources().getString(R.string.footerURLTitle));
            }
        });
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.FirstCheckingActivity");
        super.onStart();
    }

    /**
     * Back presses are ignored, so this screen closes only through checkSignUpStatus's delayed
     * finish.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.FirstCheckingActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_checking);

        // Must be set before checkSignUpStatus logs its events.
        analytics = FirebaseAnalytics.getInstance(this);

        setProgressVisible(true);
        // Resets verifyCodeState to "0" each time this screen is created, before the credentials
        // are read.
        saveSetting("verifyCodeState", "0");
        loadStoredCredentials();
        setupFont();
        checkSignUpStatus();
        setupFooterLink();
    }
}
