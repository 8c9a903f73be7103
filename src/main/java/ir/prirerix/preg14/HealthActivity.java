/*
 * Shows a day's health text, a title, up to eight link titles and an image, all read from one
 * private preferences file, and downloads the image when no saved copy is marked ready. onCreate
 * binds views, loads the preference fields and starts a download if needed. Then it fills the
 * views and wires the clicks; populateViews and loadImage depend on the fields and mainImage set
 * in those earlier steps. A download first shows a bundled placeholder, then saves the bitmap to
 * external storage, records its path under the key that loadPreferences reads back, and shows the
 * file. A thin error bar reports failures and retries the download when tapped.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import ir.prirerix.preg14.ImageDownloader.DownloadCallback;
import ir.prirerix.preg14.ImageDownloader.DownloadException;
import ir.prirerix.preg14.ImageDownloader.SaveCallback;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HealthActivity extends AppCompatActivity {
    /**
     * Page content filled by loadPreferences. Missing text keys read as the literal string "null",
     * a missing linkCount as "0", and missing link titles and URLs as null. imageUrl and day are
     * set from the intent extras only when onCreate starts a download, and retryDownload reuses
     * them.
     */
    String mainText, description, linkTitle1,linkUrl1,linkTitle2,linkUrl2,linkTitle3,linkUrl3,
            linkTitle4,linkUrl4,linkTitle5,linkUrl5,linkTitle6,linkUrl6,linkTitle7,linkUrl7,
            linkTitle8,linkUrl8,imageFilePath,picDownloaded,linkCount,day,imageUrl;

    TextView appBarTitleView,mainTextView,titleView,link1View,link2View,link3View,link4View,
            link5View,link6View,link7View,link8View;
    SimpleDraweeView mainImage;
    /**
     * Set by every call to showErrorBar, hiding included. Once set, each downloadImage call shows
     * state 1 while loading and, after a download, state 2 before hiding the bar a second later.
     */
    boolean errorBarShown=false;

    /**
     * Goes through runOnUiThread so it can be called from a worker thread as well as the main
     * thread; the message uses the long duration.
     */
    public void showToast(final String Text){
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(),
                        Text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void loadImage(String filePath,SimpleDraweeView imageView, int source){
        GenericDraweeHierarchy hierarchy=new GenericDraweeHierarchyBuilder(this.getResources())
                .setFadeDuration(300).build();
        mainImage.setHierarchy(hierarchy);
        if (source == 1){
            imageView.setImageURI(Uri.parse("file://" + filePath));
        }
        else if (source == 2){
            imageView.setImageURI(Uri.parse("asset:///"+filePath));
        }
    }

    /**
     * Hands the link to URLViewActivity through the "URL" and "pageTitle" extras. A link whose
     * preferences were missing passes null for both.
     */
    public void openUrl(String url, String title){
        Intent intent = new Intent(this,URLViewActivity.class);
        intent.putExtra("URL",url);
        intent.putExtra("pageTitle",title);
        startActivity(intent);
    }

    /**
     * Shows the bar at 30 dp high or collapses it to height 0, so the layout reserves no space
     * while hidden. States 0 and 1 use the error colour and state 2 the ok colour; downloadImage
     * uses 0 on failure, 1 when a new attempt starts and 2 after a download. Any other state still
     * sizes the bar and attaches the retry click, but keeps the previous text and colour.
     */
    public void showErrorBar(boolean isShowing,int state){
        errorBarShown=true;
        RelativeLayout errorBarRLayout=(RelativeLayout) findViewById(R.id.healthActivity_RelativeLayout_onError);
        TextView errorBarTXT=(TextView)findViewById(R.id.healthActivity_TXTView_onError);
        ViewGroup.LayoutParams errorBarRLayoutParams=errorBarRLayout.getLayoutParams();
        if (isShowing==true){
            int dps=30;
            Resources r = getResources();
            // Converts dp to pixels using the screen density, so 30 dp on a density of 2.0 gives
            // 60 px; rounding keeps the height a whole number.
            int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    dps,
                    r.getDisplayMetrics()));
            errorBarRLayoutParams.height = px;
            errorBarRLayout.setLayoutParams(errorBarRLayoutParams);

            if (state == 0){
                errorBarTXT.setText(R.string.ErrorBar_State0);
                errorBarRLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 1){
                errorBarTXT.setText(R.string.ErrorBar_State1);
                errorBarRLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 2){
                errorBarTXT.setText(R.string.ErrorBar_State2);
                errorBarRLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // While the bar is shown, tapping it starts retryDownload. The hide branch removes
            // this listener, so a collapsed bar does nothing.
            errorBarRLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryDownload();
                }
            });
        }
        else {
            errorBarRLayoutParams.height = 0;
            errorBarRLayout.setLayoutParams(errorBarRLayoutParams);
            errorBarRLayout.setOnClickListener(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shows the bundled placeholder, then asks ImageDownloader for URL; the result reaches the
     * screen only through the callbacks below. picName names both the saved file and the
     * preference key. For example, "health" gives the file health.jpeg and the key
     * "healthImageFileDir", which loadPreferences reads on the next launch.
     */
    public void downloadImage(final String picName, String URL){
        loadImage("place_holder.jpg", mainImage, 2);
        if (errorBarShown==true){
            showErrorBar(true,1);
        }
        DownloadCallback downloadCallback = new DownloadCallback() {
            @Override
            public void onDownloaded(final Bitmap bmp) {
                // format.name() is "JPEG", so the lowercased file extension is "jpeg". The same
                // format value is passed to saveBitmap, so the extension matches the encoding.
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

                // Save image.
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".imagesnomedia"+ File.separator+picName+"."+format.name().toLowerCase());

                // The file is placed in the .imagesnomedia folder at the root of external storage,
                // for example <root>/.imagesnomedia/health.jpeg when picName is "health".
                ir.prirerix.preg14.ImageDownloader.saveBitmap(file, bmp, new SaveCallback() {
                    @Override
                    public void onSaved() {
                        // Only a saved file is stored and shown. The stored path and the displayed
                        // file are the same path that was passed to saveBitmap.
                        savePreference(picName + "ImageFileDir",file.getAbsolutePath());
                        loadImage(file.getAbsolutePath(), mainImage, 1);
                    }

                    @Override
                    public void onError(DownloadException e) {
                        // A failed save is only logged. No path is stored, the placeholder stays,
                        // and this callback leaves the error bar unchanged.
                        e.printStackTrace();
                    }
                }, format, true);

                // Runs right after saveBitmap is called rather than inside onSaved, so the ok
                // state and the hide that follows depend on the download, not on the save.
                if (errorBarShown==true){
                    showErrorBar(true,2);
                    // A Handler built with no arguments posts to the calling thread's looper; it
                    // hides the bar 1000 ms later.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            showErrorBar(false,0);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onProgress(int progress) {}

            @Override
            public void onError(DownloadException e) {
                e.printStackTrace();
                showErrorBar(true,0);
            }
        };
        ImageDownloader imageDownloader = new ImageDownloader(downloadCallback);
        imageDownloader.download(URL,false);
    }

    /**
     * Writes one string into the same private preferences file that loadPreferences reads. commit
     * writes synchronously before returning, so a later read sees the value.
     */
    public void savePreference(String prefKey,String prefValue){
        SharedPreferences SharedPref = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        SharedPreferences.Editor SharedPrefEditor = SharedPref.edit();
        SharedPrefEditor.putString(prefKey,prefValue);
        SharedPrefEditor.commit();
    }

    /**
     * Bottom tab bar. The first tab only finishes this activity; the other three replace it with
     * another screen.
     */
    public void setupTabClicks(){
        findViewById(R.id.healthActivity_LinearLayout_Today).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });
        findViewById(R.id.healthActivity_LinearLayout_ToDo).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeight();
            }
        });
        findViewById(R.id.healthActivity_LinearLayout_Tools).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openTools();
            }
        });
        findViewById(R.id.healthActivity_LinearLayout_More).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMore();
            }
        });
    }

    public void closeActivity(){
        finish();
    }

    /**
     * Finishing before starting the next activity keeps this screen off the back stack; openTools
     * and openMore follow the same pattern.
     */
    public void openWeight(){
        finish();
        Intent intent = new Intent(getApplication(),WeightActivity.class);
        startActivity(intent);
    }

    public void openTools(){
        finish();
        Intent intent = new Intent(getApplication(),ToolsActivity.class);
        startActivity(intent);
    }

    public void openMore(){
        finish();
        Intent intent = new Intent(getApplication(),MoreActivity.class);
        startActivity(intent);
    }

    /**
     * Both buttons build the same text from description and mainText; one sends it to another app
     * and the other copies it.
     */
    public void setupShareButtons(){
        findViewById(R.id.healthActivity_LinearLayout_BTNShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        findViewById(R.id.healthActivity_LinearLayout_BTNCopy).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's create time for the app start trace before the normal create
        // work begins.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.HealthActivity");
        super.onCreate(savedInstanceState);
        // Fresco has to be initialised before setContentView inflates the SimpleDraweeView in this
        // layout.
        Fresco.initialize(this);
        setContentView(R.layout.activity_health);
        initFont();
        // Views are bound and preferences loaded before the download branch, because downloadImage
        // draws into mainImage and the branch tests imageFilePath and picDownloaded.
        bindViews();
        loadPreferences();
        // The saved image is reused only when its file exists and picDownloaded is "1"; with the
        // defaults ("null" for both) a download starts. The URL is the healthImageUrl extra
        // followed by day and ".jpg", so a base ending in "/" with day "12" gives base + "12.jpg".
        if (new File(imageFilePath).exists() && picDownloaded.equals("1")){
        }
        else {
            Bundle b = getIntent().getExtras();
            imageUrl = b.getString("healthImageUrl");
            day = b.getString("day");
            downloadImage("health", imageUrl + day + ".jpg");
        }
        // Runs after any download has started. If a saved file exists it is shown now; otherwise
        // the placeholder stays until onSaved replaces it.
        populateViews();
        setupTabClicks();
        setupShareButtons();
        setupLinkClicks();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.HealthActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.HealthActivity");
        super.onStart();
    }

    /**
     * Joins the front string, description, main text and end string with newlines into a
     * plain-text share, and lets the user pick the target app from a system chooser.
     */
    public void share(){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "JaninBan");
        String str = getString(R.string.share_TXT_front) +"\n"
                + description+"\n"+mainText+"\n" + getString(R.string.share_TXT_End);
        intent.putExtra(Intent.EXTRA_TEXT, str);
        startActivity(Intent.createChooser(intent, "اشتراک گذاری با"));
    }

    /**
     * Copies the same four-line text as share to the clipboard, then confirms with a long toast.
     */
    public void copyToClipboard(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String str =  getString(R.string.share_TXT_front) +"\n"
                + description+"\n"+mainText+"\n" + getString(R.string.share_TXT_End);
        ClipData clip = ClipData.newPlainText("JaninBan",str);
        clipboard.setPrimaryClip(clip);
        showToast("کپی اطلاعات با موفقیت انجام شد.");
    }

    /**
     * Each of the eight link views opens its own URL and title. Views collapsed by populateViews
     * have height 0 but keep their listener.
     */
    public void setupLinkClicks(){
        link1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl1, linkTitle1);
            }
        });
        link2View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl2, linkTitle2);
            }
        });
        link3View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl3, linkTitle3);
            }
        });
        link4View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl4, linkTitle4);
            }
        });
        link5View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl5, linkTitle5);
            }
        });
        link6View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl6, linkTitle6);
            }
        });
        link7View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl7, linkTitle7);
            }
        });
        link8View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(linkUrl8, linkTitle8);
            }
        });
    }

    /**
     * Sets the process-wide Calligraphy default to fonts/helta.ttf for text views, and lets the
     * fontPath attribute override it per view.
     */
    public void initFont(){
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Must run after setContentView, because every lookup searches the inflated layout; the other
     * set-up methods depend on these fields.
     */
    public void bindViews(){
        appBarTitleView=(TextView)findViewById(R.id.healthActivity_TXTView_appBarTitle);
        mainTextView=(TextView)findViewById(R.id.healthActivity_TXTView_MainText);
        titleView=(TextView)findViewById(R.id.healthActivity_TXTView_Title);
        link1View=(TextView)findViewById(R.id.healthActivity_TXTView_Link1);
        link2View=(TextView)findViewById(R.id.healthActivity_TXTView_Link2);
        link3View=(TextView)findViewById(R.id.healthActivity_TXTView_Link3);
        link4View=(TextView)findViewById(R.id.healthActivity_TXTView_Link4);
        link5View=(TextView)findViewById(R.id.healthActivity_TXTView_Link5);
        link6View=(TextView)findViewById(R.id.healthActivity_TXTView_Link6);
        link7View=(TextView)findViewById(R.id.healthActivity_TXTView_Link7);
        link8View=(TextView)findViewById(R.id.healthActivity_TXTView_Link8);
        mainImage=(SimpleDraweeView)findViewById(R.id.healthActivity_Fresco_MainImage);
    }

    /**
     * Shows the first linkCount link titles and sets the rest to height 0 so they take no space. A
     * count above 8 shows all eight, and 0 or below hides all of them. For example, "3" fills
     * links 1 to 3 and collapses 4 to 8. linkCount must be a decimal integer, or Integer.parseInt
     * throws NumberFormatException; the default "0" hides every link.
     */
    public void populateViews(){
        mainTextView.setText(mainText);
        titleView.setText(description);
        if (Integer.parseInt(linkCount) == 1){
            link1View.setText(linkTitle1);
            link2View.setHeight(0);
            link3View.setHeight(0);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 2){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setHeight(0);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 3){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 4){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 5){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 6){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 7){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setText(linkTitle7);
            link8View.setHeight(0);
        }
        else if (Integer.parseInt(linkCount) == 8){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setText(linkTitle7);
            link8View.setText(linkTitle8);
        }
        else if (Integer.parseInt(linkCount) > 8){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setText(linkTitle7);
            link8View.setText(linkTitle8);
        }
        else {
            link1View.setHeight(0);
            link2View.setHeight(0);
            link3View.setHeight(0);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        // Shows a saved image whenever its file exists, even when onCreate has also started a new
        // download.
        if (new File(imageFilePath).exists()) loadImage(imageFilePath, mainImage, 1);
    }

    /**
     * Reads every page field from the private preferences file that savePreference writes. It must
     * run before onCreate tests imageFilePath and before populateViews fills the views.
     */
    public void loadPreferences(){
        SharedPreferences SharedPref = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        mainText= SharedPref.getString("healthMainTXT", "null");
        description= SharedPref.getString("healthDisc", "null");
        imageFilePath= SharedPref.getString("healthImageFileDir", "null");
        picDownloaded= SharedPref.getString("healthPicDownloaded", "null");
        linkCount= SharedPref.getString("healthLinkCount", "0");
        linkTitle1= SharedPref.getString("healthLinkTitle1", null);
        linkUrl1= SharedPref.getString("healthLinkUrl1", null);
        linkTitle2= SharedPref.getString("healthLinkTitle2",null);
        linkUrl2= SharedPref.getString("healthLinkUrl2",null);
        linkTitle3= SharedPref.getString("healthLinkTitle3",null);
        linkUrl3= SharedPref.getString("healthLinkUrl3", null);
        linkTitle4= SharedPref.getString("healthLinkTitle4", null);
        linkUrl4= SharedPref.getString("healthLinkUrl4", null);
        linkTitle5= SharedPref.getString("healthLinkTitle5", null);
        linkUrl5= SharedPref.getString("healthLinkUrl5", null);
        linkTitle6= SharedPref.getString("healthLinkTitle6", null);
        linkUrl6= SharedPref.getString("healthLinkUrl6", null);
        linkTitle7= SharedPref.getString("healthLinkTitle7", null);
        linkUrl7= SharedPref.getString("healthLinkUrl7", null);
        linkTitle8= SharedPref.getString("healthLinkTitle8", null);
        linkUrl8= SharedPref.getString("healthLinkUrl8", null);
    }

    /**
     * Removes the bar's click and shows state 1, which attaches the click again, then downloads
     * with the imageUrl and day set in onCreate. The bar only appears after a download attempt, so
     * by then those two fields are already set.
     */
    public void retryDownload(){
        RelativeLayout errorLayout=(RelativeLayout) findViewById(R.id.healthActivity_RelativeLayout_onError);
        errorLayout.setOnClickListener(null);
        showErrorBar(true,1);
        downloadImage("health", imageUrl + day + ".jpg");
    }
}
