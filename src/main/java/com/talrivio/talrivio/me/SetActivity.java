/*
 * Edits the signed-in user's profile, or signs the user out. Picking an avatar runs the camera or
 * the gallery, then a crop into its own file, and sets avatarChanged. With avatarChanged set, a
 * save uploads the cropped file first and posts the profile through updateUser only once the
 * upload completes; otherwise updateUser is posted directly. A successful update copies the new
 * values into App before finishing, and logout clears App and the stored uid. The upload listener
 * must exist before any save, so onCreate builds it in initUpload.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.media.upload.UploadListener;
import com.alibaba.sdk.android.media.upload.UploadOptions;
import com.alibaba.sdk.android.media.upload.UploadTask;
import com.alibaba.sdk.android.media.utils.FailReason;
import com.alibaba.sdk.android.media.utils.StringUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;
import com.talrivio.talrivio.R;
import com.talrivio.talrivio.common.SingleRequestQueue;
import com.talrivio.talrivio.common.Utils;
import com.talrivio.talrivio.common.base.App;
import com.talrivio.talrivio.common.base.BaseFragmentActivity;
import com.talrivio.talrivio.common.photopick.CameraPhotoUtil;
import com.talrivio.talrivio.common.widget.CircleTransform;
import com.talrivio.talrivio.config.Urls;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings: change the avatar (camera or gallery, cropped, uploaded), the nickname and the
 * signature, saved with updateUser; or sign out. A save returns RESULT_OK with "avatar" (the new
 * picture's Uri or null), "nickName" and "signature" ("" when unchanged).
 */
