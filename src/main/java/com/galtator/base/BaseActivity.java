/*
 * Base class for the app's screens. It runs a one-time viewDidLoad hook on the first window focus
 * change and ties the background music and the attribution session to resume, pause and stop.
 */
package com.galtator.base;

import android.app.Activity;

import com.galtator.App;
import com.galtator.manager.SoundManager;
import com.galtator.manager.TenjinManager;
import com.galtator.util.UserData;

/**
 * 各Activityの大元となるクラス
 */
public class BaseActivity extends Activity {

	private boolean _mAlreadyViewDidLoad = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Fires on the first focus change only, whether focus was gained or lost.
		if (!_mAlreadyViewDidLoad) {
			_mAlreadyViewDidLoad = true;
			this.viewDidLoad();
		}
	}

	/**
	 * 画面のレイアウトが決まった時点で呼ばれるメソッド
	 */
	public void viewDidLoad() {
		// override用
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Marks the music for stopping instead of stopping it, so that onStop decides from the
		// state at that later point.
		SoundManager.getInstance().setState(SoundManager.BgmState.StopRequested);
	}

	@Override
	protected void onStop(){
		super.onStop();

		// 停止要求が残っている場合のみBGMを停止する
		if (SoundManager.getInstance().getState() == SoundManager.BgmState.StopRequested) {
			SoundManager.stopBgm();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Music restarts on every resume while the sound setting is on.
		if (UserData.getSound()) {
			SoundManager.playBgm();
		}

		// Tenjinセッション開始
		TenjinManager.connect(App.getInstance().getApplicationContext());
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


}
