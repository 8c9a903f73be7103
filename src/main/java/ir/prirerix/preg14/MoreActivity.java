/*
 * Builds a "more" menu screen. onCreate sets up Fresco, inflates the layout, binds six image
 * views, loads their pictures from the app's assets and wires click handlers. The four menu rows
 * either close this screen or replace it with another one. The five icon images open sub-screens
 * for a result with request code 1, and onActivityResult closes this screen when one of them
 * returns RESULT_OK. Text views get their fonts through the Calligraphy-wrapped context set in
 * attachBaseContext.
 */
package ir.prirerix.preg14;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.perf.metrics.AppStartTrace;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MoreActivity extends AppCompatActivity {

    /**
     * Each view field stays null until bindViews runs, so loadImages must be called after it.
     */
    SimpleDraweeView backgroundView;
    SimpleDraweeView hospitalBagView;
    SimpleDraweeView babyNameView;
    SimpleDraweeView drProfileView;
    SimpleDraweeView sismooniView;
    SimpleDraweeView medicalCenterView;

    // Loads an image from the assets folder; traction selects the scale type (1 = background, 2 = icon).
    public void setImageFromAsset(String imageName, SimpleDraweeView v, int traction) {
        // A traction other than 1 or 2 leaves the view's existing hierarchy unchanged, but the
        // image is still set below.
        if (traction == 1) {
            // CENTER_CROP fills the whole view and crops the overflow, which suits a full-screen
            // background; both branches fade the image in over 300 ms.
            GenericDraweeHierarchyBuilder hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                    .setFadeDuration(300);
            v.setHierarchy(hierarchy.build());
        } else if (traction == 2) {
            // CENTER_INSIDE keeps the whole icon visible and never scales it up beyond its own
            // size.
            GenericDraweeHierarchyBuilder hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFadeDuration(300);
            v.setHierarchy(hierarchy.build());
        }
        v.setImageURI(Uri.parse("asset:///" + imageName));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply font attributes to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void setupMenuListeners() {
        // Today only finishes this screen, which returns to whatever activity lies beneath it on
        // the back stack.
        findViewById(R.id.moreActivity_LinearLayout_Today).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToday();
            }
        });

        findViewById(R.id.moreActivity_LinearLayout_ToDo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeightActivity();
            }
        });

        findViewById(R.id.moreActivity_LinearLayout_Tools).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openToolsActivity();
            }
        });

        findViewById(R.id.moreActivity_LinearLayout_More).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMore();
            }
        });
    }

    /**
     * The click targets share the ids bound in bindViews, so the icons drawn by loadImages double
     * as buttons.
     */
    public void setupFrescoListeners() {
        findViewById(R.id.moreActivity_Fresco_BabyName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNamesActivity();
            }
        });

        findViewById(R.id.moreActivity_Fresco_HospitalBag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHospitalBagActivity();
            }
        });

        findViewById(R.id.moreActivity_Fresco_Sismooni).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSismooniActivity();
            }
        });

        findViewById(R.id.moreActivity_Fresco_DrProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDrProfileActivity();
            }
        });

        findViewById(R.id.moreActivity_Fresco_MedicalCenter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMedicalCenterActivity();
            }
        });
    }

    public void openToday() {
        finish();
    }

    public void openWeightActivity() {
        // Calling finish before startActivity drops this screen from the back stack, so pressing
        // back in WeightActivity does not return here; the new activity still starts because
        // finish only schedules the close.
        finish();
        Intent intent = new Intent(this, WeightActivity.class);
        this.startActivity(intent);
    }

    public void openToolsActivity() {
        // Same replace-this-screen pattern as openWeightActivity.
        finish();
        Intent intent = new Intent(this, ToolsActivity.class);
        this.startActivity(intent);
    }

    /**
     * Tapping the More row while on this screen has no effect.
     */
    public void openMore() {
        //do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Close this screen when a screen opened from here reports success.
        if (requestCode == 1) {
            // Any other result code, including RESULT_CANCELED from pressing back, leaves this
            // screen open.
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records launch timing under this class name before super.onCreate runs.
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.MoreActivity");
        super.onCreate(savedInstanceState);
        // Fresco must be initialized before setContentView, because inflating the layout creates
        // SimpleDraweeViews that depend on it.
        Fresco.initialize(this);
        setContentView(R.layout.activity_main_more);
        // The order matters: loadImages dereferences the fields that bindViews fills.
        bindViews();
        loadImages();
        setupMenuListeners();
        setupFrescoListeners();
        // Sets the default font path and maps AppCompatTextView to the standard text view style so
        // it also receives the font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.MoreActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.MoreActivity");
        super.onStart();
    }

    public void openNamesActivity() {
        Intent intent = new Intent(this, NamesActivity.class);
        // Request code 1 is the one onActivityResult checks, so a RESULT_OK from this screen also
        // closes MoreActivity.
        startActivityForResult(intent, 1);
    }

    public void openHospitalBagActivity() {
        Intent intent = new Intent(this, HospitalBagActivity.class);
        startActivityForResult(intent, 1);
    }

    public void openSismooniActivity() {
        Intent intent = new Intent(this, SismooniActivity.class);
        startActivityForResult(intent, 1);
    }

    public void openDrProfileActivity() {
        // The doctor icon opens DrProfileListActivity.
        Intent intent = new Intent(this, DrProfileListActivity.class);
        startActivityForResult(intent, 1);
    }

    public void openMedicalCenterActivity() {
        Intent intent = new Intent(this, MedicalCenterActivity.class);
        startActivityForResult(intent, 1);
    }

    public void bindViews() {
        backgroundView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_BG);
        hospitalBagView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_HospitalBag);
        babyNameView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_BabyName);
        drProfileView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_DrProfile);
        sismooniView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_Sismooni);
        medicalCenterView = (SimpleDraweeView) findViewById(R.id.moreActivity_Fresco_MedicalCenter);
    }

    public void loadImages() {
        // Traction 1 gives the background a crop-fill, while the five icons below use 2.
        setImageFromAsset("bg7.jpg", backgroundView, 1);
        setImageFromAsset("hospital_bag.png", hospitalBagView, 2);
        setImageFromAsset("name.png", babyNameView, 2);
        setImageFromAsset("drname.png", drProfileView, 2);
        setImageFromAsset("sismooni.png", sismooniView, 2);
        setImageFromAsset("medical_center_icon.png", medicalCenterView, 2);
    }
}
