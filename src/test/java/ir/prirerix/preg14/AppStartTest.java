/*
 * Checks where a cold launch lands. With nothing stored, the app passes through MainActivity and
 * FirstCheckingActivity and stops on SignUpActivity. With a phone number, MAC code and profile
 * values already in the app's preferences, it stays on MainActivity and fills its name and day
 * views from them. The second test commits those values before AppHost.launch, because the launch
 * is what reads them.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void aFreshInstallRoutesToSignUp() throws Exception {
        AppHost host = AppHost.launch();
        assertEquals(Arrays.asList("MainActivity", "FirstCheckingActivity", "SignUpActivity"), host.shown());
        host.top(SignUpActivity.class);
    }

    @Test
    public void aStoredPhoneAndMacCodeKeepTheTodayScreen() throws Exception {
        // 181 days ahead pairs with pregnancy day 100, the same relation the registration test
        // shows, where a due date 100 days ahead gives day 181.
        LocalDate due = LocalDate.now().plusDays(181);
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE).edit();
        prefs.putString("phoneNum", "+989120000001").putString("macCode", "ABCDEFGH12345678")
                .putString("nickName", "مینا").putString("dayOfPregnancy", "100")
                .putString("dueDateYear", "" + due.getYear()).putString("dueDateMonth", "" + due.getMonthValue())
                .putString("dueDateDay", "" + due.getDayOfMonth()).commit();
        AppHost host = AppHost.launch();
        assertEquals(Arrays.asList("MainActivity", "FirstCheckingActivity"), host.shown());
        MainActivity today = host.top(MainActivity.class);
        assertEquals("مینا", today.profileNameView.getText().toString());
        assertEquals("100", today.progressDayView.getText().toString());
    }
}
