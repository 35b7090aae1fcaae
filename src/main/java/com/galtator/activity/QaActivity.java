/*
 * Asks one yes/no question from a run managed by QaManager and returns the chosen text to the
 * screen that started it for a result. onCreate takes the next question from the shared QaManager
 * instance and shows its message, both answer labels and a current/total counter. Each launch
 * shows one question, so the caller starts this screen again for every round. Yes and No both
 * finish with RESULT_OK and the tapped label under TEXT_ANSWER_EXTRA, while Back asks before
 * cancelling.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.QaManager;
import com.galtator.manager.StatusManager;
import com.galtator.model.QaData;
import com.galtator.ui.CustomButton;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class QaActivity extends BaseActivity {

    @ViewById(R.id.btn_qa_yes) protected CustomButton _mBtnYes;
    @ViewById(R.id.btn_qa_no) protected CustomButton _mBtnNo;
    @ViewById(R.id.text_qa_message) protected TextView _mTextMessage;
    @ViewById(R.id.text_qa_yes) protected TextView _mTextYes;
    @ViewById(R.id.text_qa_no) protected TextView _mTextNo;
    @ViewById(R.id.text_view_qa_count) protected TextView _mTextCount;


    /**
     * Question shown on this screen; its yes and no texts are what the buttons return.
     */
    private QaData _mQaData;

    public static Intent createIntent(Context c) {
        Intent intent = new Intent(c, QaActivity_.class);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa);
        _mQaData = QaManager.getInstance().getNextQuestion(this);
        _mTextMessage.setText(_mQaData.mes);
        _mTextYes.setText(_mQaData.yes);
        _mTextNo.setText(_mQaData.no);
        // The counter reads current/total, e.g. "2/5" when QaManager's current count is 2 and
        // StatusManager's mQaCount is 5.
        _mTextCount.setText(QaManager.getInstance().getCurrentCount()
        + "/" + StatusManager.getInstance().mQaCount);
    }

    /**
     * Key for the chosen answer text in the result Intent; MissActivity reads it through
     * QaActivity_.
     */
    public static final String TEXT_ANSWER_EXTRA = "text_answer";

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back asks for confirmation instead of closing, and returning true consumes the
                // key. Confirming returns RESULT_CANCELED, which MissActivity treats as stopping
                // without a hint. The Adbrix session ends in onPause when the screen goes.
                new AlertDialog.Builder(this)
                        .setTitle("確認")
                        .setMessage("アンケートを中止しますか？")
                        .setPositiveButton("はい", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent answer= new Intent();
                                QaActivity.this.setResult(RESULT_CANCELED, answer);
                                QaActivity.this.finish();
                                return;
                            }
                        })
                        .setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Returning without doing anything lets the AlertDialog dismiss
                                // itself and keeps the question on screen.
                                return;
                            }
                        })
                        .show();
                return true;
            }
            default: {
                // Other keys keep their default handling.
                return super.onKeyDown(keyCode, event);
            }

        }
    }


    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with endSession in onPause, as on the other screens.
        AdbrixManager.getInstance().startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdbrixManager.getInstance().endSession();
    }

    /**
     * Both buttons return RESULT_OK; only the extra's text differs, and it comes from the question
     * data, not from the button view.
     */
    @Click(R.id.btn_qa_yes)
    void onClickYes() {
        Intent answer = new Intent();
        answer.putExtra(TEXT_ANSWER_EXTRA, _mQaData.yes);
        setResult(RESULT_OK, answer);
        this.finish();
    }

    @Click(R.id.btn_qa_no)
    void onClickNo() {
        Intent answer = new Intent();
        answer.putExtra(TEXT_ANSWER_EXTRA, _mQaData.no);
        setResult(RESULT_OK, answer);
        this.finish();
    }

}
