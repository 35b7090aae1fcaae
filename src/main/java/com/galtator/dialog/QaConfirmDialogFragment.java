/*
 * Two-button confirm dialog that reports OK as onQa and close as onCloseQa to the listener given
 * through setListener.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * アンケートに答えてヒントを見る確認Dialogを出します
 */
public class QaConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * ボタンTap時のコールバック
	 */
	public interface QaConfirmListener {
		public void onQa();
		public void onCloseQa();
	}

	/**
	 * Lives only in this field, so a recreated fragment starts with null and each button just
	 * dismisses until the host calls setListener again.
	 */
	private QaConfirmListener _mListener = null;

	/**
	 * インスタンス取得
	 */
	public static QaConfirmDialogFragment createDialog() {
		return new QaConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_qa_confirm);

		// Either button answers the question, so the dialog closes before the host acts.
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onQa();
				}
			}
		});
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onCloseQa();
				}
			}
		});
		return dialog;
	}

	public void setListener(QaConfirmListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the finished fragment keeps no reference to the host.
		_mListener = null;
	}
}
