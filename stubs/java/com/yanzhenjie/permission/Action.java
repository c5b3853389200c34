/*
 * Stand-in for AndPermission's Action, written from this app's calls: LinkActivity and
 * SearchDeviceActivity pass Action<List<String>> to onGranted and onDenied and get the permissions
 * in onAction.
 */
package com.yanzhenjie.permission;

public interface Action<T> {

    void onAction(T data);
}
