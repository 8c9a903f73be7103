/*
 * Walks the sign-up, activation, registration and login screens against host.backend. The static
 * helpers chain: signUp enters a local number and confirms the dialog, signUpAndActivate types in
 * the SMS code the backend kept, pickDate sets a Persian date in the picker, and register chains
 * them up to MainActivity; ListsTest reuses register. Because the backend outlives each app
 * install within the JVM, reinstall clears only the app's preferences, and each test uses its own
 * number. The failure tests turn an outage, a closed gate, an error page or the network off, then
 * back on, before tapping the error bar to retry.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;

@RunWith(AppTestRunner.class)
public class SignUpFlowTest {

    private static SharedPreferences prefs() {
        // The same preferences file AppStartTest fills before a launch; these tests read what the
        // app stored in it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
    }

    /** From the sign-up screen to the activation screen. */
    static void signUp(AppHost host, String localNumber) {
        host.type(R.id.signupActivity_EditText_PhoneNum, localNumber);
        host.click(R.id.signUpActivity_RelativeLayout_SignUpBTN);
        // Confirms the dialog that the sign-up button opens.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.top(ActivationCodeActivity.class);
    }

    /** From the sign-up screen to the login screen, with the code the server printed. */
    static void signUpAndActivate(AppHost host, String localNumber) {
        signUp(host, localNumber);
        // The backend keys codes by international number: "09121110002" drops its leading 0 and
        // gains +98, giving "+989121110002".
        host.type(R.id.activationCodeActivity_EditText_Code, host.backend.smsCode("+98" + localNumber.substring(1)));
        host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
        host.top(LoginActivity.class);
    }

    /** Picks a Persian date in the date picker the top screen opened. */
    static void pickDate(AppHost host, LocalDate date) {
        PersianDate persian = new PersianDate();
        // The picker works in Persian fields, so the Gregorian date is converted first.
        persian.gregorianToPersian(date.getYear(), date.getMonthValue(), date.getDayOfMonth());
        // Year, month and day are set in that order; the day comes last so the month's listener
        // has already set that month's day count.
        Activity picker = host.top(DialogDatePickerActivity.class);
        ((NumberPicker) picker.findViewById(R.id.dialogDatePickerActivity_numberPicker_Year)).setValue(persian.getPersianYear());
        // As a scroll does, the month change reaches the picker's listener, which sets the month's days.
        ReflectionHelpers.callInstanceMethod(picker.findViewById(R.id.dialogDatePickerActivity_numberPicker_Month), "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, persian.getPersianMonth()), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((NumberPicker) picker.findViewById(R.id.dialogDatePickerActivity_numberPicker_Day)).setValue(persian.getPersianDay());
        // Confirming hands the picked date back to the screen that opened the picker.
        host.click(R.id.dialogDatePickerActivity_RelativeLayout_ConfirmBTN);
    }

    /** A new user from the first screen to the Today screen, due in 100 days. */
    static AppHost register(String localNumber, String nickname) throws Exception {
        AppHost host = AppHost.launch();
        register(host, localNumber, nickname);
        return host;
    }

    /**
     * Expects SignUpActivity on top, since it starts by typing into the sign-up number field.
     */
    static void register(AppHost host, String localNumber, String nickname) {
        signUpAndActivate(host, localNumber);
        // Back from the login screen reaches LoginRegisterActivity, where a new user enters a
        // nickname and a due date.
        host.back();
        host.top(LoginRegisterActivity.class);
        host.type(R.id.loginregisterActivity_EditText_NickName, nickname);
        host.click(R.id.loginregisterActivity_RelativeLayout_DueTime);
        // A due date 100 days ahead, for which registrationWithThePickedDateReachesToday expects
        // day 181.
        pickDate(host, LocalDate.now().plusDays(100));
        host.click(R.id.loginregisterActivity_RelativeLayout_RegisterBTN);
        host.top(MainActivity.class);
    }

    @Test
    public void signUpHandsOnTheInternationalNumber() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110001");
        // The next screen's intent carries the number as +98 followed by the digits after the
        // leading 0.
        assertEquals("+989121110001", host.top().getIntent().getStringExtra("phoneNum"));
    }

    @Test
    public void signUpRefusesOtherNumbers() throws Exception {
        AppHost host = AppHost.launch();
        // Ten digits, a prefix other than 09, and a trailing letter: each must raise the toast and
        // stay on sign-up.
        for (String number : new String[]{"0912111000", "08121110001", "9121110001x"}) {
            host.type(R.id.signupActivity_EditText_PhoneNum, number);
            host.click(R.id.signUpActivity_RelativeLayout_SignUpBTN);
            assertEquals("شماره تلفن خود را به صورت صحیح وارد کنید!", ShadowToast.getTextOfLatestToast());
            host.top(SignUpActivity.class);
        }
    }

    @Test
    public void theCodeTheServerSentActivatesTheNumber() throws Exception {
        AppHost host = AppHost.launch();
        signUpAndActivate(host, "09121110002");
        // 0 marks a number with no account yet; a known number gives 1.
        assertEquals("0", prefs().getString("phoneNumCount", null));
        // The login screen receives both the international number and a MAC code from activation.
        assertEquals("+989121110002", host.top().getIntent().getStringExtra("phoneNum"));
        assertNotNull(host.top().getIntent().getStringExtra("macCode"));
    }

    @Test
    public void aWrongOrMalformedCodeIsRefused() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110003");
        String sent = host.backend.smsCode("+989121110003");
        // Four digits, a letter and six digits all get the format message, separate from the
        // wrong-code message below.
        for (String malformed : new String[]{"1234", "12a45", "123456"}) {
            host.type(R.id.activationCodeActivity_EditText_Code, malformed);
            host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
            assertEquals("لطفا کد فعالسازی را به صورت صحیح وارد نمائید!", ShadowToast.getTextOfLatestToast());
        }
        // Picks a well-formed five-digit code that surely differs from the one sent.
        host.type(R.id.activationCodeActivity_EditText_Code, sent.equals("11111") ? "22222" : "11111");
        host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
        assertEquals("کد وارد شده صحیح نیست!", ShadowToast.getTextOfLatestToast());
        host.top(ActivationCodeActivity.class);
    }

    @Test
    public void aRecreatedActivationScreenStillVerifiesTheSentCode() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110014");
        String sent = host.backend.smsCode("+989121110014");
        // After recreation the backend still holds the same code, and the new screen accepts it.
        host.recreate(0);
        assertEquals(sent, host.backend.smsCode("+989121110014"));
        host.type(R.id.activationCodeActivity_EditText_Code, sent);
        host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
        host.top(LoginActivity.class);
    }

    @Test
    public void resendWorksAfterTheCountdown() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110004");
        String first = host.backend.smsCode("+989121110004");
        // A resend before the countdown ends leaves the code unchanged.
        host.click(R.id.activationCodeActivity_RelativeLayout_ResendBTN);
        assertEquals(first, host.backend.smsCode("+989121110004"));

        // After 120 seconds the resend issues a new code, and only that new code is typed.
        host.advance(Duration.ofSeconds(120));
        host.click(R.id.activationCodeActivity_RelativeLayout_ResendBTN);
        String second = host.backend.smsCode("+989121110004");
        assertNotEquals(first, second);
        host.type(R.id.activationCodeActivity_EditText_Code, second);
        host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
        host.top(LoginActivity.class);
    }

    @Test
    public void aLostConnectionShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110005");
        // With the network off, the error bar's parent takes a positive height.
        host.network(false);
        TextView bar = host.top().findViewById(R.id.activationCodeActivity_TXTView_onError);
        assertTrue(((android.view.View) bar.getParent()).getLayoutParams().height > 0);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), bar.getText().toString());

        String before = host.backend.smsCode("+989121110005");
        host.network(true);
        host.click(R.id.activationCodeActivity_RelativeLayout_onError);
        // The retry requests a new code, and the bar collapses to height 0.
        assertNotEquals(before, host.backend.smsCode("+989121110005"));
        assertEquals(0, ((android.view.View) bar.getParent()).getLayoutParams().height);
    }

    @Test
    public void anUnreadableReplyShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = AppHost.launch();
        signUp(host, "09121110013");
        host.type(R.id.activationCodeActivity_EditText_Code, host.backend.smsCode("+989121110013"));
        // The confirm gets an HTML page back: no dialog opens, only the error bar.
        host.backend.errorPage = "<html>502 Bad Gateway</html>";
        host.click(R.id.activationCodeActivity_RelativeLayout_ConfirmBTN);
        TextView bar = host.top(ActivationCodeActivity.class).findViewById(R.id.activationCodeActivity_TXTView_onError);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), bar.getText().toString());
        assertEquals(null, host.dialog());
        host.backend.errorPage = null;
        host.click(R.id.activationCodeActivity_RelativeLayout_onError);
        host.top(LoginActivity.class);
    }

    @Test
    public void theDatePickerOffersThirtyDaysInTheSecondHalfOfTheYear() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogDatePickerActivity.class)
                .putExtra("dateYear", 1405).putExtra("dateMonth", 9).putExtra("dateDay", 24);
        DialogDatePickerActivity picker = Robolectric.buildActivity(DialogDatePickerActivity.class, intent).setup().get();
        // Month 9 of 1405 is in the second half of the year, so its day picker stops at 30.
        assertEquals(30, ((NumberPicker) picker.findViewById(R.id.dialogDatePickerActivity_numberPicker_Day)).getMaxValue());
    }

    @Test
    public void registrationWithThePickedDateReachesToday() throws Exception {
        AppHost host = register("09121110006", "سارا");
        assertEquals("+989121110006", prefs().getString("phoneNum", null));
        Backend.User user = host.backend.user("+989121110006");
        // The MAC code stored on registration is 16 characters long.
        assertTrue(prefs().getString("macCode", "").length() == 16);
        assertEquals("سارا", user.nickname);
        LocalDate due = LocalDate.now().plusDays(100);
        // The backend stores the due date as year-month-day without zero padding.
        assertEquals(due.getYear() + "-" + due.getMonthValue() + "-" + due.getDayOfMonth(), user.dueDate);
        // A due date 100 days ahead shows pregnancy day 181.
        assertEquals("181", ((MainActivity) host.top()).progressDayView.getText().toString());
    }

    @Test
    public void registrationWithTheCalculatorUpdatesAKnownNumber() throws Exception {
        // The app is installed again on the same number: activation says it has an account.
        AppHost host = reinstall(register("09121110007", "مینا"));
        // Activating the same number again reports an existing account, phoneNumCount 1, yet going
        // back still reaches the register screen.
        signUpAndActivate(host, "09121110007");
        assertEquals("1", prefs().getString("phoneNumCount", null));
        host.back();
        host.type(R.id.loginregisterActivity_EditText_NickName, "مینا جان");
        host.click(R.id.loginregisterActivity_RelativeLayout_DueTimeCalcBTN);
        // Dates too far back for either method are refused, and confirming then returns nothing.
        host.click(R.id.dueDateCalcActivity_RelativeLayout_SexDay);
        // 400 days back is refused both for SexDay and for Period.
        pickDate(host, LocalDate.now().minusDays(400));
        host.click(R.id.dueDateCalcActivity_RelativeLayout_Period);
        pickDate(host, LocalDate.now().minusDays(400));
        host.click(R.id.dueDateCalcActivity_RelativeLayout_ConfirmBTN);
        assertEquals("لطفا تاریخ را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        host.click(R.id.dueDateCalcActivity_RelativeLayout_Period);
        // The calculator is recreated while the picker is open; the pick still reaches it.
        host.recreate(1);
        // A period start 100 days ago must give the due date 181 days ahead that is checked below.
        pickDate(host, LocalDate.now().minusDays(100));
        host.click(R.id.dueDateCalcActivity_RelativeLayout_ConfirmBTN);
        host.click(R.id.loginregisterActivity_RelativeLayout_RegisterBTN);
        host.top(MainActivity.class);
        Backend.User user = host.backend.user("+989121110007");
        assertEquals("مینا جان", user.nickname);
        LocalDate due = LocalDate.now().plusDays(181);
        // Registering again updates the existing account's nickname and due date.
        assertEquals(due.getYear() + "-" + due.getMonthValue() + "-" + due.getDayOfMonth(), user.dueDate);
    }

    @Test
    public void aDueDateOutsideThePregnancyIsRefused() throws Exception {
        AppHost host = AppHost.launch();
        signUpAndActivate(host, "09121110008");
        host.back();
        host.click(R.id.loginregisterActivity_RelativeLayout_DueTime);
        // 300 days ahead is too far off for a pregnancy; the due-time field stays empty, so
        // register then lacks a field.
        pickDate(host, LocalDate.now().plusDays(300));
        assertEquals("تاریخ وارد شده معتبر نیست", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) host.top().findViewById(R.id.loginregisterActivity_TXTView_DueTime)).getText().toString());
        host.type(R.id.loginregisterActivity_EditText_NickName, "نگار");
        host.click(R.id.loginregisterActivity_RelativeLayout_RegisterBTN);
        assertEquals("لطفا تمامی موارد را تکمیل نمایید", ShadowToast.getTextOfLatestToast());
        host.top(LoginRegisterActivity.class);
    }

    /** The same number after the app is installed again: its account is there already. */
    static AppHost reinstall(AppHost host) throws Exception {
        host.quit();
        // Only the preferences are wiped, and commit writes that before the relaunch; host.backend
        // keeps the account.
        prefs().edit().clear().commit();
        return AppHost.launch();
    }

    @Test
    public void aRegisteredNumberLogsIn() throws Exception {
        AppHost host = register("09121110009", "رویا");
        // The user record, read before the reinstall, gives the credentials the new install must
        // enter.
        Backend.User user = host.backend.user("+989121110009");
        host = reinstall(host);
        signUpAndActivate(host, "09121110009");
        assertEquals("1", prefs().getString("phoneNumCount", null));
        // The username without its first character and the password with an extra 1 make a wrong
        // login.
        host.type(R.id.loginActivity_EditText_UserName, user.userName.substring(1));
        host.type(R.id.loginActivity_EditText_Pass, "1" + user.password);
        host.click(R.id.loginActivity_RelativeLayout_LoginBTN);
        assertEquals("نام کاربری و یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());

        // Without a stored account count (the screen is made anew after it was lost) the login still goes out.
        prefs().edit().remove("phoneNumCount").commit();
        // Recreates the login screen after phoneNumCount is removed, and only the password is
        // typed again.
        host.recreate(0);
        host.type(R.id.loginActivity_EditText_Pass, user.password);
        // A reply without the pregnancy data shows the error bar, and a tap fetches it again.
        host.backend.closedGate = "profilereport";
        host.click(R.id.loginActivity_RelativeLayout_LoginBTN);
        assertEquals(host.top().getString(R.string.ErrorBar_State0),
                ((TextView) host.top(LoginActivity.class).findViewById(R.id.loginActivity_TXTView_onError)).getText().toString());
        host.backend.closedGate = null;
        // The tap sends the request again; the profile now arrives, and dayOfPregnancy 181 is
        // stored.
        host.click(R.id.loginActivity_RelativeLayout_onError);
        host.top(MainActivity.class);
        assertEquals("+989121110009", prefs().getString("phoneNum", null));
        assertEquals("181", prefs().getString("dayOfPregnancy", null));
    }

    @Test
    public void anAccountLogsInFromANewNumber() throws Exception {
        AppHost host = register("09121110010", "لیلا");
        Backend.User user = host.backend.user("+989121110010");
        host = reinstall(host);
        signUpAndActivate(host, "09121110011");
        // The new number has no account, so phoneNumCount is 0 even though the login below uses an
        // older account.
        assertEquals("0", prefs().getString("phoneNumCount", null));
        host.type(R.id.loginActivity_EditText_UserName, user.userName.substring(1));
        host.type(R.id.loginActivity_EditText_Pass, user.password);
        // The login request fails; a tap on the bar sends the login again.
        host.backend.outage = true;
        // The outage hits the login request itself, so the error bar appears on LoginActivity.
        host.click(R.id.loginActivity_RelativeLayout_LoginBTN);
        assertEquals(host.top().getString(R.string.ErrorBar_State0),
                ((TextView) host.top(LoginActivity.class).findViewById(R.id.loginActivity_TXTView_onError)).getText().toString());
        host.backend.outage = false;
        host.click(R.id.loginActivity_RelativeLayout_onError);
        host.top(MainActivity.class);
        // After the login, the backend returns the same user for the new number.
        assertEquals(user, host.backend.user("+989121110011"));
        assertEquals("+989121110011", prefs().getString("phoneNum", null));
    }

    @Test
    public void theFooterOpensTheFooterPage() throws Exception {
        AppHost host = AppHost.launch();
        host.click(R.id.signUpActivity_TXTView_Footer1);
        URLViewActivityBasic page = host.top(URLViewActivityBasic.class);
        // The footer opens the rules page in the WebView, with its title in the action bar.
        assertEquals("http://content.example/pages/rules.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.urlViewBasicActivity_WebView)).getLastLoadedUrl());
        assertEquals("قوانین و مقررات", ((TextView) page.findViewById(R.id.urlViewBasicActivity_TXTView_ActionBarTitle)).getText().toString());
        host.back();
        host.top(SignUpActivity.class);
    }

    @Test
    public void aFailedRequestShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = AppHost.launch();
        signUpAndActivate(host, "09121110012");
        host.back();
        host.type(R.id.loginregisterActivity_EditText_NickName, "آیدا");
        host.click(R.id.loginregisterActivity_RelativeLayout_DueTime);
        pickDate(host, LocalDate.now().plusDays(50));
        // Set after the date pick, so only the register request fails.
        host.backend.outage = true;
        host.click(R.id.loginregisterActivity_RelativeLayout_RegisterBTN);
        TextView bar = host.top().findViewById(R.id.loginRegisterActivity_TXTView_onError);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), bar.getText().toString());
        host.backend.outage = false;
        host.click(R.id.loginRegisterActivity_RelativeLayout_onError);
        host.top(MainActivity.class);
        // After the retry, the backend holds an account for the number.
        assertNotNull(host.backend.user("+989121110012"));
    }
}
