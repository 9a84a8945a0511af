/*
 * Fetches a remote report configuration and posts collected device data for events, then decodes
 * the binary reply into identifier tokens. fetchConfig stores the parsed ReportOptions, the config
 * update day and any newly seen private key through GIDStorage. reportEvent reads those stored
 * options to decide whether an event may be sent and to which URL, so reports follow whatever
 * config was last fetched. Both HTTP callbacks are delivered on the main looper and pass their
 * parsing and storage work to TaskDispatcher as an EventTask. unpackResponse saves the last report
 * time and, when the reply code is 1, the GID and DID tokens.
 */
package com.baidu.pass.gid;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.baidu.cloudsdk.common.http.AsyncHttpClient;
import com.baidu.cloudsdk.common.http.HttpResponseHandler;
import com.baidu.cloudsdk.common.http.RequestParams;
import com.baidu.pass.gid.base.utils.ColItemUtil;
import com.baidu.pass.gid.base.utils.NetworkUtil;
import com.baidu.pass.gid.base.utils.SystemUtil;
import com.baidu.pass.gid.utils.Event;
import com.baidu.pass.ndid.base.utils.EventTask;
import com.baidu.pass.ndid.base.utils.Logger;
import com.baidu.pass.ndid.base.utils.TaskDispatcher;

