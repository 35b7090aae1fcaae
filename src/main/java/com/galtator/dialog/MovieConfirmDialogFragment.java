/*
 * Two-button confirm dialog that reports OK as onMovie and close as onCloseMovie to the listener
 * set with setListener, dismissing itself first in both cases.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * 動画を見てヒントを見る確認Dialogを出します
 */
public class MovieConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * ボタンTap時のコールバック
	 */
	public interface MovieConfirmListener {
		public void onMovie();
		public void onCloseMovie();
	}

	/**
	 * Not kept in the arguments, so after system recreation this is null until the host sets it
	 * again, and the buttons then only dismiss.
	 */
	private MovieConfirmListener _mListener = null;

	/**
	 * インスタンス取得
	 */
	public static MovieConfirmDialogFragment createDialog() {
		return new MovieConfirmDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_movie_confirm);

		// Either button answers the question, so the dialog closes before the host acts.
		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onMovie();
				}
			}
		});
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onCloseMovie();
				}
			}
		});
		return dialog;
	}

	public void setListener(MovieConfirmListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Released with the fragment so it no longer references the host.
		_mListener = null;
	}
}
