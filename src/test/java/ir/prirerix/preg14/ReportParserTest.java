/*
 * Feeds ReportParser literal JSON replies and checks the maps it returns. Each parse method reads
 * one named array, copies its fields as text under the parser's own keys, and returns an empty
 * result when the array is missing or the reply is not JSON. An activation field acts as a gate
 * that decides whether the payload is added.
 */
package ir.prirerix.preg14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportParserTest {

    /**
     * JUnit makes a new test instance for each test, so no parser state carries over between
     * tests.
     */
    private final ReportParser parser = new ReportParser();

    @Test
    public void readsTheServerTimeReply() {
        HashMap<String, Object> time = parser.parseTimeInfo(
                "{\"report20\":[{\"hour\":\"14\",\"minute\":\"5\",\"serverdate\":\"2024-03-20\"}]}");
        assertEquals("14", time.get("hour"));
        assertEquals("5", time.get("minute"));
        assertEquals("2024-03-20", time.get("serverdate"));
    }

    @Test
    public void readsOnlyTheNamedArrayAndKeepsValuesAsText() {
        // report200 begins with report20 yet is ignored, so the array is found by its exact name.
        assertTrue(parser.parseTimeInfo("{\"report200\":[{\"hour\":\"1\",\"minute\":\"2\",\"serverdate\":\"x\"}]}").isEmpty());
        // Numbers in the reply come back as strings.
        HashMap<String, Object> time = parser.parseTimeInfo("{\"report20\":[{\"hour\":7,\"minute\":30,\"serverdate\":\"2024-1-2\"}]}");
        assertEquals("7", time.get("hour"));
        assertEquals("30", time.get("minute"));
        // The last element of the array wins.
        assertEquals("9", parser.parseTimeInfo("{\"report20\":[{\"hour\":\"8\",\"minute\":\"0\",\"serverdate\":\"a\"},"
                + "{\"hour\":\"9\",\"minute\":\"0\",\"serverdate\":\"b\"}]}").get("hour"));
    }

    @Test
    public void onlyGateOneAddsThePayload() {
        // Gate 1 adds deleteuserkif beside its activationuser value.
        HashMap<String, Object> yes = parser.parseDeleteUserKif("{\"report9010\":[{\"activationuser\":\"1\",\"deleteuserkif\":\"1\"}]}");
        assertEquals("1", yes.get("deleteuserkif"));
        // With gate 0 or 2, the map keeps the gate but not the updateprofile payload.
        for (String gate : new String[]{"0", "2"}) {
            HashMap<String, Object> no = parser.parseUpdateProfile(
                    "{\"report5010\":[{\"activationuser\":\"" + gate + "\",\"updateprofile\":\"1\"}]}");
            assertEquals(gate, no.get("activationuser"));
            assertFalse(no.containsKey("updateprofile"));
        }
        // A profile element missing one field contributes nothing, not even its gate.
        assertTrue(parser.parseProfileReport("{\"profilereport\":[{\"Activation\":\"1\",\"Userid\":\"7\"}]}").isEmpty());
    }

    @Test
    public void listsOfFewerThanTenRowsKeepOnlyTheStatus() {
        StringBuilder rows = new StringBuilder();
        // Ten city rows, c1 to c10, each carrying recordcount 10.
        for (int i = 1; i <= 10; i++) {
            rows.append(i > 1 ? "," : "").append("{\"activation\":\"1\",\"id\":\"").append(i)
                    .append("\",\"shahrname\":\"c").append(i).append("\",\"recordcount\":\"10\"}");
        }
        List<HashMap<String, Object>> ten = parser.parseCityList("{\"reportshahr\":[" + rows + "]}");
        assertEquals(10, ten.size());
        assertEquals("c10", ten.get(9).get("shahrname"));
        // With ten rows every field is kept, recordcount included.
        assertEquals("10", ten.get(1).get("recordcount"));

        // Cuts at the last ",{" to drop the tenth row, leaving nine.
        String nine = rows.substring(0, rows.lastIndexOf(",{"));
        List<HashMap<String, Object>> short_ = parser.parseCityList("{\"reportshahr\":[" + nine + "]}");
        assertEquals(9, short_.size());
        // Nine rows each shrink to a one-entry map holding only activation.
        assertEquals(1, short_.get(0).size());
        assertEquals("1", short_.get(0).get("activation"));
    }

    @Test
    public void checklistRowsMapNullMarkersAndGroups() {
        StringBuilder rows = new StringBuilder();
        // Row 1 has group code 2, kharidid 44 and userid 7; rows 2 to 10 have group 9 and the text
        // "null" in both fields.
        for (int i = 1; i <= 10; i++) {
            rows.append(i > 1 ? "," : "").append("{\"kalacode\":\"").append(i).append("\",\"kalaname\":\"k\",\"kalagorooh\":\"")
                    .append(i == 1 ? "2" : "9").append("\",\"kharidid\":\"").append(i == 1 ? "44" : "null")
                    .append("\",\"userid\":\"").append(i == 1 ? "7" : "null").append("\"}");
        }
        List<HashMap<String, Object>> list = parser.parseUserKifList("{\"reportuserkif\":[" + rows + "]}");
        // Group code 2 maps to a named group, the invoice number passes through, and the row
        // counts as done.
        assertEquals("نوزاد", list.get(0).get("stuffGroup"));
        assertEquals("44", list.get(0).get("invoiceNum"));
        assertEquals("1", list.get(0).get("doneState"));
        // Unknown group 9 maps to an empty string, and "null" text becomes an empty invoice number
        // with doneState 0.
        assertEquals("", list.get(1).get("stuffGroup"));
        assertEquals("", list.get(1).get("invoiceNum"));
        assertEquals("0", list.get(1).get("doneState"));
    }

    @Test
    public void dailyContentRenamesKeysAndReadsTheCountedLinks() {
        String[] keys = {"mah", "khoshamadmatn1", "khoshamadmatn2", "khoshamadmatn2notification", "q", "a",
                "onvane-doaie-mah", "matnearabi-doaie-mah", "matnefarsi-doaie-mah", "rooz", "onvane-hadis-roozh",
                "matnearabi-hadis-rooz", "matnefarsi-hadis-rooz", "manba-hadis-rooz", "janinroshd-hafteh",
                "janinroshd-onvan", "janinroshd-tozih", "khorak-id", "khorak-rooz", "khorak-onvan", "khorak-like",
                "khorak-dislike", "khorak-tozih", "salamat-id", "salamat-rooz", "salamat-onvan", "salamat-like",
                "salamat-dislike", "salamat-tozih", "varzesh-mah", "varzesh-onvan", "varzesh-tozih", "varzesh-url",
                "mivehtashaboh-hafteh", "mivehtashaboh-esmemiveh", "mivehtashaboh-vazn", "mivehtashaboh-andazeh",
                "blog-onvan", "blog-aks", "blog-tozih", "blog-url", "tbligh-picurl1", "tbligh-picurl2",
                "salamat-link-onvan1", "salamat-link-url1", "salamat-link-onvan2", "salamat-link-url2",
                "khorak-link-onvan1", "khorak-link-url1"};
        // The counts 2, 2 and 1 match the numbered picture and link keys listed above, which the
        // parser reads by counting up to them.
        StringBuilder json = new StringBuilder("{\"report\":[{\"Activation\":\"1\",\"tablighcount\":\"2\","
                + "\"salamatlinkcount\":\"2\",\"khoraklinkcount\":\"1\"");
        for (String key : keys) {
            json.append(",\"").append(key).append("\":\"v-").append(key).append('"');
        }
        HashMap<String, Object> content = parser.parseDailyContent(json + "}]}");
        // q and a come back as randomQuestion and questionsAnswer, and the count fields are
        // renamed too, while the link and picture keys keep their names.
        assertEquals("v-q", content.get("randomQuestion"));
        assertEquals("v-a", content.get("questionsAnswer"));
        assertEquals("2", content.get("healthLinkCount"));
        assertEquals("1", content.get("foodLinkCount"));
        assertEquals("v-salamat-link-url2", content.get("salamat-link-url2"));
        assertEquals("v-khorak-link-url1", content.get("khorak-link-url1"));
        assertEquals("v-tbligh-picurl2", content.get("tbligh-picurl2"));
        assertFalse(content.containsKey("q"));

        // A missing key keeps only the keys read before it.
        HashMap<String, Object> partial = parser.parseDailyContent(
                json.toString().replace("\"rooz\":", "\"nrooz\":") + "}]}");
        // The replace renames only the exact key rooz, since khorak-rooz and its like hold -rooz
        // rather than a quoted rooz; matnefarsi-doaie-mah comes before rooz and is kept, while
        // rooz and the later blog-url are not.
        assertEquals("v-matnefarsi-doaie-mah", partial.get("matnefarsi-doaie-mah"));
        assertFalse(partial.containsKey("rooz"));
        assertFalse(partial.containsKey("blog-url"));
    }

    @Test
    public void aReplyThatIsNotJsonGivesAnEmptyResult() {
        // An HTML error page, a plain-text warning and an empty string all give an empty result
        // instead of throwing.
        assertTrue(parser.parseTimeInfo("<html>502 Bad Gateway</html>").isEmpty());
        assertTrue(parser.parseEsmList("Warning: mysql error").isEmpty());
        assertTrue(parser.parseDailyContent("").isEmpty());
    }
}
