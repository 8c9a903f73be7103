/*
 * Shows three pickers for a day, month and year, seeded from the calling intent's "dateYear",
 * "dateMonth" and "dateDay" extras. On confirm it returns the values as int extras with RESULT_OK;
 * on cancel it finishes without setting a result. The day picker's maximum follows the month, both
 * at setup and whenever the month changes.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.NumberPicker;

import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DialogDatePickerActivity extends AppCompatActivity
{
    /**
     * Filled only in confirmDate, from the pickers.
     */
    int selectedDay;
    int selectedMonth;
    int selectedYear;

    /**
     * Read from the intent extras in onCreate; used only to seed the pickers.
     */
    int initialYear;
    int initialMonth;
    int initialDay;

    NumberPicker dayPicker;
    NumberPicker monthPicker;
    NumberPicker yearPicker;

    //spare Vars
	String spareText1 = "";
	String spareText2 = "";
	String spareText3 = "";
	String spareText4 = "";

	//spare Consts
	final String defaultCode = "1020";

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void bindButtons()
    {
        findViewById(R.id.dialogDatePickerActivity_RelativeLayout_ConfirmBTN)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDate();

                    }
                });

        findViewById(R.id.dialogDatePickerActivity_RelativeLayout_CancelBTN)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelDate();
                    }
                });
    }

    /**
     * Returns "inputDay", "inputMonth" and "inputYear" as ints. cancelDate finishes without
     * setResult, so the caller receives the default canceled result.
     */
    public void confirmDate()
    {
        selectedDay = dayPicker.getValue();
        selectedMonth = monthPicker.getValue();
        selectedYear = yearPicker.getValue();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("inputDay",selectedDay);
        resultIntent.putExtra("inputMonth",selectedMonth);
        resultIntent.putExtra("inputYear",selectedYear);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public void cancelDate()
    {
        finish();
    }

    /**
     * Requires findPickers to have run first. The month picker keeps values 1 to 12 but shows the
     * twelve names in their place. Years range from 1330 to 1420.
     */
    public void setupPickers()
    {
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        String[] monthsStr = new String[]{"فروردین","اردیبهشت","خرداد","تیر","مرداد","شهریور","مهر","آبان","آذر","دی","بهمن","اسفند"};
        monthPicker.setDisplayedValues(monthsStr);
        monthPicker.setValue(initialMonth);

        dayPicker.setMinValue(1);
        // Months 1 to 6 allow 31 days and later months allow 30; for example, an initial month of
        // 7 gives a maximum of 30.
        dayPicker.setMaxValue(initialMonth <= 6 ? 31 : 30);
        dayPicker.setValue(initialDay);

        yearPicker.setMinValue(1330);
        yearPicker.setMaxValue(1420);
        yearPicker.setValue(initialYear);

    }

    public void findPickers()
    {
        dayPicker = (NumberPicker) findViewById(R.id.dialogDatePickerActivity_numberPicker_Day);
        monthPicker = (NumberPicker) findViewById(R.id.dialogDatePickerActivity_numberPicker_Month);
        yearPicker = (NumberPicker) findViewById(R.id.dialogDatePickerActivity_numberPicker_Year);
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
     * The caller must supply extras; a missing int key reads as 0. findPickers has to come before
     * setupPickers and before the listener below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.DialogDatePickerActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_picker);

        //get values
        Bundle extras = getIntent().getExtras();
        initialYear = extras.getInt("dateYear");
        initialMonth = extras.getInt("dateMonth");
        initialDay = extras.getInt("dateDay");

        findPickers();
        bindButtons();
        setupPickers();
        setupCalligraphy();

        // Keeps the day range in step with the month after setup, using the same 1 to 6 rule as
        // setupPickers.
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedMonth = monthPicker.getValue();
                if(selectedMonth<=6){
                    dayPicker.setMaxValue(31);
                }else{
                    dayPicker.setMaxValue(30);
                }
            }
        });
    }

    @Override
    protected void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.DialogDatePickerActivity");
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.DialogDatePickerActivity");
        super.onResume();

    }


}
