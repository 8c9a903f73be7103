/*
 * Runs the main "today" screen of a pregnancy tracker: it shows cached daily content, works out
 * the current pregnancy day from the stored due date and the server's clock, and keeps the content
 * and images in step with the server. A connectivity broadcast starts a chain of calls.
 * requestServerInfo posts for the server time, ServerTimeTask parses it, and applyServerTime
 * passes it to updatePregnancyProgress. That method deletes stale images, calls
 * downloadMissingImages, then calls fetchServerData, whose ActionSendTask and sendAction lead to
 * postSyncRequest, ContentSyncTask, applyContent and finally applyServerResponse. All state lives
 * in one SharedPreferences file, read by loadPreferences and written by savePreference, in which
 * the literal string "null" marks an unset value. Each image slot also keeps a "PicDownloaded"
 * flag, where "1" means its file under the cache directory is ready.
 */
package ir.prirerix.preg14;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import layout.Drawer;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Interval;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Most String fields mirror a preference key and hold the literal "null" until one is stored, so
 * checks in this class compare against that string rather than against a Java null.
 */
public class MainActivity extends AppCompatActivity {

    //////////////////URLs//////////////////
    final String pregnancyImageUrl = "http://content.example/1httpsd/pregnancy-week-by-week/pregnancy-week-by-week-";
    final String fruitImageUrl = "http://content.example/1httpsd/fruit-week-by-week/wk-";
    final String healthImageUrl = "http://content.example/1httpsd/health/health-";
    final String growth2DImageUrl = "http://content.example/1httpsd/2d-week-by-week/2d-";
    final String growth3DImageUrl = "http://content.example/1httpsd/3d-week-by-week/3d-";
    final String prayImageUrl = "http://content.example/1httpsd/pray/pray-";
    final String foodImageUrl = "http://content.example/1httpsd/food/Food-";
    final String hadithImageUrl = "http://content.example/1httpsd/hadith/hadith-";
    /**
     * Only the fixed name "1.jpg" is ever appended to this base, both in downloadMissingImages and
     * through the "Num" extra in openQa.
     */
    final String qaImageUrl = "http://content.example/1httpsd/qa/";
    //////////////////Strings//////////////
    String growthWeek;
    String foodDay, foodMainText;
    String healthDay, healthMainText;
    String blogUrl;
    String blogImageUrl;
    String prayArabicText, prayPersianText;
    String hadithArabicText, hadithPersianText, hadithSource;
    String growthMainText;
    String blogImage, blogTitle, blogDisc;
    String codeSalt;
    String phoneNumber, macCode;
    String foodImageDir;
    String dueDateYear, dueDateMonth, dueDateDay;
    String dayOfPregnancy;
    String welcomeLine1, welcomeLine2;
    String lastJsonYear, lastJsonMonth, lastJsonDay, lastJsonHour, lastJsonMinute;
    String prayDisc, hadithDisc, growthDisc, foodDisc, healthDisc, sportDisc;
    String sportUrl;
    String questionsDisc, questionsAnswer;
    String qaImageDir;
    String qaDownloaded;
    String nickName;
    //////////////////Int JSON//////////////
    int pregnancyDay;
    int lastSyncYear, lastSyncMonth, lastSyncDay, lastSyncHour, lastSyncMinute;
    //////////////////imageViews///////////
    SimpleDraweeView blogImageView;
    SimpleDraweeView fruitImageView;
    SimpleDraweeView adsBannerImageView;
    SimpleDraweeView todayProfileImageView;
    SimpleDraweeView questionsImageView;
    ImageView settingButton;
    ImageView todayProfilePicture;
    ImageView drawerProfilePicture;
    //////////////////textViews///////////
    TextView actionBarTitleView;
    TextView fruitTitleView;
    TextView fruitLengthView;
    TextView fruitWeightView;
    String fruitName;
    String fruitLength;
    String fruitWeight;
    //////////////////ImageLinks///////////
    String mainBGImageDir;
    String prayImageDir;
    String hadithImageDir;
    String growth2DImageDir;
    String growth3DImageDir;
    String blogImageDir;
    String adsBannerImageDir;
    String profilePicImageDir;
    String healthImageDir;
    String fruitImageDir;
    /**
     * The "...Downloaded" fields copy the "<name>PicDownloaded" preferences: downloadMissingImages
     * re-downloads any slot whose value is not exactly "1", so "0" and "null" both count as
     * missing.
     */
    String mainBGDownloaded;
    String adsBannerDownloaded;
    String blogDownloaded;
    String fruitDownloaded;
    String healthDownloaded;
    String growth2DDownloaded;
    String growth3DDownloaded;
    String prayDownloaded;
    String foodDownloaded;
    String hadithDownloaded;
    String profilePicDownloaded;
    String adsImageUrl;
    String jsonDay;
    /**
     * Minutes since midnight from the last time response, set by sendAction; for 14:30 it holds
     * "870".
     */
    String minutesOfDay = "";
    /**
     * Operation code posted by sendAction through postSyncRequest for the content request, while
     * syncOperationDefault goes with the time requests sent by fetchServerData and
     * requestServerInfo.
     */
    String operationCodeDefault = "2000";
    String syncOperationDefault = "1020";
    ///////////textViews//////////////
    TextView contactUsView;
    TextView resetView;
    TextView testView;
    //////////////others//////////////////
    TextView welcomeView1, welcomeView2;
    TextView errorBarTextView;
    TextView questionsTitleView1, questionsTitleView2;
    TextView questionsDiscView;
    BroadcastReceiver networkReceiver;
    /**
     * Set by updatePregnancyProgress when the stored sync time is missing or at least 300 minutes
     * old, and read later in the same call to decide whether to clear the daily images and fetch
     * again.
     */
    boolean mustRefresh = false;
    /**
     * Checked after a successful sync to flash the green state of the error bar and hide it one
     * second later.
     */
    boolean errorBarVisible = false;
    boolean downloadFlag = false;
    /**
     * Guards the mutual calls between downloadMissingImages and verifyImageFiles so the file check
     * runs once per activity instance.
     */
    boolean filesChecked = false;
    KenBurnsView mainBGView;
    //////////////////FirebaseAnalytics////////
    private FirebaseAnalytics analytics;

    /////////////////progressBar//////////////
    TextView progressWeekView;
    TextView progressWeekFromView;
    TextView progressDayView;
    TextView progressDayFromView;

    //////////////////blogTextViews//////////
    TextView blogTitleView;
    TextView blogDiscView;

    //////////////////healthTextViews/////////
    TextView healthTitleView;
    TextView healthDiscView;

    //////////////////growthTextViews/////////
    TextView growthTitleView;
    TextView growthDiscView;

    //////////////////prayTextViews///////////
    TextView prayTitleView;
    TextView prayDiscView;

    //////////////////foodTextViews///////////
    TextView foodTitleView;
    TextView foodDiscView;

    //////////////////hadithTextViews/////////
    TextView hadithTitleView;
    TextView hadithDiscView;

    //////////////////sportTextViews//////////
    TextView sportTitleView;
    TextView sportDiscView;

    //////////////////bottomBarTextViews//////
    TextView todayButtonView;
    TextView todoButtonView;
    TextView toolsButtonView;
    TextView moreButtonView;

    //////////////////otherTextViews/////////
    TextView profileNameView;
    TextView timeChangingView;
    TextView profileChangingView;
    TextView termsView;

    ////////////////other stuff/////////////////
    int weekNumber;
    int monthNumber;

