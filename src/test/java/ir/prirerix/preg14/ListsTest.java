/*
 * Drives the lists behind the More screen. Each test registers a fresh user, opens one list and
 * reads its rows through the adapter's item maps, while fields on host.backend make chosen server
 * replies fail, come back as HTML or lack their result. The helpers adapter, field and tapInRow
 * always read host.top(), so they must be called while the list's screen is on top. Checklist
 * state is checked by going back and reopening, so the state read comes from a fresh screen.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ListsTest {

    /**
     * Finds the ListView by id on the top screen; getAdapter gives null when the screen has set
     * none, as the no-record tests expect.
     */
    static ListAdapter adapter(AppHost host, int listId) {
        return ((ListView) host.top().findViewById(listId)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    static String field(AppHost host, int listId, int position, String key) {
        // Each row is a map of named values; toString lets numeric and text values compare as
        // strings, and a key the row lacks ends in a NullPointerException rather than a false
        // match.
        return ((Map<String, Object>) adapter(host, listId).getItem(position)).get(key).toString();
    }

    /** The row's view as the list shows it; a tap on its view with this id. */
    static void tapInRow(AppHost host, int listId, int position, int viewId) {
        ListView list = host.top().findViewById(listId);
        // Asks the adapter for a new row view instead of a child on screen, so the row need not be
        // laid out; the click reaches whatever listener the adapter set on that view.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        // Lets the work the click posted run before the caller reads the list again.
        host.pump();
    }

    private static AppHost more(String phone) throws Exception {
        // Each test passes its own number because the backend lives for the whole JVM, and a
        // number used before would already have an account.
        AppHost host = SignUpFlowTest.register(phone, "مینا");
        host.click(R.id.todayActivity_LinearLayout_More);
        host.top(MoreActivity.class);
        return host;
    }

    static void chooseCity(AppHost host, int filtersId, String city) {
        // filtersId is the calling screen's filter bar; tapping it opens the city chooser, and
        // after the pick the caller reads its own list again.
        host.click(filtersId);
        host.top(CityChooseDrProfileActivity.class);
        ListView cities = host.top().findViewById(R.id.drProfileCityChooseActivity_ListView);
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if (field(host, R.id.drProfileCityChooseActivity_ListView, i, "shahrname").equals(city)) {
                // Clicks position i with no view and i as the row id, once the row's shahrname
                // matches.
                cities.performItemClick(null, i, i);
                host.pump();
                return;
            }
        }
        // A name absent from the list fails here, so a typo cannot leave the previous city's
        // results in place.
        throw new AssertionError("no city " + city);
    }

    @Test
    public void moreOpensEachList() throws Exception {
        AppHost host = more("09124440001");
        // Each tile id sits in a one-element row and is paired by index with the screen class it
        // must open.
        int[][] tiles = {{R.id.moreActivity_Fresco_HospitalBag}, {R.id.moreActivity_Fresco_BabyName},
                {R.id.moreActivity_Fresco_DrProfile}, {R.id.moreActivity_Fresco_Sismooni}, {R.id.moreActivity_Fresco_MedicalCenter}};
        Class<?>[] screens = {HospitalBagActivity.class, NamesActivity.class, DrProfileListActivity.class,
                SismooniActivity.class, MedicalCenterActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            host.click(tiles[i][0]);
            assertEquals(screens[i], host.top().getClass());
            // Back must land on MoreActivity again before the next tile is tried.
            host.back();
            host.top(MoreActivity.class);
        }
    }

    @Test
    public void namesAreFilteredByGenderAndLanguage() throws Exception {
        AppHost host = more("09124440002");
        host.click(R.id.moreActivity_Fresco_BabyName);
        // Girls' Persian names come first: there are 12, so the second page asks for all of them.
        assertEquals(12, adapter(host, R.id.namesActivity_ListView).getCount());
        assertEquals("مریم", field(host, R.id.namesActivity_ListView, 0, "Esm"));
        assertEquals("فارسی", field(host, R.id.namesActivity_ListView, 0, "Region"));

        ((Switch) host.top().findViewById(R.id.namesActivity_Switch_Gender)).setChecked(true);
        // The switch set above triggers its change listener, which moves the list to boys' names;
        // the pump lets that reload finish.
        host.pump();
        // Boys' Persian names number 10, against 12 girls' names.
        assertEquals(10, adapter(host, R.id.namesActivity_ListView).getCount());
        assertEquals("علی", field(host, R.id.namesActivity_ListView, 0, "Esm"));

        host.click(R.id.namesActivity_LinearLayout_RegionBTNArabic);
        assertEquals("احمد", field(host, R.id.namesActivity_ListView, 0, "Esm"));
        // Reading row 9 shows the Arabic list has at least ten rows and that a late row carries
        // the region too.
        assertEquals("عربی", field(host, R.id.namesActivity_ListView, 9, "Region"));
        host.click(R.id.namesActivity_LinearLayout_RegionBTNTorki);
        assertEquals("آیدین", field(host, R.id.namesActivity_ListView, 0, "Esm"));
        // A region change replaces the list instead of adding to it, since the Turkish list is
        // again 10 rows.
        assertEquals(10, adapter(host, R.id.namesActivity_ListView).getCount());
    }

    @Test
    public void doctorsAreListedForTheChosenCity() throws Exception {
        AppHost host = more("09124440003");
        host.click(R.id.moreActivity_Fresco_DrProfile);
        // Before any city is chosen, the no-record text asks for one, taken from the
        // cityChooseAlert string.
        assertEquals(host.top().getString(R.string.cityChooseAlert),
                ((TextView) host.top().findViewById(R.id.drProfileActivity_TXTView_NoRecord)).getText().toString());
        chooseCity(host, R.id.drProfileActivity_RelativeLayout_Filters, "اصفهان");
        // One doctor for the first city; the count of 3 below shows the list is rebuilt for the
        // second.
        assertEquals(1, adapter(host, R.id.drProfileActivity_ListView).getCount());
        // A second city with more doctors shows them all, not as many as the first had.
        chooseCity(host, R.id.drProfileActivity_RelativeLayout_Filters, "تهران");
        assertEquals(3, adapter(host, R.id.drProfileActivity_ListView).getCount());
        assertEquals("دکتر مینا رضایی", field(host, R.id.drProfileActivity_ListView, 0, "pezeshkname"));
        assertEquals("تهران", ((TextView) host.top().findViewById(R.id.drProfileActivity_TXTView_CityName)).getText().toString());
    }

    @Test
    public void aCityWithNoDoctorsSaysSo() throws Exception {
        AppHost host = more("09124440004");
        host.click(R.id.moreActivity_Fresco_DrProfile);
        chooseCity(host, R.id.drProfileActivity_RelativeLayout_Filters, "رشت");
        assertEquals("نتیجه ای برای شهر رشت یافت نشد؛ لطفا شهر دیگری را انتخاب نمایید.",
                ((TextView) host.top().findViewById(R.id.drProfileActivity_TXTView_NoRecord)).getText().toString());
        // A city with no doctors leaves the ListView with no adapter at all, so adapter returns
        // null and field must not be called.
        assertNull(adapter(host, R.id.drProfileActivity_ListView));
    }

    @Test
    public void medicalCentresAreListedForTheChosenCity() throws Exception {
        AppHost host = more("09124440005");
        host.click(R.id.moreActivity_Fresco_MedicalCenter);
        chooseCity(host, R.id.medicalCenterActivity_RelativeLayout_Filters, "تهران");
        assertEquals(3, adapter(host, R.id.medicalCenterActivity_ListView).getCount());
        assertEquals("بیمارستان مهر", field(host, R.id.medicalCenterActivity_ListView, 0, "markazname"));
        // Yazd has no centre: the list empties and the message names the city.
        chooseCity(host, R.id.medicalCenterActivity_RelativeLayout_Filters, "یزد");
        assertNull(adapter(host, R.id.medicalCenterActivity_ListView));
        assertTrue(((TextView) host.top().findViewById(R.id.medicalCenterActivity_TXTView_NoRecord)).getText().toString().contains("یزد"));
    }

    @Test
    public void theHospitalBagKeepsItsCheckedItemsAcrossAReopen() throws Exception {
        AppHost host = more("09124440006");
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        // The bag list has 12 items, and row 1 starts unchecked.
        assertEquals(12, adapter(host, R.id.hospitalBagActivity_ListView).getCount());
        assertEquals("0", field(host, R.id.hospitalBagActivity_ListView, 1, "doneState"));
        // Tapping the condition image flips row 1's doneState from 0 to 1 in the row map.
        tapInRow(host, R.id.hospitalBagActivity_ListView, 1, R.id.listViewHospitalBag_ImageView_Condition);
        assertEquals("1", field(host, R.id.hospitalBagActivity_ListView, 1, "doneState"));

        // Back and reopen build the screen again, so row 1 reading 1 shows the check was kept,
        // while row 0 stays 0.
        host.back();
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        assertEquals("1", field(host, R.id.hospitalBagActivity_ListView, 1, "doneState"));
        assertEquals("0", field(host, R.id.hospitalBagActivity_ListView, 0, "doneState"));
        // A second tap unchecks, and the next reopen shows the uncheck was kept too.
        tapInRow(host, R.id.hospitalBagActivity_ListView, 1, R.id.listViewHospitalBag_ImageView_Condition);
        assertEquals("0", field(host, R.id.hospitalBagActivity_ListView, 1, "doneState"));

        host.back();
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        assertEquals("0", field(host, R.id.hospitalBagActivity_ListView, 1, "doneState"));
    }

    @Test
    public void sismooniKeepsItsCheckedItemsAcrossAReopen() throws Exception {
        AppHost host = more("09124440007");
        host.click(R.id.moreActivity_Fresco_Sismooni);
        assertEquals(12, adapter(host, R.id.sismooniActivity_ListView).getCount());
        assertEquals("اتاق خواب", field(host, R.id.sismooniActivity_ListView, 0, "kalagorooh"));
        tapInRow(host, R.id.sismooniActivity_ListView, 3, R.id.listViewRowSismooni_ImageView_Condition);
        assertEquals("1", field(host, R.id.sismooniActivity_ListView, 3, "doneState"));

        host.back();
        host.click(R.id.moreActivity_Fresco_Sismooni);
        assertEquals("1", field(host, R.id.sismooniActivity_ListView, 3, "doneState"));
        // Unchecked before reopening, so the 0 below shows the uncheck was kept.
        tapInRow(host, R.id.sismooniActivity_ListView, 3, R.id.listViewRowSismooni_ImageView_Condition);
        host.back();
        host.click(R.id.moreActivity_Fresco_Sismooni);
        assertEquals("0", field(host, R.id.sismooniActivity_ListView, 3, "doneState"));
    }

    @Test
    public void aRefusedCheckShowsTheErrorBarAndKeepsTheItem() throws Exception {
        AppHost host = more("09124440008");
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        // Set after the list has loaded, so only the check request fails.
        host.backend.outage = true;
        tapInRow(host, R.id.hospitalBagActivity_ListView, 2, R.id.listViewHospitalBag_ImageView_Condition);
        Activity bag = host.top(HospitalBagActivity.class);
        assertEquals(bag.getString(R.string.ErrorBar_State0),
                ((TextView) bag.findViewById(R.id.hospitalBagActivity_TXTView_onError)).getText().toString());
        // Cleared before the reopen so the reload succeeds; row 2 reading 0 then shows the failed
        // check was not stored.
        host.backend.outage = false;
        host.back();
        host.click(R.id.moreActivity_Fresco_HospitalBag);
        assertEquals("0", field(host, R.id.hospitalBagActivity_ListView, 2, "doneState"));
    }

    /**
     * Opens a checklist and checks its row 1; then, with each reply closed in turn, row 2's check
     * and row 1's uncheck fail: both rows keep their state and the error bar shows.
     */
    private static void tapWithClosedGates(AppHost host, int opener, Class<? extends Activity> screen, int listId,
            int conditionId, int errorTextId, String insertReply, String deleteReply) {
        host.click(opener);
        // Row 1 is checked while every reply is complete, so there is a checked row to uncheck
        // later.
        tapInRow(host, listId, 1, conditionId);
        // closedGate names the report whose result the backend leaves out, here the check's reply,
        // insertReply.
        host.backend.closedGate = insertReply;
        tapInRow(host, listId, 2, conditionId);
        assertEquals("0", field(host, listId, 2, "doneState"));
        // Now the uncheck's reply is closed, and row 1 must stay checked.
        host.backend.closedGate = deleteReply;
        tapInRow(host, listId, 1, conditionId);
        assertEquals("1", field(host, listId, 1, "doneState"));
        assertEquals(host.top().getString(R.string.ErrorBar_State0),
                ((TextView) host.top(screen).findViewById(errorTextId)).getText().toString());
        // Reset so the next call on this JVM-wide backend gets full replies.
        host.backend.closedGate = null;
    }

    @Test
    public void aReplyWithoutItsResultShowsTheErrorBarAndKeepsTheItem() throws Exception {
        AppHost host = more("09124440010");
        // Each checklist has its own pair of report names: 7020 and 9010 for the bag, 7030 and
        // 9020 for sismooni.
        tapWithClosedGates(host, R.id.moreActivity_Fresco_HospitalBag, HospitalBagActivity.class, R.id.hospitalBagActivity_ListView,
                R.id.listViewHospitalBag_ImageView_Condition, R.id.hospitalBagActivity_TXTView_onError, "report7020", "report9010");
        host.back();
        tapWithClosedGates(host, R.id.moreActivity_Fresco_Sismooni, SismooniActivity.class, R.id.sismooniActivity_ListView,
                R.id.listViewRowSismooni_ImageView_Condition, R.id.sismooniActivity_TXTView_onError, "report7030", "report9020");
    }

    @Test
    public void anUnreadableReplyShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = more("09124440009");
        // Set before the names list opens, so its first load gets an HTML page instead of JSON.
        host.backend.errorPage = "<html>502 Bad Gateway</html>";
        host.click(R.id.moreActivity_Fresco_BabyName);
        Activity names = host.top(NamesActivity.class);
        assertEquals(names.getString(R.string.ErrorBar_State0),
                ((TextView) names.findViewById(R.id.namesActivity_TXTView_onError)).getText().toString());
        host.backend.errorPage = null;
        // Tapping the error bar retries the load, which now returns the 12 names.
        host.click(R.id.namesActivity_RelativeLayout_onError);
        assertEquals(12, adapter(host, R.id.namesActivity_ListView).getCount());

        host.back();
        host.click(R.id.moreActivity_Fresco_Sismooni);
        // Set after the sismooni list has loaded, so only the check of row 2 gets the HTML reply.
        host.backend.errorPage = "<html>502 Bad Gateway</html>";
        tapInRow(host, R.id.sismooniActivity_ListView, 2, R.id.listViewRowSismooni_ImageView_Condition);
        Activity sismooni = host.top(SismooniActivity.class);
        assertEquals(sismooni.getString(R.string.ErrorBar_State0),
                ((TextView) sismooni.findViewById(R.id.sismooniActivity_TXTView_onError)).getText().toString());
        host.backend.errorPage = null;
        // The retry sends the check again, and row 2 ends checked.
        host.click(R.id.sismooniActivity_RelativeLayout_onError);
        assertEquals("1", field(host, R.id.sismooniActivity_ListView, 2, "doneState"));
    }
}
