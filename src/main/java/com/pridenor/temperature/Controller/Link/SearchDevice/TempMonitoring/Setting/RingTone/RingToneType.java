/*
 * Defines three alarm kinds that have a ring tone (low battery, high temperature, Bluetooth
 * disconnect) as the int constants 0 to 2, and holds one of them, starting at low battery.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RingToneType {

    public final static int RING_TONE_TYPE_LOW_BATTERY = 0;
    public final static int RING_TONE_TYPE_HIGH_TEMP = 1;
    public final static int RING_TONE_TYPE_BLUETOOTH_DISCONNECT = 2;

    /**
     * Source-retention IntDef: lint flags any int other than the three constants passed to
     * setRingToneType, while nothing is checked at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            RING_TONE_TYPE_LOW_BATTERY,
            RING_TONE_TYPE_HIGH_TEMP,
            RING_TONE_TYPE_BLUETOOTH_DISCONNECT
    })
    public @interface RingToneTypeDef {

    }

    int ringToneType = RING_TONE_TYPE_LOW_BATTERY;

    public int getRingToneType() {
        return ringToneType;
    }
    public void setRingToneType(@RingToneTypeDef int ringToneType) {
        this.ringToneType = ringToneType;
    }
}
