/*
 * Holds tuning values for traps, questions and interstitial spacing as public mutable fields, plus
 * two threshold tables that map an average to an appearance time. Both tables are scanned in
 * insertion order, so the order of the append calls decides which entry wins a lookup.
 */
package com.galtator.manager;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusManager {

    /**
     * The constructor replaces the shared instance, so constructing another StatusManager resets
     * every value seen through getInstance.
     */
    private static StatusManager instance = new StatusManager();
    public static StatusManager getInstance(){
        return instance;
    }

    public StatusManager(){
        instance = this;
    }

    // trapが出現する回数
    public int mTrapCount = 3;

    // インタースティシャルを表示するタイミング（この回数に1度）
    public int mInterstitialCount = 6;

    // TrapQAを出す回数
    public int mTrapQaCount = 3;

    // QAを出す回数
    public int mQaCount = 6;

    // QAを使うかどうか
    public boolean mUseQa = false;

    // cpeのステージ番号
    public int mCpeStageNo = -1;

    // cpeのファイル番号
    public int mCpeFileNo = -1;



    // trapの出現タイミング
    public ArrayList<HashMap<String, Long>> mTrapTimings = new ArrayList<>();
    public void appendTrapTiming(Long avarage, Long appear){
        HashMap<String, Long> map = new HashMap<>();
        map.put("avarage", avarage);
        map.put("appear", appear);
        mTrapTimings.add(map);
    }
    /**
     * Returns the appear value of the first entry whose avarage is at or below the given one; with
     * entries (100, 50) then (50, 200), an average of 70 skips the first and returns 200, and 30
     * matches none and gets 300.
     */
    public long getTrapTime(Long avarage){
        for(HashMap<String, Long> m : mTrapTimings){
            if(avarage >= m.get("avarage")){
                return m.get("appear");
            }
        }

        // 該当なしのときの既定値
        return 300;
    }

    // trap(QA)の出現タイミング
    public ArrayList<HashMap<String, Long>> mTrapQaTimings = new ArrayList<>();
    public void appendTrapQaTiming(Long avarage, Long appear){
        HashMap<String, Long> map = new HashMap<>();
        map.put("avarage", avarage);
        map.put("appear", appear);
        mTrapQaTimings.add(map);
    }
    /**
     * Same first-match lookup over mTrapQaTimings, with the same fallback of 300.
     */
    public long getTrapQaTime(Long avarage){
        for(HashMap<String, Long> m : mTrapQaTimings){
            if(avarage >= m.get("avarage")){
                return m.get("appear");
            }
        }

        // 該当なしのときの既定値
        return 300;
    }

    // Trapを使うかどうか
    public boolean mUseTrap = false;
}
