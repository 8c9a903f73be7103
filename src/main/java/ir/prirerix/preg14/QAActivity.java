/*
 * Shows one stored question-and-answer entry with its picture, and fetches the picture from the
 * network when it is not yet stored. onCreate reads the texts and the saved image path from shared
 * preferences, starts a download if needed, wires the share, copy and bottom navigation buttons,
 * then fills the views. A finished download is written to external storage, its path is saved
 * under the key that loadPreferences reads, and the image is reloaded from that file. A
 * collapsible error bar reports failure, retry and success, and tapping it restarts the download;
 * the errorShown flag links these states across calls.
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

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class QAActivity extends AppCompatActivity {
    /**
     * These view fields are set in bindViews, so they stay null until onCreate has set the layout
     * and called it.
     */
    TextView appBarTitle;
    TextView answerText,questionText,discText;
    /**
     * answer, disc, imageFileDir and picDownloaded come from loadPreferences; imageUrl and num
     * come from the launching intent and are reused by retryDownload to rebuild the same URL.
     */
    String answer,disc,imageFileDir,picDownloaded,imageUrl,num;
    SimpleDraweeView mainImage;

    /**
     * Every showErrorBar call sets this, including one that hides the bar. downloadImage checks it
     * so that a repeat attempt shows the retry banner and a later success shows the ok banner.
     */
    boolean errorShown=false;

    /**
     * Posts to the UI thread, so download callbacks can call it from any thread.
     */
    public void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();

            }
        });
    }

    // mode 1: path of a local file, mode 2: path inside the assets
    public void loadImage(String url, SimpleDraweeView image,int mode){
        // A fresh hierarchy with a 300 ms fade is built and set on mainImage on every call, before
        // the URI is chosen.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources()).setFadeDuration(300).build();
        mainImage.setHierarchy(hierarchy);
        if (mode==1){
            image.setImageURI(Uri.parse("file://"+url));
        }else if (mode==2){
            image.setImageURI(Uri.parse("asset:///" + url));
        }
    }


    public void downloadImage(final String picFileName,final String imageUrl){
        // The bundled placeholder stays on screen while the download runs and after it fails.
        loadImage("place_holder.jpg",mainImage,2);
        // On an attempt after an earlier error, the bar switches to the retry state, mode 1.
        if (errorShown){
            showErrorBar(true,1);
        }
        ImageDownloader imageDownloader = new ImageDownloader(new ImageDownloader.DownloadCallback() {
            @Override
            public void onProgress(int position) {
            }

            @Override
            public void onDownloaded(Bitmap bitmap) {
                // The extension is the format's enum name in lower case, so JPEG gives "jpeg" and
                // picFileName "QA" becomes ".imagesnomedia/QA.jpeg" under the external storage
                // root.
                Bitmap.CompressFormat imageExtension = Bitmap.CompressFormat.JPEG;
                final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".imagesnomedia" + File.separator + picFileName + "." + imageExtension.name().toLowerCase());

                ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
                    @Override
                    public void onSaved() {
                        Toast.makeText(getApplicationContext(), "Image saved as: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onError(ImageDownloader.DownloadException exception) {
                        Toast.makeText(getApplicationContext(), "Error code " + exception.getCode() + ": " + exception.getMessage(), Toast.LENGTH_LONG).show();
                        exception.printStackTrace();
                    }
                }, imageExtension, true);
                // The key is picFileName plus "ImageFileDir"; for "QA" that gives
                // "QAImageFileDir", which loadPreferences reads into imageFileDir on the next
                // start.
                savePreference(picFileName+"ImageFileDir",file.getAbsolutePath());
                loadImage(file.getAbsolutePath(),mainImage,1);
                // This runs only when an earlier error has shown the bar. The bar turns to the
                // success state, mode 2, and a Handler collapses it 1000 ms later.
                if (errorShown){
                    showErrorBar(true,2);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showErrorBar(false,0);
                        }
                    }, 1000);
                }

            }

            @Override
            public void onError(ImageDownloader.DownloadException exception) {
                // A failed download opens the bar in state 0, and the bar's click handler then
                // calls retryDownload.
                Toast.makeText(getApplicationContext(), "Error code " + exception.getCode() + ": " + exception.getMessage(), Toast.LENGTH_LONG).show();
                exception.printStackTrace();
                showErrorBar(true, 0);
            }
        });
        imageDownloader.download(imageUrl,false);
    }

    public void showErrorBar(boolean show,int notifyMode){
        errorShown=true;
        RelativeLayout errorBar=(RelativeLayout)findViewById(R.id.QAActivity_RelativeLayout_onError);
        TextView errorText=(TextView)findViewById(R.id.QAActivity_TXTView_onError);
        ViewGroup.LayoutParams params  = errorBar.getLayoutParams();
        if (show){
            // Giving the bar a fixed height of 30 dp, converted to pixels for this screen, makes
            // it appear; at density 2.0 that is 60 px.
            params.height= Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            errorBar.setLayoutParams(params);
            // Mode 0 follows a failed download, 1 a retry in progress and 2 a success. Modes 0 and
            // 1 use the error color and 2 uses the ok color; any other value only resizes the bar
            // and attaches the handler.
            if (notifyMode==0){
                errorText.setText(R.string.ErrorBar_State0);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if (notifyMode==1){
                errorText.setText(R.string.ErrorBar_State1);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if (notifyMode==2){
                errorText.setText(R.string.ErrorBar_State2);
                errorBar.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // Every shown state, including the success state, makes the bar tappable to retry the
            // download.
            errorBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retryDownload();
                }
            });
        }else {
            // Hiding collapses the bar to zero height and removes the click handler, so a
            // collapsed bar cannot start a download.
            params.height= 0;
            errorBar.setLayoutParams(params);
            errorBar.setOnClickListener(null);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fonts configured in
        // setupCalligraphy to views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void savePreference(String key,String value){
        // This must be the same preferences file name that loadPreferences uses, or a saved path
        // is not found again. commit writes before it returns.
        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }


    public void setupCalligraphy(){
        // Sets the process-wide default font and names the attribute that a view can use for its
        // own font path.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public void bindViews(){
        this.appBarTitle=(TextView)findViewById(R.id.QAActivity_TXTView_appBarTitle);
        this.answerText=(TextView)findViewById(R.id.QAActivity_TXTView_AnswerText);
        this.questionText=(TextView)findViewById(R.id.QAActivity_TXTView_QuestionText);
        this.discText=(TextView)findViewById(R.id.QAActivity_TXTView_QADisc);
        this.mainImage=(SimpleDraweeView)findViewById(R.id.QAActivity_Fresco_MainImage);
    }

    public void setupNavigation(){
        // Today only finishes this activity. The other three finish it and then open their target,
        // so QAActivity is not left underneath.
        findViewById(R.id.QAActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {close();}});
        findViewById(R.id.QAActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {openWeightActivity();}});
        findViewById(R.id.QAActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {openToolsActivity();}});
        findViewById(R.id.QAActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {openMoreActivity();}});

    }

    public void close(){
        finish();
    }

   public void openWeightActivity(){
        finish();
        startActivity(new Intent(QAActivity.this,WeightActivity.class));
    }

    public void openToolsActivity(){
        finish();
        startActivity(new Intent(QAActivity.this,ToolsActivity.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for the app start trace under this class name before the super
        // call; onStart and onResume do the same for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.QAActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        bindViews();
        setupCalligraphy();
        // Must run before the check below, which reads imageFileDir and picDownloaded.
        loadPreferences();
        // The image counts as present only when the saved path exists on disk and the flag is "1".
        // With nothing saved, picDownloaded reads "null", so the else branch downloads.
        if (new File(imageFileDir).exists() && picDownloaded.equals("1")){

        }else {
            // The intent must carry QAImageUrl and Num. The URL is both values joined plus ".jpg",
            // so base "X" and num "7" request "X7.jpg".
            Bundle extras=getIntent().getExtras();
            imageUrl=extras.getString("QAImageUrl");
            num=extras.getString("Num");
            downloadImage("QA",imageUrl+num+".jpg");
        }
        setupShareButtons();
        setupNavigation();
        // Runs after downloadImage has set the placeholder, so it loads the path that
        // loadPreferences read; a finished download later replaces it with the new file.
        updateViews();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.QAActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.QAActivity");
        super.onStart();
    }

    public void openMoreActivity(){
            finish();
            startActivity(new Intent(QAActivity.this,MoreActivity.class));
    }

    public void setupShareButtons(){
        findViewById(R.id.QAActivity_LinearLayout_BTNShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareText();
            }
        });
        findViewById(R.id.QAActivity_LinearLayout_BTNCopy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyText();
            }
        });
    }

    public void shareText(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PregnancyApp");
        // The text has four lines: the fixed front text, the question, the answer and the fixed
        // end text. copyText builds the same layout.
        String sharedText= getString(R.string.share_TXT_front) +"\n"+ disc +"\n"+ answer +"\n"+ getString(R.string.share_TXT_End);
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
        startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری با"));
    }
    public void copyText(){
        // Puts the same four-line text that shareText sends onto the clipboard, with the label
        // PregnancyApp, then confirms with a toast.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String copiedText= getString(R.string.share_TXT_front) +"\n"+ disc +"\n"+ answer +"\n"+ getString(R.string.share_TXT_End);
        ClipData clip = ClipData.newPlainText("PregnancyApp", copiedText);
        clipboard.setPrimaryClip(clip);
        showToast("کپی اطلاعات با موفقیت انجام شد.");
    }

    public void updateViews(){
        // questionText shows disc, and either value may be the text "null" when nothing was saved.
        answerText.setText(answer);
        questionText.setText(disc);
        loadImage(imageFileDir,mainImage,1);
    }

    public void loadPreferences(){
        // Missing keys fall back to the literal text "null", not a null reference, so the equals
        // call and setText calls receive a string.
        SharedPreferences preference=getSharedPreferences("aW5BcHBTYXZlZA==",MODE_PRIVATE);
        answer=preference.getString("questionsAnswer","null");
        disc=preference.getString("questionsDisc","null");
        imageFileDir=preference.getString("QAImageFileDir","null");
        picDownloaded=preference.getString("QAPicDownloaded","null");
    }

    public void retryDownload(){
        RelativeLayout errorBar=(RelativeLayout)findViewById(R.id.QAActivity_RelativeLayout_onError);
        errorBar.setOnClickListener(null);
        // Shows the retry state, then restarts the download with the URL built from the stored
        // imageUrl and num, the same URL onCreate used.
        showErrorBar(true,1);
        downloadImage("QA",imageUrl + num + ".jpg");
    }
}
