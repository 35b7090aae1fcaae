/*
 * Shows the result dialog for a wrong answer and, at most once per created dialog, an ad. When the
 * mUseTrap flag is on, a full-screen ad is scheduled after a delay, and it hides the dialog's
 * content until onFullAdClose makes it visible again; otherwise an interstitial is shown
 * immediately. The flag and the delay travel through the fragment arguments from createDialog to
 * onCreateDialog. onStart then schedules the ad, while onPause and the close button cancel it if
 * it has not yet run. Closing is reported to the listener given by setListener.
 */
package com.galtator.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtator.R;
import com.galtator.base.BaseDialogFragment;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.manager.StatusManager;
import com.galtator.manager.TrapRectangleManager;
import com.galtator.ui.FullAdView;

/**
 * 不正解Dialogを出します
 */
public class MissDialogFragment extends BaseDialogFragment implements FullAdView.FullAdViewListener{

	/**
	 * 閉じる時のコールバック
	 */
	public interface MissDialogListener {
		public void onMissDialogClose();
	}

	/*
	 * 引数用
	 */
    private static final String ARG_NEED_SHOW_TRAP_RECTANGLE = "need_show_trap_rectangle";
    private static final String ARG_TIMING_TRAP_RECTANGLE = "timing_trap_rectangle";

	private MissDialogListener _mListener = null;		// 閉じる時に呼び出すクラス

    private ImageView _mImageView;
    private Button _mBtnClose;
    private LinearLayout _mAdRectangle;

    /**
     * Non-null only between scheduling the delayed ad and its cancellation by the close button or
     * onPause.
     */
    private Handler _mHandler;
    private Runnable _mRunnable;

    /**
     * Set from the arguments on dialog creation and cleared on the first onStart, so a restart
     * does not repeat the ad.
     */
    private boolean _mNeedShowTrapRectangle = false;
    private long _mTimingTrapRectangle = 0;


    /**
     * インスタンス取得
     */
    public static MissDialogFragment createDialog(boolean needShowTrapRectangle, long timingTrapRectangle) {
        MissDialogFragment dialog = new MissDialogFragment();
        // Stored as fragment arguments, which the framework restores when it recreates the
        // fragment.
        Bundle arg = new Bundle();
        arg.putBoolean(ARG_NEED_SHOW_TRAP_RECTANGLE, needShowTrapRectangle);
        arg.putLong(ARG_TIMING_TRAP_RECTANGLE, timingTrapRectangle);
        dialog.setArguments(arg);

        return dialog;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(this.getActivity(), R.style.CustomDialogFragmentStyle);
		// The window feature must be requested before the content view is set, or the call throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);  //タイトル表示OFF
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.dialog_miss);
		dialog.setCanceledOnTouchOutside(false);

        _mNeedShowTrapRectangle = getArguments().getBoolean(ARG_NEED_SHOW_TRAP_RECTANGLE, false);
        _mTimingTrapRectangle = getArguments().getLong(ARG_TIMING_TRAP_RECTANGLE, 0);

		// 閉じるボタンTap
		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes a pending full-screen ad so it cannot show after the user closes; the
				// dialog is not dismissed here, only the listener is told.
				if (_mHandler != null && _mRunnable != null) {
					_mHandler.removeCallbacks(_mRunnable);
					_mHandler = null;
					_mRunnable = null;
				}

				if (_mListener != null) {
					_mListener.onMissDialogClose();
				}
			}
		});

		return dialog;
	}
	@Override
	public void onStart() {
		super.onStart();

		Dialog dialog = this.getDialog();
		if (dialog != null) {
			// GoogleAnalyticsの遷移の記録（不正解）
			GoogleAnalyticsManager.sendScreen("Result-不正解");

            // アニメーションをなくす
            dialog.getWindow().setWindowAnimations(R.style.DialogNoAnimation);

            // TrapRectangle 広告
            if (_mNeedShowTrapRectangle) {
                _mNeedShowTrapRectangle = false;
                // On this path the ad is posted with the given delay in milliseconds; even with 0
                // it runs only after onStart has returned.
                if (StatusManager.getInstance().mUseTrap) {
                    _mImageView = (ImageView) dialog.findViewById(R.id.image_view);
                    _mBtnClose = (Button) dialog.findViewById(R.id.btn_close);
                    _mAdRectangle = (LinearLayout) dialog.findViewById(R.id.ad_rectangle);

                    _mHandler = new Handler();
                    // Hides the image, close button and ad area, then hands the dialog and this
                    // fragment to the manager, which calls onFullAdClose when the ad closes.
                    _mRunnable = new Runnable() {
                        @Override
                        public void run() {
                            _mImageView.setVisibility(View.INVISIBLE);
                            _mBtnClose.setVisibility(View.INVISIBLE);
                            _mAdRectangle.setVisibility(View.INVISIBLE);
                            TrapRectangleManager.getInstance().show(dialog, MissDialogFragment.this);
                        }
                    };
                    _mHandler.postDelayed(_mRunnable, _mTimingTrapRectangle);
                } else {
                    AdInterstitialManager.getInstance().show(getActivity());
                }
            }
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // If the pause comes before the delay ends the ad is never shown, as onStart has already
        // cleared the show flag.
        if (_mHandler != null && _mRunnable != null) {
            _mHandler.removeCallbacks(_mRunnable);
            _mHandler = null;
            _mRunnable = null;
        }
    }

	public void setListener(MissDialogListener listener) {
		_mListener = listener;
	}

    /**
     * 全画面広告が閉じられた時に表示を戻す
     */
    @Override
    public void onFullAdClose() {
        // These fields are set only in the delayed-ad path of onStart, which must have run before
        // this callback.
        _mImageView.setVisibility(View.VISIBLE);
        _mBtnClose.setVisibility(View.VISIBLE);
        _mAdRectangle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so the host is not kept or called after destruction.
        _mListener = null;
    }

}
