/*
 * Drives the Today screen of a freshly registered app, and the screens it opens, through AppHost.
 * The tests check the texts and pictures shown, the values stored in preferences and the backend's
 * per-user records. Every test starts from SignUpFlowTest.register, which leaves Today on top at
 * day 181 with the backend clock at hour 8. Time and failures are then steered through
 * host.backend: its clock, outage, errorPage, closedGate and the per-user change count. The later
 * helper moves that clock and restores the network, which makes Today sync, so assertions made
 * after it see the newly fetched day.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test registers its own phone number, so the backend's per-user records, which are looked up
 * by the number's +98 form, never share a user across tests.
 */
@RunWith(AppTestRunner.class)
public class TodayTest {

    /**
     * Opens the app's private preferences file under its name as given, so tests can assert on the
     * keys the app stores there.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
    }

    /**
     * The view is cast to TextView, so an id that is missing from the layout, or that names
     * another kind of view, ends the test with an exception instead of an assertion message.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True only when a BitmapDrawable holding a real bitmap is set; no drawable, a null bitmap, or
     * any other drawable type all count as no picture.
     */
    private static boolean showsPicture(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /** The server's clock moved on by this much, and the network comes back, which makes Today sync. */
    private static void later(AppHost host, Duration time) {
        // Clock.offset wraps the clock that is already set, so calls add up: two one-day calls
        // leave the backend two days past registration.
        host.backend.clock = Clock.offset(host.backend.clock, time);
        host.network(true);
    }

    @Test
    public void todayShowsTheDaysContent() throws Exception {
        // Registration leaves day 181, and the week, progress and content values below are checked
        // against that day.
        AppHost host = SignUpFlowTest.register("09122220001", "سارا");
        MainActivity today = host.top(MainActivity.class);
        assertEquals("امروز روز 181 بارداری شماست", text(today, R.id.todayActivity_TXTView_Welcome1));
        assertEquals("هفته 26 و ماه 7 بارداری را می‌گذرانید", text(today, R.id.todayActivity_TXTView_Welcome2));
        assertEquals("181", text(today, R.id.todayActivity_TXTView_ProgressBarDay));
        // The expected texts fit week = day / 7 + 1: 181 / 7 = 25, which gives week 26.
        assertEquals("26", text(today, R.id.todayActivity_TXTView_ProgressBarWeek));
        // The expected value uses integer division: 181 * 100 / 280 = 18100 / 280 = 64, with the
        // fraction dropped.
        assertEquals(181 * 100 / 280, ((android.widget.ProgressBar) today.findViewById(R.id.todayActivity_ProgressBar)).getProgress());
        assertEquals("کاهو", text(today, R.id.todayActivity_TXTView_FruitTitle));
        assertEquals("قد: ۳۵ سانتی‌متر", text(today, R.id.todayActivity_TXTView_FruitLength));
        assertEquals("وزن: ۷۶۰ گرم", text(today, R.id.todayActivity_TXTView_FruitWeight));
        assertEquals("رشد جنین در هفته 26", text(today, R.id.todayActivity_TXTView_GrowthDisc));
        assertEquals("دعای ماه هفتم", text(today, R.id.todayActivity_TXTView_PrayDisc));
        assertEquals("آیا در بارداری می‌توان قهوه نوشید؟", text(today, R.id.todayActivity_TXTView_QuestionsRowDisc));
        assertEquals("سارا", text(today, R.id.drawerActivity_TXTView_ProfileName));
        // The resource entry name is the failure message, so a missing picture names its view.
        for (int picture : new int[]{R.id.todayActivity_KenBurnsViewimage_MainBG, R.id.todayActivity_ImageView_FruitPic,
                R.id.todayActivity_ImageView_AdsBanner, R.id.todayActivity_ImageView_Blog, R.id.todayActivity_ImageView_Questions}) {
            assertTrue(today.getResources().getResourceEntryName(picture), showsPicture(today, picture));
        }
        // A positive layout height means the ad banner was expanded; the error-bar checks below
        // use the same height test.
        assertTrue(today.findViewById(R.id.todayActivity_RelativeLayout_AdsBanner).getLayoutParams().height > 0);
    }

    @Test
    public void aFailedSyncShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220002", "آیدا");
        // With outage set, the one-day sync that later triggers fails.
        host.backend.outage = true;
        later(host, Duration.ofDays(1));
        MainActivity today = host.top(MainActivity.class);
        View bar = today.findViewById(R.id.todayActivity_RelativeLayout_onError);
        assertTrue(bar.getLayoutParams().height > 0);
        assertEquals(today.getString(R.string.ErrorBar_State0), text(today, R.id.todayActivity_TXTView_onError));
        // The day-181 welcome is still shown, so a failed sync keeps the last good content on
        // screen.
        assertEquals("امروز روز 181 بارداری شماست", text(today, R.id.todayActivity_TXTView_Welcome1));

        host.backend.outage = false;
        // Tapping the bar retries the sync. With the outage cleared it fetches day 182, whose
        // welcome is worded differently, and the bar collapses to height 0.
        host.click(R.id.todayActivity_RelativeLayout_onError);
        assertEquals("سلام، روز 182 بارداری", text(today, R.id.todayActivity_TXTView_Welcome1));
        assertEquals(0, bar.getLayoutParams().height);

        // A reply that is not the server's JSON fails the same way, and the day's content stays.
        host.backend.errorPage = "<html>502 Bad Gateway</html>";
        // The clock moves on to day 183, but the HTML reply must leave day 182's welcome in place.
        later(host, Duration.ofDays(1));
        assertEquals(today.getString(R.string.ErrorBar_State0), text(today, R.id.todayActivity_TXTView_onError));
        assertEquals("سلام، روز 182 بارداری", text(today, R.id.todayActivity_TXTView_Welcome1));
        host.backend.errorPage = null;
        host.click(R.id.todayActivity_RelativeLayout_onError);
        // The successful retry lands on day 183, the third day that later has added.
        assertEquals("183", text(today, R.id.todayActivity_TXTView_ProgressBarDay));

        // So does a reply without the day's content.
        String welcome = text(today, R.id.todayActivity_TXTView_Welcome1);
        // closedGate names one request the backend answers without its content; here that is the
        // request named report.
        host.backend.closedGate = "report";
        // Day 184 is asked for, and the welcome saved just before must come through unchanged.
        later(host, Duration.ofDays(1));
        assertEquals(today.getString(R.string.ErrorBar_State0), text(today, R.id.todayActivity_TXTView_onError));
        assertEquals(welcome, text(today, R.id.todayActivity_TXTView_Welcome1));
    }

