/*
 * Lets the signed-in user edit their display name and remarks and replace their profile picture.
 * initData reads the stored user fields from the "userInfo" preferences and starts a background
 * fetch of the current picture. Tapping the picture checks storage permission, opens the gallery,
 * copies the chosen image into mFileTemp and sends that path to CropImage. The crop result is
 * shown and uploaded on its own as base64. Submitting validates the fields and posts them to
 * "/user/setuser"; on success the new name is saved back to the preferences and a dialog closes
 * the screen.
 */
package com.wc.wisecreatehomeautomation;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wc.wisecreatehomeautomation.common.AppConfig;
import com.wc.wisecreatehomeautomation.common.MyApplication;
import com.wc.wisecreatehomeautomation.common.NetHttpUtils;
import com.wc.wisecreatehomeautomation.common.NetRequest;
import com.wc.wisecreatehomeautomation.common.NetSetUserParasModel;
import com.wc.wisecreatehomeautomation.common.public_function;
import com.wc.wisecreatehomeautomation.phototask.CropImage;
import com.wc.wisecreatehomeautomation.utils.DialogUtils;
import com.wc.wisecreatehomeautomation.utils.GetImagePathUtils;
import com.wc.wisecreatehomeautomation.utils.ImageUtils;
import com.wc.wisecreatehomeautomation.view.ClipCEditText;
import com.wc.wisecreatehomeautomation.view.ClipDialog;
import com.wc.wisecreatehomeautomation.view.ClipImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UserChangeActivity extends Activity {
    ImageUtils imgT;
    String imagePath = "";
    /**
     * Read from the preferences and sent unchanged with every commit() request.
     */
    private String verify_no;
    private Context context;
    private String username;
    private TextView title, tv_commit;
    private ImageView img_back;
    private ClipImageView img_icon;
    private ClipCEditText et_name, et_code, et_remarks;
    private SharedPreferences sp;
    private String userId, groupCode, userCode;
    /**
     * Request codes for onActivityResult: 5 is the gallery pick, 3 the CropImage result, and 4 a
     * pick that skips cropping. Permission requests use 123 and the settings screen uses 200.
     */
    private static final int REQUEST_CODE_PICK_NO_CROP = 4;
    private static final int REQUEST_CODE_GALLERY = 5;
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    /**
     * Shared by three steps: the gallery result is copied into it, its path goes to CropImage, and
     * the crop result is decoded from it for the preview.
     */
    private File mFileTemp;
    private boolean isCan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        super.onCreate(savedInstanceState);
        MyApplication.getApplication().addActivity(this);
        setContentView(R.layout.activity_userchange);
        AppConfig.isWake = false;
        context = this;
        initView();
        initData();
    }

    private void initView() {
        MyOnClick myClick = new MyOnClick();
        img_back = (ImageView) findViewById(R.id.back);
        img_back.setOnClickListener(myClick);
        title = (TextView) findViewById(R.id.title);
        title.setText("修改个人信息");
        et_name = (ClipCEditText) findViewById(R.id.et_name);
        et_name.setEditTextInputSpace(et_name);
        et_code = (ClipCEditText) findViewById(R.id.et_code);
        et_code.setEnabled(false);
        et_remarks = (ClipCEditText) findViewById(R.id.et_remarks);
        // Limits remarks to 20 characters while typing.
        InputFilter[] filters = {new InputFilter.LengthFilter(20)};
        et_remarks.setFilters(filters);
        et_remarks.setEditTextInputSpace(et_remarks);
        img_icon = (ClipImageView) findViewById(R.id.img_icon);
        img_icon.setOnClickListener(myClick);
        tv_commit = (TextView) findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(myClick);
    }

    private void initData() {
        // Keys that are not stored come back as "", so a user with no saved name starts with an
        // empty name field.
        sp = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
        groupCode = sp.getString("group_code", "");
        userCode = sp.getString("user_code", "");
        userId = sp.getString("user_id", "");
        verify_no = sp.getString("verify_no", "");
        et_code.setText(userCode);
        et_name.setText(sp.getString("guys_name", ""));
        // The temp image goes in the root of external storage when it is mounted, and otherwise in
        // the app's private files directory.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    TEMP_PHOTO_FILE_NAME);
        } else {
            mFileTemp = new File(getFilesDir(), TEMP_PHOTO_FILE_NAME);
        }
        // The picture is fetched over the network, so it must run off the main thread; networkTask
        // posts the bitmap back to the UI thread.
        new Thread(networkTask).start();
    }

    private void lostAllFocus() {
        et_code.setIcon(false);
        et_name.setIcon(false);
        et_remarks.setIcon(false);
    }


    /**
     * Collects only the storage permissions not yet granted. If any are missing, they are
     * requested under code 123 and the picker does not open on this tap. If all are granted, the
     * picker opens at once.
     */
    private void initPermission() {
        String permissions[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ArrayList<String> toApplyList = new ArrayList<String>();
        for (String perm : permissions) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                // 进入到这里代表没有权限.

            }
        }
        // The array is sized to the list so toArray fills it instead of allocating a new one.
        String tmpList[] = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        } else {
            openImage();
        }

    }

    /**
     * Asks any installed picker for an image, and the result comes back under
     * REQUEST_CODE_GALLERY. Any exception while starting the picker is swallowed, so the tap then
     * does nothing.
     */
    private void openImage() {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
        } catch (Exception e) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage permission denied: offer to open the system settings
        if (grantResults != null && requestCode == 123) {
            // Only the first result is checked, which is the first permission in the requested
            // list. For example, if READ_EXTERNAL_STORAGE was requested first and denied, the
            // settings dialog appears.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Permissions();
            }
        }
    }

    /**
     * Explains that access is missing and, on the positive button, opens this app's page in the
     * system settings. Code 200 matches no case in onActivityResult, so returning from settings
     * changes nothing here.
     */
    private void Permissions() {

        ClipDialog dialog = new ClipDialog(context, "读写访问权限缺失，请设置后重启APP", "即将跳转系统设置", "确定", "取消", new ClipDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive) {
                    Intent intent = new Intent();
                    // On GINGERBREAD and later, the standard app-details action with a "package:"
                    // URI is used. The FROYO-and-earlier branch targets the old settings class
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                        intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
                    }
                    startActivityForResult(intent, 200);
                }
            }
        });
        dialog.show();
    }

    /**
     * One listener is shared by the back arrow, the picture and the submit button, and it
     * dispatches on the view id.
     */
    private class MyOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_commit:
                    lostAllFocus();
                    // Checks run in order: name, then account code (filled from preferences and
                    // not editable), then remarks length. commit() runs only when all of them
                    // pass, and each failure shows a single toast.
                    if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
                        Toast.makeText(UserChangeActivity.this, "姓名不能为空", Toast.LENGTH_SHORT).show();
                    } else if (TextUtils.isEmpty(et_code.getText().toString().trim())) {
                        Toast.makeText(UserChangeActivity.this, "账号不能为空", Toast.LENGTH_SHORT).show();
                    } else if (et_remarks.getText().toString().trim().length() > 40) {
                        Toast.makeText(UserChangeActivity.this, "备注不能超过20个字符", Toast.LENGTH_SHORT).show();
                    } else {
                        commit();
                    }

                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.img_icon:
                    initPermission();
                    break;
                default:
                    break;
            }
        }
    }

    private void choosePhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        intent.putExtra("aspectx", 1);
        intent.putExtra("aspecty", 1);
        intent.putExtra("outputx", 360);
        intent.putExtra("outputy", 360);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("nofacedetection", true);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and crops are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Result from startCropImage. The preview is decoded from mFileTemp, and the
                // returned "image-path" is uploaded only if that decode gives a bitmap.
                case 3:
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        Bitmap bit = BitmapFactory.decodeFile(mFileTemp.getPath());
                        if (bit != null) {
                            img_icon.setImageBitmap(bit);
                            upUserImage(path);
                            isCan = true;
                        }
                    }
                    break;
                // Uses the picked content URI without cropping. It decodes the URI for the preview
                // and resolves it to a file path for upload. Errors are printed and the upload is
                // skipped.
                case REQUEST_CODE_PICK_NO_CROP:
                    if (resultCode == RESULT_OK) {
                        try {
                            Uri uri = data.getData();
                            Bitmap bit = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
                            img_icon.setImageBitmap(bit);
                            String path1 = GetImagePathUtils.getRealPathFromUri(this, data.getData());
                            upUserImage(path1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Pick result. The content URI is copied into mFileTemp so the crop screen can
                // work on a plain file path; the file stream is unbuffered, so the file is complete
                // when the crop starts. Both streams are closed, also when the copy fails; a
                // failure is swallowed and the crop never starts.
                case REQUEST_CODE_GALLERY:
                    try (InputStream inputStream = getContentResolver().openInputStream(data.getData());
                         FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                        copyStream(inputStream, fileOutputStream);
                        startCropImage();
                    } catch (Exception e) {

                    }

                    break;
            }
        }

    }

    /**
     * Loads the current picture from AppConfig.testImage with the user id appended; for user id
     * "42" the URL is testImage followed by "42". A null bitmap or any exception leaves the icon
     * from the layout in place.
     */
    Runnable networkTask = new Runnable() {
        @Override
        public void run() {
            try {
                String path = AppConfig.testImage + userId;
                final Bitmap bt = GetImagePathUtils.getBitmap(path);
                if (bt != null) {
                    // Views may only be touched on the UI thread, so the bitmap is handed over
                    // through runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            img_icon.setImageBitmap(bt);
                        }
                    });
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Opens CropImage on the temp file with a 2:2 (square) aspect ratio, and the result returns
     * under code 3.
     */
    private void startCropImage() {

        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        startActivityForResult(intent, 3);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; for example, a 2500-byte image is written
     * as 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller must close both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Sends a GET to the image endpoint and reports success when "result" equals "SUCCESS",
     * ignoring case. A response without "result" lands in the catch block.
     */
    private void getUserImage() {
        NetHttpUtils request = NetHttpUtils.getInstance();
        String url = AppConfig.testImage;
        request.getRequestAsync(url, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.get("result").toString().toUpperCase().equals("SUCCESS")) {
                        Toast.makeText(UserChangeActivity.this, "图像上传成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserChangeActivity.this, "图像上传失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Converts the file at path to base64 and posts {"userid", "data"} to the image endpoint.
     */
    private void upUserImage(final String path) {
        String ImageBase64 = public_function.ImagePathToBase64(path);
        NetHttpUtils request = NetHttpUtils.getInstance();
        JSONObject json1 = new JSONObject();
        try {
            json1.put("userid", userId);
            json1.put("data", public_function.isEmpty(ImageBase64, ""));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        String encode = json1.toString();
        String url = AppConfig.testImage;
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.get("result").toString().toUpperCase().equals("SUCCESS")) {
                        Toast.makeText(UserChangeActivity.this, "图像上传成功", Toast.LENGTH_SHORT).show();
                        // The "actionimg" broadcast lets any receiver registered for that action
                        // reload the picture.
                        sendBroadcast(new Intent("actionimg").putExtra("img", "刷新图像"));
                    } else {
                        Toast.makeText(UserChangeActivity.this, "图像上传失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a loading dialog and sends a fresh random UUID as requestid on each submit. The image
     * fields are sent empty because the picture goes through upUserImage instead. Both callbacks
     * close the dialog.
     */
    private void commit() {
        final Dialog load = DialogUtils.createLoadingDialog(context);
        String requestid = UUID.randomUUID().toString();
        NetHttpUtils request = NetHttpUtils.getInstance();
        NetSetUserParasModel paras = new NetSetUserParasModel();
        paras.requestid = requestid;
        paras.user_id = userId;
        paras.verify_no = verify_no;
        paras.usercode = userCode;
        paras.username = et_name.getText().toString().trim();
        paras.remarks = et_remarks.getText().toString().trim();
        paras.imagetype = "";
        paras.image = "";
        String encode = request.NetSetUserParams(paras);
        // The body is serialized by NetSetUserParams before posting.
        String url = AppConfig.testURL + "/user/setuser";
        request.postRequestAsync(url, encode, new NetRequest.DataCallBack() {
            @Override
            public void requestSuccess(String result) throws Exception {
                DialogUtils.closeDialog(load);
                try {
                    JSONObject json = new JSONObject(result);
                    // This endpoint signals success with "OK" (case-insensitive), unlike "SUCCESS"
                    // for the image endpoint. The trimmed name is saved under "guys_name", so
                    // initData shows it the next time the screen opens.
                    if (json.get("result").toString().toUpperCase().equals("OK")) {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("guys_name", public_function.isEmpty(et_name.getText().toString().trim(), ""));
                        edit.commit();
                        Exit();
                    } else if (json.get("errorcode").toString().equals("netError")) {
                        Toast.makeText(UserChangeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    } else if (json.get("errorcode").toString().equals("dataError")) {
                        // For "dataError", the server's "error" text is shown upper-cased.
                        Toast.makeText(UserChangeActivity.this, json.get("error").toString().toUpperCase(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(UserChangeActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void requestFailure(Request request, IOException e) {
                DialogUtils.closeDialog(load);
                Toast.makeText(UserChangeActivity.this, "服务器连接失败，请先检查网络", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Confirms success and closes the screen on the positive button. The negative label is empty,
     * and any non-positive click leaves the screen open.
     */
    private void Exit() {
        ClipDialog dialog = new ClipDialog(context, "操作成功", "即将退出界面", "确定", "", new ClipDialog.OnDialogButtonClickListener() {
            @Override
            public void onDialogButtonClick(boolean isPositive) {
                if (isPositive) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
