/*
 * Dialog that shows a hint text passed through createDialog and closes itself from its close
 * button. The text lives in the arguments Bundle, so it is shown again if the system recreates the
 * fragment.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;

/**
 * ヒントDialogを出します
 */
public class HintDialogFragment extends BaseDialogFragment {

	/**
	 * Key shared by createDialog and onCreateDialog; both must use the same one for the hint to
	 * appear.
	 */
	private static final String ARG_HINT = "hint";

	/**
	 * インスタンス取得
	 */
	public static HintDialogFragment createDialog(String hint) {
		HintDialogFragment dialog = new HintDialogFragment();
		Bundle arg = new Bundle();
		arg.putString(ARG_HINT, hint);
		dialog.setArguments(arg);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = createCustomDialog(R.layout.dialog_hint);
		((TextView) dialog.findViewById(R.id.text_view_hint)).setText(getArguments().getString(ARG_HINT));

		// No host listens, so the dialog closes itself.
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return dialog;
	}
}
