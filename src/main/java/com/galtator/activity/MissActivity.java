/*
 * Shows the wrong-answer screen for the question picked by stage and file number from the intent,
 * with ways to retry, go back, reveal the answer or get a hint. Once a hint has been seen it is
 * shown freely. Otherwise the confirm type in UserData picks a gate: spend a hint count, open the
 * review page, watch a rewarded video, or answer a run of questions. This activity listens to each
 * confirm dialog and sends every granted path to showHint, which also records that the hint was
 * seen. The question run loops between QaActivity and QaAnswerActivity through onActivityResult
 * until QaManager reports it finished.
 */
package com.galtator.activity;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtator.App;
import com.galtator.R;
import com.galtator.ad.AdMovieReward;
import com.galtator.base.BaseActivity;
import com.galtator.dialog.AnswerConfirmDialogFragment;
import com.galtator.dialog.HintConfirmDialogFragment;
import com.galtator.dialog.HintDialogFragment;
import com.galtator.dialog.MovieConfirmDialogFragment;
import com.galtator.dialog.QaConfirmDialogFragment;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.manager.QaManager;
import com.galtator.model.Question;
import com.galtator.ui.CustomButton;
import com.galtator.util.GAConst;
import com.galtator.util.Share;
import com.galtator.util.UserData;