public class SetActivity extends BaseFragmentActivity implements View.OnClickListener {
    private static final String TAG = SetActivity.class.getName();
    /**
     * Camera and gallery share this request code. onActivityResult tells them apart by whether the
     * result carries a data Uri.
     */
    private static final int RESULT_REQUEST_PHOTO = 1005;
    private static final int RESULT_REQUEST_PHOTO_CROP = 1006;
    private ImageView avatar;
    private EditText nickName;
    private EditText signature;
    /**
     * fileUri holds the source picture (the camera's target or the gallery pick). fileCropUri
     * holds the crop output, which is what gets shown, uploaded and returned.
     */
    private Uri fileUri;
    private Uri fileCropUri;
    /**
     * True once a cropped picture is ready; the save then uploads it before updating the user.
     */
    private boolean avatarChanged = false;
    /**
     * Local path of the cropped file, read by a save while avatarChanged is set.
     */
    private String avatarFilePath;
    /**
     * Set from the finished upload and sent as the avatar. It stays null until an upload
     * completes.
     */
    private String avatarUrl;
    private UploadListener mListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_set);
        initToolBar();
        initView();
        initUpload();
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.iconfont_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.title)).setText("设置");
    }

    private void initView() {
        avatar = (ImageView) findViewById(R.id.avatar);
        nickName = (EditText) findViewById(R.id.nickname);
        signature = (EditText) findViewById(R.id.signature);
        Button save = (Button) findViewById(R.id.save);
        Button logout = (Button) findViewById(R.id.logout);
        avatar.setOnClickListener(this);
        save.setOnClickListener(this);
        logout.setOnClickListener(this);

        // When there is no stored avatar, the layout's image stays in place.
        if (!TextUtils.isEmpty(App.getAvatar())) {
            Picasso.with(getApplicationContext()).load(App.getAvatar()).transform(new CircleTransform()).into(avatar);
        }
        // The fields start from App's cached profile, which the save compares against to decide
        // what changed.
        nickName.setText(shown(App.getNick()));
        signature.setText(shown(App.getMotto()));
    }

    /**
     * The server may send the text "null" for a missing value; it is shown as empty.
     */
    private static String shown(String value) {
        return value == null || value.equals("null") ? "" : value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatar:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("更换头像").setItems(R.array.camera_gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of camera_gallery takes a picture; any other item opens the
                        // gallery.
                        if (which == 0)
                            camera();
                        else
                            photo();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialogTitleLineColor(dialog);
                break;
            case R.id.save:
                // The checks run in order: a blank nickname is refused before the network check,
                // and with a new avatar nothing is posted until the upload finishes.
                if (Utils.isEmptyContainSpace(nickName)) {
                    Toast.makeText(this, "昵称不能为空", Toast.LENGTH_SHORT).show();
                } else if (!Utils.isNetWork(this)) {
                    Utils.NetWorkError(this);
                } else if (avatarChanged) {
                    // updateUser runs from onUploadComplete, once avatarUrl is known.
                    uploadFile(avatarFilePath);
                } else {
                    updateUser();
                }
                break;
            case R.id.logout:
                logout();
                break;
        }
    }

    private void camera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full picture to this Uri. The returned Intent may carry no data,
        // so the Uri is kept in a field for onActivityResult.
        fileUri = CameraPhotoUtil.getOutputMediaFileUri();
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(cameraIntent, RESULT_REQUEST_PHOTO);
    }

    private void photo() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop changes nothing: avatarChanged and the shown avatar stay as
        // they were.
        if (requestCode == RESULT_REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The gallery returns the picture in data; the camera wrote it to fileUri.
                if (data != null && data.getData() != null)
                    fileUri = data.getData();
                // The crop goes to its own output Uri, separate from the source, and comes back
                // under RESULT_REQUEST_PHOTO_CROP.
                fileCropUri = CameraPhotoUtil.getOutputMediaFileUri();
                Utils.cropImageUri(this, fileUri, fileCropUri, 640, 640, RESULT_REQUEST_PHOTO_CROP);
            }
        } else if (requestCode == RESULT_REQUEST_PHOTO_CROP) {
            if (resultCode == RESULT_OK) {
                avatarFilePath = Utils.getPath(this, fileCropUri);
                Picasso.with(getApplicationContext()).load(fileCropUri).transform(new CircleTransform()).into(avatar);
                // This is set only after a successful crop and never cleared here. A save after a
                // failed upload or update therefore uploads the picture again.
                avatarChanged = true;
            }
        }
    }

    private void uploadFile(String path) {
        // The tag is the current uptime in milliseconds, and the alias adds a random UUID to
        // "image_", so repeated uploads do not share a name.
        UploadOptions options = new UploadOptions.Builder()
                .tag(String.valueOf(SystemClock.elapsedRealtime()))
                .aliases("image_" + StringUtils.getUUID())
                .build();
        // The upload runs asynchronously. Results arrive through mListener, whose complete
        // callback carries on with the save.
        App.mediaService.upload(new File(path), App.NAMESPACE, options, mListener);
    }

    private void initUpload() {
        mListener = new UploadListener() {
            @Override
            public void onUploading(UploadTask uploadTask) {
            }

            @Override
            public void onUploadFailed(UploadTask uploadTask, FailReason failReason) {
                // A failed upload stops the save: updateUser is not called and the user stays on
                // this screen.
                Toast.makeText(SetActivity.this, "头像上传失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploadComplete(UploadTask uploadTask) {
                // The URL the upload service assigned becomes the avatar that updateUser sends and
                // stores in App.
                avatarUrl = uploadTask.getResult().url;
                updateUser();
            }

            @Override
            public void onUploadCancelled(UploadTask uploadTask) {
            }
        };
    }

    private void updateUser() {
        // Both values are read and trimmed once, so the request parameters and the result extras
        // agree even if the fields change in the meantime.
        final String nick = nickName.getText().toString().trim();
        final String motto = signature.getText().toString().trim();
        StringRequest request = new StringRequest(Request.Method.POST, Urls.updateUser,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            // A missing or false success shows a save error and leaves everything
                            // unchanged. A reply that is not JSON is only logged.
                            if (!object.optBoolean("success")) {
                                Toast.makeText(SetActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (JSONException e) {
                            Utils.logError(e);
                            return;
                        }
                        Intent data = new Intent();
                        data.putExtra("avatar", avatarChanged ? fileCropUri : null);
                        // The extras are worked out before App is updated, against the old values.
                        // With old nick "Li", a field of "Li " gives "" (unchanged), while "Lin"
                        // gives "Lin".
                        data.putExtra("nickName", nick.equals(shown(App.getNick())) ? "" : nick);
                        data.putExtra("signature", motto.equals(shown(App.getMotto())) ? "" : motto);
                        App.setNick(nick);
                        App.setMotto(motto);
                        if (avatarChanged) {
                            // App keeps the uploaded URL, while the result extra carries the local
                            // crop Uri.
                            App.setAvatar(avatarUrl);
                        }
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "updateUser", error);
                Toast.makeText(SetActivity.this, "网络异常!", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("uid", App.getUid());
                map.put("nick", nick);
                map.put("motto", motto);
                // The avatar is sent only after a new upload, so an unchanged avatar is left out.
                // is_updte_all is always "1".
                if (avatarChanged) {
                    map.put("avatar", avatarUrl);
                }
                map.put("is_updte_all", "1");
                return map;
            }
        };
        // Volley delivers the reply on the main thread, where the listener updates App and
        // finishes the activity.
        SingleRequestQueue.getRequestQueue(getApplicationContext()).add(request);
    }

    /**
     * Signs out: the stored uid becomes "0" and App's user fields are cleared, so every screen
     * sees no user; the user page closes itself when it resumes.
     */
    private void logout() {
        SharedPreferences.Editor editor = getSharedPreferences("configuration", MODE_PRIVATE).edit();
        // apply() writes the preference in the background. App is reset right after, so the
        // in-memory state changes at once.
        editor.putString("uid", App.NOT_LOGIN);
        editor.apply();
        App.setUid(App.NOT_LOGIN);
        App.setUsername("");
        App.setNick("");
        App.setAvatar("");
        App.setGender("");
        App.setAge("");
        App.setMotto("");
        App.setPhone("");
        App.setRegisterTime("");
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("设置");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("设置");
        MobclickAgent.onPause(this);
    }
}
