/*
 * Shows seven fixed timeline pictures bundled in the app assets, tl1.jpg to tl7.jpg, each in its
 * own ImageView. onCreate binds the seven views, sets up fonts and calls loadImages, which
 * configures Universal Image Loader and requests every picture scaled to its view. When a request
 * fails, its listener passes the index and view to loadTimelineImage. That method repeats the same
 * request with its own listener, so a picture is requested again after every failure until it
 * loads or is cancelled. The started, completed and cancelled callbacks are all empty.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TimelineToolsActivity extends AppCompatActivity {
    /**
     * Assigned in order in bindViews; timelineImageN receives tlN.jpg.
     */
    ImageView timelineImage1, timelineImage2, timelineImage3, timelineImage4, timelineImage5,timelineImage6,timelineImage7;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fonts set in setupCalligraphy.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // loads one timeline image from the assets and tries again whenever loading fails
    public void loadTimelineImage(final String index, final ImageView target) {
        // The loader is initialised with a default configuration on every call, before each
        // request, just as loadImages does.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        // EXACTLY_STRETCHED scales the decoded image up or down to match the target view's size.
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        ImageLoader.getInstance().displayImage("assets://tl" + index + ".jpg", target, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Calls itself with the same index and view, so each failure starts a new attempt
                // with a new listener for as long as failures continue.
                loadTimelineImage(index, target);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
    }

    public void loadImages() {
        // The same setup as in loadTimelineImage, built once here; the options and instance are
        // shared by all seven requests below.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);
        DisplayImageOptions options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        ImageLoader instance = ImageLoader.getInstance();
        // Picture 1: tl1.jpg goes into timelineImage1. On failure, "1" and timelineImage1 go to
        // loadTimelineImage, which rebuilds the same URI.
        instance.displayImage("assets://tl1.jpg", timelineImage1, options, new ImageLoadingListener() {
            // The started, complete and cancelled callbacks do nothing in any of these listeners;
            // only a failure leads to more work.
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("1", timelineImage1);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 2: tl2.jpg goes into timelineImage2 and is retried as "2" with the same view.
        instance.displayImage("assets://tl2.jpg", timelineImage2, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("2", timelineImage2);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 3: tl3.jpg goes into timelineImage3 and is retried as "3" with the same view.
        instance.displayImage("assets://tl3.jpg", timelineImage3, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("3", timelineImage3);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 4: tl4.jpg goes into timelineImage4 and is retried as "4" with the same view.
        instance.displayImage("assets://tl4.jpg", timelineImage4, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("4", timelineImage4);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 5: tl5.jpg goes into timelineImage5 and is retried as "5" with the same view.
        instance.displayImage("assets://tl5.jpg", timelineImage5, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("5", timelineImage5);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 6: tl6.jpg goes into timelineImage6 and is retried as "6" with the same view.
        instance.displayImage("assets://tl6.jpg", timelineImage6, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("6", timelineImage6);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
        // Picture 7: tl7.jpg goes into timelineImage7 and is retried as "7"; adding a picture
        // means another view, another request and a matching index.
        instance.displayImage("assets://tl7.jpg", timelineImage7, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loadTimelineImage("7", timelineImage7);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

        });
    }

    /**
     * Must run after setContentView and before loadImages, which passes these views to the loader;
     * before that they are null.
     */
    public void bindViews() {
        this.timelineImage1 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main1);
        this.timelineImage2 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main2);
        this.timelineImage3 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main3);
        this.timelineImage4 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main4);
        this.timelineImage5 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main5);
        this.timelineImage6 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main6);
        this.timelineImage7 = (ImageView) findViewById(R.id.toolsTimelineActivity_ImageView_Main7);

    }


    public void setupCalligraphy() {
        // Sets the process-wide default font and the per-view font attribute that the wrapped
        // context from attachBaseContext applies.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for the app start trace under this class name before the super
        // call.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.TimelineToolsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tools_timeline);
        bindViews();
        setupCalligraphy();
        // Requests only start here; each picture appears once the loader has finished with it.
        loadImages();

    }

    @Override
    protected void onResume() {
        // Records the resume time for the same trace before the super call.
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.TimelineToolsActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time for the same trace before the super call.
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.TimelineToolsActivity");
        super.onStart();
    }
}
