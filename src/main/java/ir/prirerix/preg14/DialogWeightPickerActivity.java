/*
 * Shows two pickers, one for whole kilograms-style units and one for a single decimal digit,
 * seeded from the "lastWeightInt" and "lastWeightDecimal" string extras. Confirm joins the values
 * into text such as "72.5" and returns it as "inputWeight" with RESULT_OK; cancel finishes without
 * a result.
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

public class DialogWeightPickerActivity extends AppCompatActivity
{
	/**
	 * Set only by confirmWeight; the two last-weight strings come from the intent and must parse
	 * as integers.
	 */
	int weightInt;
	int weightDecimal;
	String lastWeightInt;
	String lastWeightDecimal;

	NumberPicker intPicker;
	NumberPicker decimalPicker;

	//spare Vars
	String spareText1 = "";
	String spareText2 = "";
	String spareText3 = "";
	String spareText4 = "";


	@Override
	protected void attachBaseContext(Context newBase)
	{
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public void bindButtons()
	{
		findViewById(R.id.dialogWeightPickerActivity_RelativeLayout_ConfirmBTN)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmWeight();

					}
				});

		findViewById(R.id.dialogWeightPickerActivity_RelativeLayout_CancelBTN)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelWeight();
					}
				});
	}

	/**
	 * Joins the two picker values with a dot; for example, 72 and 5 give "72.5". It is returned as
	 * a String, not a number.
	 */
	public void confirmWeight()
	{
		 weightInt = intPicker.getValue();
		 weightDecimal = decimalPicker.getValue();

		String weightValue = String.valueOf(weightInt)+"."+String.valueOf(weightDecimal);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("inputWeight",weightValue);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public void cancelWeight()
	{
		finish();
	}

	/**
	 * Whole part ranges from 35 to 170 and the decimal from 0 to 9. Integer.parseInt throws if
	 * either extra is missing or not numeric.
	 */
	public void setupPickers()
	{
		intPicker.setMinValue(35);
		intPicker.setMaxValue(170);
		int intValue = Integer.parseInt(lastWeightInt);
		intPicker.setValue(intValue);

		decimalPicker.setMinValue(0);
		decimalPicker.setMaxValue(9);
		int decValue = Integer.parseInt(lastWeightDecimal);
		decimalPicker.setValue(decValue);

	}

	public void findPickers()
	{
		intPicker = (NumberPicker) findViewById(R.id.dialogWeightPickerActivity_numberPicker_WeightInt);
		decimalPicker = (NumberPicker) findViewById(R.id.dialogWeightPickerActivity_numberPicker_WeightDecimal);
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
	 * Both extras must be read before setupPickers parses them, and findPickers must run before
	 * any picker is touched.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.DialogWeightPickerActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_weight_picker);

		//get values
		Bundle extras = getIntent().getExtras();
		lastWeightInt = extras.getString("lastWeightInt");
		lastWeightDecimal = extras.getString("lastWeightDecimal");

		findPickers();
		bindButtons();
		setupPickers();
		setupCalligraphy();

	}

	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.DialogWeightPickerActivity");
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.DialogWeightPickerActivity");
		super.onResume();

	}

}
