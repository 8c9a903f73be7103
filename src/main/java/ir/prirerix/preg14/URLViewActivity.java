/*
 * Shows a page in a WebView, taking the URL and the title from the launching intent's extras, and
 * switches between network and cache-only loading as connectivity changes. Loading is driven by a
 * connectivity receiver that is registered in onResume and unregistered in onPause; onCreate
 * itself never loads the page. A collapsible error bar at the top reports a failure (state 0),
 * offline mode (state 1) or recovery (state 2). The flags hasError and loadFailed are shared by
 * the receiver, the WebView callbacks and showErrorBar, and together they decide when the recovery
 * state is shown.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class URLViewActivity extends AppCompatActivity {

    //  Variables initialized in Receiving Intent
    String url,pageTitle;
    //  View Objects
    WebView webView ;
    ProgressBar progressBar;
    RelativeLayout urlLayout;
    BroadcastReceiver networkReceiver;
    TextView titleView;
    /**
     * True while the error bar is meant to be shown: showErrorBar sets it on every call and clears
     * it only when hiding. The progress callback uses it to detect a recovery after a failure.
     */
    boolean hasError = false;
    /**
     * Set when the current load fails, so that its error page's progress does not show the "ok" bar.
     */
    boolean loadFailed = false;

    /**
     * Loads url from the network with WebSettings.LOAD_NO_CACHE and attaches the callbacks that
     * drive the loading bar and the error bar. The receiver calls this whenever a connection is
     * reported, so each reconnect reloads the page and replaces both WebView clients.
     */
    public void loadUrlWithCache(String url) {
        webView = (WebView) findViewById(R.id.urlViewActivity_WebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Cleared before loading so that a failure from an earlier load does not block the
        // recovery state for this one.
        loadFailed = false;
        webView.loadUrl(url);
        urlLayout =  (RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_UrlLayout) ;
        progressBar = (ProgressBar) findViewById(R.id.urlViewActivity_ProgressBar);
        // Tints the indeterminate drawable by multiplying it with colorPrimaryDark.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // Example: progress 30 shows the bar over the loading background, while progress
                // 70 hides the bar and sets the background to 0, which is fully transparent.
                if (progress > 50) {
                    urlLayout.setBackgroundColor(0);
                    progressBar.setVisibility(View.GONE);
                    // After an error, a load that does not fail shows state 2, and the bar collapses
                    // 1000 ms later. Each such progress update above 50 posts its own hide.
                    if(hasError && !loadFailed){
                        // showErrorBar sets hasError to true, so this condition stays met until a
                        // delayed hide clears it.
                        showErrorBar(true,2);
                        // new Handler() binds to the current thread's looper, which here is the UI
                        // thread that delivers WebChromeClient callbacks, so the hide also runs on
                        // the UI thread.
                        new Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        showErrorBar(false,0);
                                    }
                                },
                                1000);
                    }

                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    urlLayout.setBackgroundColor(getResources().getColor(R.color.UrlLoadingBackground));
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Paints the page area with the error background, shows the state 0 bar and marks
                // the load as failed. Because of that flag, later progress above 50 for the error
                // page does not switch the bar to state 2.
                RelativeLayout currentBg = (RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_UrlLayout);
                currentBg.setBackgroundColor(getResources().getColor(R.color.onErrorBG));
                showErrorBar(true,0);
                hasError = true;
                loadFailed = true;
            }
        });
    }

    /**
     * Expands the error bar to 30 dp and sets its text and color from barState, or collapses it to
     * zero height when show is false. States 0 and 1 use the error color and state 2 uses the ok
     * color. Any other value expands the bar but keeps its previous text and color. hasError ends
     * true after showing and false after hiding.
     */
    public void showErrorBar( boolean show , int barState){


        hasError = true;
        RelativeLayout errorLayout =   (RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_onError) ;
        TextView errorText = (TextView) findViewById(R.id.urlViewActivity_TXTView_onError);
        ViewGroup.LayoutParams params = errorLayout.getLayoutParams();
        // Check Parameters
        if(show){


            // Converts 30 dp to pixels for the screen density and rounds the result; at density
            // 2.0 this gives 60 px.
            params.height = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,30,getResources().getDisplayMetrics()));
            errorLayout.setLayoutParams(params);
            if(barState == 0){
                errorText.setText(R.string.ErrorBar_State0);
                errorLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(barState == 1){
                errorText.setText(R.string.ErrorBar_State1);
                errorLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            }else if(barState == 2){
                errorText.setText(R.string.ErrorBar_State2);
                errorLayout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }

            // While the bar is shown, tapping it calls onErrorBarClick.
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    onErrorBarClick();
                }
            });
        }else{
            hasError = false ;
            // Zero height hides the bar while it stays in the view tree; the listener is removed
            // so the collapsed bar takes no taps.
            params.height = 0;
            errorLayout.setLayoutParams(params);
            errorLayout.setOnClickListener(null);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    /**
     * Loads url only from the WebView cache and is used when the receiver reports no connectivity.
     * Unlike loadUrlWithCache, it does not reset loadFailed, and its progress callback has no
     * recovery branch, so an offline load never shows state 2.
     */
    public void loadUrlOffline(String url) {
        webView = (WebView) findViewById(R.id.urlViewActivity_WebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        webView.loadUrl(url);
        urlLayout =  (RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_UrlLayout) ;
        progressBar = (ProgressBar) findViewById(R.id.urlViewActivity_ProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress > 50) {
                    urlLayout.setBackgroundColor(0);
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    urlLayout.setBackgroundColor(getResources().getColor(R.color.UrlLoadingBackground));
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                RelativeLayout currentBg = (RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_UrlLayout) ;
                currentBg.setBackgroundColor(getResources().getColor(R.color.onErrorBG));
                showErrorBar(true,0);
                hasError = true;
                loadFailed = true;
            }
        });
    }

    /**
     * Only builds the receiver; it starts receiving when onResume registers it.
     */
    public void initReceiver(){

        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    // A CONNECTED state reloads from the network and hides the bar. Otherwise,
                    // only an explicit EXTRA_NO_CONNECTIVITY switches to the cache and shows state
                    // 1. Other cases, such as a network that is still connecting, leave the page
                    // as it is.
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                        loadUrlWithCache(url);
                        showErrorBar(false,0);
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        loadUrlOffline(url);
                        showErrorBar(true,1);
                        hasError = true;

                    }
                }

            }
        };

    }

    public void initTitle( ) {
        titleView = (TextView) findViewById(R.id.urlViewActivity_TXTView_ActionBarTitle);
    }

    public void initFont( ) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    public void setClickListeners( ) {

        findViewById(R.id.urlViewActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openToday();
            }
        });

        findViewById(R.id.urlViewActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openToDo();
            }
        });

        findViewById(R.id.urlViewActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openTools();
            }
        });

        findViewById(R.id.urlViewActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                openMore();
            }
        });
    }

    public void openToday() {
        this.finish();
    }

    public void openToDo() {
        this.finish();
        startActivity(new Intent(this, WeightActivity.class));
    }


    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.URLViewActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_view);
        // Precondition: the launching intent carries extras holding "URL" and "pageTitle". url
        // must be set here, before onResume registers the receiver that loads it.
        Bundle urlBundle = getIntent().getExtras();
        url = urlBundle.getString("URL");
        pageTitle = urlBundle.getString("pageTitle");
        // initTitle must run first, since it binds titleView.
        initTitle();
        titleView.setText(pageTitle);
        initFont();
        setClickListeners();
        initReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while this
        // activity is in the foreground.
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onResume() {

        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.URLViewActivity");
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current network
        // state at once, and that delivery is what first loads the page.
        registerReceiver(networkReceiver, intentFilter);

    }

    @Override
    protected void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.URLViewActivity");
        super.onStart();

    }

    public void openTools() {
        this.finish();
        startActivity(new Intent(this, ToolsActivity.class));
    }

    public void openMore() {
        this.finish();
        startActivity(new Intent(this, MoreActivity.class));
    }

    public void onErrorBarClick() {
        ((RelativeLayout) findViewById(R.id.urlViewActivity_RelativeLayout_onError)).setOnClickListener(null);
        // showErrorBar attaches a fresh listener while showing, so the bar stays clickable after
        // it switches to the state 1 text.
        showErrorBar(true,1);
    }


}
