/*
 * Plays a question's story as a typewriter animation that pauses at each screenful behind a more
 * button. At the end it reveals a button leading to the question dialog and then the reasoning
 * screen. A daemon Timer ticks every ANIMATION_DURATION ms and posts onStory to the main handler.
 * onStory lengthens the visible prefix of _mStoryFull by one character per tick until the text
 * view reaches _mStoryNextStopPosition (pause through stopStory) or the whole text is shown
 * (endStory). onClickMore pushes the stop position down by one visible page and restarts the
 * timer, and a touch on the scroll view jumps to the full text through forceEndStory. _mStopTimer
 * and _mIsEndStory keep ticks that were already posted from acting after a stop, and they let only
 * the first of forceEndStory and endStory start the ending, whose final step is didEndStory.
 */
package com.galtator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtator.App;
import com.galtator.R;
import com.galtator.ad.AdBannerView;
import com.galtator.base.BaseActivity;
import com.galtator.dialog.PauseStoryDialogFragment;
import com.galtator.dialog.QuestionDialogFragment;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.model.Question;
import com.galtator.ui.CustomButton;
import com.galtator.ui.CustomScrollView;

import java.util.Timer;
import java.util.TimerTask;

import net.nend.android.NendAdNative;
import net.nend.android.NendAdNativeClient;
import net.nend.android.NendAdNativeViewBinder;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class StoryActivity extends BaseActivity implements
        CustomScrollView.ScrollViewListener,
        QuestionDialogFragment.QuestionDialogListener,
        PauseStoryDialogFragment.PauseStoryDialogListener {

    private static final String EXTRA_FILE_NO = "file_no";
    private static final String EXTRA_STAGE_NO = "stage_no";
    private static final String EXTRA_TUTORIAL_MODE = "tutorial_mode";

    @ViewById(R.id.view_header)
    protected RelativeLayout _mViewHeader;

    @ViewById(R.id.image_view_header)
    protected ImageView _mImageViewHeader;

    @ViewById(R.id.text_view_tutorial)
    protected TextView _mTextViewTutorial;

    @ViewById(R.id.text_view_header)
    protected TextView _mTextViewHeader;

    @ViewById(R.id.view_tutorial)
    protected ViewGroup _mViewTutorial;

    @ViewById(R.id.scroll_view)
    protected CustomScrollView _mScrollView;

    @ViewById(R.id.text_view_story)
    protected TextView _mTextViewStory;

    @ViewById(R.id.btn_more)
    protected CustomButton _mBtnMore;

    @ViewById(R.id.ad_banner)
    protected AdBannerView _mAdBanner;

    @ViewById(R.id.btn_go_suiri)
    protected CustomButton _mBtnGoSuiri;

    @ViewById(R.id.btn_pause)
    protected CustomButton _mBtnPause;

    @ViewById(R.id.ad_najimase)
    protected LinearLayout _mAdNajimase;

    /**
     * Question being played, loaded from the stage and file extras.
     */
    private Question _mQuestion = null;
    private boolean _mTutorialMode = false;

    /**
     * Number of characters of _mStoryFull currently shown; also the end index passed to substring
     * in onStory.
     */
    private int _mStoryCount = 0;
    /**
     * Full text to animate; in tutorial mode it is the sentence wrapped in tutorial text.
     */
    private String _mStoryFull = "";
    /**
     * Pixel height of the story text at which the animation pauses. It is set in viewDidLoad and
     * grows with each press of the more button.
     */
    private float _mStoryNextStopPosition = 0;

    /**
     * Only the first more press adds back the story_btn_more_top margin that viewDidLoad
     * subtracted.
     */
    private boolean _mFirstMore = true;
    /**
     * Stays false until the animation starts, so touches made earlier do not force the ending.
     */
    private boolean _mIsStartStory = false;
    private boolean _mIsEndStory = false;

    private Timer _mTimer = null;
    /**
     * Milliseconds per revealed character; 50 ms gives about 20 characters a second.
     */
    private final long ANIMATION_DURATION = 50;
    /**
     * Checked on the UI thread, because cancelling the Timer does not remove runnables it has
     * already posted.
     */
    private boolean _mStopTimer = false;

    private android.os.Handler _mHandler = new android.os.Handler();

    public static Intent createIntent(Context context, int stageNo, int fileNo, boolean tutorialMode) {
        Intent intent = new Intent(context, StoryActivity_.class);
        intent.putExtra(EXTRA_STAGE_NO, stageNo);
        intent.putExtra(EXTRA_FILE_NO, fileNo);
        intent.putExtra(EXTRA_TUTORIAL_MODE, tutorialMode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        // intentから引数を取得
        Intent intent = getIntent();
        if (intent == null) {
            _mQuestion = Question.getQuestion(this, 1, 1);
        } else {
            int stageNo = intent.getIntExtra(EXTRA_STAGE_NO, 1);
            int fileNo = intent.getIntExtra(EXTRA_FILE_NO, 1);
            _mQuestion = Question.getQuestion(this, stageNo, fileNo);
        }
        // Tutorial mode is read separately from the stage and file extras and defaults to off.
        _mTutorialMode = intent.getBooleanExtra(EXTRA_TUTORIAL_MODE, false);

        _mTextViewHeader.setText(_mQuestion.title);

        _mScrollView.setOnScrollViewListener(this);
        _mScrollView.setScrollEnable(false);

        _mBtnMore.setVisibility(View.INVISIBLE);
        _mBtnGoSuiri.setVisibility(View.INVISIBLE);

        if (_mTutorialMode == false) {
            _mViewTutorial.setVisibility(View.INVISIBLE);
            _mTextViewTutorial.setVisibility(View.INVISIBLE);
            // The header starts transparent and fades in as the story scrolls, in onScrollChanged.
            _mViewHeader.setAlpha(0);

            _mStoryFull = _mQuestion.sentence;
            // Header images are numbered from 0, so stage 1 uses stage_header_0.
            _mImageViewHeader.setImageDrawable(ResourcesCompat.getDrawable(getResources(), App.getInstance().getResourceId("stage_header_" + (_mQuestion.stage.stageNo - 1)), null));
        } else {
            _mBtnPause.setVisibility(View.INVISIBLE);

            _mStoryFull = getString(R.string.tutorial_first_half) + _mQuestion.sentence + getString(R.string.tutorial_latter_half);
            _mImageViewHeader.setVisibility(View.INVISIBLE);
        }

        // nend
        final NendAdNativeViewBinder binder =
                new NendAdNativeViewBinder.Builder()
                        .titleId(R.id.text_view_title)
                        .prId(R.id.text_view_pr, NendAdNative.AdvertisingExplicitly.PR)
                        .build();
        // The spot id string must be numeric, or Integer.parseInt throws NumberFormatException
        // here.
        NendAdNativeClient client = new NendAdNativeClient(
                this,
                Integer.parseInt(getString(R.string.nend_najimase_spot_id)),
                getString(R.string.nend_najimase_api_key)
        );
        client.loadAd(new NendAdNativeClient.Callback() {
            @Override
            public void onSuccess(NendAdNative ad) {
                // 取得した広告の配信を開始する
                ad.intoView(_mAdNajimase, binder);
            }

            @Override
            public void onFailure(NendAdNativeClient.NendError error) {
                App.Log("広告取得失敗 " + error.getMessage());
            }
        });
        // Kept hidden even when loaded; didEndStory shows it once the story has finished.
        _mAdNajimase.setVisibility(View.INVISIBLE);

    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Reads getTop and getHeight, which are zero until the views have been laid out. For
        // example, a go button top of 1500, a header image of 300 and a dimension of 100 give a
        // first stop at 1100.
        _mStoryNextStopPosition = _mBtnGoSuiri.getTop() - _mImageViewHeader.getHeight() - getResources().getDimensionPixelSize(R.dimen.story_btn_more_top);

        startTextAnimation();
        // Set after the timer starts, so onScrollTouched can skip only a story that is already
        // playing.
        _mIsStartStory = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.sendScreen("文章ページ");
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
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no ticks reach views after the activity is destroyed.
        stopTextAnimation();
    }

    void startTextAnimation() {
        // Cancels any earlier timer so only one timer ever ticks.
        stopTextAnimation();

        _mStopTimer = false;

        // AnimationTask
        StoryTimerTask timerAnimationTask = new StoryTimerTask();
        // Daemon timer, so its thread does not keep the process alive; its tasks run off the UI
        // thread.
        _mTimer = new Timer(true);
        _mTimer.scheduleAtFixedRate(timerAnimationTask, 0, ANIMATION_DURATION);
    }

    void stopTextAnimation() {
        _mStopTimer = true;
        if (_mTimer != null) {
            _mTimer.cancel();
            _mTimer = null;
        }
    }

    class StoryTimerTask extends TimerTask {
        @Override
        public void run() {
            // The TimerTask runs on the timer thread, so the text update is posted to the UI
            // handler.
            _mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_mStopTimer == false) {
                        onStory();
                    }
                }
            });
        }
    }

    /**
     * Pause state: removes the padding added by onClickMore, shows the more button and lets the
     * user scroll.
     */
    void stopStory() {
        _mTextViewStory.setPadding(0, 0, 0, 0);
        _mBtnMore.setVisibility(View.VISIBLE);
        _mScrollView.setScrollEnable(true);
    }

    void endStory() {
        // Guard so the closing scroll and didEndStory are scheduled only once.
        if (_mIsEndStory == false) {
            _mIsEndStory = true;
            _mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls to the content height minus the viewport height minus the bottom
                    // padding, then finishes the ending 500 ms later.
                    _mScrollView.smoothScrollTo(0, _mScrollView.getChildAt(0).getHeight() - _mScrollView.getHeight() - _mTextViewStory.getPaddingBottom());
                    _mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            didEndStory(false);
                        }
                    }, 500);
                }
            });
        }
    }

    void forceEndStory() {
        // While paused at the more button a touch does nothing; the user has to press more.
        if (_mBtnMore.getVisibility() == View.VISIBLE) return;

        stopTextAnimation();
        // Skips forcing the end if endStory has already begun the natural ending.
        if (_mIsEndStory == false) {
            _mIsEndStory = true;
            didEndStory(true);
        }
    }

    /**
     * Shows all of _mStoryFull and moves the count to its length, whether the story was finished
     * normally or skipped.
     */
    void didEndStory(boolean force) {
        _mStopTimer = true;
        _mTextViewStory.setText(_mStoryFull);
        _mStoryCount = _mStoryFull.length();
        _mTextViewStory.setPadding(0, 0, 0, 0);
        _mScrollView.setScrollEnable(true);

        // Only a skipped tutorial story withholds the go button here; onScrollChanged reveals it
        // once the user reaches the bottom.
        if (force == false || _mTutorialMode == false) {
            _mBtnGoSuiri.setVisibility(View.VISIBLE);
        }
        _mAdNajimase.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy) {
        if (_mTutorialMode) {
            if (_mIsEndStory) {
                View contents = scrollView.getChildAt(0);
                // The bottom is reached when the viewport height plus the scroll offset covers the
                // content height.
                if (scrollView.getHeight() + y >= contents.getHeight()) {
                    _mBtnGoSuiri.setVisibility(View.VISIBLE);
                }
            }
            return;
        }

        if (y <= 0) {
            _mViewHeader.setAlpha(0);
        } else {
            // Fades the header in over its own height. With a 200 px header, y = 50 gives alpha
            // 0.25 and y = 300 is clamped to 1.
            float alpha = (float) y / _mViewHeader.getHeight();
            if (alpha >= 1.0f) {
                _mViewHeader.setAlpha(1);
            } else {
                _mViewHeader.setAlpha(alpha);
            }

        }
    }

    @Override
    public void onScrollTouched(CustomScrollView scrollView) {
        if (_mIsStartStory) {
            forceEndStory();
        }
    }

    @Click(R.id.btn_more)
    void onClickMore() {
        if (_mFirstMore) {
            // Restores the margin that viewDidLoad subtracted from the first stop position.
            _mStoryNextStopPosition += getResources().getDimensionPixelSize(R.dimen.story_btn_more_top);
        }
        _mFirstMore = false;

        _mScrollView.setScrollEnable(false);
        _mBtnMore.setVisibility(View.INVISIBLE);
        // One page of new text, for example a button top of 1400 minus a 200 header and a 150
        // banner gives 1050 px.
        float addHeight = _mBtnMore.getTop() - _mViewHeader.getHeight() - _mAdBanner.getHeight();
        if (_mTutorialMode) {
            // In tutorial mode the taller tutorial panel takes the place of the header, so the
            // difference between the two is also subtracted.
            addHeight -= _mViewTutorial.getHeight() - _mViewHeader.getHeight();
        }
        _mStoryNextStopPosition += addHeight;
        // Bottom padding makes the content tall enough to scroll to the new stop position before
        // the new text exists.
        _mTextViewStory.setPadding(0, 0, 0, (int) addHeight - _mAdNajimase.getHeight());
        // Posted so the scroll runs after the padding change has been laid out.
        _mHandler.post(new Runnable() {
            @Override
            public void run() {
                _mScrollView.smoothScrollTo(0, (int) _mStoryNextStopPosition - _mAdNajimase.getHeight());
                startTextAnimation();
            }
        });
    }

    @Click(R.id.btn_go_suiri)
    void onClickGoSuiri() {
        GoogleAnalyticsManager.sendScreen("出題ページ");
        // Passes the tutorial flag on so the question dialog can vary its content.
        QuestionDialogFragment dialog = QuestionDialogFragment.createDialog(_mQuestion.question, _mTutorialMode);
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "question");
    }

    @Click(R.id.btn_pause)
    void onClickPause() {
        PauseStoryDialogFragment dialog = PauseStoryDialogFragment.createDialog();
        dialog.setListener(this);
        // Uses the same "question" fragment tag as the question dialog.
        dialog.show(getFragmentManager(), "question");
    }


    void onStory() {
        // The current text is kept so this tick can be undone if it crosses the stop position.
        String strCurrent = _mTextViewStory.getText().toString();
        String str = _mStoryFull.substring(0, _mStoryCount);
        _mTextViewStory.setText(str);
        // The padding is excluded so only real text height is compared with the stop position.
        if (_mTextViewStory.getHeight() - _mTextViewStory.getPaddingBottom() >= _mStoryNextStopPosition) {
            // Reverts to the previous text shortened by two characters while _mStoryCount stays
            // the same. For example, with a count of 120, 118 characters stay visible and the next
            // onStory after more shows all 120 again.
            _mTextViewStory.setText(strCurrent.substring(0, _mStoryCount - 2));
            stopStory();
            stopTextAnimation();
        } else {
            _mStoryCount++;
            // Once the count reaches the full length, the timer stops and the scroll to the end
            // begins.
            if (_mStoryCount >= _mStoryFull.length()) {
                stopTextAnimation();
                endStory();
            }
        }
    }

    /**
     * QuestionDialogFragment callback
     */
    @Override
    public void onQuestionDialogClose() {
        // Carries the same stage, file and tutorial flag to the reasoning screen, and finishes so
        // Back does not return to the story.
        Intent intent = ReasoningActivity.createIntent(StoryActivity.this, _mQuestion.stage.stageNo, _mQuestion.fileNo, _mTutorialMode);
        startActivity(intent);
        finish();
    }


    /**
     * PauseStoryDialogFragment callback
     */

    @Override
    public void onTop() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing title screen and removes the
        // activities above it, this one included.
        Intent intent = new Intent(this, TitleActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    public void onBack() {
        finish();
    }
}
