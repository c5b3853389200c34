/*
 * Serializable carrier with two uses: public fields for a device reading (origin code, uuid, mac,
 * temperature, ringtone type), and private fields with accessors for one HTTP request (what code,
 * HTTP, GET and POST type codes, method name, parameter map). Because it implements Serializable
 * it can travel in an Intent extra, which also needs the map and its values to be serializable.
 */
package com.pridenor.temperature.Serializable;

import java.io.Serializable;
import java.util.Map;

/**
 * What screens hand to each other in the "iSerializable" extra, and what they hand to
 * BSAccessService to describe one HTTP request.
 */
public class ISerializable implements Serializable {

    public int from;
    public String uuid;
    public String mac;
    public double temperature;
    public int ringToneType;

    private int what;
    private int httpType;
    private int getType;
    private int postType;
    private String method;
    private Map<String, Object> parameters;

    public ISerializable() {
    }

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public int getHttpType() {
        return httpType;
    }

    public void setHttpType(int httpType) {
        this.httpType = httpType;
    }

    public int getGetType() {
        return getType;
    }

    public void setGetType(int getType) {
        this.getType = getType;
    }

    public int getPostType() {
        return postType;
    }

    public void setPostType(int postType) {
        this.postType = postType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes the caller makes to that
     * map show up here.
     */
    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}
