/*
 * Shows the solved screen for the question picked by stage and file number from the launching
 * intent: its title, answer and explanation. onCreate marks the question cleared, sends an
 * analytics event the first time it is reached, and sets up the buttons. In tutorial mode the
 * tutorial panel stays visible, back and share are disabled, and Next leads to stage selection.
 * Otherwise the panel is collapsed and Next opens the story of the following question. Next and
 * Back both finish this screen, so it does not stay behind the screen that follows.
 */
package com.galtator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.model.Question;
import com.galtator.ui.CustomButton;
import com.galtator.util.GAConst;
import com.galtator.util.Share;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class ClearActivity extends BaseActivity {

    /**
     * Extra keys shared by createIntent and onCreate; a missing stage or file number falls back to
     * 1 in onCreate.
     */
    private static final String EXTRA_STAGE_NO = "stage_no";
    private static final String EXTRA_FILE_NO = "file_no";
    private static final String EXTRA_TUTORIAL_MODE = "tutorial_mode";

    /**
     * Views injected by AndroidAnnotations from the activity_clear layout once setContentView runs
     * in onCreate; they are null before that.
     */
    @ViewById(R.id.text_view_header) protected TextView _mTextViewHeader;
    @ViewById(R.id.text_view_kaitou) protected TextView _mTextViewKaitou;
    @ViewById(R.id.text_view_kaisetsu) protected TextView _mTextViewKaisetsu;
    @ViewById(R.id.btn_share) protected CustomButton _mBtnShare;
    @ViewById(R.id.btn_next) protected CustomButton _mBtnNext;
    @ViewById(R.id.btn_back) protected CustomButton _mBtnBack;

    // チュートリアル
    @ViewById(R.id.view_tutorial) protected ViewGroup _mViewTutorial;

    /**
     * Question for the stage and file from the intent; set in onCreate and read by every click
     * handler.
     */
    private Question _mQuestion = null;

    /**
     * Copied from the intent in onCreate; decides whether Next goes to stage selection or to the
     * next story.
     */
    private boolean _mTutorialMode = false;
    private Handler _mHandler = new Handler();

    public static Intent createIntent(Context c, int stageNo, int fileNo, boolean tutorial)
    {
        Intent i = new Intent(c, ClearActivity_.class);
        i.putExtra(EXTRA_STAGE_NO, stageNo);
        i.putExtra(EXTRA_FILE_NO, fileNo);
        i.putExtra(EXTRA_TUTORIAL_MODE, tutorial);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear);

        Intent intent = getIntent();
        if (intent == null) {
            // なんか知らんけどぬるぽ
            _mQuestion = Question.getQuestion(this, 1, 1);
        } else {
            int stageNo = intent.getIntExtra(EXTRA_STAGE_NO, 1);
            int fileNo = intent.getIntExtra(EXTRA_FILE_NO, 1);
            _mQuestion = Question.getQuestion(this, stageNo, fileNo);
        }

        // チュートリアルモードか
        _mTutorialMode = intent.getBooleanExtra(EXTRA_TUTORIAL_MODE, false);
        // INVISIBLE alone keeps the panel's space in the layout, so its height is also set to 0 to
        // close the gap.
        if (!_mTutorialMode) {
            _mViewTutorial.setVisibility(View.INVISIBLE);

            // 高さを0にして領域を詰める
            ViewGroup.LayoutParams params = _mViewTutorial.getLayoutParams();
            params.height = 0;
            _mViewTutorial.setLayoutParams(params);

            _mViewTutorial.setVisibility(View.INVISIBLE);
        } else {
            // Opening this screen in tutorial mode is what records the tutorial as done.
            UserData.setAlreadyTutorial();

            _mBtnBack.setEnabled(false);
            _mBtnShare.setEnabled(false);
        }

        // The cleared flag is read before setIsClear below, so the arrival event goes out only the
        // first time a question is cleared; swapping the two calls would suppress it every time.
        if (!Question.getIsClear(_mQuestion.stage.stageNo, _mQuestion.fileNo)) {
            GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "到達", "-");
        }

        Question.setIsClear(this, _mQuestion.stage.stageNo, _mQuestion.fileNo, true);

        _mTextViewHeader.setText(_mQuestion.title);
        _mTextViewKaitou.setText(_mQuestion.answer);
        _mTextViewKaisetsu.setText(_mQuestion.commentary);

        // A null next question means there is no following question, so Next is disabled;
        // onClickNext still checks for null itself.
        if (_mQuestion.nextQuestion(this) == null) {
            _mBtnNext.setEnabled(false);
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
        GoogleAnalyticsManager.sendScreen("正解ページ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Opened here and closed in onPause, so each time the screen is in front counts as one
        // session.
        AdbrixManager.getInstance().startSession(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        AdbrixManager.getInstance().endSession();

    }


    @Click(R.id.btn_share)
    void onClickShare() {
        GoogleAnalyticsManager.sendEvent(GAConst.getCategory(_mQuestion.fileNo), "シェア", "投稿");
        // clear_share_text is a format string whose placeholder takes the question title.
        String shareText = String.format(getString(R.string.clear_share_text), _mQuestion.title);
        Intent intent = Share.getPostTwitterIntent(shareText);
        startActivity(intent);
    }

    @Click(R.id.btn_next)
    void onClickNext() {
        if (_mTutorialMode) {
            // チュートリアルモードなのでステージ選択へ移動します
            Intent intent = SelectStageActivity.createIntent(this);
            startActivity(intent);
            this.finish();
        } else {
            // Passes _mTutorialMode, which is always false in this branch, so the next story
            // starts in normal mode.
            Question nextQuestion = _mQuestion.nextQuestion(this);
            if (nextQuestion != null) {
                Intent intent = StoryActivity.createIntent(this, nextQuestion.stage.stageNo, nextQuestion.fileNo, _mTutorialMode);
                startActivity(intent);
                this.finish();
            }
        }
    }

    @Click(R.id.btn_back)
    void onClickBack() {
        this.finish();
    }
}