import java.util.Locale;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MissActivity extends BaseActivity implements HintConfirmDialogFragment.HintConfirmListener,
        MovieConfirmDialogFragment.MovieConfirmListener,
        AnswerConfirmDialogFragment.AnswerConfirmListener,
        QaConfirmDialogFragment.QaConfirmListener {


    /**
     * Extra keys read in onCreate; a missing value falls back to stage 1, file 1.
     */
    private static final String EXTRA_STAGE_NO = "stage_no";
    private static final String EXTRA_FILE_NO = "file_no";

    /**
     * Boolean extras in the RESULT_OK data: the first is set by onClickBack, the second by onShare
     * after sharing the answer.
     */
    public static final String AR_EXTRA_BACK_TO_SELECT_FILE = "back_to_select_file";
    public static final String AR_EXTRA_BACK_TO_CLEAR = "back_to_clear";

    /**
     * Request codes for the question loop: REQUEST_QA for a question screen, REQUEST_QA_ANSWER for
     * the screen shown after each answer.
     */
    public static final int REQUEST_QA = 99;
    public static final int REQUEST_QA_ANSWER = 100;

    @ViewById(R.id.container_ad_rectangle) protected LinearLayout _mContainerAdRectangle;
    @ViewById(R.id.text_view_header) protected TextView _mTextViewHeader;
    @ViewById(R.id.btn_hint) protected CustomButton _mBtnHint;

    private Question _mQuestion = null;

    private Handler _mHandler = new Handler();
    /**
     * Rewarded video, built in onCreate only when the hint is unseen and the confirm type is
     * Movie; onMovie calls show on it directly.
     */
    private AdMovieReward _mAdMovie = null;

    public static Intent createIntent(Context c, int stageNo, int fileNo) {
        Intent intent = new Intent(c, MissActivity_.class);
        intent.putExtra(EXTRA_STAGE_NO, stageNo);
        intent.putExtra(EXTRA_FILE_NO, fileNo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miss);

        Intent intent = getIntent();
        if (intent == null) {
            // なんか知らんけどぬるぽ
            _mQuestion = Question.getQuestion(this, 1, 1);
        } else {
            int stageNo = intent.getIntExtra(EXTRA_STAGE_NO, 1);
            int fileNo = intent.getIntExtra(EXTRA_FILE_NO, 1);
            _mQuestion = Question.getQuestion(this, stageNo, fileNo);
        }

        _mTextViewHeader.setText(_mQuestion.title);

        // 動画広告を見せる場合すでに見ている場合や、選択ならここはいらない
        if (!_mQuestion.isHint &&
                (UserData.getHintConfirmType() == UserData.HintConfirmType.Movie)) {
            // The hint button stays disabled while the video loads, so the movie confirm dialog
            // cannot open until onReady re-enables it.
            _mBtnHint.setEnabled(false);
            _mAdMovie = new AdMovieReward(this, new AdMovieReward.AdMovieRewardListener() {
                @Override
                public void onReady() {
                    // Posting through the Handler, which is created with the activity on the main
                    // thread, runs the view change there whatever thread delivers the callback.
                    _mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            _mBtnHint.setEnabled(true);
                        }
                    });
                }

                @Override
                public void onReward() {
                    _mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the reward leads from the video to the hint; onFinish just
                            // logs.
                            showHint();
                        }
                    });
                }

                @Override
                public void onFinish() {
                    App.Log("FINISH!!");
                }
            });
        }
    }


    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // インタースティシャルの広告を出す可能性だす
        AdInterstitialManager.getInstance().showIfNeed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.sendScreen("不正解ページ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdbrixManager.getInstance().startSession(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AdbrixManager.getInstance().endSession();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK moves the loop on; any other result, such as the cancel from QaActivity's
        // back confirmation, ends it with no hint.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_QA) {
                // QaActivity_ inherits TEXT_ANSWER_EXTRA; the value is the yes or no text the user
                // tapped, which is passed on to QaAnswerActivity.
                String answer = data.getStringExtra(QaActivity_.TEXT_ANSWER_EXTRA);
                Intent i = QaAnswerActivity.createIntent(this, answer);
                startActivityForResult(i, REQUEST_QA_ANSWER);
            } else if (requestCode == REQUEST_QA_ANSWER) {
                // Each unfinished round starts a new QaActivity, which pulls its question from
                // QaManager in onCreate; only a finished run grants the hint.
                if (QaManager.getInstance().isFinishQuestion()) {
                    showHint();
                }
                else {
                    Intent i = QaActivity.createIntent(this);
                    startActivityForResult(i, REQUEST_QA);
                }
            }
        }
    }

    public void showHint() {
        // Saving isHint both on the object and through Question.setIsHint makes later taps on the
        // hint button skip the confirm dialogs.
        if (!_mQuestion.isHint) {
            _mQuestion.isHint = true;
            Question.setIsHint(_mQuestion.stage.stageNo, _mQuestion.fileNo, true);
        }

        // A normal commit after onSaveInstanceState throws, which is why the dialog is added
        // allowing state loss; the cost is that the dialog may be lost if the activity is
        // recreated.
        HintDialogFragment dialog = HintDialogFragment.createDialog(_mQuestion.hint);
        // The video reward arrives while the video still covers this stopped screen.
        getFragmentManager().beginTransaction().add(dialog, "hint").commitAllowingStateLoss();
    }


    @Click(R.id.btn_hint)
    void onClickHint() {
        // すでに見ていれば
        if (_mQuestion.isHint) {
            showHint();
        } else {
            // 見ていなければ
            UserData.HintConfirmType type = UserData.getHintConfirmType();
            int hintCount = UserData.getHintCount();
            DialogFragment dialog;
            // Each gate gets its own dialog and listener; HintConfirmDialogFragment serves both
            // the count and review gates, with the second argument false for the count and true
            // for the review.
            if (type == UserData.HintConfirmType.HintCount) {
                // Locale.US keeps the count in ASCII digits whatever the device locale, e.g. 3
                // stays "3".
                dialog = HintConfirmDialogFragment.createDialog(
                        String.format(Locale.US, getString(R.string.confirm_hint_count), hintCount),
                        false);
                ((HintConfirmDialogFragment)dialog).setListener(this);
            } else if (type == UserData.HintConfirmType.Review) {
                dialog = HintConfirmDialogFragment.createDialog(
                        getString(R.string.confrim_hint_review),
                        true);
                ((HintConfirmDialogFragment)dialog).setListener(this);
            } else if (type == UserData.HintConfirmType.Qa) {
                // 質問型
                dialog = QaConfirmDialogFragment.createDialog();
                ((QaConfirmDialogFragment)dialog).setListener(this);
            } else {
                // Any other type ends up here, using the video built in onCreate.
                dialog = MovieConfirmDialogFragment.createDialog();
                ((MovieConfirmDialogFragment)dialog).setListener(this);
            }
            // show uses an ordinary commit, unlike showHint, because this runs from a click while
            // the screen is active.
            dialog.show(getFragmentManager(), "hint_confirm");
        }
    }

    /**
     * Finishing without setResult gives the caller RESULT_CANCELED with no extras, unlike
     * onClickBack.
     */
    @Click(R.id.btn_retry)
    void onClickRetry() {
        // 再チャレンジ
        this.finish();
    }

    @Click(R.id.btn_look_answer)
    void onClickLookAnswer() {
        // 正解を見る
        AnswerConfirmDialogFragment dialog = AnswerConfirmDialogFragment.createDialog();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "answer_confirm");

    }
    @Click(R.id.btn_back)
    void onClickBack() {
        // もどる
        Intent intent = new Intent();
        // The caller gets RESULT_OK with AR_EXTRA_BACK_TO_SELECT_FILE set to true.
        intent.putExtra(AR_EXTRA_BACK_TO_SELECT_FILE, true);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Hint-count gate accepted: one count is spent through UserData before the hint is shown.
     */
    @Override
    public void onHint() {
        // ヒントを見る
        UserData.decrementHintCount();
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "ヒントポップアップ", "ヒントを見る");
        showHint();

    }

    /**
     * Review gate: the review is marked done, the page from appli_url opens, and the hint is
     * granted right away without checking that a review was posted.
     */
    @Override
    public void onReview() {
        // レビュー
        UserData.setAlreadyReview();
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "レビュー依頼", "レビューする");
        Uri uri = Uri.parse(getString(R.string.appli_url));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
        showHint();
    }

    @Override
    public void onCloseHint() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "ヒントポップアップ", "とじる（ヒント）");
        // 何もしない
    }

    @Override
    public void onCloseReview() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "レビュー依頼", "とじる（レビュー）");
    }

    /**
     * Video gate accepted: the hint waits for onReward from the listener set in onCreate.
     */
    @Override
    public void onMovie() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "動画視聴", "動画視聴（ヒントを見る）");
        _mAdMovie.show();
    }

    @Override
    public void onCloseMovie() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "動画視聴", "とじる（動画）");
    }


    /*** QA confirm ***/
    @Override
    public void onQa() {
        // 確定
        QaManager.getInstance().reset();
        // QaManager was reset just before, so each time this gate is chosen the run starts again
        // from its first count.
        Intent intent = QaActivity.createIntent(this);
        startActivityForResult(intent, REQUEST_QA);
    }

    @Override
    public void onCloseQa() {
        // なにもしない
    }

    /*** Answer confirm ***/
    @Override
    public void onShare() {
        // シェア
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "正解を見るポップアップ", "投稿（正解見る）");
        // miss_share_text takes the title; the share intent starts before this screen finishes and
        // tells the caller, through AR_EXTRA_BACK_TO_CLEAR, that it closed after sharing.
        String shareText = String.format(getString(R.string.miss_share_text), _mQuestion.title);
        startActivity(Share.getPostTwitterIntent(shareText));
        Intent intent = new Intent();
        intent.putExtra(AR_EXTRA_BACK_TO_CLEAR, true);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void onCloseShare() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "正解を見るポップアップ", "キャンセル（正解見る）");
        // 何もしない
    }

}
