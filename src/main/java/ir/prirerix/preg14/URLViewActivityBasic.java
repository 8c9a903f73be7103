/*
 * Shows a web page, whose address and title arrive as Intent extras, in a WebView with a progress
 * bar and a collapsible error banner. onCreate only reads the extras, sets the title and builds a
 * connectivity receiver; no page loads there. Once onResume registers that receiver, each
 * connectivity broadcast loads the live page when connected, or the cached copy when there is no
 * connection. loadPage and loadCachedPage differ only in cache mode and share the same progress
 * and error handling. The receiver must be unregistered in onPause because it is registered again
 * on every onResume.
 */
package ir.prirerix.preg14;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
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

public class URLViewActivityBasic extends AppCompatActivity {

    WebView webView;
    RelativeLayout urlLayout;
    TextView actionBarTitle;
    String pageTitle;
    ProgressBar progressBar;
    /**
     * Set once in onCreate from the "URL" extra and reused by the receiver for every reload.
     */
    String url;
    /**
     * Built in onCreate; onResume registers it and onPause unregisters it, so it only hears
     * broadcasts while the screen is in the foreground.
     */
    BroadcastReceiver connectivityReceiver;

    /**
     * Looks the views up again on each call and installs fresh clients, so calling it repeatedly
     * from the receiver replaces the earlier handlers rather than stacking them.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ResourceType"})
    public void loadPage(String urlDestination) {
        webView = (WebView) findViewById(R.id.urlViewBasicActivity_WebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load go to the network, unlike the cache-only mode in
        // loadCachedPage.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(urlDestination);

        urlLayout = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_UrlLayout);

        progressBar = (ProgressBar) findViewById(R.id.urlViewBasicActivity_ProgressBar);
        // MULTIPLY tints the indeterminate spinner with the theme's dark primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                progressBar.setProgress(progress);

                // The overlay clears once more than half of the page has loaded: at progress 51
                // the bar hides and the background turns fully transparent, while at 50 or below
                // the bar shows over the loading color.
                if (progress > 50) {
                    urlLayout.setBackgroundColor(Color.parseColor("#00000000"));
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    urlLayout.setBackgroundColor(getResources().getColor(R.color.UrlLoadingBackground));
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // This is the request-based overload marked for API 23. On an error it paints the page
            // container with the error color and expands the banner.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);

                RelativeLayout errorLay = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_UrlLayout);
                errorLay.setBackgroundColor(getResources().getColor(R.color.onErrorBG));

                toggleErrorLayout(true);
            }
        });
    }

    /**
     * Same setup as loadPage, except that the WebView reads only from its cache, so a page never
     * loaded before will not appear here.
     */
    public void loadCachedPage(String url) {

        webView = (WebView) findViewById(R.id.urlViewBasicActivity_WebView);
        webView.getSettings().setJavaScriptEnabled(true);

        // offline: only use the cached copy
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);

        webView.loadUrl(url);

        urlLayout = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_UrlLayout);

        progressBar = (ProgressBar) findViewById(R.id.urlViewBasicActivity_ProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                progressBar.setProgress(progress);

                if (progress > 50) {
                    urlLayout.setBackgroundColor(Color.parseColor("#00000000"));
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    urlLayout.setBackgroundColor(getResources().getColor(R.color.UrlLoadingBackground));
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                super.onReceivedError(view, req, rerr);

                RelativeLayout errorLay = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_UrlLayout);
                errorLay.setBackgroundColor(getResources().getColor(R.color.onErrorBG));

                toggleErrorLayout(true);
            }
        });
    }

    /**
     * Shows or hides the banner by changing its layout height instead of its visibility. When
     * shown, it is 30 dp high and tapping it collapses it through dismissError. When hidden, its
     * height is zero and its click listener is removed.
     */
    public void toggleErrorLayout(boolean show) {
        final RelativeLayout errorLayout = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_onError);
        TextView errorTextView = (TextView) findViewById(R.id.urlViewBasicActivity_TXTView_onError);
        ViewGroup.LayoutParams layParams = errorLayout.getLayoutParams();

        if (show) {
            // Converts 30 dp to pixels for the current screen and rounds the result, for example
            // 30 × 2.0 density = 60 px.
            layParams.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            errorLayout.setLayoutParams(layParams);

            errorLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dismissError();
                }
            });

        } else {
            layParams.height = 0;
            errorLayout.setLayoutParams(layParams);

            errorLayout.setOnClickListener(null);
        }
    }

    public void createConnectivityReceiver() {
        // Each broadcast's extras decide the action: a CONNECTED network info reloads from the
        // network, while the no-connectivity flag falls back to the cache. Broadcasts that match
        // neither case are ignored.
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getExtras() != null) {
                    NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {

                        // The page loads first and the banner collapses afterwards, so a
                        // connection that comes back clears any earlier error.
                        loadPage(url);
                        toggleErrorLayout(false);

                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {

                        // The banner is shown even if the cached copy loads successfully, because
                        // it signals offline mode.
                        loadCachedPage(url);
                        toggleErrorLayout(true);

                    }
                }
            }
        };
    }

    public void findActionBarTitle() {
        // getting the title TextView
        actionBarTitle = (TextView) findViewById(R.id.urlViewBasicActivity_TXTView_ActionBarTitle);

    }

    /**
     * Sets the app-wide default font and lets TextViews pick a different font through the fontPath
     * attribute.
     */
    public void setupFont() {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    /**
     * Wraps the base context so that views inflated by this activity get the configured fonts.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Collapses the banner the same way as toggleErrorLayout(false).
     */
    public void dismissError() {
        RelativeLayout errorLayout = (RelativeLayout) findViewById(R.id.urlViewBasicActivity_RelativeLayout_onError);
        ViewGroup.LayoutParams layParams = errorLayout.getLayoutParams();
        layParams.height = 0;
        errorLayout.setLayoutParams(layParams);

        errorLayout.setOnClickListener(null);
    }

    @Override
    public void onBackPressed() {
        // dismiss current screen
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this activity's creation time for the Firebase Performance app-start trace,
        // together with the matching calls in onStart and onResume.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.URLViewActivityBasic");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_url_view_basic);

        // Get Intent Extras
        Bundle extras = getIntent().getExtras();
        // Both extras are read without a fallback, so the launching Intent has to carry "URL" and
        // "pageTitle".
        url = extras.getString("URL");
        pageTitle = extras.getString("pageTitle");

        // make action-bar related objects
        findActionBarTitle();
        actionBarTitle.setText(pageTitle);
        setupFont();

        // make the connectivity receiver
        createConnectivityReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so there is exactly one registration for each
        // resume.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.URLViewActivityBasic");
        super.onResume();

        // for network connectivity status
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registering with CONNECTIVITY_ACTION is the only place that starts page loads.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.URLViewActivityBasic");
        super.onStart();
    }
}
