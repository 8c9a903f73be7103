/*
 * Shows a week's stored text with either a 2D or a 3D image, switched by two buttons, and lets the
 * user share or copy the text. onCreate reads the text, the week and the saved image paths from
 * private preferences. It starts a download for each image whose file is absent or whose
 * downloaded flag is not "1", then shows the text and, if its file exists, the 2D image. Each
 * finished download is saved as a JPEG on external storage, its path is stored under
 * "<name>ImageFileDir", and it is shown only when its view is current. A collapsible bar reports
 * loading, failure and success, and tapping it retries the images still missing.
 */
package ir.prirerix.preg14;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class GrowthActivity extends AppCompatActivity {

    /**
     * Set to true by every showErrorBar call, including the one that hides the bar, and never
     * reset here. Once the bar has appeared, each later download reports loading and success on
     * it.
     */
    boolean errorShown = false;
    /**
     * currentView is "2D" or "3D" after showContent runs and null before it; with null, "growth" +
     * currentView is "growthnull", which matches neither image name. growth2DUrl, growth3DUrl and
     * weekParam are set only in onCreate for an image it downloads, and retryDownload reuses them.
     */
    String growth2DImageFileDir,
            growth3DImageFileDir,
            currentView,
            mainTxt,
            week,
            growth2DPicDownloaded,
            growth3DPicDownloaded,
            growth2DUrl,
            growth3DUrl,
            weekParam,
            lastImageKey;

    TextView appBarTitle,
            mainText,
            title1,
            title2;

    ImageView toggleButton;

    SimpleDraweeView mainImage;

    /**
     * Posting to the UI thread lets this be called from any thread, since a Toast must be shown on
     * the main thread.
     */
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
     * imageName must be "growth2D" or "growth3D": onSaved treats every name other than "growth2D"
     * as the 3D image. imageAddress is the full URL built by the caller.
     */
    public void downloadImage(final String imageName, final String imageAddress) {

        // The asset placeholder stays until onDownloaded loads the saved file. A download for the
        // view not shown leaves the shown image alone.
        if (currentView == null || imageName.equals("growth" + currentView)) loadImage("place_holder.jpg", mainImage, 2);

        lastImageKey = imageName;

        // After the bar has been used once, each new attempt switches it to the loading state.
        if (errorShown) {
            showErrorBar(true, 1);
        }

        ImageDownloader imageDownloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onDownloaded(final Bitmap bitmap) {
                // Example: the file becomes external storage root +
                // "/.imagesnomedia/growth2D.jpeg", since the name of CompressFormat.JPEG
                // lowercases to "jpeg".
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + ".imagesnomedia" + File.separator
                        + imageName + "." + format.name().toLowerCase());
                ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {
                        // The key becomes "growth2DImageFileDir" or "growth3DImageFileDir",
                        // exactly what loadPreferences reads, so the next launch finds the saved
                        // file.
                        savePreference(imageName + "ImageFileDir", file.getAbsolutePath());
                        // Updating the field too lets show2D, show3D and retryDownload use the new
                        // file in this session without reloading preferences.
                        if (imageName.equals("growth2D")) growth2DImageFileDir = file.getAbsolutePath(); else growth3DImageFileDir = file.getAbsolutePath();
                        // The image is shown only when its view is the one showing; otherwise it is
                        // only saved, and show2D or show3D loads it.
                        if (imageName.equals("growth" + currentView)) {
                            loadImage(file.getAbsolutePath(), mainImage, 1);
                        }
                    }

                    @Override
                    public void onError(ImageDownloader.DownloadException exception) {
                        exception.printStackTrace();
                    }
                }, format, true);
                    // This runs right after saveBitmap is called, not from onSaved. The bar
                    // flashes the success state and collapses 1000 ms later.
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
                // The bar becomes tappable, and a tap fetches the missing images again.
                showErrorBar(true, 0);
            }

        });

        imageDownloader.download(imageAddress, false);

    }

    /**
     * Activating sets the bar to 30 dp (for example 60 px at density 2.0), sets text and colour by
     * state, and makes the bar a retry button. A state outside 0 to 2 only resizes it. The retry
     * listener is installed for every state, loading and success included. Deactivating collapses
     * the bar to height 0 and removes the listener.
     */
    public void showErrorBar(boolean activate, int state) {
        // 0 = Error di download
        //    1 = Loading ...
        // 2 = success
        errorShown = true;
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.growthActivity_RelativeLayout_onError);
        TextView errorBarText = (TextView) findViewById(R.id.growthActivity_TXTView_onError);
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
     * Wrapping the base context is what makes the Calligraphy font settings apply to views this
     * activity inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * commit writes synchronously before returning, so the value is in place for any later read of
     * the same preferences file.
     */
    public void savePreference(String key, String val) {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        editor.commit();
    }

    /**
     * Wires the four tabs of the bottom navigation. Every target closes this activity.
     */
    public void setupNavigation() {
        findViewById(R.id.growthActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openToday();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWeight();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openTools();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMore();
            }
        });
    }

    /**
     * Only finishes, so the user returns to whatever activity lies beneath in the back stack.
     */
    public void openToday() {
        finish();
    }

    /**
     * Finishing first keeps this screen from staying in the back stack behind the new one.
     */
    public void openWeight() {
        finish();
        startActivity(new Intent(GrowthActivity.this, WeightActivity.class));
    }

    public void openTools() {
        finish();
        startActivity(new Intent(GrowthActivity.this, ToolsActivity.class));
    }

    public void openMore() {
        finish();
        startActivity(new Intent(GrowthActivity.this, MoreActivity.class));
    }

    public void setupButtons() {
        findViewById(R.id.growthActivity_LinearLayout_BTN2D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show2D();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_BTN3D).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show3D();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_BTNShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareText();
            }
        });
        findViewById(R.id.growthActivity_LinearLayout_BTNCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports the create time to Firebase Performance's start trace before any setup work.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.GrowthActivity");
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView inflates the SimpleDraweeView in this
        // layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_growth);
        bindViews();
        initCalligraphy();
        // Must run before the File objects are made. When no path was stored, the literal "null"
        // is used as the path, and exists() alone decides whether to download.
        loadPreferences();

        File growth2DImageFile = new File(growth2DImageFileDir);
        File growth3DImageFile = new File(growth3DImageFileDir);

        // The Intent extras must carry "growth2DImageUrl" and "week". Example: base "b/" and week
        // "12" give "b/12.jpg".
        if (!growth2DImageFile.exists() || !growth2DPicDownloaded.equals("1")) {
            Bundle data = getIntent().getExtras();
            growth2DUrl = data.getString("growth2DImageUrl");
            weekParam = data.getString("week");
            downloadImage("growth2D", growth2DUrl + weekParam + ".jpg");
        }

        if (!growth3DImageFile.exists() || !growth3DPicDownloaded.equals("1")) {
            Bundle data = getIntent().getExtras();
            growth3DUrl = data.getString("growth3DImageUrl");
            weekParam = data.getString("week");
            downloadImage("growth3D", growth3DUrl + weekParam + ".jpg");
        }

        // showContent runs last and sets currentView to "2D". Until then, download callbacks only
        // save and do not display.
        setupButtons();
        setupNavigation();
        showContent();
    }

    @Override
    protected void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.GrowthActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {

        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.GrowthActivity");
        super.onStart();
    }

    /**
     * The body joins four parts with newlines: the front string, the week label followed by week,
     * the main text and the end string. The chooser lets the user pick the receiving app.
     */
    public void shareText() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "JaninBan");
        String shareBody = getString(R.string.share_TXT_front) + "\n" + "هفته" + week + "\n" + mainTxt + "\n" + getString(R.string.share_TXT_End);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
    }

    /**
     * Puts the same four-line text that shareText builds on the clipboard, then confirms with a
     * toast.
     */
    public void copyText() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("JaninBan", getString(R.string.share_TXT_front) + "\n" + "هفته" + week + "\n" + mainTxt + "\n" + getString(R.string.share_TXT_End));
        clipboard.setPrimaryClip(clip);
        showToast("کپی اطلاعات با موفقیت انجام شد.");
    }

    /**
     * Sets the default font for all text views; the wrapper from attachBaseContext applies it.
     */
    public void initCalligraphy() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void bindViews() {
        appBarTitle = (TextView) findViewById(R.id.growthActivity_TXTView_appBarTitle);
        mainText = (TextView) findViewById(R.id.growthActivity_TXTView_MainText);
        title1 = (TextView) findViewById(R.id.growthActivity_TXTView_Title1);
        title2 = (TextView) findViewById(R.id.growthActivity_TXTView_Title2);
        mainImage = (SimpleDraweeView) findViewById(R.id.growthActivity_Fresco_MainImage);
        toggleButton = (ImageView) findViewById(R.id.growthActivity_ImageView_2D3DBTN);
    }

    /**
     * Acts only when 3D is showing, so pressing 2D again does nothing. It loads the stored 2D path
     * whether or not that file exists yet.
     */
    public void show2D() {
        if (currentView.equals("3D")) {
            loadImage(growth2DImageFileDir, mainImage, 1);
            toggleButton.setImageResource(R.drawable.sono_2d);
            currentView = "2D";
        }
    }

    /**
     * Mirror of show2D: acts only when 2D is showing, then loads the stored 3D path.
     */
    public void show3D() {
        if (currentView.equals("2D")) {
            loadImage(growth3DImageFileDir, mainImage, 1);
            toggleButton.setImageResource(R.drawable.sono_3d);
            currentView = "3D";
        }
    }

    /**
     * 2D is always the starting view. If its file is not there yet, the placeholder set by
     * downloadImage stays until onSaved loads the file.
     */
    public void showContent() {
        mainText.setText(mainTxt);
        title2.setText("هفته" + week);

        currentView = "2D";
        if (new File(growth2DImageFileDir).exists()) loadImage(growth2DImageFileDir, mainImage, 1);
    }

    /**
     * Missing keys give the literal defaults "null" (and "nul" for the 3D flag). Any flag value
     * other than "1" makes onCreate download that image again.
     */
    public void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);

        mainTxt = prefs.getString("growthMainTXT", "null");
        week = prefs.getString("growthWeek", "null");
        growth2DImageFileDir = prefs.getString("growth2DImageFileDir", "null");
        growth3DImageFileDir = prefs.getString("growth3DImageFileDir", "null");
        growth2DPicDownloaded = prefs.getString("growth2DPicDownloaded", "null");
        growth3DPicDownloaded = prefs.getString("growth3DPicDownloaded", "nul");
    }

    /**
     * The listener is cleared, then showErrorBar(true, 1) installs it again. Only images whose
     * saved file is missing are fetched, using the URL and week captured in onCreate.
     */
    public void retryDownload() {
        RelativeLayout onErrorBar = (RelativeLayout) findViewById(R.id.growthActivity_RelativeLayout_onError);
        onErrorBar.setOnClickListener(null);
        showErrorBar(true, 1);
        if (!new File(growth2DImageFileDir).exists()) downloadImage("growth2D", growth2DUrl + weekParam + ".jpg");
        if (!new File(growth3DImageFileDir).exists()) downloadImage("growth3D", growth3DUrl + weekParam + ".jpg");
    }
}
