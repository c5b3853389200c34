/*
 * Defines the two send-result codes, 0 for success and 1 for failure, which the records adapter
 * switches on. A source-retained IntDef lets lint flag any other int passed where SendingStatusDef
 * is applied. An instance holds one such code, defaulting to success.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SendingStatus {
    public final static int SENDING_STATUS_SUCC = 0;
    public final static int SENDING_STATUS_FAILURE = 1;

    /* 指定注解保存时间为源文件时期  */
    @Retention(RetentionPolicy.SOURCE)
    /* 发送状态类型 */
    @IntDef({SENDING_STATUS_SUCC, SENDING_STATUS_FAILURE})
    public @interface SendingStatusDef {
    }

    @SendingStatusDef
    int sendingStatus = SENDING_STATUS_SUCC;

    public int getSendingStatus() {
        return sendingStatus;
    }

    public void setSendingStatus(@SendingStatusDef int sendingStatus) {
        this.sendingStatus = sendingStatus;
    }
}
