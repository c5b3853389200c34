/*
 * One tutorial step: a title, body text and a drawable id for its image.
 */
package com.pridenor.temperature.Controller.Link;

public class LinkItemData
{
    public String title;
    public String content;
    public int resourceId;
}
