/*
 * Defines the int request kinds that NetworkUtils.POST switches on to pick which params entries go
 * into the JSON body; each kind also sends the caller's x-jwt header. Also holds one such value in
 * a mutable field.
 */
package com.pridenor.temperature.Utils.NetworkUtils;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PostType {

    /**
     * Source-retention IntDef for lint checks only.
     */
    @IntDef(value = {
            POST_TYPE_REGISTER,
            POST_TYPE_STATUS,
            POST_TYPE_STATUS_WARNING,
            POST_TYPE_FEEDBACK,
            POST_TYPE_FIRMWARE_UPGRADE_LOG,
            POST_TYPE_STATUS_BY_FAILURE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PostTypeDef {
    }

    public static final int POST_TYPE_REGISTER = 0;                 //注册
    public static final int POST_TYPE_STATUS = 1;                   //服务器显示状态
    public static final int POST_TYPE_STATUS_WARNING = 2;           //服务器显示状态和超温预警
    public static final int POST_TYPE_FEEDBACK = 3;                 //意见留言
    public static final int POST_TYPE_FIRMWARE_UPGRADE_LOG = 4;     //固件升级日志
    public static final int POST_TYPE_STATUS_BY_FAILURE = 5;        //因上一次发送错误重发状态

    /**
     * Starts at 0, the same value as POST_TYPE_REGISTER.
     */
    int postType = 0;

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

}
