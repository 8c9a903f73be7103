/*
 * onCreate fills the nickname field and the picture from preferences and wires two taps: the
 * picture opens a system picker, and the save button writes preferences and returns to
 * MainActivity. onActivityResult decodes the chosen content, writes it as a JPEG in the app cache,
 * and only after that succeeds records its path in picturePath. save stores that path along with
 * the downloaded flag. A picture that fails to decode or save leaves picturePath as it was.
 */
package ir.prirerix.preg14;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.InputStream;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edits the nickname and the profile picture that the Today screen and its drawer show. The
 * picture is picked from the device and saved where MainActivity keeps its images.
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * The request code that onActivityResult checks for.
     */
    static final int PICK_IMAGE = 1;

    EditText nickNameInput;
    ImageView pictureView;
    String picturePath;

    public void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, a different request, or a result with no URI changes nothing.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            // Any exception while opening or decoding leaves bitmap null, which leads to the toast
            // below. decodeStream also returns null for content it cannot decode.
            InputStream in = getContentResolver().openInputStream(data.getData());
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null) {
            // Tells the user the chosen picture cannot be used, and keeps the current one.
            Toast.makeText(getApplicationContext(), "تصویر انتخاب شده قابل استفاده نیست!", Toast.LENGTH_LONG).show();
            return;
        }
        // The name is fixed, and saveBitmap is called with overwrite true, so each new pick
        // replaces the previous file.
        final File file = new File(getCacheDir().getPath() + File.separator + ".imagesnomedia" + File.separator + "profilePic.jpeg");
        final Bitmap picture = bitmap;
        // saveBitmap runs synchronously, so picturePath is updated before onActivityResult
        // returns.
        ImageDownloader.saveBitmap(file, bitmap, new ImageDownloader.SaveCallback() {
            @Override
            public void onSaved() {
                picturePath = file.getAbsolutePath();
                pictureView.setImageBitmap(picture);
            }

            @Override
            public void onError(ImageDownloader.DownloadException exception) {
                exception.printStackTrace();
            }
        }, Bitmap.CompressFormat.JPEG, true);
    }

    public void save() {
        SharedPreferences.Editor editor = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE).edit();
        editor.putString("nickName", nickNameInput.getText().toString());
        // The nickname is always written, even when empty. The picture keys are written only when
        // a new picture was saved while this activity was open.
        if (picturePath != null) {
            editor.putString("profilePicImageFileDir", picturePath);
            editor.putString("profilePicDownloaded", "1");
        }
        // commit writes synchronously, so MainActivity reads the new values when it starts.
        editor.commit();
        finish();
        // CLEAR_TOP removes the activities above an existing MainActivity instead of adding
        // another copy of it on top.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("ir.prirerix.preg14.ProfileEditActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/helta.ttf")
                .addCustomStyle(AppCompatTextView.class, android.R.attr.textViewStyle)
                .setFontAttrId(R.attr.fontPath)
                .build());
        nickNameInput = (EditText) findViewById(R.id.profileEditActivity_EditText_NickName);
        pictureView = (ImageView) findViewById(R.id.profileEditActivity_ImageView_ProfilePic);

        SharedPreferences preferences = getSharedPreferences("aW5BcHBTYXZlZA==", MODE_PRIVATE);
        nickNameInput.setText(preferences.getString("nickName", ""));
        String storedPicture = preferences.getString("profilePicImageFileDir", "null");
        // "null" is the value meaning nothing is stored. If the file has since disappeared,
        // decodeFile returns null and the view is left empty.
        if (!storedPicture.equals("null")) {
            pictureView.setImageBitmap(BitmapFactory.decodeFile(storedPicture));
        }

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        findViewById(R.id.profileEditActivity_RelativeLayout_SaveBTN).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("ir.prirerix.preg14.ProfileEditActivity");
        super.onStart();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("ir.prirerix.preg14.ProfileEditActivity");
        super.onResume();
    }
}
