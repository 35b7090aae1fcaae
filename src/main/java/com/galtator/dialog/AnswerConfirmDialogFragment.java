/*
 * Two-button confirm dialog that reports OK as onShare and close as onCloseShare to a listener the
 * host sets with setListener.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * 投稿して正解を見る確認Dialogを出します
 */
public class AnswerConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * ボタンTap時のコールバック
	 */
	public interface AnswerConfirmListener {
		public void onShare();
		public void onCloseShare();
	}

	/**
	 * Held only in this field and not in the arguments, so a fragment the system recreates has no
	 * listener until setListener is called again; until then its buttons only dismiss.
	 */
	private AnswerConfirmListener _mListener = null;

	/**
	 * インスタンス取得
	 */
	public static AnswerConfirmDialogFragment createDialog() {
		return new AnswerConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_answer_confirm);

		// Either button answers the question, so the dialog closes before the host acts.
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onShare();
				}
			}
		});
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onCloseShare();
				}
			}
		});
		return dialog;
	}

	public void setListener(AnswerConfirmListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping the reference here keeps the destroyed fragment from holding on to the host.
		_mListener = null;
	}
}