import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GidReporter {

    public static String TAG = GidReporter.class.getSimpleName();

    /**
     * Supplies the Application context, app id, tpl and environment hosts for both requests and
     * for every GIDStorage lookup.
     */
    private BaiduGIDConfig config;

    /**
     * Replaced by a new client on each reportEvent call; fetchConfig builds its own local client
     * and leaves this field alone.
     */
    protected AsyncHttpClient httpClient ;

    public GidReporter(BaiduGIDConfig configuration){
        this.config = configuration;
    }

    /**
     * Requests the config JSON with appid and tpl as query parameters; a failed request or an
     * empty body changes nothing in storage.
     */
    public void fetchConfig(){
        RequestParams params = new RequestParams();
        params.put("appid", config.getAppId());
        params.put("tpl",config.getTpl());
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setUserAgent(SystemUtil.buildUserAgent(config));
        asyncHttpClient.get( config.getApplication(),
                this.getConfigUrl(), params, new HttpResponseHandler(Looper.getMainLooper()){
                    @Override
                    protected void onSuccess(final int statusCode, final String response) {
                        TaskDispatcher.getInstance().execute(new EventTask(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(TextUtils.isEmpty(response)){
                                        return;
                                    }
                                    Logger.d(TAG, "response",response.length());
                                    JSONObject json = new JSONObject(response) ;
                                    ReportOptions  options = ReportOptions.fromJson(json);

                                    // Options are replaced on every parseable reply, before the
                                    // key check; the update date saved afterwards is only the day
                                    // of the month (1 to 31) from Date.getDate.
                                    GIDStorage.getInstance(config.getApplication()).saveOptions(options);
                                    Map<Integer, String> privateKeyMap = GIDStorage.getInstance(config.getApplication()).getPrivateKeyMap();
                                    // A key is added only when its id is not yet in the stored map
                                    // and the key is non-empty, so an existing key for an id is
                                    // never overwritten and the current key id changes only
                                    // together with a new key.
                                    if(!privateKeyMap.containsKey(options.getKeyId()) && !TextUtils.isEmpty(options.getPrivateKey())){
                                        privateKeyMap.put(options.getKeyId(),options.getPrivateKey());
                                        GIDStorage.getInstance(config.getApplication()).savePrivateKeyMap(privateKeyMap);
                                        GIDStorage.getInstance(config.getApplication()).savePrivateKeyId(options.getKeyId());
                                    }
                                    //存储配置信息的日期
                                    GIDStorage.getInstance(config.getApplication()).saveUpdateConfigDate(new Date(System.currentTimeMillis()).getDate());
                                }catch (JSONException t){
                                    // A JSONException from parsing happens before any save, so the
                                    // previous options, keys and date stay as they were.
                                    Logger.logException(t);
                                }

                            }
                        }));

                    }

                    @Override
                    protected void onFailure(Throwable error, String responseBody) {
                        super.onFailure(error, responseBody);
                    }
                    }
            );
    }

    /**
     * Each gate below returns silently, in this order: no active network, reporting disabled,
     * event forbidden, gray check failed, or no collected data.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public void reportEvent(Event event){
        if(!NetworkUtil.isNetworkAvailable(this.config.getApplication())){
            return;
        }
        ReportOptions  options =  GIDStorage.getInstance(config.getApplication()).getOptions();
        // A -1 entry in the forbidden id list turns off reporting for every event.
        if(options.getForbidReportIds().contains((short) -1)){
            Logger.log(TAG, "ForbidReportIDList");
            return ;
        }
        if(options.getForbidReportEvents().contains((int) event.getID())){
            Logger.log(TAG, "ForbidReportEventsList");
            return ;
        }
        // Runs after the forbid checks, so a blocked event never causes the local gray value to be
        // generated.
        if(!this.isMeetGray()){
            Logger.log(TAG, "MeetGray");
            return ;
        }
        // Collection errors are logged and also sent through reportErrorLog, which needs
        // BaiduGIDManager to hold a config; the null result then stops the report at the empty
        // check.
        String colItemInfos = null;
        try{
            colItemInfos = ColItemUtil.buildDeviceInfo(this.config.getApplication(), event);
        }catch(Exception t){
            Logger.logException(t);
            SystemUtil.reportErrorLog(Log.getStackTraceString(t));
        }

        if(TextUtils.isEmpty(colItemInfos)){
            Logger.log(TAG, "colItemInfos empty");
            return ;
        }

        httpClient = new AsyncHttpClient();
        httpClient.setUserAgent(SystemUtil.buildUserAgent(config));
        RequestParams params = new RequestParams();
        params.put("data", colItemInfos);
        Logger.d(TAG, "reportUrl", getReportUrl());
        // The collected info goes as the single form field data; failures only reach the base
        // handler, so nothing is retried and the last report time is not updated.
        httpClient.post(this.config.getApplication(), getReportUrl(), params,
                new HttpResponseHandler(Looper.getMainLooper()) {
                    @Override
                    protected void onStart() {
                        super.onStart();
                    }

                    @Override
                    protected void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    protected void onSuccess(final int statusCode, final String responseBody){
                        super.onSuccess(statusCode, responseBody);
                        // Decoding and storage run as an EventTask through TaskDispatcher instead
                        // of inside the main-looper callback.
                        TaskDispatcher.getInstance().execute(new EventTask(new Runnable() {
                            @Override
                            public void run() {
                                unpackResponse(responseBody);
                            }
                        }));

                    }

                    @Override
                    protected void onFailure(Throwable error, String responseBody) {
                        super.onFailure(error, responseBody);
                    }
                });

    }

    /**
     * Decodes a Base64 reply laid out as magic number (bytes 0-3), version (4), reserved (5-6),
     * status (7), code (8-9), message length (10), the message, then key, length and value
     * records. Magic number, version and status are only logged; code alone decides whether tokens
     * are stored.
     */
    private void unpackResponse(String responseBody){

        ColItemUtil.CollectConfig colCfg = new ColItemUtil.CollectConfig() ;
        try {
            // Saved first, so the time updates even when the body is null or does not decode.
            GIDStorage.getInstance(this.config.getApplication()).saveLastReportTime(System.currentTimeMillis());
            int pos =0 ;

            // Flag 0 is Base64.DEFAULT.
            byte[] bs = Base64.decode(responseBody.getBytes(),0);
            Logger.d(TAG, "reportSystemInfo suc", bs.length);
            /**
             * decode result
             */
            /**
             * bs[0~3] magicNum
             */
            colCfg.magicNum = ColItemUtil.readUint32(bs, pos);
            pos += 4;
            Logger.d(TAG, "unpackByte2Uint32 magicNum",colCfg.magicNum  );
            /**
             * bs[4]  version
             */
            colCfg.version = ColItemUtil.readUint8(bs, pos);
            pos++;
            Logger.d(TAG, "unpackByte2Uint32 version", colCfg.version);
            /**
             * bs[5~6]  reserved
             */
            pos += 2;

            /**
             * bs[7]  status
             */
            colCfg.status = ColItemUtil.readUint8(bs, pos);
            pos++;
            Logger.d(TAG, "unpackByte2Uint32 status", colCfg.status   );
            /**
             * bs[8~9]  code
             */
            colCfg.code = ColItemUtil.readUint16(bs, pos);
            pos += 2;
            Logger.d(TAG, "unpackByte2Uint32 code", colCfg.code);

            // Any code other than 1 stops before the message; the same test below then skips
            // storing.
            if (colCfg.code != 1){
                return ;
            }
            /**
             * bs[10]   msgLength
             */
            colCfg.msgLength = ColItemUtil.readUint8(bs, pos);
            pos++;
            Logger.d(TAG, "unpackByte2Uint32 msgLength", colCfg.msgLength);
            /**
             * msg, msgLength bytes
             */
            colCfg.msg= ColItemUtil.readString(bs, pos, colCfg.msgLength);
            pos += colCfg.msgLength;
            Logger.d(TAG, "unpackByte2Uint32 msg", colCfg.msg);


            // Each record is one key byte, one length byte and that many string bytes, so a value
            // holds at most 255 bytes; a record with key k, length 2 and two data bytes moves pos
            // by 4. Keys other than the GID and DID types are skipped by their length, and a
            // repeated key overwrites the earlier value.
            while (pos < bs.length){
                int keyId = ColItemUtil.readUint8(bs, pos);
                ++pos;
                int dataLength = ColItemUtil.readUint8(bs, pos);
                ++pos;
                String dataString = ColItemUtil.readString(bs, pos, dataLength);
                pos += dataLength;
                if(keyId == ColItemUtil.ItemType.GID_TOKEN.getIndex()){
                    colCfg.gidKeyId = keyId;
                    colCfg.gidLength = dataLength;
                    colCfg.gidToken = dataString;
                    Logger.d(TAG, "GIDToken","key id",keyId,"dataLength",dataLength);
                }else if(keyId == ColItemUtil.ItemType.DID_TOKEN.getIndex()){

                    colCfg.didKeyId = keyId;
                    colCfg.didLength= dataLength;
                    colCfg.didToken= dataString;
                    Logger.d(TAG,"DIDToken", "key id",keyId,"dataLength",dataLength);
                }
            }
        }catch(Exception t){
            // An exception partway through keeps the fields read before it, so a token decoded
            // from an earlier record is still saved below.
            Logger.logException(t);
        }
        if (colCfg.code == 1){

            // Empty tokens never overwrite stored ones, and each token is saved independently of
            // the other.
            if(!TextUtils.isEmpty(colCfg.gidToken)){
                GIDStorage.getInstance(this.config.getApplication()).saveGid(colCfg.gidToken);
            }
            if(!TextUtils.isEmpty(colCfg.didToken)){
                GIDStorage.getInstance(this.config.getApplication()).saveDid(colCfg.didToken);
            }

        }

    }

    /**
     * 判断本地灰度值是否不大于配置中的灰度值，本地灰度值未生成时随机生成并保存
     */
    private boolean isMeetGray(){
        // DEFAULT_REP_GRAY (1000000) marks the local value as not yet generated. It is replaced
        // once by a random value in 0..999999 and saved, so a device keeps the same decision
        // across calls.
        int gray = GIDStorage.getInstance(this.config.getApplication()).getRepGray();
        if(gray == ReportOptions.DEFAULT_REP_GRAY){
            Random random = new Random() ;
            random.setSeed(System.currentTimeMillis());
            gray = random.nextInt(ReportOptions.DEFAULT_REP_GRAY);
            GIDStorage.getInstance(this.config.getApplication()).saveRepGray(gray);
        }
        Logger.d(TAG, "checkMeetGray()", "gray", gray);

        // Passes when the local value is not above the configured one: a local 300000 passes with
        // a configured 300000 and fails with 299999, so raising the configured value admits more
        // devices.
        int optionGray = GIDStorage.getInstance(this.config.getApplication()).getOptions().getRepGray();

        if(gray <= optionGray ){
            return true;
        }
        return false;
    }

    private String getConfigUrl(){
        // Only the host varies with the configured environment; the path is fixed.
        return this.config.getEnvironment().getConfigHost()+"/6bMWfDe8BsgCpNKfpU_Y_D3/static/appsapi/conf/appgid/android.json";
    }

    private String getReportUrl(){
        // A non-empty push URL from the stored options overrides the passport host default.
        String reportUrl = GIDStorage.getInstance(this.config.getApplication()).getOptions().getUrlPush() ;
        if(!TextUtils.isEmpty(reportUrl)){
            return  reportUrl;
        }
        return this.config.getEnvironment().getPassportHost() + "/v1/push" ;
    }
}
