/*
 * Stores per-stage unlock and clear flags in the app's shared preferences under
 * "stage_is_unlock_<n>" and "stage_is_clear_<n>". It counts stages from the "stage_"
 * subdirectories that Question.save creates. getStage pairs a stage number with both stored flags,
 * and getStages does this for stage numbers 1 through the counted total.
 */
package com.galtator.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtator.App;

import java.io.File;

public class Stage {

	/**
	 * ステージ番号
	 */
	public int stageNo;

	/**
	 * アンロック済み
	 */
	public boolean isUnlock;

	/**
	 * クリア済み
	 */
	public boolean isClear;

	public Stage() {
		stageNo = 0;
		isUnlock = false;
		isClear = false;
	}

	/**
	 * ステージディレクトリ名を取得
	 * @param stageNo ステージ番号
	 * @return ステージディレクトリ名
	 */
	public static String getStageDirName(int stageNo) {
		return "stage_" + stageNo;
	}

	/**
	 * ステージ数を取得
	 * @param context
	 * @return ステージ数
	 */
	public static int getStageCount(Context context) {
		int count = 0;
		File questionDir = context.getDir("questions", Context.MODE_PRIVATE);

		if (questionDir.exists() == true) {
			for (File file : questionDir.listFiles()) {
				String filename = file.getName();
				// Index 5 is the underscore in "stage_", so names beginning "stage_0", such as
				// "stage_0" or "stage_05", are skipped. "stage_10" contains no "_0" and is
				// counted.
				if (filename.startsWith("stage_") == true
						&& filename.lastIndexOf("_0") != 5) count++;
			}
		}

		return count;
	}

	/**
	 * 解凍済みステージ情報一覧取得
	 * @param context
	 * @return ステージ情報リスト
	 */
	public static Stage[] getStages(Context context) {
		// Stages are numbered 1 through count, so the array follows how many directories exist,
		// not their actual names.
		int count = getStageCount(context);

		Stage[] stages = new Stage[count];
		for (int i=0; i<count; i++) {
			stages[i] = getStage(i + 1);
		}

		return stages;
	}

	/**
	 * ステージ情報を取得
	 * @param stageNo 対象ステージ番号
	 * @return ステージ情報
	 */
	public static Stage getStage(int stageNo) {
		Stage stage = new Stage();
		stage.stageNo = stageNo;
		// Absent keys read as false, so a stage never written is both locked and not cleared.
		stage.isUnlock = getIsUnlock(stageNo);
		stage.isClear = getIsClear(stageNo);
		return stage;
	}

	/**
	 * アンロック済み判定を取得
	 * @param stageNo 対象ステージ番号
	 * @return true:アンロック済み
	 */
	public static boolean getIsUnlock(int stageNo) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		return sharedPreferences.getBoolean("stage_is_unlock_" + stageNo, false);
	}

	/**
	 * アンロック済み設定
	 * @param stageNo 対象ステージ番号
	 * @param flg true:アンロック済み
	 */
	public static void setIsUnlock(int stageNo, boolean flg) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("stage_is_unlock_" + stageNo, flg);
		editor.apply();
	}


	/**
	 * クリア済み取得
	 * @param stageNo 対象ステージ番号
	 * @return true:クリア済み
	 */
	public static boolean getIsClear(int stageNo) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		return sharedPreferences.getBoolean("stage_is_clear_" + stageNo, false);
	}


	/**
	 * クリア済み設定
	 * @param stageNo 対象ステージ番号
	 * @param flg true:クリア済み
	 */
	public static void setIsClear(int stageNo, boolean flg) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("stage_is_clear_" + stageNo, flg);
		editor.apply();
	}

}
