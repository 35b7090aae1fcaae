/*
 * Shows a question text in a dialog whose close button dismisses it and then calls
 * onQuestionDialogClose. A tutorial flag decides whether the tutorial explanation view stays
 * visible. Both values go through the arguments Bundle, so a recreated fragment still shows them,
 * while the listener must be set again with setListener.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * 問題Dialogを出します
 */
public class QuestionDialogFragment extends BaseDialogFragment {

	/**
	 * 閉じる時のコールバック
	 */
	public interface QuestionDialogListener {
		public void onQuestionDialogClose();
	}

	private static final String ARG_QUESTION = "question";
	/**
	 * A missing value reads as false, which hides the tutorial text.
	 */
	private static final String ARG_TUTORIAL_MODE = "tutorial_mode";

	private QuestionDialogListener _mListener = null;		// 閉じる時に呼び出すクラス

	/**
	 * インスタンス取得
	 */
	public static QuestionDialogFragment createDialog(String question, boolean tutorialMode) {
		QuestionDialogFragment dialog = new QuestionDialogFragment();
		Bundle arg = new Bundle();
		arg.putString(ARG_QUESTION, question);
		arg.putBoolean(ARG_TUTORIAL_MODE, tutorialMode);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_question);
		((TextView) dialog.findViewById(R.id.text_view_question)).setText(getArguments().getString(ARG_QUESTION));
		// チュートリアルのときだけ操作の説明を出す
		if (!getArguments().getBoolean(ARG_TUTORIAL_MODE, false)) {
			// GONE rather than INVISIBLE, so outside the tutorial the hidden text takes no room in
			// the dialog.
			dialog.findViewById(R.id.text_view_tutorial).setVisibility(View.GONE);
		}

		// 推理するボタンTap: the host leaves the story, so the dialog goes first.
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (_mListener != null) {
					_mListener.onQuestionDialogClose();
				}
			}
		});
		return dialog;
	}

	public void setListener(QuestionDialogListener listener) {
		_mListener = listener;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so the host is not referenced after the fragment is destroyed.
		_mListener = null;
	}
}
