/*
 * Answer screen of the questionnaire: it shows the answer text passed in the intent, records how
 * long the player takes to press Next, and returns RESULT_OK. On some visits, decided once in
 * onCreate, it posts a delayed TrapRectangle ad in onResume. onPause cancels a pending post, and
 * the next onResume posts it again until it has run once. Adbrix sessions open and close with
 * resume and pause.
 */
package com.galtator.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.TextView;

import com.galtator.App;
import com.galtator.R;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.StatusManager;
import com.galtator.manager.TrapRectangleManager;
import com.galtator.ui.FullAdView;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the answer chosen in QaActivity and returns RESULT_OK to the questionnaire loop. It
 * leaves QaManager alone, since MissActivity checks isFinishQuestion afterwards.
 */
@EActivity
public class QaAnswerActivity extends BaseActivity implements FullAdView.FullAdViewListener {

    private static final String EXTRA_ANSWER = "answer";

    @ViewById(R.id.text_view_answer) protected TextView _mTextViewAnswer;

    private Handler _mHandler = new Handler();
    private Runnable _mRunnable = null;

    /**
     * True from onCreate until the trap ad has actually been shown, which keeps a cancelled post
     * pending across pauses.
     */
    private boolean _mNeedShowTrapRectangle = false;
    // 画面が出た時刻（ボタンまでの時間を測る）
    private long _mShownTime = 0;

    public static Intent createIntent(Context context, String answer) {
        // Targets the AndroidAnnotations subclass QaAnswerActivity_, which binds the @ViewById and
        // @Click members; the plain class would leave them unbound.
        Intent intent = new Intent(context, QaAnswerActivity_.class);
        intent.putExtra(EXTRA_ANSWER, answer);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa_answer);

        // @ViewById fields are filled once setContentView has run, so this must follow it.
        _mTextViewAnswer.setText(getIntent().getStringExtra(EXTRA_ANSWER));

        // Every mTrapQaCount-th answer screen.
        _mNeedShowTrapRectangle = UserData.countUp("count_trap_qa", StatusManager.getInstance().mTrapQaCount);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdbrixManager.getInstance().startSession(this);
        // Reset on each resume, so the time recorded on Next counts only from the latest return to
        // this screen.
        _mShownTime = SystemClock.elapsedRealtime();

        // TrapRectangle 広告: shown once, after the delay that fits the player's average time.
        if (_mNeedShowTrapRectangle && StatusManager.getInstance().mUseTrap) {
            _mRunnable = new Runnable() {
                @Override
                public void run() {
                    // Cleared before showing so a later resume does not post the ad again, and
                    // _mRunnable is nulled so onPause has nothing left to remove.
                    _mNeedShowTrapRectangle = false;
                    _mRunnable = null;
                    TrapRectangleManager.getInstance().show(QaAnswerActivity.this, QaAnswerActivity.this);
                }
            };
            SharedPreferences sp = App.getInstance().getSharedPreferences();
            // The delay comes from StatusManager given the stored average, which is read as 0 when
            // nothing has been saved yet.
            _mHandler.postDelayed(_mRunnable, StatusManager.getInstance().getTrapQaTime(sp.getLong("average_qa_answer_time", 0)));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pending ad must not appear over another screen; it is posted again on resume.
        if (_mRunnable != null) {
            _mHandler.removeCallbacks(_mRunnable);
            _mRunnable = null;
        }
        AdbrixManager.getInstance().endSession();
    }

    @Click(R.id.btn_next)
    void onClickNext() {
        // ボタンまでの時間の平均を更新
        UserData.addToAverage("qa_answer_time", SystemClock.elapsedRealtime() - _mShownTime);

        // An empty Intent goes with RESULT_OK, so the caller gets a non-null data object.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Nothing finishes here when the ad closes, so the player still leaves through Next.
     */
    @Override
    public void onFullAdClose() {
        // 何もしない
    }
}
