/*
 * Holds one shared flag recording whether stage data has been loaded, reached through getInstance.
 */
package com.galtator.manager;

public class UserDataManager {

    private static UserDataManager instance = new UserDataManager();

    public UserDataManager(){
        instance = this;
    }

    public static UserDataManager getInstance(){
        return instance;
    }

    // ステージのデータがロードできたかどうか
    public boolean mDidLoadStageData = false;
}
