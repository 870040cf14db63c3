/*
 * Holds device and graphics details as strings and converts them to and from a flat JSON object
 * and a HashMap, both using the same thirteen keys. The size constructor sets only width and
 * height, leaving every other field null until callers assign the public fields. The JSON
 * constructor reads all thirteen from a serialized instance.
 */
package com.caltanix.sdk.utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    public String mModel;
    public String mWidth;
    public String mHeight;


    public String sysversion;
    public String gravendor;
    public String graname;
    public String graversion;

    public String sysmemory;
    public String gramemory;

    public String mrt;
    public String processor;
    public String processorfrequency;
    public String processorcount;

    public DeviceInfo(String w, String h) {
        this.mModel = null;
        this.mWidth = w;
        this.mHeight = h;

        sysversion = null;
        gravendor = null;
        graname = null;
        graversion = null;

        sysmemory = null;
        gramemory = null;
        mrt = null;
        processor = null;
        processorfrequency = null;
        processorcount = null;
    }

    public DeviceInfo(JSONObject json){
        // getString coerces non-string values, so a numeric width of 1080 becomes "1080". It
        // throws on the first missing key, so fields read before that key keep their values and
        // the rest stay null. The exception is only printed.
        try{
            this.mModel = json.getString("model");
            this.mWidth = json.getString("width");
            this.mHeight = json.getString("height");

            this.sysversion = json.getString("sysversion");
            this.gravendor = json.getString("gravendor");
            this.graname = json.getString("graname");
            this.graversion = json.getString("graversion");

            this.sysmemory = json.getString("sysmemory");
            this.gramemory = json.getString("gramemory");

            this.mrt = json.getString("mrt");
            this.processor = json.getString("processor");
            this.processorfrequency = json.getString("processorfrequency");
            this.processorcount = json.getString("processorcount");
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){

        JSONObject json = new JSONObject();
        try {
            // org.json's put removes the key when the value is null, so unset fields are absent
            // from the JSON. Reading such JSON back through the JSON constructor stops at the
            // first absent key.
            json.put("model", mModel);

            json.put("width", mWidth);
            json.put("height", mHeight);

            json.put("sysversion", sysversion);
            json.put("gravendor", gravendor);
            json.put("graname", graname);
            json.put("graversion", graversion);

            json.put("sysmemory", sysmemory);

            json.put("gramemory", gramemory);

            json.put("mrt", mrt);
            json.put("processor", processor);
            json.put("processorfrequency", processorfrequency);
            json.put("processorcount", processorcount);

        }catch (JSONException e){
            e.printStackTrace();
        }

        return json;
    }

    public HashMap<String,String> toMap() {
        HashMap<String,String> hashMap = new HashMap<>();
        // HashMap accepts null values, so all thirteen keys are present even when a field is
        // unset, unlike in toJson.
        hashMap.put("model", mModel);

        hashMap.put("width", mWidth);
        hashMap.put("height", mHeight);

        hashMap.put("sysversion", sysversion);
        hashMap.put("gravendor", gravendor);
        hashMap.put("graname", graname);
        hashMap.put("graversion", graversion);

        hashMap.put("sysmemory", sysmemory);

        hashMap.put("gramemory", gramemory);

        hashMap.put("mrt", mrt);
        hashMap.put("processor", processor);
        hashMap.put("processorfrequency", processorfrequency);
        hashMap.put("processorcount", processorcount);
        return hashMap;
    }
}
