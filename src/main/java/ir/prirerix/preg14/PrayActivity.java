/*
 * onCreate fills the texts from preferences, shows the saved picture path, and starts a download
 * when the file is missing or the downloaded flag is not "1". downloadImage shows a placeholder
 * from assets, downloads the picture through ImageDownloader, saves it as a JPEG under external
 * storage, stores its path and displays it. A failure shows the error bar, and a tap on it calls
 * retryDownload with the URL parts kept from the intent.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows the month's prayer: its title, the Arabic and Persian texts MainActivity stored, and the
 * month's picture, downloaded once and kept in preferences like HadithActivity's.
 */
public class PrayActivity extends AppCompatActivity {

    /**
     * Every showErrorBar call sets it to true, and nothing here resets it. Once the bar has been
     * used, every later download shows the loading and success states.
     */
    boolean errorShown = false;
    /**
     * imageUrl and month are set only on onCreate's download path. retryDownload is reachable only
     * after that path has run, so they are set by then.
     */
    String title,
            arabicText,
            persianText,
            imageFileDir,
            picDownloaded,
            imageUrl,
            month;

    SimpleDraweeView mainImage;
    TextView titleView,
            arabicTextView,
            persianTextView;

    public void loadImage(String source, int sourceType) {
        // sourceType = 1 (From Internal Storage - File://)
        // sourceType = 2 (From Assets Folder - asset:///)
        mainImage.setHierarchy(new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(300).build());
        if (sourceType == 1) {
            mainImage.setImageURI(Uri.parse("file://" + source));
        } else if (sourceType == 2) {
            mainImage.setImageURI(Uri.parse("asset:///" + source));
        }
    }

    public void downloadImage(final String imageName, final String imageAddress) {
        // The placeholder stays until the download's callback replaces it.
        loadImage("place_holder.jpg", 2);
        if (errorShown) {
            showErrorBar(true, 1);
        }
        new ImageDownloader(new ImageDownloader.DownloadCallback() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onDownloaded(Bitmap bitmap) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // format.name() is "JPEG", lowercased, so imageName "pray" gives
                // ".imagesnomedia/pray.jpeg" under the external storage root.
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + ".imagesnomedia" + File.separator
                        + imageName + "." + format.name().toLowerCase());
                // Runs on the main thread, where ImageDownloader posts onDownloaded, and finishes
                // before the next line. overwrite true replaces the previous picture.
                ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {
                    }

                    @Override
                    public void onError(ImageDownloader.DownloadException exception) {
                        exception.printStackTrace();
                    }
                }, format, true);
                // For "pray" the key is prayImageFileDir, the same key loadPreferences reads on
                // the next launch.
                savePreference(imageName + "ImageFileDir", file.getAbsolutePath());
                loadImage(file.getAbsolutePath(), 1);
                // After the bar has been used, a successful retry shows state 2 for 1000 ms and
                // then hides the bar.
                if (errorShown) {
                    showErrorBar(true, 2);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showErrorBar(false, 0);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onError(ImageDownloader.DownloadException exception) {
                exception.printStackTrace();
                // State 0 makes a tap on the bar start another download.
                showErrorBar(true, 0);
            }
        }).download(imageAddress, false);
    }

    /** States: 0 = download failed (a tap retries), 1 = loading, 2 = success. */
    public void showErrorBar(boolean activate, int state) {
        errorShown = true;
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.prayActivity_RelativeLayout_onError);
        TextView errorBarText = (TextView) findViewById(R.id.prayActivity_TXTView_onError);
        ViewGroup.LayoutParams params = onErrorBar.getLayoutParams();
        if (activate) {
            // Converts 30 dp to pixels. At density 2.0 this gives 60 px.
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            onErrorBar.setLayoutParams(params);
            if (state == 0) {
                errorBarText.setText(R.string.ErrorBar_State0);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 1) {
                errorBarText.setText(R.string.ErrorBar_State1);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (state == 2) {
                errorBarText.setText(R.string.ErrorBar_State2);
                onErrorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // Attached for states 0, 1 and 2 alike, so a tap on any visible bar starts a new
            // download.
            onErrorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryDownload();
                }
            });
        } else {
            params.height = 0;
            onErrorBar.setLayoutParams(params);
            onErrorBar.setOnClickListener(null);
        }
    }

    public void retryDownload() {
        findViewById(R.id.prayActivity_RelativeLayout_onError).setOnClickListener(null);
        showErrorBar(true, 1);
        // Rebuilds the URL from the same two fields onCreate used. A prefix P and month "5" give
        // "P5.jpg".
        downloadImage("pray", imageUrl + month + ".jpg");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void savePreference(String key, String val) {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        // commit writes synchronously, so the stored path is readable as soon as this returns.
        editor.commit();
    }

    public void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        title = prefs.getString("prayDisc", "null");
        arabicText = prefs.getString("prayMainTXT_Arabic", "null");
        persianText = prefs.getString("prayMainTXT_Persian", "null");
        // When nothing is stored this is the string "null". new File("null") does not exist, so
        // onCreate then starts a download.
        imageFileDir = prefs.getString("prayImageFileDir", "null");
        picDownloaded = prefs.getString("prayPicDownloaded", "null");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.PrayActivity");
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because the layout inflates a SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_pray);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
        titleView = (TextView) findViewById(R.id.prayActivity_TXTView_Title);
        arabicTextView = (TextView) findViewById(R.id.prayActivity_TXTView_ArabicText);
        persianTextView = (TextView) findViewById(R.id.prayActivity_TXTView_PersianText);
        mainImage = (SimpleDraweeView) findViewById(R.id.prayActivity_Fresco_MainImage);
        loadPreferences();

        titleView.setText(title);
        arabicTextView.setText(arabicText);
        // Sets the Arabic font on this view only, overriding Calligraphy's default.
        arabicTextView.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/adobearabic.otf"));
        persianTextView.setText(persianText);
        // Shown first even when the path is "null". If the download branch below runs, it replaces
        // this with the placeholder.
        loadImage(imageFileDir, 1);
        // The extra "prayImageFileDir" carries the URL prefix of the month's picture.
        if (!new File(imageFileDir).exists() || !picDownloaded.equals("1")) {
            imageUrl = getIntent().getStringExtra("prayImageFileDir");
            // Both values come from the intent and are kept in fields so retryDownload can build
            // the same URL.
            month = getIntent().getStringExtra("month");
            downloadImage("pray", imageUrl + month + ".jpg");
        }
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.PrayActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.PrayActivity");
        super.onResume();
    }
}
