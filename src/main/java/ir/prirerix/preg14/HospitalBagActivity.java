/*
 * Shows a checklist fetched from a server, lets the user tick or untick each item, and syncs every
 * change back through chained Volley POST requests. Each server action takes two steps: a first
 * request whose reply is parsed as an hour and a minute, from which the auth and mac values are
 * derived, and then the real request sent with those values. Volley replies go to AsyncTask
 * subclasses that parse them off the main thread with ReportParser. Their onPostExecute then
 * either starts the next request or updates the shared items list and its adapter. The fields
 * currentMode, canClick and hasError carry state across these callbacks, so a tap on the error bar
 * can resend the chain that failed.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class HospitalBagActivity extends AppCompatActivity {

    /**
     * Every request in this class posts to this one endpoint, and the operation parameter selects
     * what the server does.
     */
    private final String serverUrl = "https://app.example/androidapp/inc/action.php";
    /**
     * Prefix of every tomcode value. The time requests join it to a random number, and authKey
     * joins it to the minute count derived from the server's time reply.
     */
    private final String secretKey = "SECRET_KEY_PLACEHOLDER";

    /**
     * The hour from the last time reply times 60, plus its minute, kept as a decimal string. Both
     * authKey and the mac value end with it, so they match that reply.
     */
    String totalMinutes;
    /**
     * Filled by loadPreferences. phoneNumber and macCode hold the literal string "null" when
     * nothing was stored.
     */
    String phoneNumber;
    String authKey;
    String macCode;
    /**
     * Set when an unticked row's icon is tapped and sent as kif_kalaid by the insert request. A
     * retry in mode 1 reuses the last value stored here.
     */
    String kifKalaCode;
    /**
     * Set when a ticked row's icon is tapped, then sent as kif_kharidid by sendCompleteRequest.
     */
    String invoiceNumber;
    /**
     * Kalacode of the row being unticked. DeleteTask subtracts one to find the row to reset, so
     * "5" updates items index 4.
     */
    String selectedKalaId;

    String bagCode = "4060";
    String todoCode = "1020";
    String todayCode = "8020";
    String moreCode = "10010";

    /**
     * Tells retryLoad which chain to resend: 0 reloads the list, 1 repeats the tick chain and 2
     * repeats the untick chain. Every error path sets it before returning.
     */
    int currentMode;

    private ListView listView;
    SimpleDraweeView headerImage;
    float headerHeight;

    /**
     * The lastItem value for which onScroll last added bottom padding, so the padding is set only
     * once per arrival at the end. onScrollStateChanged resets it to 1.
     */
    private int lastVisibleItem;
    private boolean loading = false;
    /**
     * Gate against overlapping tick and untick chains. A row icon clears it when it starts a
     * chain, and only InsertTask and DeleteTask set it again in onPostExecute.
     */
    private boolean canClick = true;
    /**
     * True once the error bar has been shown. A later success uses it to flash the state-2 bar and
     * then hide the bar.
     */
    private boolean hasError = false;

    /**
     * Backing list of the adapter built in LoadListTask; each row is a map with kalaname,
     * stuffGroup, doneState, kalacode and invoiceNum. It must be changed in place, because the
     * adapter holds this same list object.
     */
    private List<HashMap<String, Object>> items = new ArrayList<>();
    /**
     * Result maps for InsertTask and DeleteTask. Each is cleared and refilled on the background
     * thread, then returned as that task's result.
     */
    private HashMap<String, Object> insertedItems = new HashMap<>();
    private HashMap<String, Object> deletedItems = new HashMap<>();

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it reacts only
     * while the screen is in the foreground.
     */
    BroadcastReceiver networkReceiver;

    public HospitalBagActivity() {
        totalMinutes = "";
        kifKalaCode = "";
        invoiceNumber = "";
        selectedKalaId = "";
        currentMode = 0;
    }


    public void loadImage(String imagePath, SimpleDraweeView imageView) {
        String fullPath = "asset:///" + imagePath;
        imageView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources()).setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setFadeDuration(300).build());
        imageView.setImageURI(Uri.parse(fullPath));
    }




    /**
     * Starts the list load. It posts a tomcode built from secretKey plus a random number, then
     * hands the reply to TimeTask, which calls sendLoadListRequest. Both the network receiver and
     * retryLoad in mode 0 call it.
     */
    public void sendDeleteRequest(final String url, final String code) {

        // Each request gets a fresh queue, and the finished listener stops that queue once its
        // single request completes, whether it succeeded or failed.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply is parsed off the main thread. TimeTask's onPostExecute
                            // runs back on the main thread and starts the next request.
                            new TimeTask().execute(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows the connection message. With mode 0, a tap on the bar reruns this
                        // list load from its first step.
                        setErrorBar(true, 0);
                        currentMode = 0;
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Random r = new Random();
                // nextInt(1645) yields 0 to 1644, so rnd falls between 55 and 1699; a draw of 0
                // gives 55.
                int rnd = r.nextInt(2000 - 355) + 55;
                String rndString = "" + rnd;
                // getBytes uses the platform default charset. The secret and the number are joined
                // as text and sent Base64-encoded as tomcode.
                byte[] encrypt = (secretKey + rndString).getBytes();
                String encCode = Base64.encodeToString(encrypt, Base64.DEFAULT);

                params.put("tomcode", encCode);
                params.put("operation", code);
                return params;
            }

        };

        // Sets a 2500 ms timeout with zero retries and a backoff multiplier of 1. A slow reply
        // therefore goes straight to the error listener instead of being resent.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        requestQueue.add(stringRequest);
    }


    /**
     * Loads the checklist. It posts the phone number, opCode and the Base64 forms of the auth and
     * mac values that TimeTask derived, and hands the reply to LoadListTask.
     */
    public void sendLoadListRequest(final String url, final String pNumber, final String aCode, final String mCode, final String opCode) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new LoadListTask().execute(response);
                        } catch (Exception e) {
                            Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setErrorBar(true, 0);
                        // Mode 0 makes a retry restart from sendDeleteRequest, so a fresh time
                        // reply is fetched instead of the old authKey being reused.
                        currentMode = 0;
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Both values stay plain text until here. Volley calls getParams when it builds
                // the body, so the encoding happens per request.
                byte[] authByteCode = aCode.getBytes();
                byte[] macByteCode = mCode.getBytes();

                String encodedAuthCode = Base64.encodeToString(authByteCode, Base64.DEFAULT);
                String encodedMacCode = Base64.encodeToString(macByteCode, Base64.DEFAULT);

                params.put("tomcode", encodedAuthCode);
                params.put("phonenumber", pNumber);
                params.put("operation", opCode);
                params.put("maccode", encodedMacCode);

                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        requestQueue.add(stringRequest);
    }


    /**
     * Marks an item as done on the server. The kala code goes in kif_kalaid, and the reply goes to
     * InsertTask, which updates the matching row.
     */
    public void sendInsertRequest(final String url, final String pNumber, final String aCode, final String mCode, final String kalaCode, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new InsertTask().execute(response);
                        } catch (Exception e) {
                            Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setErrorBar(true, 0);
                        // Mode 1 makes a retry repeat the whole tick chain through
                        // sendTodoRequest, using the kifKalaCode stored at tap time.
                        currentMode = 1;
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                byte[] authByteCode = aCode.getBytes();
                byte[] macByteCode = mCode.getBytes();

                String encodedAuthCode = Base64.encodeToString(authByteCode, Base64.DEFAULT);
                String encodedMacCode = Base64.encodeToString(macByteCode, Base64.DEFAULT);

                params.put("tomcode", encodedAuthCode);
                params.put("phonenumber", pNumber);
                params.put("operation", operation);
                params.put("maccode", encodedMacCode);
                params.put("kif_kalaid", kalaCode);

                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        requestQueue.add(stringRequest);
    }


    /**
     * First step of unticking a row. The body matches sendDeleteRequest, but the time reply goes
     * to CompleteTask, which then calls sendCompleteRequest.
     */
    public void sendTimeRequest(final String url, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new CompleteTask().execute(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setErrorBar(true, 0);
                        currentMode = 2;
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Random r = new Random();
                int rnd = r.nextInt(2000 - 355) + 55;
                String rndString = "" + rnd;
                byte[] encrypt = (secretKey + rndString).getBytes();
                String encCode = Base64.encodeToString(encrypt, Base64.DEFAULT);

                params.put("tomcode", encCode);
                params.put("operation", operation);
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        requestQueue.add(stringRequest);
    }


    public void sendTodoRequest(final String url, final String operation) {

        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            new TodoTask().execute(response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setErrorBar(true, 0);
                        currentMode = 1;
                        hasError = true;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Random r = new Random();
                int rnd = r.nextInt(2000 - 355) + 55;
                String rndString = "" + rnd;
                byte[] encrypt = (secretKey + rndString).getBytes();
                String encCode = Base64.encodeToString(encrypt, Base64.DEFAULT);

                params.put("tomcode", encCode);
                params.put("operation", operation);
                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
        requestQueue.add(stringRequest);
    }


    /**
     * Second step of unticking. It sends the stored invoice number as kif_kharidid and hands the
     * reply to DeleteTask, which resets the row.
     */
    public void sendCompleteRequest(final String url, final String pNumber, final String aCode, final String mCode, final String invoiceCode, final String operation) {

            RequestQueue requestQueue = Volley.newRequestQueue(this);
            requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
            StringRequest stringRequest = new StringRequest(Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                new DeleteTask().execute(response);
                            } catch (Exception e) {
                                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setErrorBar(true, 0);
                            currentMode = 2;
                            hasError = true;
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    byte[] authByteCode = aCode.getBytes();
                    byte[] macByteCode = mCode.getBytes();

                    String encodedAuthCode = Base64.encodeToString(authByteCode, Base64.DEFAULT);
                    String encodedMacCode = Base64.encodeToString(macByteCode, Base64.DEFAULT);

                    params.put("tomcode", encodedAuthCode);
                    params.put("phonenumber", pNumber);
                    params.put("operation", operation);
                    params.put("maccode", encodedMacCode);
                    params.put("kif_kharidid", invoiceCode);

                    return params;
                }

            };

            stringRequest.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1));
            requestQueue.add(stringRequest);
    }


    /**
     * Tints the spinner on every call, then shows it or sets it to GONE, which frees its layout
     * space. Only LoadListTask hides it again.
     */
    public void setProgressVisible(boolean mode) {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.hospitalBagActivity_ProgressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.MULTIPLY);
        if (mode == true) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }


    /**
     * Shows or hides the bar by setting its height: 30 dp in pixels (90 px at density 3.0) or 0.
     * modeCode 0 shows the connection message, 1 the retrying message and 2 the success message on
     * the other color.
     */
    public void setErrorBar(boolean mode, int modeCode) {
        // Set first and cleared only in the hide branch, so every show leaves hasError true.
        hasError = true;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.hospitalBagActivity_RelativeLayout_onError);
        TextView textView = (TextView) findViewById(R.id.hospitalBagActivity_TXTView_onError);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (mode == true) {
            params.height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
            layout.setLayoutParams(params);
            if (modeCode == 0) {
                textView.setText(R.string.ErrorBar_State0);
                layout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (modeCode == 1) {
                textView.setText(R.string.ErrorBar_State1);
                layout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColor));
            } else if (modeCode == 2) {
                textView.setText(R.string.ErrorBar_State2);
                layout.setBackgroundColor(getResources().getColor(R.color.onErrorBarColorOk));
            }
            // While the bar is visible, a tap resends whichever chain currentMode names.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryLoad();
                }
            });
        } else {
            hasError = false;
            params.height = 0;
            layout.setLayoutParams(params);
            layout.setOnClickListener(null);
        }
    }


    /**
     * Only builds the receiver. No request is sent until it is registered in onResume and a
     * connectivity broadcast arrives, so this receiver is what starts the list load.
     */
    public void createNetworkReceiver() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getExtras() != null) {
                    // Looked up by its extra key. A missing or non-connected info falls through to
                    // the noConnectivity check, and a broadcast with neither does nothing.
                    NetworkInfo info = (NetworkInfo) intent.getExtras().get("networkInfo");
                    if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                        setProgressVisible(true);
                        sendDeleteRequest(serverUrl, todoCode);
                        setErrorBar(false, 0);
                    } else if (intent.getBooleanExtra("noConnectivity", Boolean.FALSE)) {
                        setProgressVisible(true);
                        setErrorBar(true, 0);
                    }
                }
            }
        };
    }


    /**
     * Wires the four bottom tab layouts to their open methods; each method closes this screen.
     */
    public void setupTabListeners() {

        findViewById(R.id.hospitalBagActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToday();
            }
        });

        findViewById(R.id.hospitalBagActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTodo();
            }
        });

        findViewById(R.id.hospitalBagActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTools();
            }
        });

        findViewById(R.id.hospitalBagActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMore();
            }
        });

    }


    /**
     * Returns RESULT_OK with an empty intent to the caller and closes this screen.
     */
    public void openToday() {
        Intent newIntent = new Intent();
        setResult(RESULT_OK, newIntent);
        finish();
    }


    /**
     * Closes this screen with RESULT_OK and starts WeightActivity; openTools and openMore do the
     * same for their own activities.
     */
    public void openTodo() {
        Intent newIntent = new Intent();
        setResult(RESULT_OK, newIntent);
        finish();
        startActivity(new Intent(HospitalBagActivity.this, WeightActivity.class));

    }


    public void openTools() {
        Intent newIntent = new Intent();
        setResult(RESULT_OK, newIntent);
        finish();
        startActivity(new Intent(HospitalBagActivity.this, ToolsActivity.class));
    }


    public void openMore() {
        Intent newIntent = new Intent();
        setResult(RESULT_OK, newIntent);
        finish();
        startActivity(new Intent(HospitalBagActivity.this, MoreActivity.class));
    }


    /**
     * Closes without setting a result.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reports this activity's create time to Firebase Performance before super.onCreate, as
        // onResume and onStart do for their stages.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.HospitalBagActivity");
        super.onCreate(savedInstanceState);

        // Fresco must be initialized before setContentView inflates the layout's SimpleDraweeView.
        Fresco.initialize(this);
        setContentView(R.layout.activity_hospital_bag);

        // bindViews must run first, because loadHeaderImage and the scroll listener use the views
        // it finds.
        bindViews();
        setupFonts();
        loadHeaderImage();
        loadPreferences();
        setupTabListeners();

        // Must exist before onResume passes it to registerReceiver.
        createNetworkReceiver();

        headerHeight = headerImage.getHeight();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                switch (view.getId()) {
                    case R.id.hospitalBagActivity_ListView:
                        // With first visible 10, visible count 8 and total 18, lastItem is 18, so
                        // the last row is on screen.
                        final int lastItem = firstVisibleItem + visibleItemCount;
                        if (lastItem == totalItemCount) {
                            if (lastVisibleItem != lastItem) {
                                // Adds 75 dp, converted to pixels, as bottom padding once the list
                                // reaches its end.
                                int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()));
                                listView.setPaddingRelative(0, 0, 0, padding);
                                Log.d("Last", "Last");
                                lastVisibleItem = lastItem;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change resets the marker, so the next arrival at the end sets
                // the padding again.
                lastVisibleItem = 1;
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the shared list and result maps and detaches the adapter when the screen is
        // destroyed.
        items.clear();
        insertedItems.clear();
        deletedItems.clear();
        listView.setAdapter(null);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume. Unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        unregisterReceiver(networkReceiver);
    }


    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.HospitalBagActivity");
        super.onResume();
        // Listens for connectivity changes while the screen is resumed; each delivery is handled
        // by the receiver from createNetworkReceiver.
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkReceiver, intentFilter);
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.HospitalBagActivity");
        super.onStart();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    public void bindViews() {
        listView = (ListView) findViewById(R.id.hospitalBagActivity_ListView);
        headerImage = (SimpleDraweeView) findViewById(R.id.hospitalBagActivity_Fresco_Main);
    }


    public void setupFonts() {
        // Sets the default font and the attribute Calligraphy reads for per-view font paths.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }


    public void loadPreferences() {
        // A missing key falls back to the string "null", which is later sent to the server
        // unchanged.
        SharedPreferences prefs = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        phoneNumber = prefs.getString("phoneNum", "null");
        macCode = prefs.getString("macCode", "null");
    }


    /**
     * Shows the retrying message, then resends from the first step of the chain that currentMode
     * names. Every chain begins with a time request, so the auth values are rebuilt from a fresh
     * reply.
     */
    public void retryLoad() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.hospitalBagActivity_RelativeLayout_onError);
        layout.setOnClickListener(null);
        setErrorBar(true, 1);
        if (currentMode == 0) {
            sendDeleteRequest(serverUrl, todoCode);
        } else if (currentMode == 1) {
            sendTodoRequest(serverUrl, todoCode);
        } else if (currentMode == 2) {
            sendTimeRequest(serverUrl, todoCode);
        }
    }


    public void loadHeaderImage() {
        loadImage("hospital_big.jpg", headerImage);
    }


    /**
     * Parses the list reply and builds an adapter over items. The rows are swapped in only on the
     * main thread.
     */
    private class LoadListTask extends AsyncTask<String, Void, SimpleAdapter> {
        /**
         * Filled in the background and copied into items only in onPostExecute, so the list the
         * adapter reads changes only on the main thread.
         */
        List<HashMap<String, Object>> logs = new ArrayList<>();

        @Override
        protected SimpleAdapter doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                // If parsing throws, logs stays empty and an empty list is shown.
                logs = parser.parseUserKifList(strings[0]);
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            String[] titles = new String[]{"kalaname", "stuffGroup"};
            // Binds kalaname and stuffGroup to the two text views. The adapter is built over
            // items, not logs, so it shows whatever items holds.
            SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), items,
                    R.layout.listview_row_hospital_bag,
                    titles,
                    new int[]{R.id.listViewHospitalBag_TXTView_Title,
                            R.id.listViewHospitalBag_TXTView_Disc}) {

                @Override
                public View getView(final int position, View view, ViewGroup parent) {
                    view = super.getView(position, view, parent);

                    final ImageView todoImg = (ImageView) view.findViewById(R.id.listViewHospitalBag_ImageView_Condition);

                    // doneState "0" shows the not-done icon and "1" the done icon. Any other value
                    // leaves the recycled view's image unchanged.
                    if (items.get(position).get("doneState").equals("0")) {
                        todoImg.setImageResource(R.drawable.notok_todo);
                    } else if (items.get(position).get("doneState").equals("1")) {
                        todoImg.setImageResource(R.drawable.ok_todo);
                    }

                    todoImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View imgView) {
                            // The icon flips at once, but the row's doneState changes only when
                            // InsertTask or DeleteTask applies the server reply.
                            if (canClick == true) {
                                // Unticked row: stores its kalacode and starts the tick chain.
                                if (items.get(position).get("doneState").equals("0")) {
                                    todoImg.setImageResource(R.drawable.ok_todo);
                                    kifKalaCode = items.get(position).get("kalacode").toString();
                                    sendTodoRequest(serverUrl, todoCode);
                                    canClick = false;
                                } else if (items.get(position).get("doneState").equals("1")) {
                                    todoImg.setImageResource(R.drawable.notok_todo);
                                    invoiceNumber = items.get(position).get("invoiceNum").toString();
                                    selectedKalaId = items.get(position).get("kalacode").toString();
                                    sendTimeRequest(serverUrl, todoCode);
                                    canClick = false;
                                }
                            }
                        }
                    });
                    return view;
                }

                // Disables the rows themselves, so only the status icon takes taps.
                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            };
            return adapter;
        }

        protected void onPostExecute(SimpleAdapter adapter) {
            // Changed in place, because the adapter was built over this same list object.
            items.clear();
            items.addAll(logs);
            listView.setAdapter(adapter);
            setProgressVisible(false);
            // If an error had been shown, the success bar appears for 1000 ms and is then hidden.
            if (hasError == true) {
                setErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }


    /**
     * Handles the time reply of the tick chain. It derives the auth and mac values and sends the
     * insert with todayCode and kifKalaCode.
     */
    private class TodoTask extends AsyncTask<String, Void, HashMap> {
        HashMap<String, Object> resultMap = new HashMap<>();

        @Override
        protected HashMap doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                resultMap.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return resultMap;
        }

        protected void onPostExecute(HashMap maps) {
            // An empty map means parsing failed. The chain stops, and mode 1 lets a bar tap repeat
            // it.
            if (maps.isEmpty()) { setErrorBar(true, 0); currentMode = 1; return; }

            String hourData = maps.get("hour").toString();
            String minuteData = maps.get("minute").toString();

            int hourInt = Integer.valueOf(hourData);
            int minuteInt = Integer.valueOf(minuteData);

            // Hour "14" and minute "5" give 840 + 5 = 845, so totalMinutes is "845" and authKey is
            // secretKey followed by 845.
            hourInt = hourInt * 60;
            minuteInt = minuteInt + hourInt;

            totalMinutes = "" + minuteInt;

            authKey = secretKey + totalMinutes;

            // Joins the stored macCode, a fixed text and the same minute count as plain text.
            String maccode = macCode + "MAC_SALT_PLACEHOLDER" + totalMinutes;

            sendInsertRequest(serverUrl, phoneNumber, authKey, maccode, kifKalaCode, todayCode);

        }
    }


    /**
     * Applies the insert reply to the tapped row and refreshes the list.
     */
    private class InsertTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                insertedItems.clear();
                insertedItems.putAll(parser.parseInsertKalaKif(strings[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return insertedItems;
        }

        protected void onPostExecute(HashMap<String, Object> maps) {
            // Reopened before the result check, so a failed reply still allows new taps.
            canClick = true;
            // A missing key means parsing failed or the reply had another shape; the task stops
            // and sets mode 1.
            if (!maps.containsKey("insertkalakif")) { setErrorBar(true, 0); currentMode = 1; return; }
            // The reply's kalakifid is taken as a 1-based row number, so "3" updates items index
            // 2.
            int rowIndex = Integer.valueOf(maps.get("kalakifid").toString()) - 1;
            // A copy of the row is changed and set back, so the previous map object is left as it
            // was.
            HashMap<String, Object> newItem = new HashMap<>(items.get(rowIndex));
            HashMap<String, Object> changedValues = new HashMap<>();
            // Only a "1" reply changes any values. Otherwise the unchanged copy goes back, and the
            // refresh below redraws the icon from the old doneState.
            if (maps.get("insertkalakif").equals("1")) {

                changedValues.put("doneState", "1");
                // The new invoice id from the reply is what a later untick sends as kif_kharidid.
                changedValues.put("invoiceNum", maps.get("id"));
                changedValues.put("kalacode", maps.get("kalakifid"));
                changedValues.put("kalaname", items.get(rowIndex).get("kalaname"));
                changedValues.put("stuffGroup", items.get(rowIndex).get("stuffGroup"));
            }
            newItem.putAll(changedValues);

            items.set(rowIndex, newItem);

            // The adapter set in LoadListTask; notifying it redraws every row, icons included,
            // from items.
            SimpleAdapter adapter= (SimpleAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();

            if ((hasError == true)) {
                setErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }


    /**
     * Handles the time reply of the list load. It derives the auth and mac values and requests the
     * list with bagCode.
     */
    private class TimeTask extends AsyncTask<String, Void, HashMap> {
        HashMap<String, Object> resultMap = new HashMap<>();

        @Override
        protected HashMap doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                resultMap.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return resultMap;
        }

        protected void onPostExecute(HashMap maps) {
            // Parse failed: the task shows the error bar and sets mode 0, so a tap restarts the
            // list load.
            if (maps.isEmpty()) { setErrorBar(true, 0); currentMode = 0; return; }

            String hourData = maps.get("hour").toString();
            String minuteData = maps.get("minute").toString();

            int hourInt = Integer.valueOf(hourData);
            int minuteInt = Integer.valueOf(minuteData);

            hourInt = hourInt * 60;
            minuteInt= minuteInt + hourInt;

            totalMinutes = "" + minuteInt;

            authKey = secretKey + totalMinutes;
            String maccode = macCode + "MAC_SALT_PLACEHOLDER" + totalMinutes;

            // Waits for TimeTask's own fresh totalMinutes, because the server gets the mac value
            // from that same number.
            sendLoadListRequest(serverUrl, phoneNumber, authKey, maccode, bagCode);

        }
    }


    /**
     * Handles the time reply of the untick chain. It derives the auth and mac values and sends
     * moreCode with the stored invoiceNumber.
     */
    private class CompleteTask extends AsyncTask<String, Void, HashMap> {
        HashMap<String, Object> resultMap = new HashMap<>();

        @Override
        protected HashMap doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                resultMap.putAll(parser.parseTimeInfo(strings[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }
            return resultMap;
        }

        protected void onPostExecute(HashMap maps) {
            // Parse failed: the task sets mode 2, so a bar tap repeats the untick chain with the
            // stored invoiceNumber.
            if (maps.isEmpty()) { setErrorBar(true, 0); currentMode = 2; return; }

            String hourData = maps.get("hour").toString();
            String minuteData = maps.get("minute").toString();

            int hourInt = Integer.valueOf(hourData);
            int minuteInt = Integer.valueOf(minuteData);

            hourInt = hourInt * 60;
            minuteInt = minuteInt + hourInt;

            totalMinutes = "" + minuteInt;

            authKey = secretKey + totalMinutes;

            String maccode = macCode + "MAC_SALT_PLACEHOLDER" + totalMinutes;

            sendCompleteRequest(serverUrl, phoneNumber, authKey, maccode, invoiceNumber, moreCode);

        }
    }


    /**
     * Applies the delete reply to the row chosen at tap time and refreshes the list.
     */
    private class DeleteTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... strings) {
            try {
                ReportParser parser = new ReportParser();
                deletedItems.clear();
                deletedItems.putAll(parser.parseDeleteUserKif(strings[0]));
            } catch (Exception e) {
                Log.i("mhmMessage", "error in JSONParserTask->" + e.toString());
            }

            return deletedItems;
        }

        protected void onPostExecute(HashMap<String, Object> maps) {
            // Reopened before the result check, as in InsertTask.
            canClick = true;
            // A missing key stops the task with mode 2.
            if (!maps.containsKey("deleteuserkif")) { setErrorBar(true, 0); currentMode = 2; return; }
            // Unlike InsertTask, the row comes from selectedKalaId stored at tap time, not from
            // the reply, so "4" updates items index 3.
            int rowIndex = Integer.valueOf(selectedKalaId) - 1;
            HashMap<String, Object> newItem = new HashMap<>(items.get(rowIndex));
            HashMap<String, Object> changedValues = new HashMap<>();
            // Only a "1" reply resets doneState to "0"; the kalacode, name and group are copied
            // from the current row.
            if (maps.get("deleteuserkif").equals("1")) {

                changedValues.put("doneState", "0");
                changedValues.put("invoiceNum", maps.get("null"));
                changedValues.put("kalacode", items.get(rowIndex).get("kalacode"));
                changedValues.put("kalaname", items.get(rowIndex).get("kalaname"));
                changedValues.put("stuffGroup", items.get(rowIndex).get("stuffGroup"));
            }
            newItem.putAll(changedValues);

            items.set(rowIndex, newItem);

            // Redraws the rows so the icon follows the stored doneState, whether or not the server
            // accepted the change.
            SimpleAdapter adapter= (SimpleAdapter) listView.getAdapter();
            adapter.notifyDataSetChanged();

            if ((hasError == true)) {
                setErrorBar(true, 2);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setErrorBar(false, 0);
                    }
                }, 1000);
            }
        }
    }

}
