package com.pridenor.temperature.Model.Temperature.Mine;

/**
 * One row of the "mine" tab: a title and the value shown beside it.
 */
public class MineItem {

    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
