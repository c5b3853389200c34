package com.pridenor.temperature.Controller.Link.SearchDevice.TempMonitoring.Records;

/**
 * One row of the records popup. status and sendingStatus hold 0/1 codes that
 * RecordsPopupListViewAdapter turns into text.
 */
public class RecordsPopupItemData {
    public String time; //发送时间
    public int status; //发送类型  0 普通发送, 1 重发
    public int sendingStatus; //发送状态 0 成功, 1 失败
    public String msg; //发送消息
}
