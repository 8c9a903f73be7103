/*
 * Tools screen that shows three Fresco images from app assets and routes taps either to the bottom
 * tabs or to the timeline and heartbeat screens. onCreate runs in a fixed order: Fresco is
 * initialized before the layout is inflated, initViews binds the drawee fields, the font defaults
 * are set, loadImages fills the bound views, and setClickListeners wires the taps. Tab handlers
 * finish this activity. The timeline and heartbeat handlers start their screens on top of it, so
 * Back returns here.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ToolsActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    public void openToday() {
        this.finish();
    }

    public void openToDo() {
        this.finish();
        startActivity(new Intent(this, WeightActivity.class));
    }

    /*TODO*/
    public void onToolsClick() {
    }

    public void openMore() {
        this.finish();
        startActivity(new Intent(this, MoreActivity.class));
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.ToolsActivity");
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Fresco has to be initialized before
        // SimpleDraweeView instances are inflated from the layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main_tools);

        // initViews must precede loadImages, which passes the drawee fields that stay null until
        // they are bound here.
        initViews();
        initFont();
        loadImages();
        setClickListeners();
    }

    @Override
    protected void onResume(){
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.ToolsActivity");
        super.onResume();

    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.ToolsActivity");
        super.onStart();

    }

    // Part of Buttons
    SimpleDraweeView bgImage , timelineImage , heartImage ;

    public void openTimeline() {


                // Started without finishing, so this screen stays underneath and Back returns to
                // it.
                startActivity(new Intent(this, TimelineToolsActivity.class));


    }

    public void onHeartbeatClick() {
        startActivity(new Intent(this, HeartBeatsActivity.class));
    }

    /**
     * Sets the scaling for view and then loads the named asset into it. State 1 uses CENTER_CROP
     * to fill the view and crop the overflow, and state 2 uses CENTER_INSIDE to fit the whole
     * image; both fade in over 300 ms. Any other state leaves the view's existing hierarchy as it
     * is and only sets the image.
     */
    public void loadImage( final String address, final SimpleDraweeView view, int state){

        if (state == 1) {
            GenericDraweeHierarchyBuilder builder1 =
                    new GenericDraweeHierarchyBuilder(getResources()) ;
            view.setHierarchy(builder1.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setFadeDuration(300).build());
        }else if (state == 2) {

            GenericDraweeHierarchyBuilder builder2 =
                    new GenericDraweeHierarchyBuilder(getResources()) ;
            view.setHierarchy(builder2.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE).setFadeDuration(300).build());


        }

        view.setImageURI( Uri.parse("asset:///" + address ));
    }


    public void initViews ( ) {
        bgImage = (SimpleDraweeView) findViewById(R.id.toolsActivity_Fresco_BG);
        heartImage = (SimpleDraweeView) findViewById(R.id.toolsActivity_Fresco_BeatHeart);
        timelineImage = (SimpleDraweeView) findViewById(R.id.toolsActivity_Fresco_PragnancyTimeLine);
    }


    public void loadImages(){
        loadImage("bg7.jpg",bgImage,1);
        loadImage("timeline.png",timelineImage,2);
        loadImage("heartbeat_soon.png",heartImage,2);

    }





    public void initFont( ) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public void setClickListeners( ) {



        findViewById(R.id.toolsActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openToday();
            }
        });

        findViewById(R.id.toolsActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openToDo();
            }
        });

        findViewById(R.id.toolsActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onToolsClick();
            }
        });

        findViewById(R.id.toolsActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openMore();
            }
        });

        // The listener goes on the same view that initViews bound to timelineImage, so tapping the
        // image itself opens the timeline.
        findViewById(R.id.toolsActivity_Fresco_PragnancyTimeLine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openTimeline();
            }
        });

        findViewById(R.id.toolsActivity_Fresco_BeatHeart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                onHeartbeatClick();
            }
        });


    }
}
