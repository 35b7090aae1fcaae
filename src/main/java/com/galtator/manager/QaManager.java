/*
 * Serves question entries from the qa.json asset in rotation and counts how many have been asked
 * in the current round. getNextQuestion advances both the in-memory count and an index persisted
 * in shared preferences. isFinishQuestion compares that count with StatusManager.mQaCount, finish
 * sets the reward flag and clears the count, and reset clears both.
 */
package com.galtator.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtator.App;
import com.galtator.model.QaData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QaManager {

    private static QaManager instance = new QaManager();
    public static QaManager getInstance(){
        return instance;
    }

    /**
     * Set by finish, cleared only by reset, and read through isReward.
     */
    private boolean _mFinishQa = false;
    private int _mCurrentCount = 0;

    public QaManager(){
        instance = this;
    }

    public void reset() {
        _mFinishQa = false;
        _mCurrentCount = 0;
    }

    public int getCurrentCount() {
        return _mCurrentCount;
    }

    public boolean isFinishQuestion(){
        if(StatusManager.getInstance().mQaCount <= _mCurrentCount){
            return true;
        }

        return false;
    }

    public boolean isReward() {
        return _mFinishQa;
    }


    public QaData getNextQuestion(Context context) {
        // The count rises even when the asset cannot be read.
        _mCurrentCount++;

        QaData qa = new QaData();

        String json = null;
        InputStream stream;
        try {
            // The whole asset is re-read and re-parsed on every call.
            stream = context.getAssets().open("qa.json");

            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so lines are joined with no separator.
            while ((line = reader.readLine()) != null)
                sb.append(line);

            stream.close();

            json = sb.toString();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        // An unreadable asset yields null, whereas a JSON error below yields an empty QaData.
        if(json == null){
            qa = null;
        }
        else {
            try {
                JSONArray data = new JSONArray(json);
                if(data != null){
                    // 増やして次へ
                    SharedPreferences sp = App.getInstance().getSharedPreferences();
                    int index = sp.getInt("qa_index", 0);
                    index++;
                    // The stored index is advanced before use, so the first call reads entry 1;
                    // with 5 entries a stored 4 becomes 5 and wraps to 0.
                    if(index >= data.length()){
                        index = 0;
                    }

                    sp.edit().putInt("qa_index", index).commit();


                    // Each entry needs string fields mes, yes and no; a missing one throws
                    // JSONException and falls through to the empty result.
                    JSONObject d = data.getJSONObject(index);
                    qa.mes = d.getString("mes");
                    qa.yes = d.getString("yes");
                    qa.no = d.getString("no");
                    return qa;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            assert false: "qa.jsonが不正です";
            qa = new QaData();
        }

        return qa;
    }

    public void finish() {
        _mFinishQa = true;
        _mCurrentCount = 0;
    }
}
