/*
 * One settings row's title, subtitle and trailing image resource.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting;

public class SettingItemData {
    public String title;
    public String subTitle;
    public int resourceId;
}
