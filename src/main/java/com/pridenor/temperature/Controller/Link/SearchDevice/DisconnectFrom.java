/*
 * Records why a device link was dropped, as one of five int codes, starting at INACTIVE. An IntDef
 * with source retention lets lint flag any other int passed to setFrom or returned by getFrom.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DisconnectFrom {

    @IntDef({DISCONNECT_FROM_INACTIVE,DISCONNECT_FROM_SWITCH,DISCONNECT_FROM_MONITOR_SCAN,
            DISCONNECT_FROM_TIMEOUT, DISCONNECT_FROM_QUIT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DisconnectFromDef {
    }

    /**
     * INACTIVE (0) is the default, so a new instance reports this value until setFrom is called.
     */
    public static final int DISCONNECT_FROM_INACTIVE = 0;
    public static final int DISCONNECT_FROM_SWITCH = 1;
    public static final int DISCONNECT_FROM_MONITOR_SCAN = 2;
    public static final int DISCONNECT_FROM_TIMEOUT = 3;
    public static final int DISCONNECT_FROM_QUIT = 4;

    @DisconnectFromDef
    int from = DISCONNECT_FROM_INACTIVE;
    public @DisconnectFromDef int getFrom() {
        return from;
    }
    public void setFrom(@DisconnectFromDef int from) {
        this.from = from;
    }
}
