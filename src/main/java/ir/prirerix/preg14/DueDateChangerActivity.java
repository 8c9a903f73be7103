/*
 * Lets the user pick a new due date on a Persian calendar, either directly or derived from a
 * conception or last-period date, and then stores it on a remote backend and in local
 * SharedPreferences. The picker rows launch DialogDatePickerActivity with request codes 1 to 3.
 * onActivityResult feeds the picked Persian date into calculateDueDate, which converts it to
 * Gregorian, derives the due date with Joda-Time and passes it to showDueDate for checking and
 * display. Submitting runs a fixed chain of four Volley POSTs, and each response is parsed by an
 * AsyncTask whose onPostExecute starts the next step: server time, profile count, server time
 * again, then the due-date update. The steps share state through instance fields, and any failure
 * shows a tappable error bar whose retry restarts the chain from the point stored in retryMode.
 */
package ir.prirerix.preg14;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.Days;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;


public class DueDateChangerActivity extends AppCompatActivity {
	
	/**
	 * Every request in this class posts to this one endpoint; the operation code in the form body
	 * selects what the server does.
	 */
	final String apiUrl = "https://backend.example/mobile/inc/action.php"; 
	
	/**
	 * Prefix of every auth code: joined with a random number in postOperation and postTimeRequest,
	 * or with the server time in minutes in the two time tasks.
	 */
	final String secretKey = "SECRET_KEY_PLACEHOLDER"; // base of the auth code
	/**
	 * Sent by postOperation and postTimeRequest; SaveCycleTask and SaveDueDateTask both read hour
	 * and minute fields from its response.
	 */
	final String timeOperation = "1020";
	/**
	 * Operation sent with the final due-date update built in SaveDueDateTask.
	 */
	final String saveDueDateOperation = "6010";
	/**
	 * Operation sent by postUserInfo; its response is expected to carry CountOfChange.
	 */
	final String profileOperation = "4510";
	
	
	/**
	 * Where retryAfterError restarts the submit chain: 0 repeats the first time request and so the
	 * whole chain, 1 repeats the second time request and reuses the countOfChange already fetched.
	 */
	int retryMode = 0;
	
	/**
	 * Holds the dialog created by the last showProgress(true) so that showProgress(false) can
	 * dismiss it.
	 */
	ProgressDialog progressDialog;
	
	TextView firstDueDateTxt;
	TextView secondDueDateTxt;
	TextView thirdDueDateTxt;
	
	TextView actionBarTitleTxt;
	
	TextView sexDayTxt;
	TextView periodTxt;
	TextView newDueDateTxt;
	TextView dateChangerBtnTxt;
	
	
	View dateChangerButton;
	
	/**
	 * Saved Gregorian due date as strings from preferences; each is the literal string "null" when
	 * its key is absent, and Integer.parseInt is applied to them in updateDueDateText and
	 * openDirectPicker.
	 */
	String savedDueYear;
	String savedDueMonth;
	String savedDueDay;
	
	/**
	 * Day of pregnancy as a string: loaded from preferences, then overwritten by showDueDate as
	 * 281 minus the days remaining, and sent to the server with the update.
	 */
	String dayOfPregnancy;
	
	
	String phoneNum;
	String macCode;
	
	
	String phoneNumCount;
	
	
	/**
	 * Server clock as minutes since midnight, computed in the time tasks and appended to the auth
	 * and MAC strings.
	 */
	String timeInMinutes = "";
	String authCode;
	/**
	 * Value returned by the profile request and passed back unchanged in the due-date update.
	 */
	String countOfChange = "";
	
	
	String daysLeft;
	
	
	/**
	 * Which picker was opened last: sexDay, period or direct. calculateDueDate and showDueDate
	 * branch on it, so it must be set before a picker result arrives.
	 */
	String pickMode;
	
	String monthName;
	
	
	
	/**
	 * Persian year, month and day returned by the date picker; each is 0 when its extra is
	 * missing.
	 */
	int inputDay;
	int inputMonth;
	int inputYear;
	
	/**
	 * Gregorian due date as year/month/day without zero padding, built at submit time and sent as
	 * the update's date field.
	 */
	String dueDateText;
	
	
	/**
	 * Persian form of the new due date, written by showDueDate.
	 */
	int shownDay;
	int shownMonth;
	int shownYear;
	
	
	/**
	 * Joda-Time due date, set only by the sexDay and period branches of calculateDueDate.
	 */
	DateTime dueDateValue;
	
	/**
	 * Companion date derived in the sexDay branch: 14 days before the picked date, later shown in
	 * the period row.
	 */
	int sexDayDay;
	int sexDayMonth;
	int sexDayYear;
	
	/**
	 * Companion date derived in the period branch: 14 days after the picked date, later shown in
	 * the sexDay row.
	 */
	int periodDay;
	int periodMonth;
	int periodYear;
	
	
	/**
	 * Gregorian due date chosen on this screen; submitted to the server and written to preferences
	 * when the update succeeds.
	 */
	int newDueDay;
	int newDueMonth;
	int newDueYear;
	
	
	/**
	 * True only after showDueDate accepted a due date 1 to 280 days ahead; submitDueDate sends
	 * nothing otherwise.
	 */
	boolean dateValid = false;
	
