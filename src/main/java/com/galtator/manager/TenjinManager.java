/*
 * Sends attribution connects and named events through the Tenjin SDK, but only when the use_tenjin
 * string resource equals "1"; otherwise each call does nothing. Each call fetches the SDK instance
 * with the context and key instead of keeping one.
 */
package com.galtator.manager;

import android.content.Context;

import com.galtator.App;
import com.galtator.R;
import com.tenjin.android.TenjinSDK;

public class TenjinManager {

    private static String API_KEY = "YOUR_TENJIN_API_KEY";

    /**
     * Builds the per-stage event name by appending the stage number to a fixed prefix, so stage 3
     * gives the prefix followed by 3.
     */
    public static String getEventName(int stageNo){
        return "ステージ" + stageNo;
    }

    public static void connect(Context context){
        if(canUseTenjin()){
            App.Log("TenjinManager connect");
            final TenjinSDK tenjinInstance = TenjinSDK.getInstance(context, API_KEY);
            tenjinInstance.connect();
        }
    }

    public static void sendEvent(Context context, String eventName){
        if(canUseTenjin()) {
            App.Log("TenjinManager sendEvent " + eventName);
            final TenjinSDK tenjinInstance = TenjinSDK.getInstance(context, API_KEY);
            tenjinInstance.eventWithName(eventName);
        }
    }

    public static void sendEvent(Context context, String eventName, int eventValue){
        if(canUseTenjin()) {
            App.Log("TenjinManager sendEvent " + eventName + " / " + eventValue);
            final TenjinSDK tenjinInstance = TenjinSDK.getInstance(context, API_KEY);
            tenjinInstance.eventWithNameAndValue(eventName, eventValue);
        }
    }

    /**
     * Read from resources on every call and logged; any value other than "1" turns sending off.
     */
    private static boolean canUseTenjin(){
        App.Log("TenjinManager use_tenjin " + App.getInstance().getString(R.string.use_tenjin));
        return App.getInstance().getString(R.string.use_tenjin).equals("1");
    }

}
