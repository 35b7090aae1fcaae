/*
 * Loads quiz questions stored as JSON files under the app-private "questions" directory, with one
 * subdirectory per stage, and keeps per-question hint, unlock and clear flags in the app's shared
 * preferences. save replaces the whole tree from a JSON array. getQuestionCount, getQuestion and
 * getQuestions then read that tree back, and each constructed Question reads its flags from
 * preferences when it is built. setIsClear drives progression by unlocking the next question, or
 * the next stage and its first question, and setIsUnlock reports certain milestone numbers through
 * TenjinManager. The flags are keyed by stage and file number, and save never touches preferences.
 */
package com.galtator.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.galtator.App;
import com.galtator.manager.TenjinManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

	/**
	 * ファイル番号
	 */
	public int fileNo;


	/**
	 * ステージ情報
	 */
	public Stage stage;

	/**
	 * タイトル
	 */
	public String title;

	/**
	 * 設定の説明文章
	 */
	public String sentence;

	/**
	 * 問題文章
	 */
	public String question;

	/**
	 * 回答
	 */
	public String answer;

	/**
	 * 回答の解説文章
	 */
	public String commentary;

	/**
	 * ヒント
	 */
	public String hint;
	/**
	 * ヒント閲覧
	 */
	public boolean isHint;
	/**
	 * アンロック済みか
	 */
	public boolean isUnlock;

	/**
	 * クリア済みか
	 */
	public boolean isClear;

	/**
	 * Every field gets a default first, so if a key is missing and getInt or getString throws, the
	 * object still exists with the fields read so far and empty strings or false for the rest. The
	 * flags are loaded only after all text fields have parsed.
	 */
	public Question(JSONObject jsonObject) {
		int stageNo = 0;
		fileNo = 0;
		stage = new Stage();
		title = "";
		sentence = "";
		question = "";
		answer = "";
		commentary = "";
		hint = "";
		isHint = false;
		isUnlock = false;
		isClear = false;
		try {
			stageNo = jsonObject.getInt("stage_no");
			fileNo = jsonObject.getInt("file_no");
			// The Stage is built from preferences rather than from the JSON, so stage_no only
			// selects which stage flags are read.
			stage = Stage.getStage(stageNo);
			title = jsonObject.getString("title");
			sentence = jsonObject.getString("sentence");
			question = jsonObject.getString("question");
			answer = jsonObject.getString("answer");
			commentary = jsonObject.getString("commentary");
			hint = jsonObject.getString("hint");

			// These values come from shared preferences, not from the file, so they reflect
			// progress recorded by the setters; for example, stage 2 file 3 reads the key
			// "question_is_hint_2-3".
			isHint = getIsHint(stageNo, fileNo);
			isUnlock = getIsUnlock(stageNo, fileNo);
			isClear = getIsClear(stageNo, fileNo);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 問題数取得
	 * @param context
	 * @param stageNo 対象ステージ番号
	 * @return 問題数
	 */
	public static int getQuestionCount(Context context, int stageNo) {
		int count = 0;

		try {
			File questionsDir = context.getDir("questions", Context.MODE_PRIVATE);
			File stageDir = new File(questionsDir.getPath() + "/" + Stage.getStageDirName(stageNo));

			// Counts any entry whose name starts with "question_" and does not check the
			// numbering. A missing stage directory makes listFiles return null, and the resulting
			// exception is caught below, giving 0.
			for (File file : stageDir.listFiles()) {
				String filename = file.getName();
				if (filename.startsWith("question_")) count++;
			}
		} catch (Exception e) {
			count = 0;
		}

		return count;
	}


	/**
	 * 問題一覧取得
	 * @param context
	 * @param stageNo 対象ステージ番号
	 * @return 問題情報リスト
	 */
	public static Question[] getQuestions(Context context, int stageNo) {
		int count = getQuestionCount(context, stageNo);

		Question[] questions = new Question[count];
		// File numbers are taken as 1 through count, so three files are read as question_1.json to
		// question_3.json. An element is null wherever getQuestion fails to read or parse that
		// file.
		for (int i=0; i<count; i++) {
			int fileNo = i + 1;
			questions[i] = getQuestion(context, stageNo, fileNo);
		}

		return questions;
	}


	/**
	 * 保存済み問題取得
	 * @param context
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @return 問題情報
	 */
	public static Question getQuestion(Context context, int stageNo, int fileNo) {
		String contents = null;

		try {
			File questionsDir = context.getDir("questions", Context.MODE_PRIVATE);
			File questionFile = new File(questionsDir.getPath() + "/" + Stage.getStageDirName(stageNo) + "/" + getFileName(fileNo));

			FileInputStream fis = new FileInputStream(questionFile.getPath());
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// Lines are joined without separators; save writes each file as the single-line output
			// of JSONObject.toString.
			while ((line = reader.readLine()) != null){
				sb.append(line);
			}
			reader.close();
			contents = sb.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null is returned both when the file cannot be read and when its text is not a valid JSON
		// object.
		if (contents != null) {
			JSONObject jsonObject = null;

			try {
				jsonObject = new JSONObject(contents);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (jsonObject != null) {
				return new Question(jsonObject);
			}

		}

		return null;
	}

	/**
	 * ヒント有無を取得
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @return true:ヒント閲覧済み
	 */
	public static boolean getIsHint(int stageNo, int fileNo) {
		// Absent keys read as false, so a question never marked has no hint viewed.
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		return sharedPreferences.getBoolean("question_is_hint_" + stageNo + "-" + fileNo, false);
	}


	/**
	 * ヒント有無を設定
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @param flg true:ヒント閲覧
	 */
	public static void setIsHint(int stageNo, int fileNo, boolean flg) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("question_is_hint_" + stageNo + "-" + fileNo, flg);
		// apply writes to disk asynchronously but updates the in-memory preferences at once, so a
		// following getIsHint already sees the new value.
		editor.apply();
	}


	/**
	 * アンロック済み判定取得
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @return true:アンロック済み
	 */
	public static boolean getIsUnlock(int stageNo, int fileNo) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		return sharedPreferences.getBoolean("question_is_unlock_" + stageNo + "-" + fileNo, false);
	}


	/**
	 * アンロック済み判定
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @param flg true:アンロック済み
	 */
	public static void setIsUnlock(int stageNo, int fileNo, boolean flg) {
		// 特定の通し番号の問題が初めてアンロックされた時にイベントを送信
		if (flg == true) {
			// Returning early limits the milestone event to the first unlock. The stored flag is
			// already true, so skipping the write changes nothing.
			if (getIsUnlock(stageNo, fileNo) == true) {
				return;
			}
			// The serial number counts ten questions per stage. Stage 3 file 5 gives (3-1)*10+5 =
			// 25, which is in the list, so an event is sent. Stage 1 file 7 gives 7, so nothing is
			// sent.
			Integer serialNo = (stageNo - 1) * 10 + fileNo;
			Integer[] sendSerialNos = {5, 10, 15, 20, 25, 50, 100};
			if (Arrays.asList(sendSerialNos).contains(serialNo)) {
				TenjinManager.sendEvent(App.getInstance().getApplicationContext(), TenjinManager.getEventName(serialNo), 1);
			}
		}
		// Passing false skips the event block and just stores false.
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("question_is_unlock_" + stageNo + "-" + fileNo, flg);
		editor.apply();
	}

	/**
	 * クリア済み取得
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @return true:クリア済み
	 */
	public static boolean getIsClear(int stageNo, int fileNo) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		return sharedPreferences.getBoolean("question_is_clear_" + stageNo + "-" + fileNo, false);
	}


	/**
	 * クリア済み設定
	 * @param context
	 * @param stageNo 対象ステージ番号
	 * @param fileNo 対象ファイル番号
	 * @param flg true:クリア済み
	 */
	public static void setIsClear(Context context, int stageNo, int fileNo, boolean flg) {
		SharedPreferences sharedPreferences = App.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("question_is_clear_" + stageNo + "-" + fileNo, flg);
		editor.apply();

		// Progression compares fileNo with the number of files on disk. Clearing question 4 of a
		// 10-question stage therefore takes the else branch and unlocks question 5 of the same
		// stage.
		int questionCount = Question.getQuestionCount(context, stageNo);
		// Clearing the last question of a stage clears the stage and unlocks the next stage and its
		// first question; past the final stage nothing is unlocked.
		if (questionCount == fileNo) {
			Stage.setIsClear(stageNo, true);
			int stageCount = Stage.getStageCount(context);

			if (stageCount > stageNo) {
				// ステージアンロック
				Stage.setIsUnlock(stageNo + 1, true);
				// 問題アンロック
				Question.setIsUnlock(stageNo + 1, 1, true);
			}
		} else {
			// 問題アンロック
			Question.setIsUnlock(stageNo, fileNo + 1, true);
		}
	}

	/**
	 * 問題ファイル名取得
	 * @param fileNo 対象ファイル番号
	 * @return 問題ファイル名
	 */
	public static String getFileName(int fileNo) {
		return "question_" + fileNo + ".json";
	}


	/**
	 * 問題を保存
	 * @param context
	 * @param jsonArray 保存したいJSONデータ
	 */
	public static void save(Context context, JSONArray jsonArray) throws Exception {
		// getDir returns this directory and creates it if needed, so it normally exists and is
		// wiped here. Every stage subdirectory and question file is then rebuilt from the array.
		File questionDir = context.getDir("questions", Context.MODE_PRIVATE);

		if (questionDir.exists() == true) {
			// 一度削除
			recursiveDeleteFile(questionDir);
		}

		// 生成
		questionDir.mkdir();

		// データの数だけループ
		for (int i=0; i<jsonArray.length(); i++) {
			// A missing key or a write failure throws out of save, after the files already
			// written. A repeated stage/file pair overwrites the earlier file.
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			int stageNo = jsonObject.getInt("stage_no");
			int fileNo = jsonObject.getInt("file_no");

			// ディレクトリを作成
			File stageDir = new File(questionDir.getPath() + "/" + Stage.getStageDirName(stageNo));
			if (stageDir.exists() == false) {
				stageDir.mkdir();
			}
			// Each element is written as its own JSON text; for example, stage_no 2 with file_no 7
			// goes to stage_2/question_7.json.
			FileOutputStream fos = new FileOutputStream(stageDir.getPath() + "/" + getFileName(fileNo));
			fos.write(jsonObject.toString().getBytes());
			fos.close();
		}
	}


	private static void recursiveDeleteFile(File file) throws Exception{
		if (file.exists() == false) return;

		// Children are deleted first because File.delete removes a directory only once it is
		// empty.
		if (file.isDirectory()) {
			for(File f : file.listFiles()) {
				recursiveDeleteFile(f);
			}
		}
		file.delete();
	}

	public Question nextQuestion(Context context) {
		Question question = null;

		// ステージ内の最後の問題の場合
		int questionCount = Question.getQuestionCount(context, this.stage.stageNo);
		// Using <= also treats a fileNo above the current file count as the last question of the
		// stage.
		if (questionCount <= this.fileNo) {
			// 次のステージがある場合
			int stageCount = Stage.getStageCount(context);

			// Null is returned after the final stage, and also when the next file cannot be read.
			if (stageCount > this.stage.stageNo) {
				// 次のステージ１問目
				question = Question.getQuestion(context, this.stage.stageNo + 1, 1);
			}
		} else {
			// 次の問題
			question = Question.getQuestion(context, this.stage.stageNo, this.fileNo + 1);
		}

		return question;
	}

}
