/*
 * Turns Messages into in-app broadcasts: handleMessage matches msg.what against fourteen Constants
 * codes, picks that code's action string, attaches the Message's Bundle as the "data" extra and
 * sends it through the stored Context. Receivers registered for an action get the Bundle as it
 * came in. A code with no case is dropped and nothing is broadcast. When a Messenger wrapping this
 * handler is the one passed to BSAccessService, the service's replies reach receivers this way,
 * and the work runs on the thread that owns the handler's Looper.
 */
package com.pridenor.temperature.Service.AccessService.BSAccessService;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.pridenor.temperature.Constants.Constants;

public class BSAccessHandler extends Handler {
    /**
     * Supplies the package name that limits each broadcast and is the sender of every broadcast;
     * it is held for the handler's whole life.
     */
    private Context context;

    /**
     * Uses the Looper of the thread that constructs the handler, so that thread must already have
     * one (a main thread does); otherwise Handler throws.
     */
    public BSAccessHandler(Context context){
        this.context = context;
    }
    /**
     * Pins message handling to the given Looper's thread, whichever thread builds the handler.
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
        // The base Handler implementation does nothing, so this call only keeps the override chain
        // intact.
        super.handleMessage(msg);
        // One Intent is built per message, so extras from earlier messages never carry over.
        Intent intentBroadcast = new Intent();
        // Setting the package limits delivery to receivers inside this app, so other apps never
        // see the payload.
        intentBroadcast.setPackage(context.getPackageName());
        switch (msg.what) {
            // For example, a message whose what equals WHAT_COUNTDOWN goes out with action
            // "service.countdown.broadcast" and its Bundle under "data". Every case follows this
            // same pattern and differs only in the action string.
            case Constants.WHAT_COUNTDOWN:
                intentBroadcast.setAction("service.countdown.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_COUNTDOWN_FINISHED:
                intentBroadcast.setAction("service.countdown.finished.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_HEAT_COUNTDOWN:
                intentBroadcast.setAction("service.heat.countdown.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_HEAT_COUNTDOWN_FINISHED:
                intentBroadcast.setAction("service.heat.countdown.finished.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_SMS:
                intentBroadcast.setAction("service.sms.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_SMS_SIGN_IN:
                intentBroadcast.setAction("service.sms.sign.in.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_SIGN_IN:
                intentBroadcast.setAction("service.sign.in.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_FIRMWARE:
                intentBroadcast.setAction("service.firmware.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_REGISTER:
                intentBroadcast.setAction("service.register.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_STATUS:
                intentBroadcast.setAction("service.status.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_STATUS_WARNING:
                intentBroadcast.setAction("service.status.warning.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            // Case order has no effect in a switch, so WHAT_STATUS_BY_FAILURE can sit ahead of
            // WHAT_FEEDBACK.
            case Constants.WHAT_STATUS_BY_FAILURE:
                intentBroadcast.setAction("service.status.by.failure.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_FEEDBACK:
                intentBroadcast.setAction("service.feedback.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            case Constants.WHAT_FIRMWARE_UPGRADE_LOG:
                intentBroadcast.setAction("service.firmware.upgrade.log.broadcast");
                intentBroadcast.putExtra("data", msg.getData());
                context.sendBroadcast(intentBroadcast);
                break;
            // Unknown codes fall through silently; adding a new message type needs a new case here
            // or its data is lost.
            default:
                break;
        }
    }
}
