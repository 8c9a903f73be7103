/*
 * Lets the user pick either a sex-day date or a period-start date in the Persian calendar through
 * DialogDatePickerActivity, derives the other date and a due date from it, and returns the due
 * date to the caller. Each pick button sets calcType and starts the picker preset to today's
 * Persian date. onActivityResult writes the picked date into its view and passes it to
 * calculateFromDate, which converts it to Gregorian, shifts it by fixed day counts with Joda-Time
 * and calls updateDueDateViews. That method checks the due date against today, saves it to shared
 * preferences and fills the views with Persian dates. confirmSelection then returns the accepted
 * Persian due date.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.Days;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DueDateCalcActivity extends AppCompatActivity{

    TextView titleText, resultText, hintText, footer1Text, footer2Text, footer3Text, actionBarTitle, confirmText,
            sexDayText, periodText;

    /**
     * The picked* and result* fields hold Persian dates; the due*, sexDay* and period* fields hold
     * Gregorian dates set by calculateFromDate. All of them start at 0.
     */
    int pickedYear, pickedMonth, pickedDay,
            resultYear, resultMonth, resultDay,
            dueYear, dueMonth, dueDay,
            sexDayYear, sexDayMonth, sexDayDay,
            periodYear, periodMonth, periodDay;

    DateTime dueDate;

    /**
     * calcType is "sexDay" or "period" once a pick button has been pressed, and it selects the
     * branch in both calculateFromDate and updateDueDateViews.
     */
    String calcType,
    daysPassed,
    daysLeft,
    monthName;

    /**
     * Must run after setContentView, because each lookup searches the inflated layout.
     */
    public void bindViews() {
        confirmText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_ConfirmBTN);
        titleText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_ShowDueDateTXT1);
        resultText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_ShowDueDateTXT2);
        hintText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_ShowDueDateTXT3);
        footer1Text = (TextView) findViewById(R.id.dueDateChangerActivity_TXTView_Footer1);
        footer2Text = (TextView) findViewById(R.id.dueDateChangerActivity_TXTView_Footer2);
        footer3Text = (TextView) findViewById(R.id.dueDateChangerActivity_TXTView_Footer3);
        actionBarTitle = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_ActionBarTitle);
        sexDayText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_SexDay);
        periodText = (TextView) findViewById(R.id.dueDateCalcActivity_TXTView_Period);
    }

    /**
     * Takes a Persian date and converts it to Gregorian before any arithmetic, because DateTime is
     * built from the Gregorian fields. calcType must be "sexDay" or "period"; any other non-null
     * value leaves every field unchanged.
     */
    public void calculateFromDate(int inputYear, int inputMonth, int inputDay) {

        PersianDate pDate = new PersianDate();
        pDate.persianToGregorian(inputYear, inputMonth, inputDay);

        int gYear =  pDate.getGregorianYear();
        int gMonth =  pDate.getGregorianMonth();
        int gDay =  pDate.getGregorianDay();

        if(calcType.equals("sexDay")) {

            // The date is built at midnight in the default time zone. In this branch, a picked
            // 2020-01-15 gives 2020-01-01 for the date 14 days earlier.
            DateTime selectedDate = new DateTime(gYear, gMonth, gDay, 0, 0, 0, 0);
            DateTime bookingDate   = selectedDate.minusDays(14);

            sexDayYear = bookingDate.getYear();
            sexDayMonth = bookingDate.getMonthOfYear();
            sexDayDay = bookingDate.getDayOfMonth();

            // Because 267 + 14 = 281, both branches put the due date 281 days after the earlier of
            // the two dates. A sex day of 2020-01-15 gives 2020-10-08.
            dueDate = selectedDate.plusDays(267);

            dueYear = dueDate.getYear();
            dueMonth = dueDate.getMonthOfYear();
            dueDay = dueDate.getDayOfMonth();

            // updateDueDateViews reads the due* fields as well as its arguments, so those fields
            // must be set before this call.
            updateDueDateViews(dueYear, dueMonth, dueDay);

        } else if(calcType.equals("period")) {

            DateTime selectedDate = new DateTime(gYear, gMonth, gDay, 0, 0, 0, 0);
            DateTime bookingDate   = selectedDate.plusDays(14);

            periodYear = bookingDate.getYear();
            periodMonth = bookingDate.getMonthOfYear();
            periodDay = bookingDate.getDayOfMonth();

            // From a period start of 2020-01-01, 281 days later is 2020-10-08 (2020 is a leap
            // year). The booking date above is 2020-01-15.
            dueDate = selectedDate.plusDays(281);

            dueYear = dueDate.getYear();
            dueMonth = dueDate.getMonthOfYear();
            dueDay = dueDate.getDayOfMonth();

            updateDueDateViews(dueYear, dueMonth, dueDay);

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from pickSexDay and 2 from pickPeriodDay. A result code of -1
        // equals RESULT_OK, so a cancelled picker leaves everything unchanged.
        if (requestCode == 1) {
            if(resultCode == -1){
                // The picker returns a Persian date; a missing extra reads as 0.
                pickedDay = data.getIntExtra("inputDay", 0);
                pickedMonth = data.getIntExtra("inputMonth", 0);
                pickedYear = data.getIntExtra("inputYear", 0);
                // The picked date is shown in the view for the button that was pressed;
                // updateDueDateViews then fills the other view.
                sexDayText.setText(pickedYear+"/"+pickedMonth+"/"+pickedDay);
                calculateFromDate(pickedYear, pickedMonth, pickedDay);
            }
        } if (requestCode == 2) {
            if(resultCode == -1){
                pickedDay = data.getIntExtra("inputDay", 0);
                pickedMonth = data.getIntExtra("inputMonth", 0);
                pickedYear = data.getIntExtra("inputYear", 0);
                periodText.setText(pickedYear+"/"+pickedMonth+"/"+pickedDay);
                calculateFromDate(pickedYear, pickedMonth, pickedDay);
            }
        }
    }

    /**
     * Accepts the due date only when it falls 1 to 280 days after today. Otherwise a toast is
     * shown and no view, setting or result field changes.
     */
    public void updateDueDateViews(int inputYear, int inputMonth, int inputDay){

        Calendar c = Calendar.getInstance();
        int sysDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so 1 is added to match Joda-Time's months 1-12.
        int sysMonth = c.get(Calendar.MONTH)+1;
        int sysYear = c.get(Calendar.YEAR);


        int result;
        DateTime todayDate = new DateTime(sysYear,sysMonth,sysDay,0,0,0,0);
        // Built from the due* fields rather than the parameters; calculateFromDate passes the same
        // values, so the two agree.
        DateTime storedDueDate = new DateTime(dueYear,dueMonth,dueDay,0,0,0,0);
        // Counts whole days from today's midnight to the due date's midnight; the count is
        // negative when the due date has passed.
        result = Days.daysBetween(todayDate, storedDueDate).getDays() ;


        // Example: a due date 100 days ahead gives a result of 100, so daysPassed is "100" and
        // daysLeft is 281 - 100 = 181. A due date of today (0) or one 281 or more days ahead falls
        // through to the toast.
        if((result <= 280) && (result > 0)){

            daysPassed = result + "";
            daysLeft = (281 - result) + "";

            // Each value is stored as a string in the preferences file used by saveSetting, and
            // each call commits on its own.
            saveSetting("dayOfPregnancy", daysLeft);
            saveSetting("dueDateYear", dueYear+"");
            saveSetting("dueDateMonth", dueMonth+"");
            saveSetting("dueDateDay", dueDay+"");

            PersianDate pDate = new PersianDate();
            pDate.gregorianToPersian(inputYear, inputMonth, inputDay);
            int pYear = pDate.getPersianYear();
            // result* is set only here, in the accepted branch, and is what confirmSelection
            // returns.
            resultYear = pYear;
            int pMonth = pDate.getPersianMonth();
            resultMonth = pMonth;
            int pDay = pDate.getPersianDay();
            resultDay = pDay;

            // Both derived dates are converted, but calcType picks which one is displayed below.
            pDate.gregorianToPersian(periodYear, periodMonth, periodDay);
            int pPeriodYear = pDate.getPersianYear();
            int pPeriodMonth = pDate.getPersianMonth();
            int pPeriodDay = pDate.getPersianDay();

            pDate.gregorianToPersian(sexDayYear, sexDayMonth, sexDayDay);
            int pSexDayYear = pDate.getPersianYear();
            int pSexDayMonth = pDate.getPersianMonth();
            int pSexDayDay = pDate.getPersianDay();

            // Maps Persian months 1-12 to their Persian names. Any other value leaves monthName as
            // it was, which is null on first use.
            if (resultMonth == 1) {
                monthName = "فروردین";
            } else if (resultMonth == 2) {
                monthName = "اردیبهشت";
            } else if (resultMonth == 3) {
                monthName = "خرداد";
            } else if (resultMonth == 4) {
                monthName = "تیر";
            } else if (resultMonth == 5) {
                monthName = "مرداد";
            } else if (resultMonth == 6) {
                monthName = "شهریور";
            } else if (resultMonth == 7) {
                monthName = "مهر";
            } else if (resultMonth == 8) {
                monthName = "آبان";
            } else if (resultMonth == 9) {
                monthName = "آذر";
            } else if (resultMonth == 10) {
                monthName = "دی";
            } else if (resultMonth == 11) {
                monthName = "بهمن";
            } else if (resultMonth == 12) {
                monthName = "اسفند";
            }

            titleText.setText("تاریخ انتخابی شما");
            // Day, month name and year are joined with no separator.
            resultText.setText(resultDay + monthName + resultYear);

            hintText.setText(daysPassed+"روز مانده");

            // Each branch fills the view opposite to the one just picked. In the sexDay case, the
            // sexDay* fields hold the date 14 days before the pick, and that date goes into
            // periodText. In the period case, the period* fields hold the date 14 days after the
            // pick, and that date goes into sexDayText.
            if(calcType.equals("sexDay")){
                periodText.setText(pSexDayYear+"/"+pSexDayMonth+"/"+pSexDayDay);
            } else if(calcType.equals("period")){
                sexDayText.setText(pPeriodYear+"/"+pPeriodMonth+"/"+pPeriodDay);
            }


        } else {
            {
                // Shown for any due date outside the 1-280 day window; the picked date stays in
                // its view.
                showToast("لطفا در انتخاب تاریخ دقت نمایید");
            }
        }

    }

    /**
     * The pick handlers set calcType before starting the picker, and onActivityResult depends on
     * that value.
     */
    public void bindButtons() {

        View confirm = findViewById(R.id.dueDateCalcActivity_RelativeLayout_ConfirmBTN);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        View pickSexDay = findViewById(R.id.dueDateCalcActivity_RelativeLayout_SexDay);
        pickSexDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickSexDay();
            }
        });

        View pickPeriod = findViewById(R.id.dueDateCalcActivity_RelativeLayout_Period);
        pickPeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPeriodDay();
            }
        });

    }

    /**
     * Returns the last accepted due date as Persian year, month and day under the *_Calc extras.
     * Both date views must have text and a due date must have been accepted; otherwise only a toast
     * is shown and the activity stays open.
     */
    public void confirmSelection() {

        // resultYear stays 0 until updateDueDateViews has accepted at least one due date.
        if(sexDayText.getText().length() > 0 && periodText.getText().length() > 0 && resultYear > 0){

            Intent retIntent = new Intent();
            retIntent.putExtra("inputDay_Calc", resultDay);
            retIntent.putExtra("inputMonth_Calc", resultMonth);
            retIntent.putExtra("inputYear_Calc", resultYear);
            setResult(RESULT_OK, retIntent);
            finish();

        } else {

            showToast("لطفا تاریخ را انتخاب کنید");

        }
    }

    /**
     * Opens the picker with request code 1, preset to today's Gregorian date converted to Persian.
     */
    public void pickSexDay() {

        // Set before the picker starts, so calculateFromDate takes the sexDay branch when the
        // result arrives.
        calcType = "sexDay";

        Intent intent = new Intent(this, DialogDatePickerActivity.class);
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        month = month + 1;
        int year = c.get(Calendar.YEAR);

        PersianDate pdate = new PersianDate();
        pdate.gregorianToPersian(year, month, day);
        int persianYear = pdate.getPersianYear();
        int persianMonth = pdate.getPersianMonth();
        int persianDay = pdate.getPersianDay();

        intent.putExtra("dateYear", persianYear);
        intent.putExtra("dateMonth", persianMonth);
        intent.putExtra("dateDay", persianDay);

        startActivityForResult(intent, 1);

    }

    /**
     * Works like pickSexDay, but sets calcType to "period" and uses request code 2, which
     * onActivityResult routes to periodText.
     */
    public void pickPeriodDay() {

        calcType = "period";

        Intent intent = new Intent(this, DialogDatePickerActivity.class);
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        month = month + 1;
        int year = c.get(Calendar.YEAR);

        PersianDate pdate = new PersianDate();
        pdate.gregorianToPersian(year, month, day);
        int persianYear = pdate.getPersianYear();
        int persianMonth = pdate.getPersianMonth();
        int persianDay = pdate.getPersianDay();

        intent.putExtra("dateYear", persianYear);
        intent.putExtra("dateMonth", persianMonth);
        intent.putExtra("dateDay", persianDay);

        startActivityForResult(intent, 2);

    }

    /**
     * Posts to the UI thread, so it can be called from any thread. The toast uses the application
     * context and LENGTH_LONG.
     */
    public void showToast(String toastText){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),
                        toastText, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes one string into the private preferences file named by the constant and commits
     * synchronously. FirstCheckingActivity uses the same file name.
     */
    public void saveSetting(String itemName, String itemValue){
        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        preferencesEditor.putString(itemName, itemValue);
        preferencesEditor.commit();
    }

    /**
     * Sets the process-wide Calligraphy default font. It applies to views inflated through the
     * context wrapped in attachBaseContext.
     */
    public void setupFont(){
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }


    /**
     * Fixed Persian prompt texts, shown until updateDueDateViews accepts a date.
     */
    public void resetTexts() {
        titleText.setText("تاریخ زایمان خود را");
        resultText.setText("محاسبه کنید");
        hintText.setText("با انتخاب یکی از روش های زیر");
    }

    @Override
    protected void onResume() {
        // Records this lifecycle step's timestamp for the Firebase Performance app-start trace
        // before calling the superclass, as onStart and onCreate also do.
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.DueDateCalcActivity");
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply fontPath attributes to views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving calcType lets a picker result that arrives after the activity is recreated still
        // take the right branch.
        outState.putString("calcType", calcType);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.DueDateCalcActivity");
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.DueDateCalcActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_due_date_calculator);
        if (savedInstanceState != null) {
            calcType = savedInstanceState.getString("calcType");
        }

        // bindViews must run before resetTexts, which writes to the bound views.
        bindViews();
        setupFont();
        resetTexts();
        bindButtons();

    }

}
