/*
 * Builds an analytics event category name from a file number.
 */
package com.galtator.util;

/**
 * Google Analytics用の定数
 */
public class GAConst {

    /**
     * イベントのカテゴリ（ファイル番号ごと）
     */
    public static String getCategory(int fileNo) {
        return "ファイル" + fileNo;
    }
}
