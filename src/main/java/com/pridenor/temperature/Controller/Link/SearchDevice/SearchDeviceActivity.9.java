package com.pridenor.temperature.Controller.Link.SearchDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.pridenor.temperature.Application.IApplication;
import com.pridenor.temperature.Controller.BaseActivity;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Service.AccessService.BSAccessService.BSAccessHandler;
import com.pridenor.temperature.Utils.CustomProgressDialog.CustomProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDeviceActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnTouchListener, PopupWindow.OnDismissListener {

    private class UploadStatusBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String s = resultObj.getString("x_jwt");
                    if (!s.equals("no_x_jwt")) {
                        iApplication.x_jwt = s;
                    }

                    Log.i("体温贴","普通上报成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","普通上报失败");
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","普通上报失败");
                    uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
                }

            } catch (JSONException e) {
                Log.i("体温贴","普通上报失败");
                uploadStatusByFailure(date__, currentTimeMillis__, dateStr__, temperature__);
            }
        }
    }

    private class UploadStatusByFailureBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String s = resultObj.getString("x_jwt");
                    if (!s.equals("no_x_jwt")) {
                        iApplication.x_jwt = s;
                    }

                    Log.i("体温贴","重发@@@普通上报成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","重发@@@普通上报失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","重发@@@普通上报失败");
                }

            } catch (JSONException e) {
                Log.i("体温贴","重发@@@普通上报失败");
            }
        }
    }

    private class UploadStatusWarningBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                Log.i("体温贴", "result: " + result);
                JSONObject resultObj = new JSONObject(result);
                Log.i("体温贴", "resultObj: " + resultObj);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String s = resultObj.getString("x_jwt");
                    if (!s.equals("no_x_jwt")) {
                        iApplication.x_jwt = s;
                    }

                    Log.i("体温贴","报警上报成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","报警上报失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","报警上报失败");
                }

            } catch (JSONException e) {
                Log.i("体温贴","报警上报失败");
            }
        }
    }

    private class FirmwareUpgradeLogBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String s = resultObj.getString("x_jwt");
                    if (!s.equals("no_x_jwt")) {
                        iApplication.x_jwt = s;
                    }

                    Log.i("体温贴","升级日志@成功/失败~上传成功");
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    Log.i("体温贴","升级日志@成功/失败~上传失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    Log.i("体温贴","升级日志@成功/失败~上传失败");
                }

            } catch (JSONException e) {
                Log.i("体温贴","升级日志@成功/失败~上传失败");
            }
        }
    }

    private class FirmwareBR extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            Bundle bundle = (Bundle)intent.getExtras().get("data");
            if (bundle == null) {
                return;
            }

            try {
                String result = bundle.getString("result");
                JSONObject resultObj = new JSONObject(result);

                //success
                if (resultObj.getString("state").equals("success"))  {
                    String s = resultObj.getString("x_jwt");
                    if (!s.equals("no_x_jwt")) {
                        iApplication.x_jwt = s;
                    }

                    JSONObject data = resultObj.getJSONObject("data");
                    serverVersion = data.getString("version");
                    Log.i("体温贴","服务端固件版本 " + serverVersion);

                    rawPath = data.getString("rawPath");
                    Log.i("体温贴","服务端固件地址 " + rawPath);

                    bluetoothServices = 2;
                    loadGatt();
                }

                //failure
                if (resultObj.getString("state").equals("failure"))  {
                    hideHud();
                    showToast("检查更新失败");
                }

                //error
                if (resultObj.getString("state").equals("error"))  {
                    hideHud();
                    showToast("检查更新失败");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                hideHud();
                showToast("检查更新失败");
            }
        }
    }

    private void firmwareUpgradeLog(int status, String version, String log) {

        ISerializable iSerializable = new ISerializable();
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("x_jwt", iApplication.x_jwt);
        parameters.put("status", status);
        parameters.put("version", version);
        parameters.put("log", log);

        iSerializable.setWhat(4504);
        iSerializable.setHttpType(1001);
        iSerializable.setPostType(4);
        iSerializable.setMethod("/firmware/upgrade_log");
        iSerializable.setParameters(parameters);

        Intent intent = new Intent();
        intent.setAction("service.accessService");
        intent.setPackage(getPackageName());
        intent.putExtra("iSerializable", iSerializable);
        intent.putExtra("messenger", new Messenger(iBSAccessHandler));

        startService(intent);
    }

    private void showHud(String tips) {
        m_pDialog.setTips(tips);
        m_pDialog.show();
    }

    private void hideHud() {
        m_pDialog.dismiss();
    }

    private void showToast(String message) {
        Toast.makeText(SearchDeviceActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private BSAccessHandler iBSAccessHandler;
    private CustomProgressDialog m_pDialog;
    private IApplication iApplication;
    private LocationManager locationManager;
    private String serverVersion = "";
    private String rawPath = "";
    private String localPath = "";
    private byte[] localData = null;
    private int bluetoothServices = 0;//1 NG 2 版本/路径 3 升级
    private boolean isStartWriteTo = false;
    private int currPackage = 0;
    private int packageSize = 16;
    private int totalPackages = 0;
    private Date date__;
    private long currentTimeMillis__ = 0;
    private String dateStr__ = "";
    private double temperature__ = 0;

    private class FileUtils {

        private String path = null;

        public FileUtils() {
            this.path = Environment.getExternalStorageDirectory().toString() + "/temperature";
            File file = new File(path);
            if (!file.exists()) {
                Log.i("体温贴","创建文件夹 " + path);
                file.mkdirs();
            }
        }

        public File createFile(String name) {
            File file = new File(path, name);
            return file;
        }
    }

    private void downloadFirmware() {
        String dateStr = DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        dateStr += ".bin";
        download(rawPath, dateStr);
    }

    private void download(final String path, final String name) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(5000);// 设置超时的时间
                    conn.setConnectTimeout(5000);// 设置链接超时的时间
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestMethod("GET");// 设置请求的方式

                    if (conn.getResponseCode() == 200) {
                        Log.i("体温贴","下载成功");

                        InputStream is = conn.getInputStream();  //获取输入流
                        FileOutputStream fileOutputStream = null;  //文件输出流

                        if (is != null) {
                            FileUtils fileUtils = new FileUtils();
                            //在指定目录创建一个空文件并获取文件对象
                            File file = fileUtils.createFile(name);
                            //写入文件
                            fileOutputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = is.read(buffer)) != -1) {
                                fileOutputStream.write(buffer, 0, len);
                            }
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();  //关闭文件输出流
                            Log.i("体温贴","写入成功");

                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showHud("固件升级中...");
                                }
                            });

                            //本地文件路径
                            localPath = Environment.getExternalStorageDirectory().toString() + "/temperature/" + name;
                            Log.i("体温贴","localPath " + localPath);

                            localData = file2Bytes(new File(localPath));
                            Log.i("体温贴","localData.lendth " + localData.length);

                            isStartWriteTo = false;
                            currPackage = 0;
                            packageSize = 16;
                            totalPackages = localData.length / packageSize;
                            Log.i("体温贴","总包数 " + totalPackages);

                            bluetoothServices = 3;
                            loadGatt();
                        } else {
                            Log.i("体温贴","写入失败");

                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideHud();
                                    showToast("写入失败");
                                }
                            });

                            bluetoothServices = 1;
                            loadGatt();
                        }
                    }
                } catch (Exception e) {
                    Log.i("体温贴","下载失败");

                    Handler mHandler = new Handler(Looper.getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideHud();
                            showToast("固件下载失败");
                        }
                    });

                    bluetoothServices = 1;
                    loadGatt();
                }
            }
        }).start();
    }

    private byte[] file2Bytes(File file) {
        int b = 0;
        byte[] buffer = new byte[1024];

        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);

            while ((b = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, b);
            }

            fis.close();
            bos.close();

            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int sbar = resources.getDimensionPixelSize(resourceId);
        return sbar;
    }

    private void goBack() {
        iApplication.removeSingleActivity(this);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void gotoNext(Class<?> next, @Nullable ISerializable iSerializable) {
        Intent intent = new Intent(this, next);
        intent.putExtra("iSerializable", iSerializable);
        startActivity(intent);
    }

    private void location__() {
        if (Build.VERSION.SDK_INT >= 23) {
            if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                showToast("请先开启定位权限！");
            } else {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener);
            }
        } else {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener);
        }
    }

    private void removeUpdates__() {
        locationManager.removeUpdates(locationListener);
    }

    private void layoutMFNavRight(int i) {

    }

    private void loadMoreData() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
