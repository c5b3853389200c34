package com.pridenor.temperature.Service.AccessService.BSAccessService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Turns replies from the network service into in-app broadcasts. Each message code maps to one
 * fixed action string, and the message's Bundle travels under the "data" extra.
 */
public class BSAccessHandler extends Handler {
    private Context context;

    public BSAccessHandler(Context context){
        this.context = context;
    }
    /**
     * Pass a looper to run handleMessage on that looper's thread. The one-argument constructor
     * uses the looper of the thread that creates the handler.
     */
    public BSAccessHandler(Context context, Looper looper){
        super(looper);
        this.context = context;
    }

    /**
     * 接收消息，按消息类型转发为对应的广播
     * @param msg
     */
    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);
        Intent intentBroadcast = new Intent();
        // Limiting the intent to this app's own package keeps the broadcast from reaching
        // receivers in other apps.
        intentBroadcast.setPackage(context.getPackageName());
        // A code with no case here falls to default and sends nothing. A new code needs its own
        // case and a receiver registered for its action.
        switch (msg.what) {
            case 2500:
                intentBroadcast.setAction("service.countdown.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 2501:
                intentBroadcast.setAction("service.countdown.finished.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 2522:
                intentBroadcast.setAction("service.heat.countdown.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 2523:
                intentBroadcast.setAction("service.heat.countdown.finished.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 3500:
                intentBroadcast.setAction("service.sms.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 3501:
                intentBroadcast.setAction("service.sms.sign.in.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 3502:
                intentBroadcast.setAction("service.sign.in.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 3503:
                intentBroadcast.setAction("service.firmware.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 4500:
                intentBroadcast.setAction("service.register.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 4501:
                intentBroadcast.setAction("service.status.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 4502:
                intentBroadcast.setAction("service.status.warning.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            // Case order has no effect in a switch, so 4505 can sit ahead of 4503.
            case 4505:
                intentBroadcast.setAction("service.status.by.failure.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 4503:
                intentBroadcast.setAction("service.feedback.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case 4504:
                intentBroadcast.setAction("service.firmware.upgrade.log.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            default:
                break;
        }
    }
}
