/*
 * Shows a stored Arabic text, a Persian text, their source and a description with one image, and
 * lets the user share or copy the texts. onCreate reads these values and the saved image path from
 * private preferences. It downloads the image under the name "hadith" when the file is absent or
 * the downloaded flag is not "1", then fills the views. The download, placeholder and status-bar
 * flow matches GrowthActivity but for a single image, and tapping the bar always downloads again.
 */
package ir.prirerix.preg14;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HadithActivity extends AppCompatActivity {

    /**
     * Set to true by every showErrorBar call, the hiding one included. Once the bar has appeared,
     * later downloads show loading and success states.
     */
    boolean errorShown = false;
    /**
     * imageUrl and week are filled from the Intent only when onCreate starts a download, and
     * retryDownload reuses them.
     */
    String arabicText,
            persianText,
            source,
            disc,
            imageFileDir,
            picDownloaded,
            imageUrl,
            week;

    SimpleDraweeView mainImage;

    TextView appBarTitle,
            arabicTextView,
            sourceView,
            persianTextView,
            discView;

    public void showToast(final String Text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), Text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void loadImage(String source, SimpleDraweeView imageView, int sourceType) {
        // sourceType = 1 (From Internal Storage - File://)
        // sourceType = 2 (From Assets Folder - asset:///)
        Resources res = getResources();

        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder roundingParams = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res);

        roundingParams.setFadeDuration(300);

        com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy = roundingParams.build();

        mainImage.setHierarchy(hierarchy);

        if (sourceType == 1) {
            imageView.setImageURI(Uri.parse("file://" + source));
        } else if (sourceType == 2) {
            imageView.setImageURI(Uri.parse("asset:///" + source));
        }
    }

    /**
     * There is only one image, so the placeholder is always shown. The name "hadith" gives the
     * file ".imagesnomedia/hadith.jpeg" and the preference key "hadithImageFileDir".
     */
    public void downloadImage(final String imageName, final String imageAddress) {

        // The asset placeholder stays until onDownloaded loads the saved file.
        loadImage("place_holder.jpg", mainImage, 2);

        if (errorShown) {
            showErrorBar(true, 1);
        }

        ImageDownloader imageDownloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onDownloaded(final Bitmap bitmap) {
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // Example: external storage root + "/.imagesnomedia/hadith.jpeg", since the name
                // of CompressFormat.JPEG lowercases to "jpeg".
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + ".imagesnomedia" + File.separator
                        + imageName + "." + format.name().toLowerCase());
                // onSaved does nothing here. The path is stored and displayed right after
                // saveBitmap is called.
                ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {

                    }

                    @Override
                    public void onError(ImageDownloader.DownloadException exception) {
                        exception.printStackTrace();
                    }
                }, format, true);
                // The key "hadithImageFileDir" is the one loadPreferences reads, so later launches
                // find the file.
                savePreference(imageName + "ImageFileDir", file.getAbsolutePath());
                loadImage(file.getAbsolutePath(), mainImage, 1);
                // After the bar has been used, the success state flashes and the bar collapses
                // 1000 ms later.
                if (errorShown) {
                    showErrorBar(true, 2);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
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
                // Leaves the bar in the failure state and tappable, so a tap calls retryDownload.
                showErrorBar(true, 0);
            }

        });

        imageDownloader.download(imageAddress, false);

    }

    /**
     * Activating sets the bar to 30 dp, sets text and colour by state, and installs the retry
     * listener for every state. A state outside 0 to 2 only resizes it. Deactivating collapses it
     * to 0 and removes the listener.
     */
    public void showErrorBar(boolean activate, int state) {
        // 0 = Error di download
        // 1 = Loading ...
        // 2 = success
        errorShown = true;
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.hadithActivity_RelativeLayout_onError);
        TextView errorBarText = (TextView) findViewById(R.id.hadithActivity_TXTView_onError);
        ViewGroup.LayoutParams params = onErrorBar.getLayoutParams();
        if (activate) {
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

    /**
     * Wrapping the base context applies the Calligraphy font configuration to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * commit writes synchronously before returning.
     */
    public void savePreference(String key, String val) {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Wires the bottom navigation tabs. Each tab closes this activity, and three of them open
     * another.
     */
    public void setupNavigation() {
        findViewById(R.id.hadithActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToday();
            }
        });
        findViewById(R.id.hadithActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeight();
            }
        });
        findViewById(R.id.hadithActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTools();
            }
        });
        findViewById(R.id.hadithActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMore();
            }
        });
    }

    /**
     * Only finishes, returning to the activity beneath in the back stack.
     */
    public void openToday() {
        finish();
    }

    /**
     * Finishing before starting keeps this screen out of the back stack.
     */
    public void openWeight() {
        finish();
        startActivity(new Intent(HadithActivity.this, WeightActivity.class));
    }

    public void openTools() {
        finish();
        startActivity(new Intent(HadithActivity.this, ToolsActivity.class));
    }

    public void openMore() {
        finish();
        startActivity(new Intent(HadithActivity.this, MoreActivity.class));
    }

    public void setupButtons() {
        findViewById(R.id.hadithActivity_LinearLayout_BTNCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText();
            }
        });
        findViewById(R.id.hadithActivity_LinearLayout_BTNShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports the create time to Firebase Performance's start trace.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.HadithActivity");
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_hadith);
        initCalligraphy();
        bindViews();
        loadPreferences();
        setupButtons();
        // Built after loadPreferences. A missing key gives the literal path "null", and exists()
        // then decides the download.
        File imageFile = new File(imageFileDir);
        if (!imageFile.exists() || !picDownloaded.equals("1")) {
            Bundle data = getIntent().getExtras();
            // The extras must carry "hadithImageUrl" and "week". Example: base "b/" and week "7"
            // give "b/7.jpg".
            imageUrl = data.getString("hadithImageUrl");
            week = data.getString("week");
            downloadImage("hadith", imageUrl + week + ".jpg");
        }
        setupNavigation();
        // Runs after any download has started, so it loads the stored path in place of the
        // placeholder.
        showContent();
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.HadithActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.HadithActivity");
        super.onStart();
    }

    /**
     * Copies the front string, the Arabic text, the source, the Persian text and the end string,
     * joined by newlines. The description is not included.
     */
    public void copyText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("JaninBan", getString(R.string.share_TXT_front) + "\n" + arabicText + "\n" + source + "\n" + persianText + "\n" + getString(R.string.share_TXT_End));
        clipboard.setPrimaryClip(clip);
        showToast("کپی اطلاعات با موفقیت انجام شد.");
    }

    /**
     * Shares the same five-line body that copyText builds, through a system chooser.
     */
    public void shareText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "JaninBan");
        String shareBody = getString(R.string.share_TXT_front) + "\n" + arabicText + "\n" + source + "\n" + persianText + "\n" + getString(R.string.share_TXT_End);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
    }

    public void initCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void bindViews() {
        appBarTitle = (TextView) findViewById(R.id.hadithActivity_TXTView_appBarTitle);
        arabicTextView = (TextView) findViewById(R.id.hadithActivity_TXTView_ArabicText);
        sourceView = (TextView) findViewById(R.id.hadithActivity_TXTView_Source);
        persianTextView = (TextView) findViewById(R.id.hadithActivity_TXTView_PersianText);
        discView = (TextView) findViewById(R.id.hadithActivity_TXTView_Disc);
        mainImage = (SimpleDraweeView) findViewById(R.id.hadithActivity_Fresco_MainImage);
    }

    /**
     * The Arabic view gets its typeface from assets on each call, overriding the Calligraphy
     * default for that view. The image is loaded from the stored path without checking that the
     * file exists.
     */
    public void showContent() {
        Typeface tfArabic = Typeface.createFromAsset(getAssets(), "fonts/adobearabic.otf");
        arabicTextView.setText(arabicText);
        arabicTextView.setTypeface(tfArabic);
        sourceView.setText(source);
        persianTextView.setText(persianText);
        discView.setText(disc);
        loadImage(imageFileDir, mainImage, 1);
    }

    /**
     * Missing keys give the literal string "null". Any picDownloaded value other than "1" makes
     * onCreate download again.
     */
    public void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);

        arabicText = prefs.getString("hadithMainTXT_Arabic", "null");
        persianText = prefs.getString("hadithMainTXT_Persian", "null");
        source = prefs.getString("hadithSource", "null");
        imageFileDir = prefs.getString("hadithImageFileDir", "null");
        picDownloaded = prefs.getString("hadithPicDownloaded", "null");
        disc = prefs.getString("hadithDisc", "null");
    }

    /**
     * Unlike GrowthActivity, this always downloads again, without checking the file. It uses the
     * imageUrl and week captured in onCreate.
     */
    public void retryDownload() {
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.hadithActivity_RelativeLayout_onError);
        onErrorBar.setOnClickListener(null);
        showErrorBar(true, 1);
        downloadImage("hadith", imageUrl + week + ".jpg");
    }
}
