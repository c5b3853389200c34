/*
 * Runs HTTP requests in the background for callers that start it with an Intent and then sends
 * each result back through a Messenger. onCreate promotes the service to the foreground on Android
 * 8.0 and later. Each onStartCommand reads a serialized request from the "iSerializable" extra and
 * starts its own worker thread. The thread calls NetworkUtils GET or POST, turns the result map
 * into a string under "result", and sends a Message whose what comes from the request to the
 * Messenger in the "messenger" extra. The service does not support binding, so this
 * Intent-plus-Messenger round trip is its only channel.
 */
package com.pridenor.temperature.Service.AccessService.BSAccessService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.pridenor.temperature.Constants.Constants;
import com.pridenor.temperature.Serializable.ISerializable;
import com.pridenor.temperature.Utils.NetworkUtils.NetworkUtils;

import java.util.Map;

/**
 * 网络操作服务
 */
public class BSAccessService extends Service {

    /**
     * 初始化 service，前台运行
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /**
         * 创建通知通道id和名称
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("体温贴","&&&&&&Android 版本大于等于 8.0");
            String CHANNEL_ID = "后台服务_id";
            String CHANNEL_NAME = "后台服务";
            // IMPORTANCE_LOW keeps the ongoing notification silent while still satisfying the
            // foreground requirement.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // Without a manager the channel cannot exist, so the method returns and the service
            // stays in the background.
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, channel.getId())
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build();
            // Id 101 names this notification; posting another with the same id replaces it.
            startForeground(101, notification);
        } else {
            Log.i("体温贴","&&&&&&Android 版本小于8.0");
        }
    }

    /**
     * 服务执行-开启线程进行网络访问
     * @param intent
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The system can restart a sticky service with a null Intent, so there is no request to
        // run and it simply stays alive.
        if (intent == null){
            return Service.START_STICKY;
        }
        // The request object carries the HTTP verb, endpoint, parameters and reply code together;
        // without it there is nothing to do.
        final ISerializable iSerializable = (ISerializable) intent.getSerializableExtra("iSerializable");
        if (iSerializable == null){
            return Service.START_STICKY;
        }
        // Each command gets its own thread, so several requests can run at once and their replies
        // may arrive in any order. The reply's what value is how a receiver tells them apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 启动线程进行网络操作
                 */
                NetworkUtils networkUtils = NetworkUtils.getInstance();
                /*
                *http操作方式：1000 为 GET，1001 为 POST
                 */
                int httpType = iSerializable.getHttpType();
                Map<String, Object> result;
                switch (httpType){
                    case Constants.HTTP_GET:
                        /**
                         * 调用get方法
                         */
                        result = networkUtils.GET(iSerializable.getGetType(),
                                iSerializable.getMethod(), iSerializable.getParameters());
                        break;
                    case Constants.HTTP_POST:
                        /**
                         * 调用post方法
                         */
                        result = networkUtils.POST(iSerializable.getPostType(),
                                iSerializable.getMethod(), iSerializable.getParameters());
                        break;
                    // An unrecognised httpType ends the thread with no reply, so the caller hears
                    // nothing back.
                    default:
                        return;
                }
                // The whole result map is sent as a single string, so receivers must parse it from
                // its toString form.
                Bundle bundle = new Bundle();
                bundle.putString("result", result.toString());
                Message message = Message.obtain();
                // Echoes the caller's chosen code, which decides how a receiver such as
                // BSAccessHandler routes the reply.
                message.what = iSerializable.getWhat();
                message.setData(bundle);
                // The Messenger is read from the same Intent that started this command, so each
                // reply goes to the client that made the request.
                try {
                    /**
                     * 提取客户端Messenger对象
                     */
                    Messenger messenger = (Messenger) intent.getExtras().get("messenger");
                    /**
                     * 向客户端回传数据
                     */
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        // For a started service the base implementation returns START_STICKY, which matches the
        // early returns above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 绑定服务
     * @param intent
     * @return
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes bindService fail, so clients must use startService with the two
        // extras.
        return null;
    }

    /**
     * 结束服务
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