    @Test
    public void aNewDayWeekOrMonthSyncsItsContent() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220003", "نگار");
        MainActivity today = host.top(MainActivity.class);
        // One day on gives day 182, and 182 / 7 + 1 = 27, a new week with a new fruit. The day is
        // also stored as text under dayOfPregnancy.
        later(host, Duration.ofDays(1));
        assertEquals("182", text(today, R.id.todayActivity_TXTView_ProgressBarDay));
        assertEquals("27", text(today, R.id.todayActivity_TXTView_ProgressBarWeek));
        assertEquals("کلم", text(today, R.id.todayActivity_TXTView_FruitTitle));
        assertEquals("182", prefs().getString("dayOfPregnancy", null));

        // Twenty-nine more days give 211. The expectations fit month = day / 30 + 1: 182 gives 7
        // and 211 gives 8, so the prayer moves to the eighth month.
        later(host, Duration.ofDays(29));
        assertEquals("211", text(today, R.id.todayActivity_TXTView_ProgressBarDay));
        assertEquals("دعای ماه هشتم", text(today, R.id.todayActivity_TXTView_PrayDisc));
    }

    @Test
    public void theSameDayRefreshesOnlyAfterThreeHundredMinutes() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220004", "مهسا");
        // Registration stored hour 8 of the backend clock as the time of the last fetch.
        assertEquals("8", prefs().getString("lastJSONGotDateHour", null));
        // 299 minutes later is still short of the threshold, so nothing is fetched and the stored
        // hour stays 8.
        later(host, Duration.ofMinutes(299));
        assertEquals("8", prefs().getString("lastJSONGotDateHour", null));
        // One more minute makes exactly 300, so the fetch runs: 8:00 plus 300 minutes is 13:00,
        // stored as hour 13 and minute 0.
        later(host, Duration.ofMinutes(1));
        assertEquals("13", prefs().getString("lastJSONGotDateHour", null));
        assertEquals("0", prefs().getString("lastJSONGotDateMin", null));
    }

    @Test
    public void anEndedPregnancyOffersAReset() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220005", "رویا");
        // 181 + 100 = 281 days, one past the 280 that the progress bar counts to.
        later(host, Duration.ofDays(100));
        AlertDialog dialog = (AlertDialog) host.dialog();
        assertNotNull(dialog);
        assertEquals(host.top().getString(R.string.pregnancyEndedAlert_Title), shadowOf(dialog).getTitle().toString());
        // While the dialog is up, the day shown is held at 280 rather than 281.
        assertEquals("280", text(host.top(), R.id.todayActivity_TXTView_ProgressBarDay));
        // Confirming resets the app: SignUp comes to the front and phoneNum is stored as the text
        // "null", which is why the assert expects that string and not a missing key.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.top(SignUpActivity.class);
        assertEquals("null", prefs().getString("phoneNum", null));
    }

    @Test
    public void eachContentRowOpensItsScreenWithItsPicture() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220006", "لیلا");
        // Each entry holds the Today row to tap, the text view on the screen it opens, that view's
        // expected text, and the picture view on that screen.
        Object[][] rows = {
                {R.id.mainActivity_RelativeLayout_FoodRow, R.id.foodActivity_TXTView_Title, "آب کافی در روز 181", R.id.foodActivity_Fresco_MainImage},
                {R.id.mainActivity_RelativeLayout_HealthRow, R.id.healthActivity_TXTView_Title, "استراحت در روز 181", R.id.healthActivity_Fresco_MainImage},
                {R.id.mainActivity_RelativeLayout_GrowthRow, R.id.growthActivity_TXTView_Title2, "هفته26", R.id.growthActivity_Fresco_MainImage},
                {R.id.mainActivity_RelativeLayout_HadithRow, R.id.hadithActivity_TXTView_PersianText, "خداوند مهربان است و مهربانی را دوست دارد", R.id.hadithActivity_Fresco_MainImage},
                {R.id.mainActivity_RelativeLayout_PrayRow, R.id.prayActivity_TXTView_Title, "دعای ماه هفتم", R.id.prayActivity_Fresco_MainImage},
                {R.id.mainActivivty_LinearLayout_QuestionsRow, R.id.QAActivity_TXTView_AnswerText, "بله، اما بیش از یک فنجان در روز ننوشید.", R.id.QAActivity_Fresco_MainImage}};
        for (Object[] row : rows) {
            // The ids come back as Integer because the Object table boxed the int values.
            host.click((Integer) row[0]);
            assertEquals(row[2], text(host.top(), (Integer) row[1]));
            assertTrue(row[2].toString(), showsPicture(host.top(), (Integer) row[3]));
            // back returns to Today, so the next row's id can be found.
            host.back();
        }
        // A picture the row's screen is missing is downloaded again.
        File food = new File(prefs().getString("foodImageFileDir", null));
        assertTrue(food.delete());
        // With the file deleted, reopening the row must fetch the picture again. The path is read
        // from preferences a second time instead of reusing the earlier value.
        host.click(R.id.mainActivity_RelativeLayout_FoodRow);
        assertTrue(new File(prefs().getString("foodImageFileDir", null)).exists());
        assertTrue(showsPicture(host.top(), R.id.foodActivity_Fresco_MainImage));
    }

    @Test
    public void foodAndHealthLinksAndTheBlogAndSportRowsOpenTheirPages() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220007", "زهره");
        host.click(R.id.mainActivity_RelativeLayout_FoodRow);
        // A maximum height of 0 means the fourth food link is collapsed for this day, while the
        // third one is tapped.
        assertEquals(0, ((TextView) host.top().findViewById(R.id.foodActivity_TXTView_Link4)).getMaxHeight());
        host.click(R.id.foodActivity_TXTView_Link3);
        // The page is checked by the URL handed to the WebView, so nothing has to be loaded over
        // the network.
        assertEquals("http://content.example/pages/food.html?link=3", loadedUrl(host.top(URLViewActivity.class)));
        assertEquals("میان‌وعده‌های سالم", text(host.top(), R.id.urlViewActivity_TXTView_ActionBarTitle));
        // Two backs: out of the page, then out of the food screen to Today.
        host.back();
        host.back();
        host.click(R.id.mainActivity_RelativeLayout_HealthRow);
        host.click(R.id.healthActivity_TXTView_Link2);
        assertEquals("http://content.example/pages/health.html?link=2", loadedUrl(host.top(URLViewActivity.class)));
        host.back();
        host.back();
        // The blog and sport rows open their page straight from Today, so one back is enough
        // between them.
        host.click(R.id.mainActivivty_LinearLayout_BlogRow);
        assertEquals("http://content.example/pages/blog.html?post=1", loadedUrl(host.top(URLViewActivity.class)));
        host.back();
        host.click(R.id.mainActivity_RelativeLayout_SportRow);
        // The sport page is chosen by the current month, which is seven at day 181.
        assertEquals("http://content.example/pages/sport.html?month=7", loadedUrl(host.top(URLViewActivity.class)));
    }

    private static String loadedUrl(Activity page) {
        // Reads Robolectric's shadow record of the last URL passed to the WebView.
        return shadowOf((WebView) page.findViewById(R.id.urlViewActivity_WebView)).getLastLoadedUrl();
    }

    @Test
    public void growthShowsThe2DAnd3DPictures() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220008", "شیرین");
        host.click(R.id.mainActivity_RelativeLayout_GrowthRow);
        GrowthActivity growth = host.top(GrowthActivity.class);
        Bitmap twoD = ((BitmapDrawable) growth.mainImage.getDrawable()).getBitmap();
        host.click(R.id.growthActivity_LinearLayout_BTN3D);
        Bitmap threeD = ((BitmapDrawable) growth.mainImage.getDrawable()).getBitmap();
        // Bitmap.sameAs compares size, configuration and pixels, so the 3D picture must really
        // differ from the 2D one.
        assertFalse(twoD.sameAs(threeD));
        host.click(R.id.growthActivity_LinearLayout_BTN2D);
        // Switching back must give pixels identical to the first 2D picture.
        assertTrue(twoD.sameAs(((BitmapDrawable) growth.mainImage.getDrawable()).getBitmap()));
    }

    @Test
    public void theDrawerChangesTheDueDate() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220009", "سیما");
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_TimeChange);
        host.top(DueDateChangerActivity.class);
        host.click(R.id.dueDateChangerActivity_RelativeLayout_NewDueDate);
        // A due date 90 days away gives day 280 - 90 + 1 = 191, the value asserted below.
        SignUpFlowTest.pickDate(host, LocalDate.now().plusDays(90));
        host.click(R.id.dueDateChangerActivity_RelativeLayout_DateChangerBTN);
        MainActivity today = host.top(MainActivity.class);
        assertEquals("191", text(today, R.id.todayActivity_TXTView_ProgressBarDay));
        assertEquals("روز 191 بارداری شما مبارک", text(today, R.id.todayActivity_TXTView_Welcome1));
        // The backend counts one accepted change for this user, found by the number's +98 form.
        assertEquals(1, host.backend.user("+989122220009").changeCount);

        // From the first day of the last period, the due date is 281 days on, as the calculator has it.
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_TimeChange);
        host.click(R.id.dueDateChangerActivity_RelativeLayout_Period);
        // A period that started 100 days ago puts the due date 181 days ahead, and 280 - 181 + 1 =
        // 100.
        SignUpFlowTest.pickDate(host, LocalDate.now().minusDays(100));
        host.click(R.id.dueDateChangerActivity_RelativeLayout_DateChangerBTN);
        assertEquals("100", text(host.top(MainActivity.class), R.id.todayActivity_TXTView_ProgressBarDay));
    }

    @Test
    public void aRefusedDueDateChangeKeepsTheScreen() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220010", "مریم");
        // Setting the count to the backend's limit makes the next change be refused.
        host.backend.user("+989122220010").changeCount = host.backend.changeLimit;
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_TimeChange);
        host.click(R.id.dueDateChangerActivity_RelativeLayout_NewDueDate);
        SignUpFlowTest.pickDate(host, LocalDate.now().plusDays(90));
        host.click(R.id.dueDateChangerActivity_RelativeLayout_DateChangerBTN);
        // A refused change must leave the change screen on top instead of returning to Today.
        host.top(DueDateChangerActivity.class);
        assertEquals(host.top().getString(R.string.NoPermissionDisc), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDrawerEditsTheProfile() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220011", "پری");
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_ProfileChange);
        host.type(R.id.profileEditActivity_EditText_NickName, "پریسا");
        host.click(R.id.profileEditActivity_ImageView_ProfilePic);
        // The picture button starts an outside request for any image type, and host.respond
        // answers it below the way a picker would.
        assertEquals("image/*", host.outsideRequest().getType());
        // A 40 by 30 PNG written into the app's files directory serves as the picked file, so its
        // width identifies it on the drawer later.
        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 30, 90));
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // respond delivers RESULT_OK and the file's Uri to the activity waiting on the outside
        // request.
        host.respond(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        host.click(R.id.profileEditActivity_RelativeLayout_SaveBTN);
        assertEquals("پریسا", prefs().getString("nickName", null));
        MainActivity today = host.top(MainActivity.class);
        assertEquals("پریسا", text(today, R.id.drawerActivity_TXTView_ProfileName));
        Bitmap shown = ((BitmapDrawable) ((ImageView) today.findViewById(R.id.drawerFragment_ImageView_ProfilePic)).getDrawable()).getBitmap();
        // A width of 40 shows the drawer displays the picked picture itself.
        assertEquals(40, shown.getWidth());
        assertTrue(showsPicture(today, R.id.todayActivity_ImageView_ProfilePic));
    }

    @Test
    public void theDrawerShowsTheRulesAndTheContactText() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220012", "آمنه");
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_Policy);
        assertEquals("قوانین و مقررات", text(host.top(PolicyActivity.class), R.id.policyActivity_TXTView_Title));
        assertTrue(text(host.top(), R.id.policyActivity_TXTView_Disc).startsWith("اطلاعات این برنامه"));
        host.back();
        host.click(R.id.navigationDrawer_LinearLayout_Contact);
        assertEquals("تماس با ما", text(host.top(ContactUsActivity.class), R.id.contactUsActivity_TXTView_Title));
        assertEquals("رایانامه: support@app.example", text(host.top(), R.id.contactUsActivity_TXTView_ContactInfo));
    }

    @Test
    public void theRulesScreenRetriesAFailedRequest() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220013", "حلیمه");
        host.backend.outage = true;
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_Policy);
        // With outage on, opening the rules screen shows that screen's own error bar, with the
        // same first error text Today uses.
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host.top(), R.id.policyActivity_TXTView_onError));
        host.backend.outage = false;
        host.click(R.id.policyActivity_RelativeLayout_onError);
        assertEquals("قوانین و مقررات", text(host.top(), R.id.policyActivity_TXTView_Title));
        // After the retry succeeds, the bar collapses to height zero.
        assertEquals(0, host.top().findViewById(R.id.policyActivity_RelativeLayout_onError).getLayoutParams().height);
    }

    @Test
    public void aReplyWithoutItsContentShowsTheErrorBarOnTheDrawersScreens() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220016", "زهرا");
        // Each drawer screen's request is closed in turn by its name, so each screen must show its
        // own error bar when the reply lacks its content.
        host.backend.closedGate = "reportghavanin";
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        host.click(R.id.navigationDrawer_LinearLayout_Policy);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host.top(PolicyActivity.class), R.id.policyActivity_TXTView_onError));
        host.back();
        host.backend.closedGate = "reportertebatbama";
        host.click(R.id.navigationDrawer_LinearLayout_Contact);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host.top(ContactUsActivity.class), R.id.contactUsActivity_TXTView_onError));
        host.back();

        // The due-date change is gated under one request name, and the retry under another; both
        // must keep the error bar up.
        host.backend.closedGate = "profilereport";
        host.click(R.id.navigationDrawer_LinearLayout_TimeChange);
        host.click(R.id.dueDateChangerActivity_RelativeLayout_NewDueDate);
        SignUpFlowTest.pickDate(host, LocalDate.now().plusDays(90));
        host.click(R.id.dueDateChangerActivity_RelativeLayout_DateChangerBTN);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host.top(DueDateChangerActivity.class), R.id.dueDateChangerActivity_TXTView_onError));
        host.backend.closedGate = "report5010";
        host.click(R.id.dueDateChangerActivity_RelativeLayout_onError);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host.top(DueDateChangerActivity.class), R.id.dueDateChangerActivity_TXTView_onError));
        host.backend.closedGate = null;
        // With no gate the retry succeeds, and Today shows day 191 from the 90-day due date.
        host.click(R.id.dueDateChangerActivity_RelativeLayout_onError);
        assertEquals("191", text(host.top(MainActivity.class), R.id.todayActivity_TXTView_ProgressBarDay));
    }

    @Test
    public void theDrawerResetsTheApp() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220014", "ریحانه");
        // The fruit picture downloaded at registration is on disk before the reset.
        File fruit = new File(prefs().getString("fruitImageFileDir", null));
        assertTrue(fruit.exists());
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        // Reset asks for confirmation first, and the positive button carries it out.
        host.click(R.id.navigationDrawer_LinearLayout_Reset);
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.top(SignUpActivity.class);
        // Both phoneNum and macCode become the text "null", and the downloaded fruit file must be
        // gone.
        assertEquals("null", prefs().getString("phoneNum", null));
        assertEquals("null", prefs().getString("macCode", null));
        assertFalse(fruit.exists());
    }

    @Test
    public void theTabsOpenWeightToolsAndMore() throws Exception {
        AppHost host = SignUpFlowTest.register("09122220015", "سمیه");
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        host.top(WeightActivity.class);
        host.back();
        host.click(R.id.todayActivity_LinearLayout_Tools);
        host.top(ToolsActivity.class);
        host.back();
        host.click(R.id.todayActivity_LinearLayout_More);
        host.top(MoreActivity.class);
    }
}
