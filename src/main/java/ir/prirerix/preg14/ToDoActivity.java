/*
 * Bottom-navigation screen built on the activity_main_todo layout. onCreate sets the process-wide
 * Calligraphy font defaults and wires four tab layouts to methods. The Today tab only finishes
 * this screen, which returns to whatever activity sits below in the task. The Tools and More tabs
 * close this screen and open the matching activity. Each lifecycle override reports its start time
 * to the Firebase Performance app start trace before calling super.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ToDoActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply the configured font to text views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    public void openToday() {
        this.finish();
    }

    /*TODO*/
    public void onToDoClick() {
    }

    public void openTools() {
        // finish() only marks this activity to close once the method returns, so startActivity
        // still runs and the target replaces this screen instead of stacking on it.
        this.finish();
        startActivity(new Intent(this, ToolsActivity.class));
    }

    public void openMore() {
        this.finish();
        startActivity(new Intent(this, MoreActivity.class));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Called before super.onCreate, so the recorded time marks the start of this activity's
        // creation.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.ToDoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_todo);

        // initDefault sets a process-wide default, so it also affects other activities wrapped by
        // CalligraphyContextWrapper; each screen in this package repeats the same settings.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());


        findViewById(R.id.todoActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openToday();
            }
        });

        findViewById(R.id.todoActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onToDoClick();
            }
        });

        findViewById(R.id.todoActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openTools();
            }
        });

        findViewById(R.id.todoActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openMore();
            }
        });
    }

    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.ToDoActivity");
        super.onResume();

    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.ToDoActivity");
        super.onStart();

    }

}
