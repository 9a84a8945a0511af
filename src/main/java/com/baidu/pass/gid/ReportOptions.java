package com.baidu.pass.gid;

import com.baidu.pass.gid.base.utils.ColItemUtil;
import com.baidu.pass.ndid.base.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-supplied reporting options, stored as JSON by GIDStorage. Field initialisers apply when
 * no options are saved, while fromJson uses its own defaults for absent keys.
 */
public class ReportOptions {

    private static final String KEY_FORBID_REPORT_IDS = "forbid_report_ids";
    private static final String KEY_FORBID_REPORT_EVENTS = "forbid_report_events";
    private static final String KEY_ID = "key_id";
    private static final String KEY_PRIVATE_KEY = "private_key";
    private static final String KEY_TIME_FREQ = "time_freq";
    private static final String KEY_LOC_TIME_INTERVAL = "loc_time_interval";
    private static final String KEY_GET_GID_REP_INTERVAL = "get_gid_rep_interval";

    private static final String KEY_REP_GRAY = "rep_gray";
    private static final String KEY_URL_PUSH = "url_push";

    public static final int UNSET_VALUE = -1;
    public static final int DEFAULT_LOC_TIME_INTERVAL = 2;
    public static final int DEFAULT_REP_GRAY = 1000000;
    public static final int DEFAULT_GET_GID_REP_INTERVAL = 30;

    private List<Short> forbidReportIds = new ArrayList<Short>();
    private List<Integer> forbidReportEvents = new ArrayList<Integer>();
    private int keyId = ColItemUtil.DEFAULT_KEY_ID;
    private String privateKey;
    private int timeFreq = 1;
    private int locTimeInterval = DEFAULT_LOC_TIME_INTERVAL;
    private int repGray = 0; // 上报开启灰度
    /**
     * In minutes; BaiduGIDManager multiplies it by 60 * 1000 before comparing elapsed
     * milliseconds.
     */
    private int getGidRepInterval = DEFAULT_GET_GID_REP_INTERVAL;
    private String urlPush;

    public static ReportOptions fromJson(JSONObject object) {
        ReportOptions options = new ReportOptions();
        options.keyId = object.optInt(KEY_ID, ColItemUtil.DEFAULT_KEY_ID);
        // An absent key reads as "", not null.
        options.privateKey = object.optString(KEY_PRIVATE_KEY);
        JSONArray forRepIdsJsonArray = object.optJSONArray(KEY_FORBID_REPORT_IDS);
        if (forRepIdsJsonArray != null) {
            for (int i = 0; i < forRepIdsJsonArray.length(); i++) {
                // Non-numeric entries read as 0.
                int forbidRepId = forRepIdsJsonArray.optInt(i);
                // Values are narrowed to short, so anything outside -32768..32767 wraps; for
                // example 40000 becomes -25536.
                options.forbidReportIds.add((short)forbidRepId);
            }
        }

        JSONArray forRepEventsJsonArray = object.optJSONArray(KEY_FORBID_REPORT_EVENTS);
        if (forRepEventsJsonArray != null) {
            for (int i = 0; i < forRepEventsJsonArray.length(); i++) {
                int forbidEventId = forRepEventsJsonArray.optInt(i);
                options.forbidReportEvents.add(forbidEventId);
            }
        }
        // An absent key gives 24 here, while a fresh instance starts at 1.
        options.timeFreq = object.optInt(KEY_TIME_FREQ, 24);
        options.locTimeInterval = object.optInt(KEY_LOC_TIME_INTERVAL, DEFAULT_LOC_TIME_INTERVAL);
        options.repGray = object.optInt(KEY_REP_GRAY, DEFAULT_REP_GRAY);
        options.getGidRepInterval = object.optInt(KEY_GET_GID_REP_INTERVAL, DEFAULT_GET_GID_REP_INTERVAL);
        options.urlPush = object.optString(KEY_URL_PUSH);
        return options;
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            JSONArray forBidIdsArray = new JSONArray();
            for (short id : forbidReportIds) {
                forBidIdsArray.put(id);
            }
            object.put(KEY_FORBID_REPORT_IDS, forBidIdsArray);

            JSONArray forBidEventsArray = new JSONArray();
            for (int id : forbidReportEvents) {
                forBidEventsArray.put(id);
            }
            object.put(KEY_FORBID_REPORT_EVENTS, forBidEventsArray);
            object.put(KEY_TIME_FREQ, timeFreq);
            object.put(KEY_LOC_TIME_INTERVAL, locTimeInterval);
            object.put(KEY_REP_GRAY, repGray);
            object.put(KEY_GET_GID_REP_INTERVAL, getGidRepInterval);
            object.put(KEY_ID, keyId);
            // A null privateKey or urlPush is left out of the JSON, and fromJson then reads it
            // back as "".
            object.put(KEY_PRIVATE_KEY, privateKey);
            object.put(KEY_URL_PUSH, urlPush);
        } catch (JSONException e) {
            Logger.printStackTrace(e);
        }
        return object.toString();
    }

    /**
     * Returns the live list, so changes made by the caller alter these options.
     */
    public List<Integer> getForbidReportEvents() {
        return forbidReportEvents;
    }

    public List<Short> getForbidReportIds() {
        return forbidReportIds;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getFreqTime() {
        return timeFreq;
    }

    public int getLocTimeInterval() {
        return locTimeInterval;
    }

    public int getRepGray() {
        return repGray;
    }

    public int getGidRepInterval() {
        return getGidRepInterval;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getUrlPush() {
        return urlPush;
    }
}
