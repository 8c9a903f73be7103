/*
 * Shows a stored food entry (description, main text, up to eight link titles and an image), with
 * all of it read from a private shared-preferences file. onCreate runs its steps in order: it
 * finds the views, loads the preferences, and then checks the image. If the stored image file is
 * missing or the downloaded flag is not "1", it fetches the image from the URL passed in the
 * intent and writes the saved path back under "foodImageFileDir". A collapsible bar reports
 * download failures and retries when tapped, and hasError links that bar to later download
 * results.
 */
package ir.prirerix.preg14;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FoodActivity extends AppCompatActivity
{
    /**
     * Text fields hold the literal string "null" when their preference key is absent. imageUrl and
     * day are filled only when onCreate takes the download branch, and the retry in
     * onErrorBarClick reuses them.
     */
    String imageFileDir , mainTxt , disc , day, imageUrl , picDownloaded;
    /**
     * Found by findViews, so they are null until onCreate has called it.
     */
    TextView title , mainText
            , link1View  , link2View , link3View , link4View ,link5View ,link6View ,link7View , link8View ,appBarTitle;
    SimpleDraweeView mainImage;
    /**
     * Link titles and URLs are filled from "foodLinkTitleN"/"foodLinkUrlN". Their default is Java
     * null, which openUrl would pass on as is.
     */
    String linkTitle1 , linkTitle2 , linkTitle3,linkTitle4,linkTitle5,linkTitle6,linkTitle7,linkTitle8;
    String linkUrl1 , linkUrl2 , linkUrl3,linkUrl4,linkUrl5,linkUrl6,linkUrl7,linkUrl8;
    /**
     * Kept as a string because it is stored that way. populateViews parses it to decide how many
     * link rows to show.
     */
    String linkCount;
    /**
     * Set by every call to setErrorBar, including the call that hides the bar. Once set, each
     * later downloadImage shows state 1 first and then state 2 on success.
     */
    boolean hasError;

    /**
     * Callers off the main thread can use this because the toast is posted through runOnUiThread.
     * It uses the application context, so it does not depend on this activity's window.
     */
    public void showToast(final String text)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
    public void loadImage(String imageUrl, SimpleDraweeView draweeImage, int type) {
        /* 1 = SD
           2 = Asset	*/
        GenericDraweeHierarchy hi = new GenericDraweeHierarchyBuilder(getResources())
                .setFadeDuration(300)
                .build();
        // The 300 ms fade hierarchy is put on mainImage rather than on the draweeImage argument.
        // Every caller here passes mainImage, so both refer to the same view.
        mainImage.setHierarchy(hi);

        if (type == 1)
            draweeImage.setImageURI(Uri.parse("file://" + imageUrl));
        else if (type == 2)
            draweeImage.setImageURI(Uri.parse("asset:///" + imageUrl));
    }
    /**
     * Hands the URL and title to URLViewActivity as the extras "URL" and "pageTitle". This
     * activity stays on the back stack underneath it.
     */
    public void openUrl(String url, String pageTitle)
    {
        Intent intent = new Intent(FoodActivity.this , URLViewActivity.class);
        intent.putExtra("URL" , url);
        intent.putExtra("pageTitle" , pageTitle);
        startActivity(intent);
    }

    /**
     * When visible, the bar is expanded to 30dp. States 0 and 1 use the error colour and state 2
     * uses the success colour. When hidden, the bar collapses to height 0 and its click listener
     * is removed.
     */
    public void setErrorBar(boolean visible , int state){
        hasError = true;
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.foodActivity_RelativeLayout_onError);
        TextView textView = (TextView) findViewById(R.id.foodActivity_TXTView_onError);
        ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();

        if (visible){
            // Converts 30dp to pixels for the current screen, for example 30 × 2.0 density = 60
            // px. Math.round keeps fractional densities from truncating.
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP , 30, getResources().getDisplayMetrics()));
            relativeLayout.setLayoutParams(params);

            if (state == 0){
                textView.setText(R.string.ErrorBar_State0);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 1){
                textView.setText(R.string.ErrorBar_State1);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }
            else if (state == 2){
                textView.setText(R.string.ErrorBar_State2);
                relativeLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // Any visible state makes the bar tappable, so a tap retries through onErrorBarClick
            // even in the success state 2 during its one-second display.
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onErrorBarClick();
                }
            });


        }
        else {
            // Height 0 hides the bar without removing it from the layout, so a later call can
            // expand it again.
            params.height = 0;
            relativeLayout.setLayoutParams(params);
            relativeLayout.setOnClickListener(null);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so that Calligraphy can apply the configured fonts when views are
        // inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    /**
     * Shows the bundled placeholder first, then downloads imageURL. On success, the bitmap is
     * saved as <external storage>/.imagesnomedia/<fileName>.jpeg and that path is recorded under
     * fileName + "ImageFileDir". With fileName "food" this is the "foodImageFileDir" key that
     * loadPreferences reads.
     */
    public void downloadImage(final String fileName , String imageURL){
        loadImage("place_holder.jpg" , mainImage , 2);
        // Only after an earlier setErrorBar call does a new download show the "in progress" state.
        // A first download runs with no bar.
        if (hasError)
            setErrorBar(true,1);

        ImageDownloader downloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {
            @Override
            public void onProgress(int current) {

            }

            @Override
            public void onDownloaded(Bitmap bitmap) {

                Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                // compressFormat.name() is "JPEG", so the extension becomes "jpeg" and not "jpg".
                File imageFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + ".imagesnomedia" + File.separator + fileName + "." + compressFormat.name().toLowerCase());

                // The trailing true and the callbacks belong to ImageDownloader. The preference
                // write and the image load below run right after this call returns, not inside
                // onSaved.
                ImageDownloader.saveBitmap(imageFile,bitmap , new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {}

                    @Override
                    public void onError(ImageDownloader.DownloadException exception) {
                        exception.printStackTrace();
                    }
                } , compressFormat , true);
                //Save imageFileDir
                saveSetting(fileName+"ImageFileDir" , imageFile.getAbsolutePath());
                //Load image
                loadImage(imageFile.getAbsolutePath() , mainImage , 1);
                // After a recovered error, the success state is shown for 1000 ms and the bar then
                // collapses via setErrorBar(false, 0).
                if (hasError) {
                    setErrorBar(true, 2);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setErrorBar(false,0);
                        }
                    } , 1000);
                }
            }

            @Override
            public void onError(ImageDownloader.DownloadException exception) {
                exception.printStackTrace();
                // State 0 shows the failure message and makes the bar tappable, so the user can
                // start onErrorBarClick's retry.
                setErrorBar(true,0);
            }
        });
        downloader.download(imageURL , false);
    }
    public void saveSetting(String settingName , String settingValue){
        // This is the same preferences file and mode that loadPreferences reads, so values written
        // here are seen by the next loadPreferences call.
        SharedPreferences savedSettings = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        SharedPreferences.Editor editor = savedSettings.edit();
        editor.putString(settingName , settingValue);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }
    /**
     * Wires the four bottom-navigation items. Each handler finishes this activity before or
     * instead of starting another one.
     */
    public void bindNavClicks(){
        findViewById(R.id.foodActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goToToday();
            }
        });
        findViewById(R.id.foodActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goToToDo();
            }
        });
        findViewById(R.id.foodActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goToTools();
            }
        });
        findViewById(R.id.foodActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                goToMore();
            }
        });
    }
    public void goToToday()
    {
        // Only finishes, which returns to whatever activity started this one.
        finish();
    }
    public void goToToDo()
    {
        // finish only marks the activity to close, so the following startActivity still launches
        // from this context.
        finish();
        startActivity(new Intent(FoodActivity.this, WeightActivity.class));
    }
    public void goToTools()
    {
        finish();
        startActivity(new Intent(FoodActivity.this, ToolsActivity.class));
    }
    public void goToMore()
    {
        finish();
        startActivity(new Intent(FoodActivity.this, MoreActivity.class));
    }

    public void bindShareButtons(){
        findViewById(R.id.foodActivity_LinearLayout_BTNShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText();
            }
        });
        findViewById(R.id.foodActivity_LinearLayout_BTNCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipboard();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Reports this activity's create time to Firebase Performance's app-start trace under its
        // fully qualified class name. onStart and onResume do the same for their phases.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.FoodActivity");
        super.onCreate(savedInstanceState);

        // Fresco must be initialised before setContentView, because inflating the layout creates a
        // SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_food);
        initCalligraphy();
        findViews();
        // Must run before the file check below, because imageFileDir and picDownloaded come from
        // preferences.
        loadPreferences();

        // With no stored path, imageFileDir is the string "null", so the file normally does not
        // exist and the download branch runs.
        File file = new File(imageFileDir);
        if (!file.exists() || !picDownloaded.equals("1")){
            // Expects "foodImageUrl" and "day" extras. The download URL is their concatenation
            // plus ".jpg", for example "base/" + "12" gives "base/12.jpg".
            Bundle bundle = getIntent().getExtras();
            imageUrl = bundle.getString("foodImageUrl");
            day = bundle.getString("day");
            downloadImage("food" , imageUrl+day+".jpg");
        }

        // Runs after downloadImage has loaded the placeholder. populateViews then loads
        // imageFileDir as a file, which replaces that placeholder on the same view.
        populateViews();
        bindShareButtons();
        bindNavClicks();
        bindLinkClicks();
    }
    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.FoodActivity");
        super.onResume();
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.FoodActivity");
        super.onStart();
    }


    /**
     * Builds plain text from the front string, disc, mainTxt and the end string, separated by
     * newlines, and offers it through a system chooser.
     */
    public void shareText(){
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "JaninBan");
        shareIntent.putExtra(Intent.EXTRA_TEXT, ""+ getString(R.string.share_TXT_front) + "\n" + disc + "\n" + mainTxt + "\n" + getString(R.string.share_TXT_End));
        startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری با"));
    }
    /**
     * Copies the same text that shareText sends, then confirms with a toast.
     */
    public void copyToClipboard(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("JaninBan" , ""+ getString(R.string.share_TXT_front) + "\n" + disc + "\n" + mainTxt + "\n" + getString(R.string.share_TXT_End) );
        clipboard.setPrimaryClip(clip);
        showToast("کپی اطلاعات با موفقیت انجام شد.");
    }
    /**
     * Each listener reads its link fields at click time, so values changed after binding are still
     * used. Rows collapsed by populateViews keep their listeners.
     */
    public void bindLinkClicks(){
        link1View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl1 , linkTitle1);
            }
        });
        link2View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl2 , linkTitle2);
            }
        });
        link3View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl3 , linkTitle3);
            }
        });
        link4View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl4 , linkTitle4);
            }
        });
        link5View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl5 , linkTitle5);
            }
        });
        link6View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl6 , linkTitle6);
            }
        });
        link7View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl7 , linkTitle7);
            }
        });
        link8View.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openUrl(linkUrl8 , linkTitle8);
            }
        });
    }
    /**
     * Sets the global default font and the attribute used for per-view font paths. Contexts
     * wrapped in attachBaseContext use this configuration.
     */
    public void initCalligraphy()
    {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }
    /**
     * Must run before populateViews, bindLinkClicks and any loadImage call, because those use the
     * fields assigned here.
     */
    public void findViews()
    {
        appBarTitle = (TextView) findViewById(R.id.foodActivity_TXTView_appBarTitle);

        mainText = (TextView) findViewById(R.id.foodActivity_TXTView_MainText);
        title  = (TextView) findViewById(R.id.foodActivity_TXTView_Title);
        link1View = (TextView) findViewById(R.id.foodActivity_TXTView_Link1);
        link2View = (TextView) findViewById(R.id.foodActivity_TXTView_Link2);
        link3View = (TextView) findViewById(R.id.foodActivity_TXTView_Link3);
        link4View = (TextView) findViewById(R.id.foodActivity_TXTView_Link4);
        link5View= (TextView) findViewById(R.id.foodActivity_TXTView_Link5);
        link6View= (TextView) findViewById(R.id.foodActivity_TXTView_Link6);
        link7View= (TextView) findViewById(R.id.foodActivity_TXTView_Link7);
        link8View= (TextView) findViewById(R.id.foodActivity_TXTView_Link8);
        mainImage= (SimpleDraweeView) findViewById(R.id.foodActivity_Fresco_MainImage);
    }
    /**
     * Sets the description and main text, then shows the first linkCount link titles and collapses
     * the rest to height 0. For example, linkCount "3" shows rows 1–3 and collapses rows 4–8.
     */
    public void populateViews() {
        mainText.setText(mainTxt);
        title.setText(disc);
        // Integer.parseInt throws NumberFormatException for a non-numeric stored value. The
        // default "0" parses cleanly and reaches the final branch.
        int i =  Integer.parseInt(linkCount);
        if( i == 1 ) {
            link1View.setText(linkTitle1);
            link2View.setHeight(0);
            link3View.setHeight(0);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 2){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setHeight(0);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 3){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setHeight(0);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 4){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setHeight(0);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 5){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setHeight(0);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 6){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setHeight(0);
            link8View.setHeight(0);
        }
        else if ( i == 7){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setText(linkTitle7);
            link8View.setHeight(0);
        }
        else if ( i == 8){
            link1View.setText(linkTitle1);
            link2View.setText(linkTitle2);
            link3View.setText(linkTitle3);
            link4View.setText(linkTitle4);
            link5View.setText(linkTitle5);
            link6View.setText(linkTitle6);
            link7View.setText(linkTitle7);
            link8View.setText(linkTitle8);
        }
        else if ( i > 8){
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
        loadImage(imageFileDir,mainImage,1);
    }
    /**
     * Reads every field shown or used by this activity from the shared preferences file. The link
     * keys run from 1 to 8, matching the eight link views.
     */
    public void loadPreferences()
    {
        SharedPreferences savedSettings = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        mainTxt = savedSettings.getString("foodMainTXT" , "null");
        disc = savedSettings.getString("foodDisc" , "null");
        imageFileDir = savedSettings.getString("foodImageFileDir" , "null");
        picDownloaded = savedSettings.getString("foodPicDownloaded" , "null");
        // Defaults to "0" rather than "null", so populateViews can always parse it when the key is
        // absent.
        linkCount = savedSettings.getString("foodLinkCount" , "0");
        linkTitle1 = savedSettings.getString("foodLinkTitle1" , null);
        linkUrl1= savedSettings.getString("foodLinkUrl1" , null);
        linkTitle2 = savedSettings.getString("foodLinkTitle2" , null);
        linkUrl2= savedSettings.getString("foodLinkUrl2" , null);
        linkTitle3 = savedSettings.getString("foodLinkTitle3" , null);
        linkUrl3= savedSettings.getString("foodLinkUrl3" , null);
        linkTitle4 = savedSettings.getString("foodLinkTitle4" , null);
        linkUrl4= savedSettings.getString("foodLinkUrl4" , null);
        linkTitle5 = savedSettings.getString("foodLinkTitle5" , null);
        linkUrl5= savedSettings.getString("foodLinkUrl5" , null);
        linkTitle6 = savedSettings.getString("foodLinkTitle6" , null);
        linkUrl6= savedSettings.getString("foodLinkUrl6" , null);
        linkTitle7 = savedSettings.getString("foodLinkTitle7" , null);
        linkUrl7= savedSettings.getString("foodLinkUrl7" , null);
        linkTitle8 = savedSettings.getString("foodLinkTitle8" , null);
        linkUrl8= savedSettings.getString("foodLinkUrl8" , null);
    }

    /**
     * Detaches the click listener and then shows state 1. Because setErrorBar(true, …) attaches
     * the listener again, the bar stays tappable while the retry runs.
     */
    public void onErrorBarClick(){
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.foodActivity_RelativeLayout_onError);
        relativeLayout.setOnClickListener(null);

        setErrorBar(true,1);
        // Retries with the imageUrl and day fields that onCreate set from the intent. These stay
        // null when onCreate skipped its download branch.
        downloadImage("food" , imageUrl+day+".jpg");
    }
}
