/*
 * One tone option: shown label, stored name, marked flag, raw sound resource.
 */
package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Setting.RingTone;

public class RingToneItemData {
    public String displayName;
    public String actualName;
    public boolean isSelected;
    public int resourceId;
}
