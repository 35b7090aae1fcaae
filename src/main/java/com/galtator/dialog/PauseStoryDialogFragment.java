/*
 * Pause dialog for the story page: btn_top calls onTop and btn_back calls onBack on the listener
 * given through setListener.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * 文章ページの一時停止Dialogを出します
 */
public class PauseStoryDialogFragment extends BaseDialogFragment {

	/**
	 * ボタンTap時のコールバック
	 */
	public interface PauseStoryDialogListener {
		public void onTop();
		public void onBack();
	}

	/**
	 * Only set by setListener and not restored when the fragment is recreated; while it is null,
	 * both buttons just close the dialog.
	 */
	private PauseStoryDialogListener _mListener = null;

	/**
	 * インスタンス取得
	 */
	public static PauseStoryDialogFragment createDialog() {
		return new PauseStoryDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_pause_story);

		// Both choices leave the story, so the dialog goes first.
		dialog.findViewById(R.id.btn_top).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onTop();
				}
			}
		});
		dialog.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onBack();
				}
			}
		});
		return dialog;
	}

	public void setListener(PauseStoryDialogListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropped on destroy so the fragment does not reach its host through this reference
		// afterwards.
		_mListener = null;
	}
}
