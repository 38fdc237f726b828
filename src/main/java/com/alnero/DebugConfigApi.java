/*
 * Loads a key-value debug configuration from a content provider in another package into a static
 * map and exposes typed getters over it. Before reading anything, it checks that package's signing
 * certificate. init must run first; until it does, or when it returns early, every getter returns
 * its fallback. saveLogin writes login values back through the same provider with insert but
 * leaves the local map untouched. Each getter checks the runtime type of its value, so a missing
 * key and a wrongly typed value give the same default.
 */
package com.alnero;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rendarix.SignatureChecker;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DebugConfigApi {

    /**
     * Both init's call and saveLogin's insert go to this authority, and the signature check
     * targets the package whose name opens it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.example.debughelper.debugger");

    /**
     * Shared by all getters. init merges into it with putAll, so a second init overwrites matching
     * keys but keeps keys absent from the new result.
     */
    private static Map<String, Object> configData = new HashMap<>();
    /**
     * Stays false if the signature check fails, the bundle is null, or its data entry is not a
     * Map.
     */
    private static boolean ready = false;

    public static void init(Context context){


        // Passing true forces the check. Without a matching signature nothing is read and ready
        // stays false.
        if(!SignatureChecker.verifyPackage(context,"com.example.debughelper", true)){
            Log.w("DebugConfigApi","signature not correct");
            return;

        }

        try {
            Bundle bundle = context.getContentResolver().call(CONTENT_URI, "getDebugConfig", null, null);
            if (bundle == null) {
                Log.i("DebugConfigApi", "init, getDebugConfig got null.");
                return;
            }
            Serializable serializable = bundle.getSerializable("data");
            // instanceof already rejects null. Only a Map payload is accepted, and its keys and
            // values are copied without any type check.
            if ((serializable == null) || (!(serializable instanceof Map))) {
                Log.w("DebugConfigApi", "init, getDebugConfig, data is null.");
                return;
            }

            configData.putAll((Map) serializable);
        } catch (Exception e) {
            // A provider failure is only logged. Unlike the early returns above, it still falls
            // through and sets ready.
            Log.i("DebugConfigApi", "call remote ContentProvider error");
        }
        ready=true;
    }
    public static boolean isReady(){
        return ready;
    }
    public static int getServerType(){
        Object serverTypeObj=  configData.get("server_type");
        // Falls back to 0 when the key is absent or holds anything but an Integer; for example, a
        // Long 2 gives 0.
        if((serverTypeObj!=null)&&(serverTypeObj instanceof Integer)){
            return (Integer)serverTypeObj;
        }
        return 0;
    }
    public static int getLogLevel(){
        Object logLevelObj=  configData.get("log_level");
        if((logLevelObj!=null)&&(logLevelObj instanceof Integer)){
            return (Integer)logLevelObj;
        }
        return 0;
    }
    /**
     * Returns a boxed Boolean but never null, since a missing or non-Boolean value gives false.
     */
    public static Boolean isLogToLogcat(){
        Object logToLogcatObj=  configData.get("log_to_logcat");
        if((logToLogcatObj!=null)&&(logToLogcatObj instanceof Boolean)){
            return (Boolean)logToLogcatObj;
        }
        return false;
    }
    /**
     * Unlike the logcat flag, the default here is true, so file logging stays on until the config
     * says false.
     */
    public static Boolean isLogToFile(){
        Object logToFileObj=  configData.get("log_to_file");
        if((logToFileObj!=null)&&(logToFileObj instanceof Boolean)){
            return (Boolean)logToFileObj;
        }
        return true;
    }
    public static boolean isSwitchToHttp(){
        Object switchToHttpObj = configData.get("switch_to_http");
        if(switchToHttpObj instanceof Boolean){
            return (boolean) switchToHttpObj;
        }
        return false;
    }
    public static boolean isSwitchToX5Kernel(){
        Object switchToX5KernelObj = configData.get("switch_to_x5_kernel");
        if(switchToX5KernelObj instanceof Boolean){
            return (boolean) switchToX5KernelObj;
        }
        // The default is true, as with the file-log flag.
        return true;
    }
    public static boolean isKeepLogin(){
        Object keepLoginObj = configData.get("keep_login");
        if(keepLoginObj instanceof Boolean){
            return (boolean) keepLoginObj;
        }
        return false;
    }
    public static void  saveLogin(Context context,boolean isHtj,String loginToken,String userId){


        // The same check as in init, so an unverified provider receives nothing.
        if(!SignatureChecker.verifyPackage(context,"com.example.debughelper", true)){
            Log.w("DebugConfigApi","signature not correct");
            return;

        }

        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_htj", isHtj);
            contentValues.put("login_token", loginToken);
            // These keys are unsuffixed. The suffixed keys read by getLoginToken and getPddId
            // only change after a later init.
            contentValues.put("pdd_id", userId);
            context.getContentResolver().insert(CONTENT_URI, contentValues);
        } catch (Exception e) {
            // Insert failures are only logged, and the caller gets no signal.
            Log.i("DebugConfigApi", "insert remote ContentProvider error ");
        }

    }

    public static String getLoginToken(boolean isHtj){
        // isHtj picks the key: true reads login_token_htj, false reads login_token_formal. Returns
        // null when the key is absent or not a String.
        String keyName = isHtj ? "login_token_htj" : "login_token_formal";
        Object loginTokenObj = configData.get(keyName);
        if(loginTokenObj instanceof String){
            return (String) loginTokenObj;
        }
        return null;
    }

    public static String getPddId(boolean isHtj){
        // Uses the same suffix choice and null fallback as getLoginToken.
        String keyName = isHtj ? "pdd_id_htj" : "pdd_id_formal";
        Object pddIdObj = configData.get(keyName);
        if(pddIdObj instanceof String){
            return (String) pddIdObj;
        }
        return null;
    }
}
