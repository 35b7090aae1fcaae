/*
 * Question screen: onCreate loads a Question by the stage and file numbers in the intent and shows
 * its title and text. Tapping answer compares the typed text with the stored answer and opens the
 * clear or miss dialog, telling each whether a trap is due and its timing. Closing the clear
 * dialog moves to ClearActivity. Closing the miss dialog opens MissActivity for a result, which
 * either finishes this screen, moves to ClearActivity, or leaves it open for another try.
 */
package com.galtator.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseActivity;
import com.galtator.dialog.ClearDialogFragment;
import com.galtator.dialog.MissDialogFragment;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.StatusManager;
import com.galtator.model.Question;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the question and takes the typed answer; a right one leads to the clear screen, a wrong
 * one to the miss screen.
 */
@EActivity
public class ReasoningActivity extends BaseActivity implements
        ClearDialogFragment.ClearDialogListener,
        MissDialogFragment.MissDialogListener {

    private static final String EXTRA_STAGE_NO = "stage_no";
    private static final String EXTRA_FILE_NO = "file_no";
    private static final String EXTRA_TUTORIAL_MODE = "tutorial_mode";

    /**
     * Request code for MissActivity; onActivityResult acts only on results that carry it.
     */
    private static final int REQUEST_MISS = 1;

    @ViewById(R.id.text_view_header) protected TextView _mTextViewHeader;
    @ViewById(R.id.text_view_question) protected TextView _mTextViewQuestion;
    @ViewById(R.id.edit_text_answer) protected EditText _mEditAnswer;

    private Question _mQuestion = null;
    /**
     * Stage and file numbers fall back to 1 when the intent lacks them, and are passed on
     * unchanged to ClearActivity and MissActivity.
     */
    private int _mStageNo = 1;
    private int _mFileNo = 1;
    private boolean _mTutorialMode = false;

    // 画面が出た時刻（回答までの時間を測る）
    private long _mShownTime = 0;

    public static Intent createIntent(Context context, int stageNo, int fileNo, boolean tutorialMode) {
        Intent intent = new Intent(context, ReasoningActivity_.class);
        intent.putExtra(EXTRA_STAGE_NO, stageNo);
        intent.putExtra(EXTRA_FILE_NO, fileNo);
        intent.putExtra(EXTRA_TUTORIAL_MODE, tutorialMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reasoning);

        Intent intent = getIntent();
        _mStageNo = intent.getIntExtra(EXTRA_STAGE_NO, 1);
        _mFileNo = intent.getIntExtra(EXTRA_FILE_NO, 1);
        _mTutorialMode = intent.getBooleanExtra(EXTRA_TUTORIAL_MODE, false);
        // The result is used right away without a null check, so getQuestion must return an object
        // for this stage and file.
        _mQuestion = Question.getQuestion(this, _mStageNo, _mFileNo);

        _mTextViewHeader.setText(_mQuestion.title);
        _mTextViewQuestion.setText(_mQuestion.question);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdbrixManager.getInstance().startSession(this);
        // Restarted on each resume, so time spent on the miss screen or elsewhere before coming
        // back does not count toward the answer time.
        _mShownTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdbrixManager.getInstance().endSession();
    }

    @Click(R.id.btn_answer)
    void onClickAnswer() {
        // All three values are updated on every tap, right or wrong, so each attempt adds to the
        // running average and advances the trap counter.
        long average = UserData.addToAverage("answer_time", SystemClock.elapsedRealtime() - _mShownTime);
        long timing = StatusManager.getInstance().getTrapTime(average);
        boolean needTrap = UserData.countUp("count_trap", StatusManager.getInstance().mTrapCount);

        // キーボードを閉じる
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closed before a dialog appears, so the keyboard does not stay over it.
        imm.hideSoftInputFromWindow(_mEditAnswer.getWindowToken(), 0);

        // Both sides are trimmed and then compared exactly, so case and inner spaces count: for a
        // stored answer abc, typed abc with a trailing space matches, while ABC does not.
        if (_mEditAnswer.getText().toString().trim().equals(_mQuestion.answer.trim())) {
            ClearDialogFragment dialog = ClearDialogFragment.createDialog(needTrap, timing);
            dialog.setListener(this);
            dialog.show(getFragmentManager(), "clear");
        } else {
            MissDialogFragment dialog = MissDialogFragment.createDialog(needTrap, timing);
            dialog.setListener(this);
            // The tag miss is the one onMissDialogClose looks up to dismiss this dialog.
            dialog.show(getFragmentManager(), "miss");
        }
    }

    @Override
    public void onClearDialogClose() {
        startActivity(ClearActivity.createIntent(this, _mStageNo, _mFileNo, _mTutorialMode));
        // Finishing replaces this screen with the clear screen, so Back from there does not return
        // to the question.
        finish();
    }

    @Override
    public void onMissDialogClose() {
        // The miss dialog does not close itself, and the player may come back here to retry.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("miss");
        if (dialog != null) {
            dialog.dismiss();
        }
        // Started for a result so the choice made on the miss screen comes back to
        // onActivityResult.
        startActivityForResult(MissActivity.createIntent(this, _mStageNo, _mFileNo), REQUEST_MISS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled return (retry or Back) keeps this screen for another answer.
        if (requestCode == REQUEST_MISS && resultCode == RESULT_OK && data != null) {
            if (data.getBooleanExtra(MissActivity.AR_EXTRA_BACK_TO_SELECT_FILE, false)) {
                // Ends the question so the screen that started this one shows again.
                finish();
            } else if (data.getBooleanExtra(MissActivity.AR_EXTRA_BACK_TO_CLEAR, false)) {
                // MissActivity carries no tutorial flag, so this screen's own is passed on.
                startActivity(ClearActivity.createIntent(this, _mStageNo, _mFileNo, _mTutorialMode));
                finish();
            }
        }
    }
}
