/*
 * Lets the user enter a nickname and optionally choose an avatar from the camera or the gallery;
 * the image is cropped and shown in a circle. The Next button works only while the nickname is not
 * blank. On Next, a chosen avatar is first uploaded to the media service, and the upload listener
 * stores the returned URL and then calls uploadInfo. Without an avatar, uploadInfo is called
 * directly. uploadInfo posts the nickname and, if chosen, the avatar URL; on success it sets a
 * "nick" preference and then opens the main screen or simply finishes, according to the "type"
 * extra. Pressing back twice within three seconds closes the screen.
 */
package com.talrivio.talrivio.me;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.BitmapUtils;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.MainActivity;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.enter.SimpleTextWatcher;
import com.talrivio.talrivio.common.photopick.CameraPhotoUtil;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = CompleteInfoActivity.class.getName();
    private EditText nickName;
    private Button nextStep;
    private ImageView avatar;

    private SharedPreferences sharedPreferences;
    private RequestQueue mRequestQueue;
    private TextView title;
    /**
     * Request code of the crop step, which follows the photo step.
     */
    private final int RESULT_REQUEST_PHOTO_CROP = 1006;
    /**
     * Request code shared by the camera and gallery intents; onActivityResult handles both the
     * same way.
     */
    private final int RESULT_REQUEST_PHOTO = 1005;
    /**
     * Where the crop writes its output; read back when the crop result arrives.
     */
    private Uri fileCropUri;
    /**
     * Source image of the crop: the camera output, or the URI the gallery returned.
     */
    private Uri fileUri;
    /**
     * Set only after a crop succeeds; it decides whether Next uploads a file and whether the
     * avatar parameter is sent.
     */
    private Boolean avatarPicked = false;
    /**
     * Back presses counted within the three-second exit window.
     */
    private int keyBackClickCount = 0;
    public String avatarFilePath;
    public String avatarUrl;
    private UploadListener mListener;
    /**
     * Task id the media service returns for the latest upload.
     */
    public String mTaskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_nickandavatar);
        sharedPreferences = getSharedPreferences("configuration", MODE_PRIVATE);
        initView();
        // mListener must exist before uploadFile passes it to the media service.
        initUpload();
    }

    private void initView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        title = (TextView) findViewById(R.id.title);
        title.setText("完善资料");

        nickName = (EditText) findViewById(R.id.nickname);

        // The button is re-evaluated on every edit; before the first edit it keeps whatever state
        // the layout gives it.
        nickName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextStepButton();
            }
        });

        nextStep = (Button) findViewById(R.id.nextStep);
        avatar = (ImageView) findViewById(R.id.choseAvatar);
        avatar.setOnClickListener(this);
    }

    private void updateNextStepButton() {
        boolean enabled = (!Utils.isEmptyContainSpace(nickName));
        enableNextStepButton(enabled);
    }

    private void enableNextStepButton(boolean enabled) {
        if (enabled) {
            nextStep.setBackgroundColor(getResources().getColor(R.color.orange));
            // The click listener is attached and removed together with the enabled state, so a
            // disabled button has no handler.
            nextStep.setOnClickListener(this);
            nextStep.setEnabled(true);

        } else {
            nextStep.setBackgroundColor(getResources().getColor(R.color.border));
            nextStep.setOnClickListener(null);
            nextStep.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choseAvatar:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("更换头像").setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of the dialog list starts the camera; any other item opens the
                        // gallery.
                        if (which == 0)
                            camera();
                        else
                            photo();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // Called after show(), once the dialog's views exist.
                dialogTitleLineColor(dialog);
                break;
            case R.id.nextStep:
                Log.e("uid_completeInfo", getUid());
                if (avatarPicked) {
                    // The cropped file is uploaded uncompressed. The profile request is sent from
                    // onUploadComplete, so uploadInfo is not called here.
                    uploadFile(avatarFilePath, false);
                } else {
                    uploadInfo();
                }
                break;
        }
    }

    private void camera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to fileUri, which is kept for the crop step.
        fileUri = CameraPhotoUtil.getOutputMediaFileUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent, RESULT_REQUEST_PHOTO);
    }


    private void photo() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_REQUEST_PHOTO);
    }

    /**
     * An empty path does nothing. With compress false, the upload starts on the calling thread.
     * With compress true, the file is shrunk into bytes on the Utils.SERVICE executor first; if
     * that returns null, only a log line is written, so no listener callback and no profile
     * request follow.
     */
    public void uploadFile(final String path, boolean compress) {
        if (!TextUtils.isEmpty(path)) {
            // A UUID-based alias gives each upload its own name; the options tag is the current
            // elapsed-realtime clock.
            final String fileName = "image_" + StringUtils.getUUID();
            final File file = new File(path);
            final UploadOptions options = new UploadOptions.Builder()
                    .tag(String.valueOf(SystemClock.elapsedRealtime()))
                    .aliases(fileName)
                    .build();

            if (!compress) {
                mTaskId = App.mediaService.upload(new File(path), App.NAMESPACE, options,
                        mListener);
            } else {
                Utils.SERVICE.submit(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = BitmapUtils.getSmallBitmapBytes(path, 200, 200, 80);
                        if (data != null) {
                            Log.e(TAG, "compress " + " olderSize:" + ((file.length()) / 1024)
                                    + " kb " + " newSize:" + (data.length /
                                    1024) + " " + " kb");
                            mTaskId = App.mediaService.upload(data, fileName, App
                                            .NAMESPACE,
                                    options, mListener);
                        } else {
                            Log.e(TAG, "getSmallBitmapBytes " + " fail");
                        }
                    }
                });
            }
        }
    }

    private void initUpload() {
        mListener = new UploadListener() {

            @Override
            public void onUploading(UploadTask uploadTask) {

            }

            @Override
            public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                // Only a toast is shown; Next stays enabled, so the user can try again.
                Toast.makeText(CompleteInfoActivity.this, "头像上传失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploadComplete(UploadTask uploadTask) {
                // A completed upload stores the returned URL and then submits the profile. Failure
                // only says so and cancellation does nothing; neither sends a profile request.
                Log.e(TAG, uploadTask.getResult().url);
                // avatarUrl is set before uploadInfo, whose parameters read it when avatarPicked
                // is true.
                avatarUrl = uploadTask.getResult().url;
                uploadInfo();
            }

            @Override
            public void onUploadCancelled(UploadTask uploadTask) {
                return;
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //相机或相册
        if (requestCode == RESULT_REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The gallery returns the picked image in data. The camera writes to fileUri, so
                // that URI is kept when data carries none.
                if (data != null && data.getData() != null)
                    fileUri = data.getData();
                // Each pick gets a new crop target, and the cropped result returns under
                // RESULT_REQUEST_PHOTO_CROP.
                fileCropUri = CameraPhotoUtil.getOutputMediaFileUri();
                Utils.cropImageUri(this, fileUri, fileCropUri, 640, 640, RESULT_REQUEST_PHOTO_CROP);
            }
        } else if (requestCode == RESULT_REQUEST_PHOTO_CROP) { // 图片缩放完成后
            if (resultCode == RESULT_OK) {
                try {
                    // The crop URI is turned into a file path for uploadFile. If any step throws
                    // before avatarPicked is set, the previous avatar choice stays in effect.
                    String filePath = Utils.getPath(CompleteInfoActivity.this, fileCropUri);
                    Picasso.with(getApplicationContext()).load(fileCropUri).transform(new CircleTransform()).into(avatar);
                    avatarFilePath = filePath;
                    avatarPicked = true;
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Posts uid, the trimmed nickname, the avatar URL when one was picked, and is_updte_all "0". A
     * failed response shows a toast, and a network error is only logged.
     */
    private void uploadInfo() {
        mRequestQueue = SingleRequestQueue.getRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Urls.updateUser,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("response", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.optBoolean("success")) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // The "nick" entry in the shared "configuration" preferences is
                                // set to "1" only after the server reports success.
                                editor.putString("nick", "1");
                                editor.apply();
                                // "1" opens MainActivity and closes this screen, "2" only closes
                                // it, and any other value leaves it open.
                                String type = getIntent().getStringExtra("type");
                                switch (type) {
                                    case "1":
                                        Intent it = new Intent(CompleteInfoActivity.this, MainActivity.class);
                                        startActivity(it);
                                        finish();
                                        break;
                                    case "2":
                                        finish();
                                        break;
                                }
                            } else {
                                Toast.makeText(CompleteInfoActivity.this, "昵称上传失败!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG", error.getMessage(), error);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", App.getUid());
                map.put("nick", nickName.getText().toString().trim());
                App.setNick(nickName.getText().toString().trim());
                if (avatarPicked) {
                    map.put("avatar", avatarUrl);
                    App.setAvatar(avatarUrl);
                }
                map.put("is_updte_all", "0");
                return map;
            }
        };
        mRequestQueue.add(stringRequest);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The count is read and then incremented. The first press (0) shows a toast and
                // starts a timer that resets the count after 3000 ms; a second press within that
                // window (1) finishes; later presses (2 and up) do nothing until the reset.
                // Example: presses at 0 s and 1 s close the screen, while presses at 0 s and 4 s
                // both count as first presses.
                switch (keyBackClickCount++) {
                    case 0:
                        Toast.makeText(this, "双击退出", Toast.LENGTH_SHORT).show();
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, not the UI thread.
                                keyBackClickCount = 0;
                            }
                        }, 3000);
                        break;
                    case 1:
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            // The menu key is consumed (result stays true) and does nothing.
            case KeyEvent.KEYCODE_MENU:
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the analytics timing of this page.
        MobclickAgent.onPageStart("完善资料");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("完善资料");
        MobclickAgent.onPause(this);
    }


}
