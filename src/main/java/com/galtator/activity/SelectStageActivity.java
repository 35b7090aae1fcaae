/*
 * Shows the stage grid with totals of cleared and available questions, and opens the file list for
 * unlocked stages. A locked stage can be unlocked by watching a rewarded video. Tapping a locked
 * stage records it in _mSelectedStage, asks for confirmation and shows the video. The video's
 * listener callbacks are posted to the main-thread handler, and onReward unlocks the recorded
 * stage and its first question before reloading the grid. The adapter's flag for whether a video
 * can be offered is refreshed on ready, on reward and on each onStart.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galtator.App;
import com.galtator.R;
import com.galtator.ad.AdMovieReward;
import com.galtator.adapter.StageAdapter;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.manager.SoundManager;
import com.galtator.model.Question;
import com.galtator.model.Stage;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SelectStageActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    @ViewById(R.id.text_view_question_count)
    protected TextView _mTextViewQuestionCount;

    @ViewById(R.id.text_view_clear_count)
    protected TextView _mTextViewClearCount;

    @ViewById(R.id.grid_view)
    protected GridView _mGridView;

    private StageAdapter _mStageAdapter;
    /**
     * Reward video whose readiness decides whether a locked stage tap offers anything.
     */
    private AdMovieReward _mAdMovie = null;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread and can
     * touch views and the adapter.
     */
    private android.os.Handler _mHandler = new android.os.Handler();

    /**
     * Last tapped stage, locked or not; onReward later reads it to know what to unlock.
     */
    private Stage _mSelectedStage = null;

    public static Intent createIntent(Context context) {
        return new Intent(context, SelectStageActivity_.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_stage);
        _mStageAdapter = new StageAdapter(this);

        // Each callback hops onto _mHandler before touching the adapter, because it may arrive off
        // the UI thread.
        _mAdMovie = new AdMovieReward(this, new AdMovieReward.AdMovieRewardListener() {
            @Override
            public void onReady() {
                _mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _mStageAdapter.setCanMovieReward(true);
                        _mStageAdapter.reload();
                    }
                });
            }

            @Override
            public void onReward() {
                _mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reward that arrives before any stage has been tapped only refreshes
                        // the grid.
                        if (_mSelectedStage != null) {
                            Stage.setIsUnlock(_mSelectedStage.stageNo, true);
                            // File 1 of the stage is unlocked together with the stage, so the file
                            // list opens with a playable entry.
                            Question.setIsUnlock(_mSelectedStage.stageNo, 1, true);
                        }
                        // Readiness is read again rather than left true, so the grid offers a
                        // video only if another one is available.
                        _mStageAdapter.setCanMovieReward(_mAdMovie.isReady());
                        _mStageAdapter.reload();
                    }
                });
            }

            @Override
            public void onFinish() {
                App.Log("FINISH!!");
            }
        });

        _mGridView.setAdapter(_mStageAdapter);
        _mGridView.setOnItemClickListener(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.sendScreen("ステージセレクト");
        // Refreshed on every start, because ad readiness can change while the screen is not
        // visible.
        _mStageAdapter.setCanMovieReward(_mAdMovie.isReady());
        _mStageAdapter.reload();

        // 問題数
        int countAllQuestion = 0;
        int countClearQuestion = 0;
        // Stage and question numbers are both 1-based. For example, stages with 5 and 4 questions,
        // of which 3 are cleared, give a clear count of 3 and a total of 9.
        int countAllStage = Stage.getStageCount(this);
        for (int i = 1; i <= countAllStage; i++) {
            int countQuestion = Question.getQuestionCount(this, i);
            countAllQuestion += countQuestion;
            for (int j = 1; j <= countQuestion; j++) {
                if (Question.getIsClear(i, j)) {
                    countClearQuestion++;
                }
            }
        }
        // Both labels use the same count_question format string, so each shows only a single
        // number.
        _mTextViewClearCount.setText(String.format(getString(R.string.count_question), countClearQuestion));
        _mTextViewQuestionCount.setText(String.format(getString(R.string.count_question), countAllQuestion));

        // The interstitial check runs on each start, including returns from the file list.
        AdInterstitialManager.getInstance().showIfNeed(this);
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

    @Click(R.id.btn_home)
    void onClickHome() {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        _mSelectedStage = _mStageAdapter.getItem(position);

        // A locked stage never navigates. It shows the confirmation only when a video is ready;
        // otherwise the tap is ignored without sound.
        if (_mSelectedStage.isUnlock == false) {
            if (_mAdMovie.isReady()) {
                if (UserData.getSound()) SoundManager.playSe(SoundManager.Se.Click);

                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.confirm))
                        .setMessage(getString(R.string.confirm_movie_stage_select))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The unlock happens later in the onReward callback, not here.
                                _mAdMovie.show();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null)
                        .show();
            }
            return;
        }

        if (UserData.getSound()) SoundManager.playSe(SoundManager.Se.Click);
        // Opens the file list for the tapped stage number.
        Intent intent = SelectFileActivity.createIntent(SelectStageActivity.this, _mSelectedStage.stageNo);
        startActivity(intent);
    }
}