	/**
	 * Set to true on every showErrorBar call, whether the bar is being shown or hidden.
	 */
	boolean errorShown = false;
	
	
	/**
	 * Set once the profile response has delivered CountOfChange.
	 */
	boolean countLoaded = false;
	
	
	
	/**
	 * The call order in onCreate matters: views must be found and preferences loaded before
	 * updateDueDateText reads both, and listeners are attached last. The AppStartTrace calls here
	 * and in onStart and onResume hand lifecycle timings to Firebase Performance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.DueDateChangerActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_due_date_changer);
		
		findViews();
		
		loadPreferences();
		
		updateDueDateText();
		
		initCalligraphy();
		
		setClickListeners();
	}
	
	
	@Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.DueDateChangerActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.DueDateChangerActivity");
        super.onStart();
    }
	
	
	
	/**
	 * Finishes the activity; called after a successful update has been saved locally.
	 */
	public void closeScreen() {
		finish();
	}
	
	
	
	/**
	 * Wires the three picker rows and the submit button; each picker opener sets pickMode before
	 * it launches the dialog.
	 */
	public void setClickListeners() {
		findViewById(R.id.dueDateChangerActivity_RelativeLayout_SexDay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSexDayPicker();
            }
        });
		
		findViewById(R.id.dueDateChangerActivity_RelativeLayout_Period).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPeriodPicker();
            }
        });
		
		findViewById(R.id.dueDateChangerActivity_RelativeLayout_NewDueDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDirectPicker();
            }
        });
		
		dateChangerButton = (View)findViewById(R.id.dueDateChangerActivity_RelativeLayout_DateChangerBTN);
		
		
		dateChangerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	submitDueDate();
            }
        });
		
	}
	
	
	
	/**
	 * Starts the save chain only when a date is shown and showDueDate marked it valid; the
	 * progress dialog stays up until a step fails or UpdateProfileTask finishes.
	 */
	public void submitDueDate() {
		if (newDueDateTxt.getText().length() > 0) {
				if(dateValid) {
					
					showProgress(true);
					
					// The date is fixed here from the Gregorian newDue fields: month 3 and day 7
					// end the string with "/3/7", with no zero padding.
					dueDateText = newDueYear + "/" + newDueMonth + "/" + newDueDay;
					
					// Step one of the chain: fetch the server time, which SaveCycleTask handles.
					postOperation(apiUrl, timeOperation);
				} else {
					showToast("لطفا تاریخ را به صورت صحیح وارد کنید");
				}
	    	} else {
	    		showToast("لطفا تاریخ را وارد کنید");
	    	}
	}
	
	
	
	/**
	 * Request code 3; the picker opens on the currently saved due date, converted from Gregorian
	 * to Persian because the picker returns Persian dates.
	 */
	public void openDirectPicker() {
		pickMode = "direct";
		
		Intent intent = new Intent(this, DialogDatePickerActivity.class);
		
		// Convert & show saved date In Persian
		int toPickYear = Integer.parseInt(savedDueYear);
		int toPickMonth = Integer.parseInt(savedDueMonth);
		int toPickDay = Integer.parseInt(savedDueDay);
		
		PersianDate converterDate = new PersianDate();
		converterDate.gregorianToPersian(toPickYear, toPickMonth, toPickDay);
		
		// These locals shadow the shown fields, so the fields keep their values.
		int shownYear = converterDate.getPersianYear();
		int shownMonth = converterDate.getPersianMonth();
		int shownDay = converterDate.getPersianDay();
		
		intent.putExtra("dateYear", shownYear);
		intent.putExtra("dateMonth", shownMonth);
		intent.putExtra("dateDay", shownDay);
		
	    startActivityForResult(intent, 3);
	}
	
	
	/**
	 * Request code 1; the picker opens on today's date converted to Persian.
	 */
	public void openSexDayPicker() {
		pickMode = "sexDay";
		
		Intent intent = new Intent(this, DialogDatePickerActivity.class);
    	
		
		// Convert current (Gregorian) Date to Persian
		Calendar calendar = Calendar.getInstance();
    	int toPickYear = calendar.get(Calendar.YEAR);
    	// Calendar.MONTH is zero-based, so 1 is added to get a month from 1 to 12.
    	int toPickMonth = calendar.get(Calendar.MONTH) + 1;
	    int toPickDay = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    
	    PersianDate converterDate = new PersianDate();
	    converterDate.gregorianToPersian(toPickYear, toPickMonth, toPickDay);
	    
	    int shownYear = converterDate.getPersianYear();
	    int shownMonth = converterDate.getPersianMonth();
	    int shownDay = converterDate.getPersianDay();
	    
	    intent.putExtra("dateYear", shownYear);
	    intent.putExtra("dateMonth", shownMonth);
	    intent.putExtra("dateDay", shownDay);
	    
	    startActivityForResult(intent, 1);
	}
	
	
	/**
	 * Request code 2; otherwise the same as openSexDayPicker apart from the mode.
	 */
	public void openPeriodPicker() {
		pickMode = "period";
		
		Intent intent = new Intent(this, DialogDatePickerActivity.class);
    	
		
		// Convert current (Gregorian) Date to Persian
		Calendar calendar = Calendar.getInstance();
    	int toPickYear = calendar.get(Calendar.YEAR);
    	int toPickMonth = calendar.get(Calendar.MONTH) + 1;
	    int toPickDay = calendar.get(Calendar.DAY_OF_MONTH);
	    
	    
	    PersianDate converterDate = new PersianDate();
	    converterDate.gregorianToPersian(toPickYear, toPickMonth, toPickDay);
	    
	    int shownYear = converterDate.getPersianYear();
	    int shownMonth = converterDate.getPersianMonth();
	    int shownDay = converterDate.getPersianDay();
	    
	    intent.putExtra("dateYear", shownYear);
	    intent.putExtra("dateMonth", shownMonth);
	    intent.putExtra("dateDay", shownDay);
	    
	    startActivityForResult(intent, 2);
	}
	
	
	
	/**
	 * Takes a Persian date from the picker, converts it to Gregorian and derives the due date
	 * according to pickMode; a mode that matches none of the three does nothing.
	 */
	public void calculateDueDate(int y, int m, int d) {
		
    	PersianDate sourceDate = new PersianDate();
    	sourceDate.persianToGregorian(y, m, d);
    	
    	int gregorianY = sourceDate.getGregorianYear();
    	int gregorianM = sourceDate.getGregorianMonth();
    	int gregorianD = sourceDate.getGregorianDay();
    	
    	if(pickMode.equals("sexDay")) {
    		// Conception branch: due date = picked + 267 days, companion date = picked − 14. For
    		// example, a date picked 100 days ago gives a due date 167 days ahead.
    		DateTime pickedDate = new DateTime(gregorianY,gregorianM,gregorianD,0,0,0,0);
    		
    		DateTime shiftedDate = pickedDate.minusDays(14);
    		sexDayYear = shiftedDate.getYear();
    		sexDayMonth = shiftedDate.getMonthOfYear();
    		sexDayDay = shiftedDate.getDayOfMonth();
    		
    		
    		dueDateValue = pickedDate.plusDays(267);
			newDueYear = dueDateValue.getYear();
			newDueMonth = dueDateValue.getMonthOfYear();
			newDueDay = dueDateValue.getDayOfMonth();
			
			showDueDate(newDueYear, newDueMonth, newDueDay);
			
    	} else if(pickMode.equals("period")) {
    		// Period branch: due date = picked + 281 days, companion date = picked + 14. For
    		// example, a period 10 days ago gives a due date 271 days ahead, which showDueDate
    		// accepts.
    		DateTime pickedDate = new DateTime(gregorianY,gregorianM,gregorianD,0,0,0,0);
    		
    		DateTime shiftedDate = pickedDate.plusDays(14);
    		periodYear = shiftedDate.getYear();
    		periodMonth = shiftedDate.getMonthOfYear();
    		periodDay = shiftedDate.getDayOfMonth();
    		
    		
    		dueDateValue = pickedDate.plusDays(281);
			newDueYear = dueDateValue.getYear();
			newDueMonth = dueDateValue.getMonthOfYear();
			newDueDay = dueDateValue.getDayOfMonth();
			
			showDueDate(newDueYear, newDueMonth, newDueDay);
			
    	} else if(pickMode.equals("direct")) {
    		
			// Direct branch: the converted date is the due date itself, and no companion date is
			// derived.
			newDueYear = gregorianY;
			newDueMonth = gregorianM;
			newDueDay = gregorianD;
    		
    		showDueDate(newDueYear, newDueMonth, newDueDay);
    	}
    	
	}
	
	
	/**
	 * Checks the Gregorian due date against today, then renders it and the companion date in
	 * Persian on the form.
	 */
	public void showDueDate(int y, int m, int d) {
		
		// Show due date
		
				Calendar calendar = Calendar.getInstance();
				
				int nowYear = calendar.get(Calendar.YEAR);
				int nowMonth = calendar.get(Calendar.MONTH) + 1;
				int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
				
				
				// Both ends are built at midnight so daysBetween counts whole calendar days.
				DateTime due = new DateTime(y,m,d,0,0,0,0);
				
				
				int daysRemainInt = Days.daysBetween(new DateTime(nowYear,nowMonth,nowDay,0,0,0,0), due).getDays();
				
				// Accepts 1 to 280 days ahead. For example, 100 days remaining gives
				// dayOfPregnancy 281 − 100 = 181; 0 (today) or 281 is rejected and clears all
				// three date rows.
				if(daysRemainInt <= 280 && daysRemainInt > 0) {
					
					dateValid = true;
					
					daysLeft = "" + daysRemainInt;
					
					dayOfPregnancy = "" + (281 - daysRemainInt);
					
				} else {
					dateValid = false;
					newDueDateTxt.setText(null);
					periodTxt.setText(null);
					sexDayTxt.setText(null);
					
					showToast("لطفا تاریخ را به صورت صحیح وارد کنید");
				}
		
		
		
		// One converter is reused for three dates, so each group of getPersian reads must come
		// straight after its own gregorianToPersian call.
		PersianDate converter = new PersianDate();
		converter.gregorianToPersian(y, m, d);
		
		shownYear = converter.getPersianYear();
		shownMonth = converter.getPersianMonth();
		shownDay = converter.getPersianDay();
		
		// The period and sexDay fields hold whatever the last sexDay or period pick left, or 0 if
		// none has run; only one of the two is displayed below.
		converter.gregorianToPersian(periodYear, periodMonth, periodDay);
		
		int periodYear2 = converter.getPersianYear();
		int periodMonth2 = converter.getPersianMonth();
		int periodDay2 = converter.getPersianDay();
		
		
		
		converter.gregorianToPersian(sexDayYear, sexDayMonth, sexDayDay);
		
		int sexDayYear2 = converter.getPersianYear();
		int sexDayMonth2 = converter.getPersianMonth();
		int sexDayDay2 = converter.getPersianDay();
		
		
		
		newDueDateTxt.setText(shownYear + "/" + shownMonth + "/" + shownDay);
		
		
		// The companion date goes to the opposite row: a conception pick fills the period row and
		// a period pick fills the conception row; direct picks leave both rows untouched.
		if(pickMode.equals("sexDay")) {
			periodTxt.setText(sexDayYear2 + "/" + sexDayMonth2 + "/" + sexDayDay2);
		} else if(pickMode.equals("period")) {
			sexDayTxt.setText(periodYear2 + "/" + periodMonth2 + "/" + periodDay2);
		}
		
		
		
	}
	
	
	
	/**
	 * Dispatches on the request code given by the opener. Each branch first echoes the raw Persian
	 * pick into its row, then calculateDueDate may replace or clear it. A cancelled picker (a
	 * result other than OK) changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestID, int resultID, Intent intent) {
	   super.onActivityResult(requestID, resultID, intent);
	   // Check which request we're responding to
	   if (requestID == 1) {
	      // Make sure the request was successful
	      if (resultID == RESULT_OK) {
	    	// Perform the operation based on the data received from the Activity

			  inputDay = intent.getIntExtra("inputDay", 0);
			  inputMonth = intent.getIntExtra("inputMonth", 0);
			  inputYear = intent.getIntExtra("inputYear", 0);

			  sexDayTxt.setText(inputYear + "/" + inputMonth + "/" + inputDay);

			  calculateDueDate(inputYear, inputMonth, inputDay);

	      }
	   }
	   
	   if (requestID == 2) {
	      // Make sure the request was successful
	      if (resultID == RESULT_OK) {
	    	// Perform the operation based on the data received from the Activity

			  inputDay = intent.getIntExtra("inputDay", 0);
			  inputMonth = intent.getIntExtra("inputMonth", 0);
			  inputYear = intent.getIntExtra("inputYear", 0);

			  periodTxt.setText(inputYear + "/" + inputMonth + "/" + inputDay);

			  calculateDueDate(inputYear, inputMonth, inputDay);

	      }
	   }
	   
	   
	   
	   if (requestID == 3) {
	      // Make sure the request was successful
	      if (resultID == RESULT_OK) {
	    	// Perform the operation based on the data received from the Activity

			  inputDay = intent.getIntExtra("inputDay", 0);
			  inputMonth = intent.getIntExtra("inputMonth", 0);
			  inputYear = intent.getIntExtra("inputYear", 0);

			  newDueDateTxt.setText(inputYear + "/" + inputMonth + "/" + inputDay);

			  calculateDueDate(inputYear, inputMonth, inputDay);

	      }
	   }
	   
	   
	}
	
	
	/**
	 * true shows a new indeterminate dialog; false dismisses the dialog from the last true call,
	 * so a true call must come first.
	 */
	public void showProgress(boolean state) {
		if(state == true) {
			progressDialog = ProgressDialog.show(this, getResources().getString(R.string.ProgressDialog_Title),
		            getResources().getString(R.string.ProgressDialog_Disc), true);
		} else {
			if(state == false) {
				progressDialog.dismiss();
			}
		}
	}
	
	
	/**
	 * Shows the saved due date as Persian day, month name and year, plus the days left counted
	 * from the stored day of pregnancy.
	 */
	public void updateDueDateText() { // show Saved Due Date
		
		
		
		int toPickYear = Integer.parseInt(savedDueYear);
		int toPickMonth = Integer.parseInt(savedDueMonth);
		int toPickDay = Integer.parseInt(savedDueDay);
		
		
		
		PersianDate converterDate = new PersianDate();
		converterDate.gregorianToPersian(toPickYear, toPickMonth, toPickDay);
		
		int shownYear = converterDate.getPersianYear();
		int shownMonth = converterDate.getPersianMonth();
		int shownDay = converterDate.getPersianDay();
		
		
		
		
		// Maps Persian months 1 to 12 to their names; any other value leaves monthName as it was,
		// which is null before the first match.
		if(shownMonth == 1) monthName = "فروردین";
		else if(shownMonth == 2) monthName = "اردیبهشت";
		else if(shownMonth == 3) monthName = "خرداد";
		else if(shownMonth == 4) monthName = "تیر";
		else if(shownMonth == 5) monthName = "مرداد";
		else if(shownMonth == 6) monthName = "شهریور";
		else if(shownMonth == 7) monthName = "مهر";
		else if(shownMonth == 8) monthName = "آبان";
		else if(shownMonth == 9) monthName = "آذر";
		else if(shownMonth == 10) monthName = "دی";
		else if(shownMonth == 11) monthName = "بهمن";
		else if(shownMonth == 12) monthName = "اسفند";
		
		
		
		secondDueDateTxt.setText(shownDay + monthName + shownYear);
		
		
		// Days left = 280 − dayOfPregnancy; a stored 181 shows 99.
		daysLeft = "" + (280 - Integer.parseInt(dayOfPregnancy));
		thirdDueDateTxt.setText(daysLeft + "روز مانده");
	}
	
	
	
	/**
	 * Reads the identity values and the saved due date; every missing key becomes the string
	 * "null", not a Java null.
	 */
	public void loadPreferences() {
		final SharedPreferences sharedPreferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
		
		phoneNum = sharedPreferences.getString("phoneNum", "null");
		
		macCode = sharedPreferences.getString("macCode", "null");
		
		phoneNumCount = sharedPreferences.getString("phoneNumCount", "null");
		
		savedDueYear = sharedPreferences.getString("dueDateYear", "null");
		savedDueMonth = sharedPreferences.getString("dueDateMonth", "null");
		savedDueDay = sharedPreferences.getString("dueDateDay", "null");
		
		dayOfPregnancy = sharedPreferences.getString("dayOfPregnancy", "null");
		
	}
	
	
	
	
	/**
	 * Writes one string synchronously with commit(), so the value is stored before the caller
	 * continues, for example before closeScreen.
	 */
	public void saveSetting(String key, String data) {
		
		SharedPreferences dSharedPreferences;
		SharedPreferences.Editor dEditor;
		dSharedPreferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
		dEditor = dSharedPreferences.edit();
		dEditor.putString(key, data);
		dEditor.commit();
		
		
    }
	
	
	/**
	 * Posts the toast to the UI thread, so this method may be called from any thread.
	 */
	public void showToast(String text) {
		
		runOnUiThread(new Runnable() {
	        
	    @Override
	    public void run() {
	        Toast.makeText(DueDateChangerActivity.this.getApplicationContext(), text, Toast.LENGTH_LONG).show();
	    }
		});	
	}
	
	
	
	
	/**
	 * Step one, and retry mode 0: POSTs the time operation with a randomised auth code and passes
	 * the response to SaveCycleTask.
	 */
	public void postOperation(String url, final String operation) {
		
		// Each request gets a fresh queue; the finished listener stops that queue once its single
		// request completes.
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, // POST
        
		    new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	
		        	try {
		        		
		        		// Parsing moves to a background thread; AsyncTask runs onPostExecute back
		        		// on the UI thread.
		        		new SaveCycleTask().execute(new String[]{response});
		        		
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    },
		    
		    new Response.ErrorListener() {
		        
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	// A network failure here restarts the whole chain on retry.
		        	showErrorBar(true, 0);
		        	retryMode = 0;
					showProgress(false);
		        }
		    }) {
		        
		        @Override
		        protected Map<String, String> getParams() {
		          // Posting parameters to server
		          Map<String, String> params = new HashMap<String, String>();
		          
		          
		        	  //-------- [ auth code ] --------
			          final Random rand = new Random();
			     	  final int min = 55;
			     	  final int max = 1699;
			     	  // nextInt(1645) + 55 yields 55 to 1699 inclusive, for example 100, which is
			     	  // appended to secretKey before Base64 encoding.
			     	  int randomNum = rand.nextInt((max - min) + 1) + min;
			     	  String encryptedKey = "" + ("" + secretKey + randomNum);
			          String authCode = Base64.encodeToString(encryptedKey.getBytes(), Base64.DEFAULT);
		        	  
			          params.put("authcode", authCode);
			          params.put("operation", operation);
		          
		          return params;
		        }
		};
		
		// 2.5 s timeout, zero retries, backoff multiplier 1.0: a single timeout goes straight to
		// the error listener.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
		
		queue.add(stringRequest);
	}
	
	
	/**
	 * Step three, and retry mode 1: the same request as postOperation, but the response goes to
	 * SaveDueDateTask.
	 */
	public void postTimeRequest(String url, final String operation) {
		
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, // POST
        
		    new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	
		        	try {
		        		
		        		new SaveDueDateTask().execute(new String[]{response});
		        		
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    },
		    
		    new Response.ErrorListener() {
		        
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	showErrorBar(true, 0);
		        	// A failure here retries only from this step, since countOfChange is already
		        	// set.
		        	retryMode = 1;
					showProgress(false);
		        }
		    }) {
		        
		        @Override
		        protected Map<String, String> getParams() {
		          // Posting parameters to server
		          Map<String, String> params = new HashMap<String, String>();
		          
		          
		        	  //-------- [ auth code ] --------
			          final Random rand = new Random();
			     	  final int min = 55;
			     	  final int max = 1699;
			     	  int randomNum = rand.nextInt((max - min) + 1) + min;
			     	  String encryptedKey = "" + ("" + secretKey + randomNum);
			          String authCode = Base64.encodeToString(encryptedKey.getBytes(), Base64.DEFAULT);
		        	  
			          params.put("authcode", authCode);
			          params.put("operation", operation);
		          
		          return params;
		        }
		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
		
		queue.add(stringRequest);
	}
	
	
	
	/**
	 * Step two: sends the phone number, the operation and the Base64-encoded auth and MAC strings;
	 * the response goes to CountChangeTask.
	 */
	public void postUserInfo(String url, final String acPhoneNumber, final String authCodeKey, final String macCodeact, final String operation) {
		
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, // POST
        
		    new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	
		        	try {
		        		
		        		new CountChangeTask().execute(new String[]{response});
		        		
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    },
		    
		    new Response.ErrorListener() {
		        
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	showErrorBar(true, 0);
		        	// Retry mode 0 starts again from a fresh time fetch, because the auth strings
		        	// embed the server minute.
		        	retryMode = 0;
					showProgress(false);
		        }
		    }) {
		        
		        @Override
		        protected Map<String, String> getParams() {
		          // Posting parameters to server
		          Map<String, String> params = new HashMap<String, String>();
		          
		          // Encode
			          byte[] authData = authCodeKey.getBytes();
			          // getBytes uses the platform default charset, which is UTF-8 on Android.
			          byte[] macData = macCodeact.getBytes();
			          
			          final String encryptedAuthCode = Base64.encodeToString(authData,Base64.DEFAULT);
			          final String encryptedMacCode = Base64.encodeToString(macData,Base64.DEFAULT);
		        	  
			          params.put("authcode", encryptedAuthCode);
			          params.put("phonenumber", acPhoneNumber);
			          params.put("operation", operation);
			          params.put("maccode", encryptedMacCode);
		          
		          return params;
		        }
		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
		
		queue.add(stringRequest);
	}
	
	
	/**
	 * Step four: the same fields as postUserInfo plus the due date, day of pregnancy and change
	 * count; the response goes to UpdateProfileTask.
	 */
	public void postDueDateUpdate(String url, final String acPhoneNumber, final String authCodeKey, final String macCodeact, final String dueDate, final String currentDay, final String saveDay, final String operation) {
		
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.addRequestFinishedListener(request -> queue.stop());
		
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, // POST
        
		    new Response.Listener<String>() {
		        @Override
		        public void onResponse(String response) {
		        	
		        	try {
		        		
		        		new UpdateProfileTask().execute(new String[]{response});
		        		
		        	} catch (Exception e) {
		        		e.printStackTrace();
		        	}
		        }
		    },
		    
		    new Response.ErrorListener() {
		        
		        @Override
		        public void onErrorResponse(VolleyError error) {
		        	showErrorBar(true, 0);
		        	// Retry mode 1 fetches a new server time first, so the auth strings are
		        	// rebuilt before this request is sent again.
		        	retryMode = 1;
					showProgress(false);
		        }
		    }) {
		        
		        @Override
		        protected Map<String, String> getParams() {
		          // Posting parameters to server
		          Map<String, String> params = new HashMap<String, String>();
		          
		          // Encode
			          byte[] authData = authCodeKey.getBytes();
			          byte[] macData = macCodeact.getBytes();
			          
			          final String encryptedAuthCode = Base64.encodeToString(authData,Base64.DEFAULT);
			          final String encryptedMacCode = Base64.encodeToString(macData,Base64.DEFAULT);
		        	  
			          params.put("authcode", encryptedAuthCode);
			          params.put("phonenumber", acPhoneNumber);
			          params.put("operation", operation);
			          params.put("maccode", encryptedMacCode);
			          
			          // dueDate is dueDateText, currentDay is dayOfPregnancy and saveDay is
			          // countOfChange, as passed by SaveDueDateTask.
			          params.put("ZaiemanDate", dueDate);
			          params.put("BardariRooz", currentDay);
			          params.put("CountOfChange", saveDay);
		          
		          return params;
		        }
		};
		
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
		
		queue.add(stringRequest);
	}
	
	
    
    // Update User Info
    
    	private class UpdateProfileTask extends AsyncTask {
    		
    		/**
    		 * Parses the update response off the UI thread, and on success stores the new due date
    		 * and closes the screen. Parse errors are logged and leave the map without
    		 * updateprofile, which onPostExecute treats as a failure.
    		 */
    		HashMap<String, Object>  hsProfileSync = new HashMap <String, Object>();
    		
	         protected HashMap fetchJson(String... response) {
	              
	              try {
	                   ReportParser parser = new ReportParser();
	                   hsProfileSync.putAll(parser.parseUpdateProfile(response[0]));
	                   
	              } catch (Exception e) {
	                   Log.i("appMessage", "error in JSONParserTask->" + e.toString());
	              }
	              return hsProfileSync;
	         }
	         
	         @Override
	         protected Object doInBackground(Object[] params) {
	              // The Object[] from execute is cast back to String[]; execute is always given a
	              // one-element array holding the response.
	              return fetchJson((String[]) params);
	         }
	         
	         @Override
	         protected void onPostExecute(Object result) {
	              
	              HashMap<String,String> resultMap = (HashMap<String,String>)result;
	              // A missing key counts as a failed request and retries from mode 1.
	              if (!resultMap.containsKey("updateprofile")) { showErrorBar(true, 0); retryMode = 1; showProgress(false); return; }
	              
	              
	              showProgress(false);
	    		  
	    		  showErrorBar(false, 0);
	              
	              String updateProfileOperation = resultMap.get("updateprofile").toString();
	              
	              // "1" means the server accepted the change; any other value shows the
	              // no-permission message and keeps the screen open.
	              if (updateProfileOperation.equals("1")) {
	            	  
	            	  // Stores dayOfPregnancy as 1000 and lastJSONGotDateYear as "null" together
	            	  // with the new Gregorian due date, before the activity finishes.
	            	  saveSetting("dayOfPregnancy", "1000");
	            	  saveSetting("lastJSONGotDateYear", "null");
	            	  
	            	  saveSetting("dueDateYear", "" + newDueYear);
	            	  saveSetting("dueDateMonth", "" + newDueMonth);
	            	  saveSetting("dueDateDay", "" + newDueDay);
	            	  
	            	  closeScreen();
	            	  
	              } else {
	            	  
	            	  showToast(getResources().getString(R.string.NoPermissionDisc));
	              }
	              
	         }
	         
	    }
    	
   
   
    
    // Count Changes
    
    	private class CountChangeTask extends AsyncTask {
   		
   		/**
   		 * Parses the profile response and, when it carries CountOfChange, starts step three.
   		 */
   		HashMap<String, Object>  hsPregCode = new HashMap <String, Object>();
   		
	         protected HashMap fetchJson(String... response) {
	              
	              try {
	                   ReportParser parser = new ReportParser();
	                   hsPregCode.putAll(parser.parseProfileReport(response[0]));
	                   
	              } catch (Exception e) {
	                   Log.i("appMessage", "error in JSONParserTask->" + e.toString());
	              }
	              return hsPregCode;
	         }
	         
	         @Override
	         protected Object doInBackground(Object[] params) {
	              return fetchJson((String[]) params);
	         }
	         
	         @Override
	         protected void onPostExecute(Object result) {
	              
	              HashMap<String,String> resultMap = (HashMap<String,String>)result;
	              if (!resultMap.containsKey("CountOfChange")) { showErrorBar(true, 0); retryMode = 0; showProgress(false); return; }
	              
	              countOfChange = resultMap.get("CountOfChange").toString();
	              
	              countLoaded = true;
	              
	              // Reached only once countOfChange is set, which is what lets retry mode 1 skip
	              // the profile step.
	              postTimeRequest(apiUrl, timeOperation);
	              
	         }
	         
	    }
    	
   
    
    // Save Due Date (2)
    
    	private class SaveDueDateTask extends AsyncTask {
   		
   		/**
   		 * Parses the second time response and sends the due-date update with auth strings built
   		 * from that time.
   		 */
   		HashMap<String, Object>  hsGetTime = new HashMap <String, Object>();
   		
	         protected HashMap fetchJson(String... response) {
	              
	              try {
	                   ReportParser parser = new ReportParser();
	                   hsGetTime.putAll(parser.parseTimeInfo(response[0]));
	                   
	              } catch (Exception e) {
	                   Log.i("appMessage", "error in JSONParserTask->" + e.toString());
	              }
	              return hsGetTime;
	         }
	         
	         @Override
	         protected Object doInBackground(Object[] params) {
	              return fetchJson((String[]) params);
	         }
	         
	         @Override
	         protected void onPostExecute(Object result) {
	              
	              HashMap<String,String> resultMap = (HashMap<String,String>)result;
	              // Only an empty map counts as a failure here; a non-empty result must then
	              // contain hour and minute.
	              if (resultMap.isEmpty()) { showErrorBar(true, 0); retryMode = 1; showProgress(false); return; }
	              
	              String serverHour = resultMap.get("hour").toString();
	              String serverMinute = resultMap.get("minute").toString();
	              
	              
	              int serverH = Integer.parseInt(serverHour);
	              int serverM = Integer.parseInt(serverMinute);
	              
	              // Minutes since midnight: hour 14 and minute 5 give 845.
	              timeInMinutes = "" + ((serverH * 60) + serverM);
	              
	              
	              // authCode becomes secretKey followed by the minute count; macCodeGo is the
	              // saved macCode, then a fixed salt, then the same count. Both are Base64-encoded
	              // inside the POST.
	              authCode = "" + ("" + secretKey + timeInMinutes);
	              String macCodeGo = macCode + "" + ("" + "MAC_SALT_PLACEHOLDER" + timeInMinutes);
	              
	              
	              
	              postDueDateUpdate(apiUrl, phoneNum, authCode, macCodeGo, dueDateText, dayOfPregnancy, countOfChange, saveDueDateOperation);
	              
	         }
	         
	    }
    	
   
    
    // Save Cycle (First)
    
    	private class SaveCycleTask extends AsyncTask {
   		
   		/**
   		 * Parses the step-one response the same way SaveDueDateTask does, but continues with the
   		 * profile request instead.
   		 */
   		HashMap<String, Object>  hsGetTime = new HashMap <String, Object>();
   		
	         protected HashMap fetchJson(String... response) {
	              
	              try {
	                   ReportParser parser = new ReportParser();
	                   hsGetTime.putAll(parser.parseTimeInfo(response[0]));
	                   
	              } catch (Exception e) {
	                   Log.i("appMessage", "error in JSONParserTask->" + e.toString());
	              }
	              return hsGetTime;
	         }
	         
	         @Override
	         protected Object doInBackground(Object[] params) {
	              return fetchJson((String[]) params);
	         }
	         
	         @Override
	         protected void onPostExecute(Object result) {
	              
	              HashMap<String,String> resultMap = (HashMap<String,String>)result;
	              // An empty result retries the whole chain.
	              if (resultMap.isEmpty()) { showErrorBar(true, 0); retryMode = 0; showProgress(false); return; }
	              
	              String serverHour = resultMap.get("hour").toString();
	              String serverMinute = resultMap.get("minute").toString();
	              
	              
	              int serverH = Integer.parseInt(serverHour);
	              int serverM = Integer.parseInt(serverMinute);
	              
	              timeInMinutes = "" + ((serverH * 60) + serverM);
	              
	              
	              authCode = "" + ("" + secretKey + timeInMinutes);
	              String macCodeGo = macCode + "" + ("" + "MAC_SALT_PLACEHOLDER" + timeInMinutes);
	              
	              
	              // Step two, with auth strings tied to the server minute just read.
	              postUserInfo(apiUrl, phoneNum, authCode, macCodeGo, profileOperation);
	              
	         }
	         
	    }
    	
    	
    	
    	
	/**
	 * Wraps the base context with Calligraphy so that inflated text views pick up the font set in
	 * initCalligraphy.
	 */
	@Override
	 protected void attachBaseContext(Context newBase){
     	super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	 }
    
    
	
	
	/**
	 * Click handler of the error bar: switches the bar to the mode 1 text and sends again the step
	 * recorded in retryMode.
	 */
	public void retryAfterError() {
		
		RelativeLayout errorRelLay = (RelativeLayout) findViewById(R.id.dueDateChangerActivity_RelativeLayout_onError);
		// The click handler is removed first; showErrorBar(true, 1) below attaches a new one.
		errorRelLay.setOnClickListener(null);
		
    	showErrorBar(true, 1);
    	
    	if(retryMode == 0) {
    		postOperation(apiUrl, timeOperation);
    	} else if(retryMode == 1) {
    		postTimeRequest(apiUrl, timeOperation);
    	}
    	
    }
	
	
	
    
	/**
	 * state true expands the bar to 30 dp and attaches retryAfterError as its click handler; state
	 * false collapses it to zero height and removes the handler. mode picks the text and colour: 0
	 * and 1 use the error colour, 2 the OK colour.
	 */
	public void showErrorBar(boolean state, int mode) {
		
		errorShown = true;
		
		RelativeLayout errorRelLay = (RelativeLayout) findViewById(R.id.dueDateChangerActivity_RelativeLayout_onError);
		TextView errorTxt = (TextView) findViewById(R.id.dueDateChangerActivity_TXTView_onError);
		
		
		
		ViewGroup.LayoutParams orglp = errorRelLay.getLayoutParams();
		
		if(state == true) {
			
			float dp = 30;
			// Converts dp to pixels: at a density of 2.0, 30 dp becomes 60 px.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
			int errorHeight = Math.round(px);
			
			orglp.height = errorHeight;
			errorRelLay.setLayoutParams(orglp);
			
			if(mode == 0) {
				
				errorTxt.setText(R.string.ErrorBar_State0);
				errorRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
				
			} else if(mode == 1) {
				
				errorTxt.setText(R.string.ErrorBar_State1);
				errorRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
				
			} else if(mode == 2) {
				
				errorTxt.setText(R.string.ErrorBar_State2);
				errorRelLay.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
				
			}
			
			errorRelLay.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	retryAfterError();
	            }
	        });
			
			
		} else if(state == false) {
			orglp.height = 0;
			errorRelLay.setLayoutParams(orglp);
			
			errorRelLay.setOnClickListener(null);
		}
	}
	
	
	
	
	
	/**
	 * Installs a process-wide Calligraphy default font and maps AppCompatTextView to the standard
	 * text view style.
	 */
	public void initCalligraphy() {
		
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
	    .setDefaultFontPath("fonts/helta.ttf")
	    .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
	    .setFontAttrId(R.attr.fontPath)
	    .build()
	  );
		
	}
	
	
	
	
	/**
	 * Caches the views used by the date display; must run after setContentView and before
	 * updateDueDateText.
	 */
	public void findViews() {
		firstDueDateTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_ShowDueDateTXT1);
		secondDueDateTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_ShowDueDateTXT2);
		thirdDueDateTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_ShowDueDateTXT3);
		
		
		actionBarTitleTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_ActionBarTitle);
		
		
		sexDayTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_SexDay);
		periodTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_Period);
		newDueDateTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_NewDueDate);
		dateChangerBtnTxt = (TextView)findViewById(R.id.dueDateChangerActivity_TXTView_DateChangerBTN);
		
	}
    
}
