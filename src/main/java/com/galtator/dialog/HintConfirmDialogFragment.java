/*
 * One confirm dialog with two uses: the is_review argument picks the OK label and which pair of
 * listener callbacks the buttons call. The message and the flag travel in the arguments Bundle, so
 * they come back if the system recreates the fragment. The listener does not come back and must be
 * set again.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * ヒントを見る確認Dialogを出します（ヒント回数、またはレビュー）
 */
public class HintConfirmDialogFragment extends BaseDialogFragment {

	/**
	 * ボタンTap時のコールバック: onHint/onCloseHint for the hint count, onReview/onCloseReview
	 * for the review request.
	 */
	public interface HintConfirmListener {
		public void onHint();
		public void onReview();
		public void onCloseHint();
		public void onCloseReview();
	}

	private static final String ARG_MESSAGE = "message";
	private static final String ARG_IS_REVIEW = "is_review";

	private HintConfirmListener _mListener = null;

	/**
	 * インスタンス取得
	 */
	public static HintConfirmDialogFragment createDialog(String message, boolean isReview) {
		HintConfirmDialogFragment dialog = new HintConfirmDialogFragment();
		Bundle arg = new Bundle();
		arg.putString(ARG_MESSAGE, message);
		arg.putBoolean(ARG_IS_REVIEW, isReview);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_hint_confirm);
		// Read once and captured by both click handlers; a missing argument counts as the hint
		// case. For example, createDialog(msg, true) labels OK with hint_confirm_btn_review, sends
		// OK to onReview and sends close to onCloseReview.
		final boolean isReview = getArguments().getBoolean(ARG_IS_REVIEW, false);
		((TextView) dialog.findViewById(R.id.text_view_message)).setText(getArguments().getString(ARG_MESSAGE));
		((Button) dialog.findViewById(R.id.btn_ok)).setText(isReview ? R.string.hint_confirm_btn_review : R.string.hint_confirm_btn_hint);

		dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closed first, whichever callback follows, so the dialog goes away even when no
				// listener is set.
				dismiss();
				if (_mListener != null) {
					if (isReview) {
						_mListener.onReview();
					} else {
						_mListener.onHint();
					}
				}
			}
		});
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					if (isReview) {
						_mListener.onCloseReview();
					} else {
						_mListener.onCloseHint();
					}
				}
			}
		});
		return dialog;
	}

	public void setListener(HintConfirmListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the destroyed fragment does not keep a reference to the host.
		_mListener = null;
	}
}
