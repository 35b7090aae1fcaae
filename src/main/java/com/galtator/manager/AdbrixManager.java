/*
 * Wraps the Adbrix SDK with a one-time application start, session start and end calls, and
 * retention events sent at most once per name. The sent flags live in the app's shared
 * preferences, so they persist across launches.
 */
package com.galtator.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.IgawCommon;
import com.igaworks.adbrix.IgawAdbrix;
import com.galtator.App;

public class AdbrixManager {

    private static AdbrixManager instance = new AdbrixManager();
    public static AdbrixManager getInstance(){
        return instance;
    }

    public AdbrixManager(){
        instance = this;
    }

    /**
     * Guards setup so startApplication runs once per instance.
     */
    private boolean _mAlready = false;

    public void setup(Context context){
        if(!_mAlready){
            _mAlready = true;
            IgawCommon.startApplication(context);
        }
    }

    public void startSession(Context context){
        IgawCommon.startSession(context);
    }

    public void endSession(){
        IgawCommon.endSession();
    }


    public void sendRetention(String name){
        SharedPreferences sp = App.getInstance().getSharedPreferences();
        // The flag is written before the event is sent, keyed as retention_ plus the name.
        if(!sp.getBoolean("retention_" + name, false)) {
            sp.edit().putBoolean("retention_" + name, true).commit();
            IgawAdbrix.retention(name);
        }
    }

}
