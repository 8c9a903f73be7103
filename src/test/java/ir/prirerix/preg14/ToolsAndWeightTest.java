package ir.prirerix.preg14;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class ToolsAndWeightTest {

    /**
     * Reads the text of a view on the current top activity; the cast means an id that is not a
     * TextView throws ClassCastException rather than failing an assertion.
     */
    private static String text(AppHost host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** From Today's ToDo tab, enters a weight for the day picked (or today), and returns to the chart. */
    static void addWeight(AppHost host, LocalDate day, int kilos, int tenths) {
        host.click(R.id.weightActivity_ImageView_BTNImage);
        host.top(WeightInsertInfoActivity.class);
        // A null day keeps the date the screen starts with; any other day goes through the same
        // date picker that sign-up uses.
        if (day != null) {
            host.click(R.id.weightInsertInfoActivity_RelativeLayout_Date);
            SignUpFlowTest.pickDate(host, day);
        }
        // Whole kilos and tenths are set on two separate pickers, so 61 and 5 give the 61.5 that
        // the chart test later reads back.
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_Weight);
        ((NumberPicker) host.top().findViewById(R.id.dialogWeightPickerActivity_numberPicker_WeightInt)).setValue(kilos);
        ((NumberPicker) host.top().findViewById(R.id.dialogWeightPickerActivity_numberPicker_WeightDecimal)).setValue(tenths);
        // The picker dialog is confirmed first, then the screen's own confirm button sends the
        // entry.
        host.click(R.id.dialogWeightPickerActivity_RelativeLayout_ConfirmBTN);
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_BTNConfirm);
    }

    /**
     * The chart's entries are read from the first data set's public list. If the chart has no data
     * yet, getData() is null and this throws NullPointerException.
     */
    private static List<Entry> chartEntries(AppHost host) {
        LineChart chart = host.top(WeightActivity.class).findViewById(R.id.weightActivity_Chart);
        return chart.getData().dataSets.get(0).entries;
    }

    @Test
    public void toolsOpensTheTimelineAndTheHeartbeatListener() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330001", "سارا");
        host.click(R.id.todayActivity_LinearLayout_Tools);
        host.click(R.id.toolsActivity_Fresco_PragnancyTimeLine);
        // Called without using its result, host.top(Class) serves as the check that the expected
        // screen is on top.
        host.top(TimelineToolsActivity.class);
        host.back();
        host.click(R.id.toolsActivity_Fresco_BeatHeart);
        host.top(HeartBeatsActivity.class);
    }

    @Test
    public void theTimelineShowsItsPictures() throws Exception {
        AppHost host = AppHost.launch();
        host.open(TimelineToolsActivity.class);
        int[] views = {R.id.toolsTimelineActivity_ImageView_Main1, R.id.toolsTimelineActivity_ImageView_Main2,
                R.id.toolsTimelineActivity_ImageView_Main3, R.id.toolsTimelineActivity_ImageView_Main4,
                R.id.toolsTimelineActivity_ImageView_Main5, R.id.toolsTimelineActivity_ImageView_Main6,
                R.id.toolsTimelineActivity_ImageView_Main7};
        // Each of the seven timeline images must hold a decoded bitmap; with the SimpleDraweeView
        // stub, an image that fails to load leaves no drawable and fails here.
        for (int id : views) {
            ImageView view = host.top().findViewById(id);
            assertTrue(view.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void theHeartbeatListenerPlaysTheMicrophoneUntilStopped() throws Exception {
        // Any byte pattern would do. The fake source writes it cyclically from the start of each
        // read, so a 12-byte read gives 3,1,4,1,5,9,2,6,3,1,4,1.
        byte[] sound = {3, 1, 4, 1, 5, 9, 2, 6};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = sound[i % sound.length];
                }
                // The read always reports the full size, so the recorder never sees a short read
                // or an error code.
                return size;
            }
        });
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The callback and the polling test thread share the buffer, hence the lock on both sides.
        // Writes stop once 64 bytes are held, but one write can still add 64 more, so up to 127
        // can collect.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                if (played.size() < 64) {
                    played.write(data, 0, Math.min(data.length, 64));
                }
            }
        };
        // These shadow hooks are static, so the finally block below must remove them or they would
        // leak into later tests.
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AppHost host = AppHost.launch();
            host.open(HeartBeatsActivity.class);
            // Stop before any start has nothing to stop.
            host.click(R.id.heartBeatsActivity_RelativeLayout_BTNStop);
            host.click(R.id.heartBeatsActivity_RelativeLayout_BTNStart);
            HeartBeatsActivity listening = host.top(HeartBeatsActivity.class);
            // Polls in 10 ms steps for up to 5 seconds until 8 bytes have been played; if the
            // deadline passes, the assertions below fail instead of the test hanging.
            long deadline = System.currentTimeMillis() + 5000;
            while (played.size() < 8 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(AudioRecord.RECORDSTATE_RECORDING, listening.recorder.getRecordingState());
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, listening.player.getPlayState());
            byte[] first = new byte[8];
            synchronized (played) {
                // The first 8 bytes played must equal the first 8 bytes read, which start at
                // sound[0] because every read restarts the pattern.
                System.arraycopy(played.toByteArray(), 0, first, 0, 8);
            }
            assertArrayEquals(sound, first);

            // A stop after a real start must leave both the recorder and the player stopped.
            host.click(R.id.heartBeatsActivity_RelativeLayout_BTNStop);
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, listening.recorder.getRecordingState());
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, listening.player.getPlayState());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void toDoShowsItsTabsWhenTheHostStartsIt() throws Exception {
        AppHost host = AppHost.launch();
        host.open(ToDoActivity.class);
        assertEquals("امروز | وزن | ابزار | بیشتر", host.texts());
        host.click(R.id.todoActivity_LinearLayout_Tools);
        host.top(ToolsActivity.class);
    }

    @Test
    public void weightsAddedThroughTheScreensAreDrawnByDay() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330002", "نگار");
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        // Twenty days back at 61.5 kg, then today at 63.0 kg below, so the two chart x values must
        // lie 20 apart.
        addWeight(host, LocalDate.now().minusDays(20), 61, 5);
        // A reply without its result shows the error bar, and a tap saves the weight.
        host.backend.closedGate = "report7010";
        addWeight(host, null, 63, 0);
        // With the gate closed, the save reply lacks its result and the insert screen shows the
        // first error bar text instead of returning to the chart.
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host, R.id.weightInsertInfoActivity_TXTView_onError));
        host.backend.closedGate = null;
        // The gate is reopened first, so this tap on the error bar retries the save and ends on
        // the chart.
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_onError);
        List<Entry> entries = chartEntries(host);
        assertEquals(2, entries.size());
        // The x value is a pregnancy day: today is day 181 for this registration, and 20 days
        // earlier is 181 - 20 = 161.
        assertEquals(161f, entries.get(0).getX(), 0);
        assertEquals(61.5f, entries.get(0).getY(), 0);
        assertEquals(181f, entries.get(1).getX(), 0);
        assertEquals(63f, entries.get(1).getY(), 0);
        // The change shown is last minus first, 63.0 - 61.5 = +1.5. The left row holds the latest
        // weight and the right row the first one; trim drops the padding around these texts.
        assertEquals("+1.5", text(host, R.id.weightActivity_TXTView_TextRow2Line2).trim());
        assertEquals("63.0", text(host, R.id.weightActivity_TXTView_TextRow1Left2).trim());
        assertEquals("61.5", text(host, R.id.weightActivity_TXTView_TextRow1Right2).trim());
    }

    @Test
    public void aDayWithAWeightIsUpdated() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330003", "مینا");
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        addWeight(host, null, 70, 2);
        host.click(R.id.weightActivity_ImageView_BTNImage);
        // Reopening the insert screen for a day that already has a weight shows it, with the unit
        // and a trailing space exactly as written.
        assertEquals("70.2کیلوگرم ", text(host, R.id.weightInsertInfoActivity_TXTView_Weight));
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_Weight);
        ((NumberPicker) host.top().findViewById(R.id.dialogWeightPickerActivity_numberPicker_WeightInt)).setValue(69);
        host.click(R.id.dialogWeightPickerActivity_RelativeLayout_ConfirmBTN);
        host.backend.closedGate = "report5020";
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_BTNConfirm);
        // The positive button of the dialog that appears when the day already holds a weight
        // confirms the update.
        host.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host, R.id.weightInsertInfoActivity_TXTView_onError));
        host.backend.closedGate = null;
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_onError);
        List<Entry> entries = chartEntries(host);
        // One entry remains, so the update replaced today's weight instead of adding a second
        // point.
        assertEquals(1, entries.size());
        // 69.2 has no exact float form, unlike 61.5 and 63.0 in the other test, so a small
        // tolerance replaces exact equality.
        assertEquals(69.2f, entries.get(0).getY(), 0.001);
    }

    @Test
    public void noWeightsShowTheEmptyMessage() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330004", "رویا");
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        LineChart chart = host.top(WeightActivity.class).findViewById(R.id.weightActivity_Chart);
        // The chart stub has no getter for its no-data text, so the private field is read by
        // reflection.
        assertEquals("تا کنون هیچ وزنی را ثبت نکرده اید!", ReflectionHelpers.getField(chart, "noDataText"));
        // With no weights recorded, the change row shows a dash instead of a number.
        assertEquals("-", text(host, R.id.weightActivity_TXTView_TextRow2Line2).trim());
        assertEquals(null, host.dialog());
    }

    @Test
    public void aFailedRequestShowsTheErrorBarAndATapRetries() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330005", "آیدا");
        // The outage is set before the weight screen opens, so its first load fails and shows the
        // error bar without any dialog.
        host.backend.outage = true;
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host, R.id.weightActivity_TXTView_onError));
        assertEquals(null, host.dialog());
        host.backend.outage = false;
        host.click(R.id.weightActivity_RelativeLayout_onError);
        // After a successful retry the error bar collapses to zero height. The change row still
        // shows a dash because this user has no weights.
        assertEquals(0, host.top().findViewById(R.id.weightActivity_RelativeLayout_onError).getLayoutParams().height);
        assertEquals("-", text(host, R.id.weightActivity_TXTView_TextRow2Line2).trim());

        // A reply that is not the server's JSON fails the same way.
        host.backend.errorPage = "<html>502 Bad Gateway</html>";
        host.network(true);
        assertEquals(host.top().getString(R.string.ErrorBar_State0), text(host, R.id.weightActivity_TXTView_onError));
        assertEquals(null, host.dialog());
    }

    @Test
    public void aDateAfterTodayOrOutsideThePregnancyIsRefused() throws Exception {
        AppHost host = SignUpFlowTest.register("09123330006", "لیلا");
        host.click(R.id.todayActivity_LinearLayout_ToDo);
        host.click(R.id.weightActivity_ImageView_BTNImage);
        // A day 3 days ahead is after today. With today at day 181, 200 days back is 181 - 200 =
        // -19, which falls before the pregnancy began.
        for (LocalDate day : new LocalDate[]{LocalDate.now().plusDays(3), LocalDate.now().minusDays(200)}) {
            host.click(R.id.weightInsertInfoActivity_RelativeLayout_Date);
            SignUpFlowTest.pickDate(host, day);
            // Picking a refused date both shows a toast and replaces the date text with a prompt,
            // and then confirm is refused with a second toast; the loop checks this for each bad
            // date.
            assertEquals("تاریخ وارد شده معتبر نیست", ShadowToast.getTextOfLatestToast());
            assertEquals("لطفا در انتخاب تاریخ دقت نمائید", text(host, R.id.weightInsertInfoActivity_TXTView_Date));
            host.click(R.id.weightInsertInfoActivity_RelativeLayout_BTNConfirm);
            assertEquals("لطفا درتعیین تاریخ دقت نمایید", ShadowToast.getTextOfLatestToast());
        }
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_Date);
        SignUpFlowTest.pickDate(host, LocalDate.now().minusDays(7));
        // Seven days before today is day 181 - 7 = 174, which the date text ends with.
        assertTrue(text(host, R.id.weightInsertInfoActivity_TXTView_Date).endsWith(" - 174"));
        // A valid date without a weight is not saved.
        host.click(R.id.weightInsertInfoActivity_RelativeLayout_BTNConfirm);
        assertEquals("لطفا وزن خود را وارد کنید", ShadowToast.getTextOfLatestToast());
        // The refused save leaves the insert screen on top, and back returns to the chart.
        host.top(WeightInsertInfoActivity.class);
        host.back();
        host.top(WeightActivity.class);
    }
}
