/*
 * Runs one end-to-end pass through the app and prints which screens appeared, once right after
 * launch and again at the end. Every step after launch reuses a helper from the other tests, so
 * changing one of those helpers also changes this pass.
 */
package ir.prirerix.preg14;

import java.io.File;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start command (see README): runs the app from its launcher under Robolectric against the
 * server stand-in, saving each screen it shows to target/screens and printing its texts. It then
 * goes on as a new user would, with made-up input: signs up, registers, visits the Today
 * screen's rows and its drawer, adds two weights, and opens the tools and the lists.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Screens are saved under target/screens, relative to the directory the test runs in.
        AppHost host = AppHost.launch(new File("target/screens"));
        System.out.println("Screens shown on a fresh install: " + host.shown());

        // Registration leaves Today on top, and every later click assumes that.
        SignUpFlowTest.register(host, "09121234567", "مینا");

        // Each row is opened and then closed with back, so every click in the loop starts from
        // Today.
        for (int row : new int[]{R.id.mainActivity_RelativeLayout_GrowthRow, R.id.mainActivity_RelativeLayout_HealthRow,
                R.id.mainActivity_RelativeLayout_FoodRow, R.id.mainActivity_RelativeLayout_HadithRow,
                R.id.mainActivity_RelativeLayout_PrayRow, R.id.mainActivity_RelativeLayout_SportRow,
                R.id.mainActivivty_LinearLayout_BlogRow, R.id.mainActivivty_LinearLayout_QuestionsRow}) {
            host.click(row);
            host.back();
        }
        // The settings button opens the drawer, and back after each item returns to the open
        // drawer.
        host.click(R.id.todayActivity_ImageView_SettingBTN);
        for (int item : new int[]{R.id.navigationDrawer_LinearLayout_Policy, R.id.navigationDrawer_LinearLayout_Contact,
                R.id.navigationDrawer_LinearLayout_TimeChange, R.id.navigationDrawer_LinearLayout_ProfileChange}) {
            host.click(item);
            host.back();
        }

        host.click(R.id.todayActivity_LinearLayout_ToDo);
        ToolsAndWeightTest.addWeight(host, LocalDate.now().minusDays(14), 61, 5);
        ToolsAndWeightTest.addWeight(host, null, 62, 8);
        host.back();
        host.click(R.id.todayActivity_LinearLayout_Tools);
        host.click(R.id.toolsActivity_Fresco_PragnancyTimeLine);
        host.back();
        host.click(R.id.toolsActivity_Fresco_BeatHeart);
        host.back();
        // Two backs leave the tool screen and then Tools, which puts Today on top again before
        // More is opened.
        host.back();

        host.click(R.id.todayActivity_LinearLayout_More);
        host.click(R.id.moreActivity_Fresco_BabyName);
        host.back();
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        // Taps the condition icon in the first row of the list.
        ListsTest.tapInRow(host, R.id.hospitalBagActivity_ListView, 0, R.id.listViewHospitalBag_ImageView_Condition);
        host.back();
        host.click(R.id.moreActivity_Fresco_Sismooni);
        ListsTest.tapInRow(host, R.id.sismooniActivity_ListView, 0, R.id.listViewRowSismooni_ImageView_Condition);
        host.back();
        host.click(R.id.moreActivity_Fresco_DrProfile);
        // Both finder screens are filtered to the same city.
        ListsTest.chooseCity(host, R.id.drProfileActivity_RelativeLayout_Filters, "تهران");
        host.back();
        host.click(R.id.moreActivity_Fresco_MedicalCenter);
        ListsTest.chooseCity(host, R.id.medicalCenterActivity_RelativeLayout_Filters, "تهران");
        System.out.println("Screens shown: " + host.shown());
    }
}
