/*
 * Collects a mobile number, checks its form, asks the user to confirm it, and then opens
 * ActivationCodeActivity with the number in international form. Each step of submitPhone logs a
 * FirebaseAnalytics event that carries the entered number. On confirmation a progress dialog
 * appears and is dismissed half a second later, just before this activity finishes and hands over.
 * The back button does nothing on this screen.
 */
package ir.prirerix.preg14;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends AppCompatActivity {
    /**
     * Created in onCreate; submitPhone and the dialog handlers log through it, so they must not
     * run before onCreate.
     */
    private FirebaseAnalytics analytics;
    private EditText phoneInput;
    String countryCode="1020";
    String phoneNum;
    String internationalPhone;
    ProgressDialog progressDialog;

    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the URL in URLViewActivityBasic and passes the page title as an extra; the footer link
     * uses it.
     */
    public void openUrl(String url,String urlPageName){
        Intent intent=new Intent(SignUpActivity.this,URLViewActivityBasic.class);
        intent.putExtra("URL",url);
        intent.putExtra("pageTitle",urlPageName);
        startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * true opens an indeterminate dialog and keeps it in progressDialog. false dismisses that
     * dialog, so it needs an earlier true call, or progressDialog is null.
     */
    public void toggleProgress(boolean show){
        if (show){
            progressDialog=ProgressDialog.show(this,getResources().getString(R.string.ProgressDialog_Title),getResources().getString(R.string.ProgressDialog_Disc),true);
        }else if (!show){
            progressDialog.dismiss();
        }
    }

    public void setupCalligraphy(){
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());


    }

    public void bindViews(){
        this.phoneInput=(EditText)findViewById(R.id.signupActivity_EditText_PhoneNum);
    }

    public void setupFooterLink(){
        TextView footerLink=(TextView)findViewById(R.id.signUpActivity_TXTView_Footer1);
        footerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl(getResources().getString(R.string.footerURL),getResources().getString(R.string.footerURLTitle));
            }
        });
    }

    public void setupSignUpButton(){
        View signUpBTN=findViewById(R.id.signUpActivity_RelativeLayout_SignUpBTN);
        signUpBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPhone();
            }
        });
    }

    public void submitPhone(){
        // The text is used exactly as typed; nothing trims spaces or removes other characters
        // before the checks.
        phoneNum=phoneInput.getText().toString();
        Bundle bundle=new Bundle();
        bundle.putString("enteredPhoneNum",phoneNum);
        // This event fires on every tap, before any validation.
        analytics.logEvent("onSignUpBTNClick_afterEnteredPhoneNum_numNotChecked",bundle);
        // a local mobile number has 11 digits and starts with "09"
        if (phoneNum.length()==11){
            String one="" + phoneNum.charAt(0);
            String two="" + phoneNum.charAt(1);
            // The first two characters must be "0" and "9". A wrong length or a wrong prefix leads
            // to the same error toast.
            if (one.contentEquals("0") && two.contentEquals("9")){
                Bundle bundle2=new Bundle();
                bundle2.putString("enteredPhoneNum",phoneNum);
                analytics.logEvent("onSignUpBTNClick_afterEnteredPhoneNum_numChecked&correct",bundle2);
                // The leading 0 is replaced by +98, so "09123456789" becomes "+989123456789".
                internationalPhone="+98" + phoneNum.substring(1);
                // Only the positive button moves on. The negative button just logs the cancel, and
                // the dialog closes.
                new AlertDialog.Builder(this)
                        .setTitle("تائید")
                        .setMessage("کد فعال سازی به  " + phoneNum +" ارسال شود؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle=new Bundle();
                                bundle.putString("enteredPhoneNum",phoneNum);
                                analytics.logEvent("onSignUpBTNClick_acceptAlertBTNPress",bundle);
                                // The progress dialog opens before the delayed hand-off, so it is
                                // visible during the 500 ms wait.
                                toggleProgress(true);
                                goToActivation();
                            }

                        })
                        .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle=new Bundle();
                                bundle.putString("enteredPhoneNum",phoneNum);
                                analytics.logEvent("onSignUpBTNClick_canceledAlertBTNPress",bundle);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }else {
                showToast("شماره تلفن خود را به صورت صحیح وارد کنید!");
            }
        }else {
            showToast("شماره تلفن خود را به صورت صحیح وارد کنید!");
        }
    }

    public void goToActivation(){
        // After 500 ms the progress dialog is dismissed, this activity finishes, and
        // ActivationCodeActivity starts with internationalPhone as its phoneNum extra.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleProgress(false);
                finish();
                Intent i=new Intent(SignUpActivity.this,ActivationCodeActivity.class);
                i.putExtra("phoneNum",internationalPhone);
                startActivity(i);
            }
        }, 500);
    }


    /**
     * Left empty and without a super call, so the back button never closes this screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.SignUpActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        // Must be set before the sign-up button is wired, because the button's handler logs
        // through it.
        this.analytics = FirebaseAnalytics.getInstance(this);
        bindViews();
        setupCalligraphy();
        setupSignUpButton();
        setupFooterLink();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.SignUpActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.SignUpActivity");
        super.onStart();
    }
}
