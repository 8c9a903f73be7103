/*
 * Plays microphone input back through the speaker in real time as 11025 Hz mono 16-bit PCM. The
 * start button sets the volatile recording flag and runs startRecording on a new thread. That
 * thread creates a recorder and a player sized to the minimum record buffer and copies one buffer
 * at a time from one to the other while the flag stays true. The stop button clears the flag on
 * the main thread and calls stopRecording to stop and release both objects.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HeartBeatsActivity extends AppCompatActivity {

    RelativeLayout startButton,stopButton;
    AudioRecord recorder;
    AudioTrack player;
    /**
     * Written on the main thread by the buttons and read by the worker thread's loop; volatile
     * makes the cleared value visible to that loop.
     */
    volatile boolean recording;

    final int bufferSize=200000;
    final short[] recordBuffer = new short[bufferSize];
    short[] playBuffer = new short[bufferSize];

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so views inflated here use the configured font.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void setupButtons(){
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stream on a worker thread so the stop button stays responsive. A second start
                // while one is streaming is ignored.
                if (recording) return;
                recording = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startRecording();
                    }
                }).start();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag ends the copy loop once its current pass finishes.
                recording=false;
                stopRecording();
            }
        });
    }

    public void startRecording(){
        // Also set here so that a direct call enters the loop even if no click handler set the
        // flag first.
        recording = true;

        // Raises the calling thread, the worker started by the start button, to the urgent audio
        // priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // The minimum buffer size for 11025 Hz mono 16-bit recording sizes the recorder, the
        // player and the byte array, so each pass moves one buffer of that size.
        int minBufferSize = AudioRecord.getMinBufferSize(11025,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,11025,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,minBufferSize);
        player = new AudioTrack(AudioManager.STREAM_MUSIC,11025,AudioFormat.CHANNEL_CONFIGURATION_MONO,AudioFormat.ENCODING_PCM_16BIT,minBufferSize,AudioTrack.MODE_STREAM);
        player.setPlaybackRate(11025);
        byte buffer[] = new byte[minBufferSize];
        recorder.startRecording();
        player.play();
        // Pass microphone input straight through to the speaker until stopped.
        while(recording){
            setupButtons();
            // Each pass reads up to buffer.length bytes from the microphone and writes
            // buffer.length bytes to the player.
            recorder.read(buffer,0,buffer.length);
            player.write(buffer,0,buffer.length);
        }
    }

    /**
     * Stops and releases the recorder and the player that startRecording created. Before that, or
     * after a stop, there is nothing to stop and nothing is done.
     */
    public void stopRecording(){
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) return;
        recorder.stop();
        player.stop();
        recorder.release();
        player.release();
    }

    public void bindViews(){
        // Must run after setContentView so both buttons exist before setupButtons attaches their
        // listeners.
        startButton=(RelativeLayout)findViewById(R.id.heartBeatsActivity_RelativeLayout_BTNStart);
        stopButton=(RelativeLayout)findViewById(R.id.heartBeatsActivity_RelativeLayout_BTNStop);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's create time for the app start trace before the normal create
        // work begins.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.HeartBeatsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_beats);
        bindViews();
        setupButtons();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.HeartBeatsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.HeartBeatsActivity");
        super.onStart();
    }
}
