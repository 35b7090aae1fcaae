package com.galtator.base;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

import com.galtator.R;

/**
 * 各DialogFragmentの大元となるクラス
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * Builds the untitled dialog the game's dialogs share, set up as in ClearDialogFragment, with
	 * the given layout.
	 */
	protected Dialog createCustomDialog(int layoutId) {
		Dialog dialog = new Dialog(this.getActivity(), R.style.CustomDialogFragmentStyle);
		// The feature must be requested before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);  //タイトル表示OFF
		// Fullscreen flag keeps the status bar hidden while the dialog is up.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(layoutId);
		// Outside taps do nothing, so the dialog closes only through its own buttons or Back.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