    /**
     * Runs on the AsyncTask worker thread and parses the raw time response through
     * ReportParser.parseTimeInfo; any exception is only logged, so an empty map is how callers
     * learn that parsing failed.
     */
    protected HashMap fetchTime(String... params) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            ReportParser report = new ReportParser();
            map.putAll(report.parseTimeInfo(params[0]));
        } catch (Exception e) {
            Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
        }
        return map;
    }

    /**
     * Parses the content response through ReportParser.parseDailyContent; as with fetchTime, a
     * failure yields an empty map, which ContentSyncTask detects by the missing "rooz" key.
     */
    protected HashMap fetchContent(String... params) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            ReportParser report = new ReportParser();
            map.putAll(report.parseDailyContent(params[0]));
        } catch (Exception e) {
            Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
        }
        return map;
    }

    /**
     * Parses its input with parseTimeInfo, the same way fetchTime does; sendAction then reads only
     * the "hour" and "minute" entries from the result.
     */
    protected HashMap fetchAction(String... params) {
        HashMap<String, Object> map = new HashMap<>();
        try {
            ReportParser report = new ReportParser();
            map.putAll(report.parseTimeInfo(params[0]));
        } catch (Exception e) {
            Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
        }
        return map;
    }

    /**
     * First step after requestServerInfo: it parses the server's time response off the UI thread
     * and hands it to applyServerTime, which runs on the UI thread because it updates views.
     */
    private class ServerTimeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] os) {
            // The cast only succeeds because callers pass a real String[] to execute, which
            // becomes the varargs array itself; a plain Object[] would throw ClassCastException
            // here.
            return fetchTime((String[]) os);
        }

        @Override
        protected void onPostExecute(Object result) {
            // An empty map means fetchTime failed, so the red error bar appears and the sync chain
            // stops here.
            if (((HashMap) result).isEmpty()) { setErrorBar(true, 0); return; }
            applyServerTime((HashMap<String, Object>) result);
        }
    }

    /**
     * Parses the content response from postSyncRequest and applies it; the "rooz" key is required
     * because applyServerResponse reads it first.
     */
    private class ContentSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] os) {
            return fetchContent((String[]) os);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!((HashMap) result).containsKey("rooz")) { setErrorBar(true, 0); return; }
            applyContent((HashMap<String, Object>) result);
        }
    }

    /**
     * Parses the time response from fetchServerData and passes it to sendAction, which builds the
     * authenticated content request.
     */
    private class ActionSendTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] os) {
            return fetchAction((String[]) os);
        }

        @Override
        protected void onPostExecute(Object result) {
            if (((HashMap) result).isEmpty()) { setErrorBar(true, 0); return; }
            sendAction((HashMap<String, Object>) result);
        }
    }

    /**
     * Requires "hour", "minute" and a "serverdate" of the form year-month-day with three
     * dash-separated numeric parts; a missing key or non-numeric part throws before any state
     * changes.
     */
    protected void applyServerTime(HashMap<String, Object> resultMap) {
        String mHour = resultMap.get("hour").toString();
        String mMinute = resultMap.get("minute").toString();

        int hour = Integer.parseInt(mHour);
        int minute = Integer.parseInt(mMinute);

        String[] serverDateArray = resultMap.get("serverdate").toString().split("-");
        String year = serverDateArray[0];
        String month = serverDateArray[1];
        String day = serverDateArray[2];
        int yearInt = Integer.parseInt(year);
        int monthInt = Integer.parseInt(month);
        int dayInt = Integer.parseInt(day);

        // These fields are not saved here: applyContent persists them only once the content sync
        // succeeds, so a failed sync leaves the old lastJSONGotDate values and the next check
        // still sees stale content.
        lastSyncYear = yearInt;
        lastSyncMonth = monthInt;
        lastSyncDay = dayInt;
        lastSyncHour = hour;
        lastSyncMinute = minute;

        // Hands the server clock, not the device clock, to the day and refresh calculation.
        updatePregnancyProgress(yearInt, monthInt, dayInt, hour, minute);
    }

    /**
     * Builds the credentials for the content request from the server time, so the minute-of-day
     * value embedded in them comes from the server rather than the device.
     */
    protected void sendAction(HashMap<String, Object> resultMap) {
        String hour = resultMap.get("hour").toString();
        String min = resultMap.get("minute").toString();

        int hourInt = Integer.parseInt(hour);
        int minInt = Integer.parseInt(min);

        // For hour 14 and minute 30 this gives 14*60+30 = 870, and the range is 0 through 1439.
        int totalMinutes = (hourInt * 60) + minInt;

        minutesOfDay = totalMinutes + "";

        // Both strings end in the same minute-of-day value; postSyncRequest Base64-encodes each
        // before posting them as "authcode" and "maccode".
        codeSalt = "YOUR_AUTH_PREFIX" + minutesOfDay;
        String macCodeInt = (macCode + "YOUR_AUTH_SEPARATOR" + minutesOfDay);
        String pregnancyDayInt = pregnancyDay + "";

        // pregnancyDay must already be set by updatePregnancyProgress, which always runs before
        // this point in the chain.
        postSyncRequest("http://content.example/androidapp/inc/action.php", phoneNumber, codeSalt, macCodeInt, pregnancyDayInt, operationCodeDefault);
    }

    /**
     * Runs only after the content response parsed with a "rooz" key, so the sync time saved here
     * marks content that was really received; updatePregnancyProgress measures its 300-minute rule
     * from these values.
     */
    protected void applyContent(final HashMap<String, Object> resultMap) {
        savePreference("dayOfPregnancy", pregnancyDay + "");
        savePreference("lastJSONGotDateYear", lastSyncYear + "");
        savePreference("lastJSONGotDateMonth", lastSyncMonth + "");
        savePreference("lastJSONGotDateDay", lastSyncDay + "");
        savePreference("lastJSONGotDateHour", lastSyncHour + "");
        savePreference("lastJSONGotDateMin", lastSyncMinute + "");

        // Only after an earlier failure: the bar switches to its success state (mode 2) and the
        // posted runnable collapses it 1000 ms later on the UI thread.
        if (errorBarVisible) {
            setErrorBar(true, 2);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setErrorBar(false, 0);
                }
            }, 1000);
        }

        // Called after the preference writes so that the stored sync time is in place before the
        // content fields are saved and shown.
        applyServerResponse(resultMap);
    }

    /**
     * The today button points at this screen, so a tap does nothing.
     */
    public void onTodayClicked() {
        //do nothing!!
    }

    public void openWeightActivity() {
        Intent intent = new Intent(this, WeightActivity.class);
        startActivity(intent);
    }

    public void openToolsActivity() {
        Intent intent = new Intent(this, ToolsActivity.class);
        startActivity(intent);
    }

    public void openMoreActivity() {
        Intent intent = new Intent(this, MoreActivity.class);
        startActivity(intent);
    }

    /**
     * Fills the views from fields that loadPreferences has just set, so it shows cached content
     * with no network access; onCreate calls it only once the user is registered.
     */
    public void showTodayContent() {
        // "null" here means no content has ever been saved, so the text rows keep their layout
        // defaults instead of showing the literal word.
        if (!blogTitle.equals("null")) {
            welcomeView1.setText(welcomeLine1);
            welcomeView2.setText(welcomeLine2);

            prayDiscView.setText(prayDisc);
            hadithDiscView.setText(hadithDisc);
            growthDiscView.setText(growthDisc);
            foodDiscView.setText(foodDisc);
            healthDiscView.setText(healthDisc);
            sportDiscView.setText(sportDisc);

            blogTitleView.setText(blogTitle);
            blogDiscView.setText(blogDisc);

            fruitTitleView.setText(fruitName);
            fruitLengthView.setText(fruitLength);
            fruitWeightView.setText(fruitWeight);
        }

        ///progressBar
        updateProgressBar(Integer.parseInt(dayOfPregnancy));

        ///background Image
        if (mainBGImageDir.equals("null")) {
            mainBGView.setImageResource(R.drawable.bg_main_today);
        } else {
            Bitmap takenImage = BitmapFactory.decodeFile(mainBGImageDir);
            mainBGView.setImageBitmap(takenImage);
        }

        // The profile image goes to two views by different routes: Fresco for the today card and a
        // decoded Bitmap for the drawer, whose view is a plain ImageView.
        if (!profilePicImageDir.equals("null")) {
            loadImageInto(profilePicImageDir, todayProfileImageView, 1);
            Bitmap takenImage = BitmapFactory.decodeFile(profilePicImageDir);
            drawerProfilePicture.setImageBitmap(takenImage);
        } else {
            drawerProfilePicture.setImageResource(R.drawable.profile);
        }

        // These paths may still be "null" or point to files not yet downloaded; loadImageInto
        // simply builds a file URI from whatever string it is given.
        loadImageInto(fruitImageDir, fruitImageView, 1);
        loadImageInto(adsBannerImageDir, adsBannerImageView, 1);
        loadImageInto(blogImageDir, blogImageView, 1);
        loadImageInto(qaImageDir, questionsImageView, 1);

        profileNameView.setText(nickName);

    }

    /**
     * Offered once the computed day passes 280; the positive button wipes the registration and due
     * date, deletes the cached images, resets their flags and reopens the first-run screen, while
     * the negative button only closes the dialog.
     */
    public void showPregnancyEndedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.pregnancyEndedAlert_Title)
                .setMessage(R.string.pregnancyEndedAlert_Disc)
                .setPositiveButton("تنظیم مجدد", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Writing "null" de-registers the user: onCreate and the network receiver
                        // both skip syncing while phoneNum or macCode equals "null".
                        savePreference("macCode", "null");
                        savePreference("phoneNum", "null");
                        savePreference("dueDateYear", "null");
                        savePreference("dueDateMonth", "null");
                        savePreference("dueDateDay", "null");


                        deleteImageFile(adsBannerImageDir);
                        deleteImageFile(blogImageDir);
                        deleteImageFile(fruitImageDir);
                        deleteImageFile(healthImageDir);
                        deleteImageFile(growth2DImageDir);
                        deleteImageFile(growth3DImageDir);
                        deleteImageFile(prayImageDir);
                        deleteImageFile(foodImageDir);
                        deleteImageFile(hadithImageDir);
                        deleteImageFile(qaImageDir);

                        savePreference("mainBGPicDownloaded", "0");
                        savePreference("fruitPicDownloaded", "0");
                        savePreference("healthPicDownloaded", "0");
                        savePreference("growth2DPicDownloaded", "0");
                        savePreference("growth3DPicDownloaded", "0");
                        savePreference("prayPicDownloaded", "0");
                        savePreference("foodPicDownloaded", "0");
                        savePreference("hadithPicDownloaded", "0");
                        savePreference("QAPicDownloaded", "0");

                        // getApplicationContext() is used because this runs inside the listener,
                        // where "this" is the listener rather than the activity.
                        Intent intent = new Intent(getApplicationContext(), FirstCheckingActivity.class);
                        startActivity(intent);
                    }

                })
                .setNegativeButton("ادامه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Reloads preferences first so that flags written by earlier callbacks or by verifyImageFiles
     * are seen, then requests every slot whose flag is not "1"; downloadImage itself updates the
     * flag and path when each save finishes.
     */
    public void downloadMissingImages() {
        loadPreferences();
            // verifyImageFiles calls back into this method at its end; because it sets
            // filesChecked first, the nested call skips this branch and the recursion stops after
            // one level.
            if (!filesChecked) {
                verifyImageFiles();//fixing broken or deleted files
            }

        // "JSONDay" holds the "rooz" value from the last content response, so a mismatch with the
        // computed day means the stored text belongs to another day and a new sync is started.
        if (!jsonDay.equals(pregnancyDay + "")) {
            fetchServerData("http://content.example/androidapp/inc/action.php", syncOperationDefault);
        }
            // Week-based URL: in week 26 the base gets "26.jpg" appended.
            if (!mainBGDownloaded.equals("1")) {
                downloadImage("mainBG", pregnancyImageUrl + weekNumber + ".jpg");
            }
            if (!adsBannerDownloaded.equals("1")) {
                // adsImageUrl and blogImageUrl come from the last content response and stay "null"
                // until one has been applied.
                downloadImage("adsBanner", adsImageUrl);
            }
            if (!blogDownloaded.equals("1")) {
                downloadImage("blog", blogImageUrl);
            }
            if (!fruitDownloaded.equals("1")) {
                // The fruit image is the only slot requested and stored as PNG; downloadImage
                // picks the same format by name.
                downloadImage("fruit", fruitImageUrl + weekNumber + ".png");
            }
            if (!healthDownloaded.equals("1")) {
                // Day-based: on pregnancy day 181 the health base gets "181.jpg" appended, and the
                // same holds for the food image below.
                downloadImage("health", healthImageUrl + pregnancyDay + ".jpg");
            }
            if (!growth2DDownloaded.equals("1")) {
                downloadImage("growth2D", growth2DImageUrl + weekNumber + ".jpg");
            }
            if (!growth3DDownloaded.equals("1")) {
                downloadImage("growth3D", growth3DImageUrl + weekNumber + ".jpg");
            }
            if (!prayDownloaded.equals("1")) {
                // Month-based, so the pray image changes only when monthNumber = day/30+1 does,
                // for example from 7 to 8 at day 210.
                downloadImage("pray", prayImageUrl + monthNumber + ".jpg");
            }
            if (!foodDownloaded.equals("1")) {
                downloadImage("food", foodImageUrl + pregnancyDay + ".jpg");
            }
            if (!hadithDownloaded.equals("1")) {
                downloadImage("hadith", hadithImageUrl + weekNumber + ".jpg");
            }
            if (!profilePicDownloaded.equals("1")) {
            }
            if (!qaDownloaded.equals("1")) {
                // Always asks for the first QA image whatever the day.
                downloadImage("QA", qaImageUrl + "1.jpg");
            }
    }

    /**
     * Clears the flag of any cached image that looks broken so the following downloadMissingImages
     * fetches it again; it must run after the background view has a drawable, since the background
     * check reads it.
     */
    public void verifyImageFiles() {
        // Set before the nested downloadMissingImages call below, which would otherwise call back
        // into this method.
        filesChecked = true;

        // Sizes are in whole kilobytes from integer division, so a file under 1024 bytes reads as
        // 0, for example 800/1024 = 0; a missing file reports length 0 as well, so missing and
        // tiny files are treated alike.
        int tempFruitSize = Integer.parseInt(String.valueOf((new File(fruitImageDir).length()) / 1024));
        int tempAdsSize = Integer.parseInt(String.valueOf((new File(adsBannerImageDir).length()) / 1024));
        int tempBlogSize = Integer.parseInt(String.valueOf((new File(blogImageDir).length()) / 1024));
        int tempQASize = Integer.parseInt(String.valueOf((new File(qaImageDir).length()) / 1024));

        // Only the fruit, ads, blog and QA slots are checked by size; other slots rely on their
        // flags alone.
        if (tempFruitSize == 0) {
            deleteImageFile(fruitImageDir);
            savePreference("fruitPicDownloaded", "0");
        }
        if (tempAdsSize == 0) {
            deleteImageFile(adsBannerImageDir);
            savePreference("adsBannerPicDownloaded", "0");
        }
        if (tempBlogSize == 0) {
            deleteImageFile(blogImageDir);
            savePreference("blogPicDownloaded", "0");
        }
        if (tempQASize == 0) {
            deleteImageFile(qaImageDir);
            savePreference("QAPicDownloaded", "0");
        }

        ////mainBG check
        if (mainBGView.getDrawable() == null) {
            deleteImageFile(mainBGImageDir);
            savePreference("mainBGPicDownloaded", "0");
        } else {
            Bitmap bitmap = ((BitmapDrawable)mainBGView.getDrawable()).getBitmap();

            if (bitmap == null) {
                deleteImageFile(mainBGImageDir);
                savePreference("mainBGPicDownloaded", "0");
            } else {
                // a white corner pixel marks a broken background image
                int pixelColor = bitmap .getPixel(1,1);
                int red = Color.red(pixelColor);
                int blue = Color.blue(pixelColor);
                int green = Color.green(pixelColor);

                if ((red == 255) && (green == 255) && (blue == 255)) {
                    deleteImageFile(mainBGImageDir);
                    savePreference("mainBGPicDownloaded", "0");
                }
            }
           }
        //////mainBG check end

        /////////download missing files
        downloadMissingImages();
    }


    /**
     * Wires the drawer rows; it needs bindViews and setContentView to have run, because
     * findViewById returns null for rows not in the inflated layout.
     */
    public void setupDrawerClicks() {
        findViewById(R.id.navigationDrawer_LinearLayout_TimeChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDueDateChanger();
            }
        });

        findViewById(R.id.navigationDrawer_LinearLayout_ProfileChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfileEdit();
            }
        });

        findViewById(R.id.navigationDrawer_LinearLayout_Policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPolicy();
            }
        });

        findViewById(R.id.navigationDrawer_LinearLayout_Contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContactUs();
            }
        });

        findViewById(R.id.navigationDrawer_LinearLayout_Reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDialog();
            }
        });
    }

    /**
     * Wires the content rows and the bottom bar to their openers; onCreate calls it only for
     * registered users, so unregistered users get rows that do nothing.
     */
    public void setupMenuClicks() {
        findViewById(R.id.mainActivivty_LinearLayout_BlogRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlog();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_HadithRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHadith();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_SportRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSport();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_FoodRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFood();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_GrowthRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGrowth();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_HealthRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHealth();
            }
        });

        findViewById(R.id.mainActivity_RelativeLayout_PrayRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPray();
            }
        });

        findViewById(R.id.mainActivivty_LinearLayout_QuestionsRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQa();
            }
        });

        findViewById(R.id.todayActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTodayClicked();
            }
        });

        findViewById(R.id.todayActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeightActivity();
            }
        });

        findViewById(R.id.todayActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToolsActivity();
            }
        });

        findViewById(R.id.todayActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreActivity();
            }
        });



    }

    /**
     * Caches every view this class touches; it has to run after setContentView and before
     * showTodayContent, applyFonts or any network callback, since those use the fields without
     * null checks.
     */
    public void bindViews() {
        /////Images
        blogImageView = (SimpleDraweeView) findViewById(R.id.todayActivity_ImageView_Blog);
        fruitImageView = (SimpleDraweeView) findViewById(R.id.todayActivity_ImageView_FruitPic);
        adsBannerImageView = (SimpleDraweeView) findViewById(R.id.todayActivity_ImageView_AdsBanner);
        todayProfileImageView = (SimpleDraweeView) findViewById(R.id.todayActivity_ImageView_ProfilePic);
        questionsImageView = (SimpleDraweeView) findViewById(R.id.todayActivity_ImageView_Questions);
        settingButton = (ImageView) findViewById(R.id.todayActivity_ImageView_SettingBTN);
        drawerProfilePicture = (ImageView) findViewById(R.id.drawerFragment_ImageView_ProfilePic);

        //////Bars
        actionBarTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_ActionBarTitle);
        fruitTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_FruitTitle);
        fruitLengthView = (TextView) findViewById(R.id.todayActivity_TXTView_FruitLength);
        fruitWeightView = (TextView) findViewById(R.id.todayActivity_TXTView_FruitWeight);

        ///////Progress Bar
        progressWeekView = (TextView) findViewById(R.id.todayActivity_TXTView_ProgressBarWeek);
        progressWeekFromView = (TextView) findViewById(R.id.todayActivity_TXTView_ProgressBarWeekFrom);
        progressDayView = (TextView) findViewById(R.id.todayActivity_TXTView_ProgressBarDay);
        progressDayFromView = (TextView) findViewById(R.id.todayActivity_TXTView_ProgressBarDayFrom);

        //////Middle Rows With Text
        blogTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_BlogTitle);
        blogDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_BlogRowDisc);

        healthTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_HealthTitle);
        healthDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_HealthDisc);

        growthTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_GrowthTitle);
        growthDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_GrowthDisc);

        prayTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_PrayTitle);
        prayDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_PrayDisc);

        foodTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_FoodTitle);
        foodDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_FoodDisc);

        hadithTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_HadithTitle);
        hadithDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_HadithDisc);

        sportTitleView = (TextView) findViewById(R.id.todayActivity_TXTView_SportTitle);
        sportDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_SportDisc);

        ///////////BottomBar
        todayButtonView = (TextView) findViewById(R.id.todayActivity_TXTView_TodayBTN);
        todoButtonView = (TextView) findViewById(R.id.todayActivity_TXTView_TodoBTN);
        toolsButtonView = (TextView) findViewById(R.id.todayActivity_TXTView_ToolsBTN);
        moreButtonView = (TextView) findViewById(R.id.todayActivity_TXTView_MoreBTN);

        /////////Welcome message Rows
        welcomeView1 = (TextView) findViewById(R.id.todayActivity_TXTView_Welcome1);
        welcomeView2 = (TextView) findViewById(R.id.todayActivity_TXTView_Welcome2);

        ///////Questions Rows
        questionsTitleView1 = (TextView) findViewById(R.id.todayActivity_TXTView_QuestionsْTitle1);
        questionsTitleView2 = (TextView) findViewById(R.id.todayActivity_TXTView_QuestionsْTitle2);
        questionsDiscView = (TextView) findViewById(R.id.todayActivity_TXTView_QuestionsRowDisc);

        //////////DrawerFragment
        profileNameView = (TextView) findViewById(R.id.drawerActivity_TXTView_ProfileName);
        timeChangingView = (TextView) findViewById(R.id.drawerActivity_TXTView_TimeChanging);
        profileChangingView = (TextView) findViewById(R.id.drawerActivity_TXTView_ProfileChanging);
        termsView = (TextView) findViewById(R.id.drawerActivity_TXTView_Terms);
        contactUsView = (TextView) findViewById(R.id.drawerActivity_TXTView_ContactUs);
        resetView = (TextView) findViewById(R.id.drawerActivity_TXTView_Reset);

        errorBarTextView = (TextView) findViewById(R.id.todayActivity_TXTView_onError);

        testView = (TextView) findViewById(R.id.todayActivity_TXTView_Test);

        mainBGView = (KenBurnsView) findViewById(R.id.todayActivity_KenBurnsViewimage_MainBG);

    }

    /**
     * Sets the bundled typeface on each cached view directly and also registers it as
     * Calligraphy's default, which covers text views created after this point through the wrapped
     * context from attachBaseContext.
     */
    public void applyFonts() {
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/helta.ttf");

        actionBarTitleView.setTypeface(typeface);
        fruitTitleView.setTypeface(typeface);
        fruitLengthView.setTypeface(typeface);
        fruitWeightView.setTypeface(typeface);
        progressWeekView.setTypeface(typeface);
        progressWeekFromView.setTypeface(typeface);
        progressDayView.setTypeface(typeface);
        progressDayFromView.setTypeface(typeface);

        blogTitleView.setTypeface(typeface);
        blogDiscView.setTypeface(typeface);

        healthTitleView.setTypeface(typeface);
        healthDiscView.setTypeface(typeface);

        growthTitleView.setTypeface(typeface);
        growthDiscView.setTypeface(typeface);

        prayTitleView.setTypeface(typeface);
        prayDiscView.setTypeface(typeface);

        foodTitleView.setTypeface(typeface);
        foodDiscView.setTypeface(typeface);

        hadithTitleView.setTypeface(typeface);
        hadithDiscView.setTypeface(typeface);

        sportTitleView.setTypeface(typeface);
        sportDiscView.setTypeface(typeface);

        todayButtonView.setTypeface(typeface);
        todoButtonView.setTypeface(typeface);
        toolsButtonView.setTypeface(typeface);
        moreButtonView.setTypeface(typeface);

        welcomeView1.setTypeface(typeface);
        welcomeView2.setTypeface(typeface);

        errorBarTextView.setTypeface(typeface);

        questionsTitleView1.setTypeface(typeface);
        questionsTitleView2.setTypeface(typeface);
        questionsDiscView.setTypeface(typeface);

        profileNameView.setTypeface(typeface);
        timeChangingView.setTypeface(typeface);
        profileChangingView.setTypeface(typeface);
        termsView.setTypeface(typeface);
        contactUsView.setTypeface(typeface);
        resetView.setTypeface(typeface);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    /**
     * Copies every stored value into fields, using "null" as the default for all keys except the
     * nickname; callers reload it before any decision because the async callbacks write
     * preferences in between.
     */
    public void loadPreferences() {
        // Must match the file name used in savePreference, or reads and writes go to different
        // files.
        SharedPreferences mSharedPreference = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);

        phoneNumber = mSharedPreference.getString("phoneNum", "null");
        macCode = mSharedPreference.getString("macCode", "null");

        dueDateYear = mSharedPreference.getString("dueDateYear", "null");
        dueDateMonth = mSharedPreference.getString("dueDateMonth", "null");
        dueDateDay = mSharedPreference.getString("dueDateDay", "null");

        dayOfPregnancy = mSharedPreference.getString("dayOfPregnancy", "null");
        lastJsonYear = mSharedPreference.getString("lastJSONGotDateYear", "null");
        lastJsonMonth = mSharedPreference.getString("lastJSONGotDateMonth", "null");
        lastJsonDay = mSharedPreference.getString("lastJSONGotDateDay", "null");
        lastJsonHour = mSharedPreference.getString("lastJSONGotDateHour", "null");
        lastJsonMinute = mSharedPreference.getString("lastJSONGotDateMin", "null");

        jsonDay = mSharedPreference.getString("JSONDay", "null");

        welcomeLine1 = mSharedPreference.getString("welcome1", "null");
        welcomeLine2 = mSharedPreference.getString("welcome2", "null");

        prayDisc = mSharedPreference.getString("prayDisc", "null");
        hadithDisc = mSharedPreference.getString("hadithDisc", "null");
        growthDisc = mSharedPreference.getString("growthDisc", "null");
        foodDisc = mSharedPreference.getString("foodDisc", "null");
        healthDisc = mSharedPreference.getString("healthDisc", "null");
        sportDisc = mSharedPreference.getString("sportDisc", "null");

        blogTitle = mSharedPreference.getString("blogTitle", "null");
        blogDisc = mSharedPreference.getString("blogDisc", "null");

        prayArabicText = mSharedPreference.getString("prayMainTXT_Arabic", "null");
        prayPersianText = mSharedPreference.getString("prayMainTXT_Persian", "null");

        hadithArabicText = mSharedPreference.getString("hadithMainTXT_Arabic", "null");
        hadithPersianText = mSharedPreference.getString("hadithMainTXT_Persian", "null");
        hadithSource = mSharedPreference.getString("hadithSource", "null");

        growthMainText = mSharedPreference.getString("growthMainTXT", "null");
        growthWeek = mSharedPreference.getString("growthWeek", "null");

        foodDay = mSharedPreference.getString("foodDay", "null");
        foodMainText = mSharedPreference.getString("foodMainTXT", "null");

        healthMainText = mSharedPreference.getString("healthMainTXT", "null");

        blogUrl = mSharedPreference.getString("blogURL", "null");

        fruitName = mSharedPreference.getString("fruitName", "null");
        fruitLength = mSharedPreference.getString("fruitLength", "null");
        fruitWeight = mSharedPreference.getString("fruitWeight", "null");

        adsImageUrl = mSharedPreference.getString("adsImageUrl", "null");
        blogImageUrl = mSharedPreference.getString("blogImageUrl", "null");

        sportUrl = mSharedPreference.getString("sportUrl", "null");
        questionsDisc = mSharedPreference.getString("questionsDisc", "null");
        questionsAnswer = mSharedPreference.getString("questionsAnswer", "null");

        // Unlike the other keys, the nickname defaults to a readable guest label so that the
        // drawer never shows "null".
        nickName = mSharedPreference.getString("nickName", "کاربر مهمان");

        mainBGImageDir = mSharedPreference.getString("mainBGImageFileDir", "null");
        prayImageDir = mSharedPreference.getString("prayImageFileDir", "null");
        hadithImageDir = mSharedPreference.getString("hadithImageFileDir", "null");
        growth2DImageDir = mSharedPreference.getString("growth2DImageFileDir", "null");
        growth3DImageDir = mSharedPreference.getString("growth3DImageFileDir", "null");
        foodImageDir = mSharedPreference.getString("foodImageFileDir", "null");
        healthImageDir = mSharedPreference.getString("healthImageFileDir", "null");
        blogImageDir = mSharedPreference.getString("blogImageFileDir", "null");
        adsBannerImageDir = mSharedPreference.getString("adsBannerImageFileDir", "null");
        profilePicImageDir = mSharedPreference.getString("profilePicImageFileDir", "null");
        fruitImageDir = mSharedPreference.getString("fruitImageFileDir", "null");
        qaImageDir = mSharedPreference.getString("QAImageFileDir", "null");

        // Each flag comes from a key of the form name+"PicDownloaded", the same pattern that
        // downloadImage writes, so the slot names used there have to match these keys exactly.
        mainBGDownloaded = mSharedPreference.getString("mainBGPicDownloaded", "null");
        adsBannerDownloaded = mSharedPreference.getString("adsBannerPicDownloaded", "null");
        blogDownloaded = mSharedPreference.getString("blogPicDownloaded", "null");
        fruitDownloaded = mSharedPreference.getString("fruitPicDownloaded", "null");
        healthDownloaded = mSharedPreference.getString("healthPicDownloaded", "null");
        growth2DDownloaded = mSharedPreference.getString("growth2DPicDownloaded", "null");
        growth3DDownloaded = mSharedPreference.getString("growth3DPicDownloaded", "null");
        prayDownloaded = mSharedPreference.getString("prayPicDownloaded", "null");
        foodDownloaded = mSharedPreference.getString("foodPicDownloaded", "null");
        hadithDownloaded = mSharedPreference.getString("hadithPicDownloaded", "null");
        profilePicDownloaded = mSharedPreference.getString("profilePicDownloaded", "null");
        qaDownloaded = mSharedPreference.getString("QAPicDownloaded", "null");

    }

    /**
     * Called when the error bar is tapped: it shows the "trying" state (mode 1) and starts the
     * chain again from the server time request.
     */
    public void retryRequest() {
        RelativeLayout errorBar = (RelativeLayout) findViewById(R.id.todayActivity_RelativeLayout_onError);
        errorBar.setOnClickListener(null);
        setErrorBar(true, 1);
        requestServerInfo("http://content.example/androidapp/inc/action.php", syncOperationDefault);
    }

    /**
     * Takes the server's date and time, works out the pregnancy day from the stored due date, then
     * picks how much cached content to throw away. The same day refreshes only daily items when
     * older than 300 minutes, a new day in the same week replaces daily items, a new week in the
     * same month replaces weekly ones too, and a new month replaces everything. Then it downloads
     * and syncs.
     */
    public void updatePregnancyProgress(int year, int month, int day, int hour, int minutes) {
        // Reloads the stored sync time and due date because an earlier callback may have changed
        // them since onCreate.
        loadPreferences();
        int lastSyncYearInt;
        int lastSyncMonthInt;
        int lastSyncDayInt;
        int lastSyncHourInt;
        int lastSyncMinuteInt;

        // content is refreshed when the last sync is 300 minutes or older
        if (lastJsonYear.equals("null") || lastJsonYear.equals("0")) {
            mustRefresh = true;
        } else {
            lastSyncYearInt = Integer.parseInt(lastJsonYear);
            lastSyncMonthInt = Integer.parseInt(lastJsonMonth);
            lastSyncDayInt = Integer.parseInt(lastJsonDay);
            lastSyncHourInt = Integer.parseInt(lastJsonHour);
            lastSyncMinuteInt = Integer.parseInt(lastJsonMinute);

            // The stored sync time must not be later than the server time, since Joda's Interval
            // throws when the end comes before the start.
            DateTime startTime = new DateTime(lastSyncYearInt, lastSyncMonthInt, lastSyncDayInt, lastSyncHourInt, lastSyncMinuteInt, 0, 0);
            DateTime endTime = new DateTime(year, month, day, hour, minutes, 0, 0);
            Interval startToEnd = new Interval(startTime, endTime);
            // Whole minutes between the two times: a sync at 10:00 checked at 14:30 gives 270,
            // below 300, so mustRefresh becomes false.
            int minutesFromLastSync = (int) (startToEnd.toDurationMillis() / (60 * 1000));

            if (minutesFromLastSync >= 300) {
                mustRefresh = true;
            } else if (minutesFromLastSync < 300) {
                mustRefresh = false;
            }
        }

        int dueDateYearInt = Integer.parseInt(dueDateYear);
        int dueDateMonthInt = Integer.parseInt(dueDateMonth);
        int dueDateDayInt = Integer.parseInt(dueDateDay);

        // Both dates are taken at midnight, so only calendar days count and the hour of the server
        // time does not shift the result.
        DateTime startDay = new DateTime(year, month, day, 0, 0, 0, 0);
        DateTime endDay = new DateTime(dueDateYearInt, dueDateMonthInt, dueDateDayInt, 0, 0, 0, 0);
        Days time = Days.daysBetween(startDay, endDay);
        int daysRemaining = time.getDays();
        // With the due date 100 days after the server date, pregnancyDay = 281-100 = 181,
        // weekNumber = 181/7+1 = 26 and monthNumber = 181/30+1 = 7; on the due date itself the day
        // is 281, which the branch below caps.
        pregnancyDay = 281 - daysRemaining;
        weekNumber = Math.abs((pregnancyDay / 7)) + 1;
        monthNumber = Math.abs((pregnancyDay / 30)) + 1;

        // The week and month of the previously saved day, used to see how far the day has moved;
        // dayOfPregnancy must be numeric here or parseInt throws.
        int lastSavedWeek = Math.abs(Integer.parseInt(dayOfPregnancy) / 7) + 1;
        int lastSavedMonth = Math.abs(Integer.parseInt(dayOfPregnancy) / 30) + 1;

        // Past day 280 everything is pinned to the last values, the new day is saved and no
        // refresh or download is started; only the dialog is shown.
        if (pregnancyDay > 280) {
            pregnancyDay = 280;
            dayOfPregnancy = "280";
            weekNumber = 40;
            monthNumber = 10;
            savePreference("dayOfPregnancy", dayOfPregnancy);
            mustRefresh = false;
            updateProgressBar(pregnancyDay);

            showPregnancyEndedDialog();
        } else if (pregnancyDay <= 280) {
            updateProgressBar(pregnancyDay);
            // The same day as the saved one: daily text and images stay unless the last sync is
            // stale.
            if (Integer.parseInt(dayOfPregnancy) == pregnancyDay) {
                // A stale sync on the same day removes the images that change with each sync (ads,
                // blog, QA), then downloads any missing images and asks the server for fresh
                // content.
                if (mustRefresh) {
                    deleteImageFile(adsBannerImageDir);
                    deleteImageFile(blogImageDir);
                    deleteImageFile(qaImageDir);
                    downloadMissingImages();
                    fetchServerData("http://content.example/androidapp/inc/action.php", syncOperationDefault);
                } else {
                    downloadMissingImages();
                    if (errorBarVisible) {
                        setErrorBar(true, 2);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                setErrorBar(false, 0);
                            }
                        }, 1000);
                    }
                }
            } else {
                // A new day in the same week: the day-based health and food images get their flags
                // cleared so downloadMissingImages refetches them; ads, blog and QA files are
                // deleted as before.
                if (lastSavedWeek == weekNumber) {
                    deleteImageFile(adsBannerImageDir);
                    deleteImageFile(blogImageDir);
                    deleteImageFile(qaImageDir);
                    deleteImageFile(healthImageDir);
                    deleteImageFile(foodImageDir);

                    savePreference("healthPicDownloaded", "0");
                    savePreference("foodPicDownloaded", "0");
                    downloadMissingImages();
                    fetchServerData("http://content.example/androidapp/inc/action.php", syncOperationDefault);
                } else if (lastSavedMonth == monthNumber) {
                    deleteImageFile(adsBannerImageDir);
                    deleteImageFile(blogImageDir);
                    deleteImageFile(qaImageDir);

                    deleteImageFile(fruitImageDir);
                    deleteImageFile(healthImageDir);
                    deleteImageFile(growth2DImageDir);
                    deleteImageFile(growth3DImageDir);
                    deleteImageFile(foodImageDir);
                    deleteImageFile(hadithImageDir);

                    savePreference("mainBGPicDownloaded", "0");
                    savePreference("fruitPicDownloaded", "0");
                    savePreference("healthPicDownloaded", "0");
                    savePreference("growth2DPicDownloaded", "0");
                    savePreference("growth3DPicDownloaded", "0");
                    savePreference("foodPicDownloaded", "0");
                    savePreference("hadithPicDownloaded", "0");

                    downloadMissingImages();
                    fetchServerData("http://content.example/androidapp/inc/action.php", syncOperationDefault);
                } else {
                    deleteImageFile(adsBannerImageDir);
                    deleteImageFile(blogImageDir);
                    deleteImageFile(qaImageDir);

                    deleteImageFile(fruitImageDir);
                    deleteImageFile(healthImageDir);
                    deleteImageFile(growth2DImageDir);
                    deleteImageFile(growth3DImageDir);
                    deleteImageFile(prayImageDir);
                    deleteImageFile(foodImageDir);
                    deleteImageFile(hadithImageDir);

                    savePreference("mainBGPicDownloaded", "0");
                    savePreference("fruitPicDownloaded", "0");
                    savePreference("healthPicDownloaded", "0");
                    savePreference("growth2DPicDownloaded", "0");
                    savePreference("growth3DPicDownloaded", "0");
                    savePreference("prayPicDownloaded", "0");
                    savePreference("foodPicDownloaded", "0");
                    savePreference("hadithPicDownloaded", "0");


                    downloadMissingImages();
                    fetchServerData("http://content.example/androidapp/inc/action.php", syncOperationDefault);
                }
            }
        }
    }

    /**
     * Puts a freshly downloaded background on screen at once; the view in use is always
     * mainBGView.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        KenBurnsView imageView = new KenBurnsView(this);
        imageView = mainBGView;
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Turns a stored absolute path back into a plain path through a file URI; File.delete returns
     * false for a missing file, so clearing an absent or "null" path has no effect and throws
     * nothing.
     */
    public void deleteImageFile(String uri) {
        uri = Uri
                .parse("file://" + uri)
                .getPath();
        new File(uri).delete();
    }

    /**
     * Mode 1 crops to fill the view, mode 2 fits the image inside it, and any other mode keeps the
     * view's current hierarchy; both modes fade in over 300 ms.
     */
    public void loadImageInto(String uri, SimpleDraweeView imageHolder, int mode) {
            if (mode == 1) {
                imageHolder.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                        .setFadeDuration(300)
                        .build());
            } else if (mode == 2) {
                imageHolder.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                        .setFadeDuration(300)
                        .build());
            }

            // Every slot is saved under a fixed file name, so the URI stays the same when the
            // image is replaced; clearing Fresco's caches makes the view decode the new file
            // rather than show the cached old one.
            Fresco.getImagePipeline().clearCaches();

            imageHolder.setImageURI(Uri
                    .parse("file://" + uri));
    }

    /**
     * Posts a time request whose response goes to ActionSendTask, so its result feeds sendAction
     * and the content request rather than the progress calculation.
     */
    public void fetchServerData(final String url, final String operation) {
        RequestQueue queue = Volley.newRequestQueue(this);
        // Each call makes its own queue and stops it once the request finishes, so no queue
        // outlives a single request.
        queue.addRequestFinishedListener(request -> queue.stop());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String r) {
                    try {
                        // The response is wrapped in a String[], as the cast in doInBackground
                        // needs.
                        new ActionSendTask().execute(new String[]{r});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setErrorBar(true, 0);
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<String, String>();

                    // nextInt(1645) gives 0 to 1644, so the value appended to the prefix ranges
                    // from 55 to 1699.
                    String salt = new Random().nextInt(1645) + 55 + "";

                    byte[] authBytes = ("YOUR_AUTH_PREFIX" + salt).getBytes();
                    String encoded = Base64.encodeToString(authBytes, Base64.DEFAULT);

                    MyData.put("authcode", encoded);
                    MyData.put("operation", operation);

                    return MyData;
                }
            };

            // Timeout of 2500 ms with zero retries: one failure goes straight to the error
            // listener and the red bar.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));

            queue.add(stringRequest);
    }

    /**
     * Posts the content request with the phone number, both encoded codes, the pregnancy day and
     * the operation code; a successful response goes to ContentSyncTask.
     */
    public void postSyncRequest(final String url, final String phoneNum, final String authCode, final String macCodeInt, final String pregnancyDayInt, final String operationCode) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String r) {
                    try {
                        new ContentSyncTask().execute(new String[]{r});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setErrorBar(true, 0);

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> MyData = new HashMap<String, String>();

                    // getParams runs when Volley builds the body, so it encodes the final values
                    // captured when this method was called.
                    byte[] authCodeBytes = authCode.getBytes();
                    byte[] macCode = macCodeInt.getBytes();

                    String encodedAuthCode = Base64.encodeToString(authCodeBytes, Base64.DEFAULT);
                    String encodedMacCode = Base64.encodeToString(macCode, Base64.DEFAULT);


                    MyData.put("authcode", encodedAuthCode);
                    MyData.put("phonenumber", phoneNum);
                    MyData.put("operation", operationCode);
                    MyData.put("maccode", encodedMacCode);
                    MyData.put("day", pregnancyDayInt);

                    return MyData;
                }
            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));

            queue.add(stringRequest);
    }

    /**
     * Every key read here must be present in the parsed map, since each get is followed by
     * toString with no null check. It stores the values in fields, saves them, downloads the ads
     * and blog images, and updates the visible rows.
     */
    public void applyServerResponse(HashMap<String, Object> resultMap) {
        // "rooz" is saved as "JSONDay", which downloadMissingImages compares with the computed day
        // to decide whether another sync is needed.
        jsonDay = resultMap.get("rooz").toString();
        welcomeLine1 = resultMap.get("khoshamadmatn1").toString();
        welcomeLine2 = resultMap.get("khoshamadmatn2").toString();
        questionsDisc = resultMap.get("randomQuestion").toString();

        questionsAnswer = resultMap.get("questionsAnswer").toString();

        prayDisc = resultMap.get("onvane-doaie-mah").toString();

        hadithDisc = resultMap.get("onvane-hadis-roozh").toString();

        growthDisc = resultMap.get("janinroshd-onvan").toString();

        foodDisc = resultMap.get("khorak-onvan").toString();

        healthDisc = resultMap.get("salamat-onvan").toString();

        sportDisc = resultMap.get("varzesh-onvan").toString();

        blogTitle = resultMap.get("blog-onvan").toString();
        blogDisc = resultMap.get("blog-tozih").toString();
        // blogImage and blogImageUrl come from the same key; the first is saved under
        // "imageView_Blog" and the second is used to download the blog image.
        blogImage = resultMap.get("blog-aks").toString();

        prayArabicText = resultMap.get("matnearabi-doaie-mah").toString();
        prayPersianText = resultMap.get("matnefarsi-doaie-mah").toString();

        hadithArabicText = resultMap.get("matnearabi-hadis-rooz").toString();
        hadithPersianText = resultMap.get("matnefarsi-hadis-rooz").toString();
        hadithSource = resultMap.get("manba-hadis-rooz").toString();

        growthMainText = resultMap.get("janinroshd-tozih").toString();
        growthWeek = resultMap.get("janinroshd-hafteh").toString();

        foodDay = resultMap.get("khorak-rooz").toString();
        foodMainText = resultMap.get("khorak-tozih").toString();

        healthDay = resultMap.get("salamat-rooz").toString();
        healthMainText = resultMap.get("salamat-tozih").toString();

        blogUrl = resultMap.get("blog-url").toString();
        blogImageUrl = resultMap.get("blog-aks").toString();

        fruitName  = resultMap.get("mivehtashaboh-esmemiveh").toString();
        fruitLength  = resultMap.get("mivehtashaboh-andazeh").toString();
        fruitWeight  = resultMap.get("mivehtashaboh-vazn").toString();

        sportUrl = resultMap.get("varzesh-url").toString();

        ///Food parsing
        String foodLinkCountStr = "";
        foodLinkCountStr = resultMap.get("foodLinkCount").toString();
        int foodLinkCount = Integer.parseInt(foodLinkCountStr);
        savePreference("foodLinkCount", foodLinkCount + "");
        // With a count of 2, the keys "khorak-link-onvan1", "khorak-link-url1",
        // "khorak-link-onvan2" and "khorak-link-url2" are read and saved as foodLinkTitle1..2 and
        // foodLinkUrl1..2; with 0 only the count is stored.
        if (foodLinkCount > 0) {
            for (int i=1;i<=foodLinkCount;i++) {
                String linkTitle = resultMap.get("khorak-link-onvan" +  i).toString();
                String linkAddress = resultMap.get("khorak-link-url" +  i).toString();
                savePreference("foodLinkTitle" + i, linkTitle);
                savePreference("foodLinkUrl" + i, linkAddress);
            }
        }
        ///Food parsing end

        ///Health parsing
        String healthLinkCountStr = "";
        healthLinkCountStr = resultMap.get("healthLinkCount").toString();
        int healthLinkCount = Integer.parseInt(healthLinkCountStr);
        savePreference("healthLinkCount", healthLinkCount + "");
        if (healthLinkCount > 0) {
            for (int i=1;i<=healthLinkCount;i++) {
                String linkTitle = resultMap.get("salamat-link-onvan" +  i).toString();
                String linkAddress = resultMap.get("salamat-link-url" +  i).toString();
                savePreference("healthLinkTitle" + i, linkTitle);
                savePreference("healthLinkUrl" + i, linkAddress);
            }
        }
        ///health parsing end

        ///ad Images
        String adsCountStr = "";
        adsCountStr = resultMap.get("tablighcount").toString();
        int adsCount = Integer.parseInt(adsCountStr);

        // Only the first banner URL is used however large the count is; with a count of 0 the
        // previous adsImageUrl is kept and saved again below.
        if (adsCount > 0) {
            adsImageUrl = resultMap.get("tbligh-picurl1").toString();
            downloadImage("adsBanner", adsImageUrl);
        }


        // The blog image is downloaded on every content sync, since its URL comes with each
        // response.
        downloadImage("blog", blogImageUrl);

        ////ads Images download end
        savePreference("JSONDay", jsonDay);
        // Saved under the keys loadPreferences reads, so showTodayContent can show this content
        // offline on the next start.
        savePreference("welcome1", welcomeLine1);
        savePreference("welcome2", welcomeLine2);
        savePreference("questionsDisc", questionsDisc);
        savePreference("questionsAnswer", questionsAnswer);
        savePreference("prayDisc", prayDisc);
        savePreference("hadithDisc", hadithDisc);
        savePreference("growthDisc", growthDisc);
        savePreference("foodDisc", foodDisc);
        savePreference("healthDisc", healthDisc);
        savePreference("sportDisc", sportDisc);
        savePreference("blogTitle", blogTitle);
        savePreference("blogDisc", blogDisc);
        savePreference("imageView_Blog", blogImage);
        savePreference("prayMainTXT_Arabic", prayArabicText);
        savePreference("prayMainTXT_Persian", prayPersianText);
        savePreference("hadithMainTXT_Arabic", hadithArabicText);
        savePreference("hadithMainTXT_Persian", hadithPersianText);
        savePreference("hadithSource", hadithSource);
        savePreference("growthMainTXT", growthMainText);
        savePreference("growthWeek", growthWeek);
        savePreference("foodDay", foodDay);
        // These save the fixed image base URLs of this class, not values taken from the response.
        savePreference("foodImageUrl", foodImageUrl);
        savePreference("foodMainTXT", foodMainText);
        savePreference("healthDay", healthDay);
        savePreference("healthImageUrl", healthImageUrl);
        savePreference("healthMainTXT", healthMainText);
        savePreference("blogURL", blogUrl);
        savePreference("blogImageUrl", blogImageUrl);
        savePreference("adsImageUrl", adsImageUrl);
        savePreference("sportUrl", sportUrl);

        savePreference("fruitName", fruitName);
        savePreference("fruitLength", fruitLength);
        savePreference("fruitWeight", fruitWeight);

        // The visible rows are updated directly here, since showTodayContent runs only in
        // onCreate.
        welcomeView1.setText(welcomeLine1);
        welcomeView2.setText(welcomeLine2);
        questionsDiscView.setText(questionsDisc);
        prayDiscView.setText(prayDisc);
        hadithDiscView.setText(hadithDisc);
        growthDiscView.setText(growthDisc);
        foodDiscView.setText(foodDisc);
        healthDiscView.setText(healthDisc);
        sportDiscView.setText(sportDisc);
        blogTitleView.setText(blogTitle);
        blogDiscView.setText(blogDisc);
        fruitTitleView.setText(fruitName);
        fruitLengthView.setText(fruitLength);
        fruitWeightView.setText(fruitWeight);


    }

    /**
     * The bar appears or disappears by changing its height rather than its visibility. Mode 0 is
     * the failure state and mode 1 the retrying state, both in the error colour, while mode 2 is
     * the success state in the OK colour; any other mode changes only the height.
     */
    public void setErrorBar(boolean visible, int mode) {
        errorBarVisible = true;
        RelativeLayout errorBar = (RelativeLayout) findViewById(R.id.todayActivity_RelativeLayout_onError);
        ViewGroup.LayoutParams errorLayoutParams = errorBar.getLayoutParams();

        if (visible) {
            // 30 dp is turned into pixels for the current screen density and rounded.
            errorLayoutParams.height = Math.round(TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            30,
                            getResources().getDisplayMetrics()));
            errorBar.setLayoutParams(errorLayoutParams);
            if (mode == 0) {
                errorBarTextView.setText(R.string.ErrorBar_State0);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (mode == 1) {
                errorBarTextView.setText(R.string.ErrorBar_State1);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (mode == 2) {
                errorBarTextView.setText(R.string.ErrorBar_State2);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            // While shown, the bar is tappable in every mode, and a tap restarts the sync through
            // retryRequest.
            errorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryRequest();
                }
            });

        } else {
            // A height of 0 hides the bar, and dropping the listener stops taps reaching
            // retryRequest.
            errorLayoutParams.height = 0;
            errorBar.setLayoutParams(errorLayoutParams);
            errorBar.setOnClickListener(null);
        }

    }

    /**
     * Wraps the base context for Calligraphy so inflated text views pick up the default font, and
     * installs MultiDex as the activity attaches.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Shows progress as a whole percentage of 280 days plus the day and week numbers; the week is
     * worked out the same way as weekNumber in updatePregnancyProgress.
     */
    public void updateProgressBar(int day) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.todayActivity_ProgressBar);

        // Integer arithmetic: day 181 gives 18100/280 = 64, and day 280 gives exactly 100.
        int value = day * 100 / 280;
        int weekNum = (day / 7) + 1;

        progressBar.setProgress(value);
        progressBar
                .getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.MainProgressBar), PorterDuff.Mode.MULTIPLY);
        // The height is set in raw pixels, not dp, and applies at the next layout pass since
        // setLayoutParams is not called.
        progressBar.getLayoutParams().height = 8;

        progressDayView.setText(day + "");
        progressWeekView.setText(weekNum + "");
    }

    /**
     * Start of the sync chain: it posts for the server time and hands the reply to ServerTimeTask,
     * which leads to updatePregnancyProgress. Called by the network receiver and by retryRequest.
     */
    public void requestServerInfo(final String url, final String operationCode) {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(request -> queue.stop());

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    ServerTimeTask timeTask = new ServerTimeTask();
                    // A new task object each time, because an AsyncTask instance can be executed
                    // only once.
                    timeTask.execute(new String[]{response});

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setErrorBar(true, 0);

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> MyData = new HashMap<String, String>();

                String salt = new Random().nextInt(1645) + 55 + "";

                byte[] authBytes = ("YOUR_AUTH_PREFIX" + salt).getBytes();
                String encoded = Base64.encodeToString(authBytes, Base64.DEFAULT);

                MyData.put("authcode", encoded);
                MyData.put("operation", operationCode);

                return MyData;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));

        queue.add(stringRequest);

    }


    /**
     * Fetches an image, saves it under the cache directory with the slot name as file name, and
     * records its path and a "1" flag under name+"ImageFileDir" and name+"PicDownloaded", the keys
     * that loadPreferences reads. The name must therefore match those keys, e.g. "mainBG", "fruit"
     * or "QA".
     */
    public void downloadImage(final String name, final String url) {
        // The flag is cleared before the download starts, so an interrupted download leaves the
        // slot marked missing for the next downloadMissingImages pass.
        savePreference(name + "PicDownloaded", "0");

        ImageDownloader imageDownloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {
            @Override
            public void onDownloaded(final Bitmap image) {
                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

                // The format also decides the extension: the fruit image becomes "fruit.png",
                // while the rest become for example "blog.jpeg", because the JPEG constant's
                // lower-cased name is "jpeg".
                if (name.equals("fruit")) {
                    compressFormat = Bitmap.CompressFormat.PNG;
                }else {
                    compressFormat = Bitmap.CompressFormat.JPEG;
                }

                File cacheDir = getBaseContext().getCacheDir();
                // Every image sits in one hidden folder in the app cache, one file per slot, so a
                // new download overwrites the previous file of its slot.
                final File file = new File(cacheDir.getPath() + File.separator + ".imagesnomedia" + File.separator + name + "." + compressFormat.name().toLowerCase());

                ImageDownloader.saveBitmap(file, image, new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {
                        // The path and flag are written only after the file is on disk, so a "1"
                        // flag always comes with a stored path.
                        savePreference(name + "ImageFileDir", file.getAbsolutePath());
                        savePreference(name + "PicDownloaded", "1");
                        if (name.equals("blog")) {
                            loadImageInto(file.getAbsolutePath(), blogImageView, 1);
                        } else if (name.equals("fruit")) {
                            loadImageInto(file.getAbsolutePath(), fruitImageView, 1);
                        } else if (name.contains("ads")) {
                            RelativeLayout adsRelativelayout = (RelativeLayout) findViewById(R.id.todayActivity_RelativeLayout_AdsBanner);
                            ViewGroup.LayoutParams adsLayoutParams = adsRelativelayout.getLayoutParams();
                            adsLayoutParams.height = Math.round(TypedValue
                                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            55,
                                            getResources().getDisplayMetrics()));
                            adsRelativelayout.setLayoutParams(adsLayoutParams);
                            loadImageInto(file.getAbsolutePath(), adsBannerImageView, 1);
                        } else if (name.equals("mainBG")) {
                            // The background uses the decoded Bitmap instead of the saved file, so
                            // it appears without reading the disk again.
                            setBackgroundBitmap(image);
                        } else if (name.equals("QA")) {
                            loadImageInto(file.getAbsolutePath(), questionsImageView, 1);
                        }

                    }

                    @Override
                    public void onError(ImageDownloader.DownloadException e) {
                        e.printStackTrace();
                    }
                }, compressFormat, true);

            }

            @Override
            public void onError(ImageDownloader.DownloadException e) {
                e.printStackTrace();
                // Keeps the slot marked missing so a later pass retries it; a failure while saving
                // is only logged and leaves the "0" set before the download.
                savePreference(name + "PicDownloaded", "0");
            }

            @Override
            public void onProgress(int persantage) {

            }
        });

        imageDownloader.download(url, false);


    }

    /**
     * Writes one string to the shared preference file; commit writes synchronously on the calling
     * thread, so a following loadPreferences sees the new value.
     */
    public void savePreference(String key, String value) {
        final SharedPreferences mPreferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Builds the receiver that onResume registers for connectivity changes. A connected network
     * starts a sync when the user is registered, and a report of no connectivity shows the red
     * bar.
     */
    public void createNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // Syncs only on an actual CONNECTED state, so other network states such as
                    // connecting are ignored.
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        // Reads the fields loaded in onCreate, so de-registering through a dialog
                        // takes effect here only once loadPreferences runs again.
                        if (!phoneNumber.equals("null") && !macCode.equals("null")) {
                            if (errorBarVisible) {
                                setErrorBar(true, 1);
                            }

                            requestServerInfo("http://content.example/androidapp/inc/action.php", syncOperationDefault);

                        }

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        // Shown only when the broadcast reports no connectivity at all; losing one
                        // network while another remains leaves the bar as it is.
                        setErrorBar(true, 0);
                    }
                }
            }
        };
    }

    /**
     * Attaches the drawer fragment to the layout, removes the dimming scrim and the shadow, and
     * lets the setting button open the drawer from the left edge.
     */
    public void setupDrawer() {
        Drawer drawerFragment = (Drawer) getSupportFragmentManager().findFragmentById(R.id.todayActivity_Fragment_Drawer);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.todayActivity_MainLayout);
        drawerFragment.setDrawerLayout(drawerLayout);
        drawerLayout.setScrimColor(getResources().getColor(android.R.color.transparent));
        drawerLayout.setDrawerElevation(0);

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * Opens the web view activity with the blog address and title from the last content response,
     * which are "null" before any sync.
     */
    public void openBlog() {
        Intent intent = new Intent(this, URLViewActivity.class);

        intent.putExtra("URL", blogUrl);
        intent.putExtra("pageTitle", blogTitle);

        startActivity(intent);

    }

    /**
     * Passes the hadith base URL together with the current week, presumably for the next screen to
     * build the week's image address in the same way downloadMissingImages does.
     */
    public void openHadith() {
        Intent intent = new Intent(this, HadithActivity.class);

        intent.putExtra("hadithImageUrl", hadithImageUrl);
        intent.putExtra("week", weekNumber + "");

        startActivity(intent);

    }

    /**
     * Starts the first-run activity at once, then prepares this screen underneath it; the content
     * and click handlers are set up only when a phone number and code are stored, and the sync
     * chain starts later from the network receiver.
     */
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.MainActivity");
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the SimpleDraweeViews in the
        // layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main_today);


        analytics = FirebaseAnalytics.getInstance(this);

        // Started on every creation, before the views are bound, so that activity appears on top
        // of this one.
        startActivity(new Intent(this, FirstCheckingActivity.class));

        bindViews();
        loadPreferences();

        // For an unregistered user the rows get no listeners and keep their layout text.
        if (!phoneNumber.equals("null") && !macCode.equals("null")) {
            showTodayContent();
            setupDrawer();
            setupDrawerClicks();
            setupMenuClicks();
        }

        // The receiver must exist before onResume registers it, and applyFonts needs the views
        // from bindViews.
        createNetworkReceiver();
        applyFonts();
    }

    /**
     * Unregisters the receiver registered in onResume, so connectivity broadcasts reach this
     * screen only while it is in the foreground.
     */
    public void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    /**
     * Registers the receiver each time the screen returns; the platform sends the current
     * connectivity state to it on registration, and that can start a sync straight away.
     */
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.MainActivity");
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.MainActivity");
        super.onStart();
    }

    /**
     * Opens the web view with the sport address, using the sport description as the page title.
     */
    public void openSport() {
        Intent intent = new Intent(this, URLViewActivity.class);

        intent.putExtra("URL", sportUrl);
        intent.putExtra("pageTitle", sportDisc);

        startActivity(intent);
    }

    /**
     * Passes the food base URL and the current pregnancy day, the same values
     * downloadMissingImages uses for the food image.
     */
    public void openFood() {
        Intent intent = new Intent(this, FoodActivity.class);

        intent.putExtra("foodImageUrl", foodImageUrl);
        intent.putExtra("day", pregnancyDay + "");

        startActivity(intent);
    }

    public void openGrowth() {
        Intent intent = new Intent(this, GrowthActivity.class);

        intent.putExtra("growth2DImageUrl", growth2DImageUrl);
        intent.putExtra("growth3DImageUrl", growth3DImageUrl);
        intent.putExtra("week", weekNumber + "");

        startActivity(intent);
    }

    public void openHealth() {
        Intent intent = new Intent(this, HealthActivity.class);

        intent.putExtra("healthImageUrl", healthImageUrl);
        intent.putExtra("day", pregnancyDay + "");

        startActivity(intent);

    }

    /**
     * The extra is named "prayImageFileDir" but carries the pray base URL, together with the
     * current month number.
     */
    public void openPray() {
        Intent intent = new Intent(this, PrayActivity.class);

        intent.putExtra("prayImageFileDir", prayImageUrl);
        intent.putExtra("month", monthNumber + "");

        startActivity(intent);
    }

    /**
     * Always opens the first question, matching the "1.jpg" image that downloadMissingImages
     * fetches.
     */
    public void openQa() {
        Intent intent = new Intent(this, QAActivity.class);

        intent.putExtra("QAImageUrl", qaImageUrl);
        intent.putExtra("Num", "1");

        startActivity(intent);
    }

    public void openDueDateChanger() {
        Intent intent = new Intent(this, DueDateChangerActivity.class);

        startActivity(intent);
    }

    public void openProfileEdit() {
        Intent intent = new Intent(this, ProfileEditActivity.class);

        startActivity(intent);

    }

    public void openPolicy() {
        Intent intent = new Intent(this, PolicyActivity.class);

        startActivity(intent);
    }

    public void openContactUs() {
        Intent intent = new Intent(this, ContactUsActivity.class);

        startActivity(intent);
    }

    /**
     * Does the same wipe as showPregnancyEndedDialog, but it is started by the user from the
     * drawer and its negative button cancels without changes.
     */
    public void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.ResetAppTitleTXT)
                .setMessage(R.string.ResetAppMainTXT)
                .setPositiveButton("ادامه", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Setting these keys to "null" is what onCreate and the network receiver
                        // check, so syncing stops until the first-run screen stores new values.
                        savePreference("macCode", "null");
                        savePreference("phoneNum", "null");
                        savePreference("dueDateYear", "null");
                        savePreference("dueDateMonth", "null");
                        savePreference("dueDateDay", "null");

                        deleteImageFile(adsBannerImageDir);
                        deleteImageFile(blogImageDir);
                        deleteImageFile(fruitImageDir);
                        deleteImageFile(healthImageDir);
                        deleteImageFile(growth2DImageDir);
                        deleteImageFile(growth3DImageDir);
                        deleteImageFile(prayImageDir);
                        deleteImageFile(foodImageDir);
                        deleteImageFile(hadithImageDir);
                        deleteImageFile(qaImageDir);

                        savePreference("mainBGPicDownloaded", "0");
                        savePreference("fruitPicDownloaded", "0");
                        savePreference("healthPicDownloaded", "0");
                        savePreference("growth2DPicDownloaded", "0");
                        savePreference("growth3DPicDownloaded", "0");
                        savePreference("prayPicDownloaded", "0");
                        savePreference("foodPicDownloaded", "0");
                        savePreference("hadithPicDownloaded", "0");
                        savePreference("QAPicDownloaded", "0");

                        Intent intent = new Intent(getApplicationContext(), FirstCheckingActivity.class);
                        startActivity(intent);
                    }

                })
                .setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
