/*
 * One stage cell: onFinishInflate finds its two text views, and draw sets the stage number,
 * background colour and state text from a Stage.
 */
package com.galtator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.model.Stage;

/**
 * ステージ選択の1マス（未解放・動画で解放・解放済み・クリア済みで見た目を変える）
 */
public class GridItemStage extends LinearLayout {

    private TextView _mTextViewStageNo;
    private TextView _mTextViewState;

    public GridItemStage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _mTextViewStageNo = (TextView) findViewById(R.id.grid_text_view_stage_no);
        _mTextViewState = (TextView) findViewById(R.id.grid_text_view_state);
    }

    /**
     * Must run after inflation, since the text views are null before onFinishInflate. Lock is
     * tested first, so a locked stage shows the locked or movie look even if isClear is set, and
     * canMovieReward matters only for locked stages. For example, a locked stage with
     * canMovieReward true gets grid_stage_movie.
     */
    public void draw(Stage stage, boolean canMovieReward) {
        _mTextViewStageNo.setText(getContext().getString(R.string.grid_stage_no, stage.stageNo));
        if (!stage.isUnlock) {
            if (canMovieReward) {
                setBackgroundResource(R.color.grid_stage_movie);
                _mTextViewState.setText(R.string.grid_stage_movie);
            } else {
                setBackgroundResource(R.color.grid_stage_locked);
                _mTextViewState.setText(R.string.grid_stage_locked);
            }
        } else if (stage.isClear) {
            setBackgroundResource(R.color.grid_stage_cleared);
            _mTextViewState.setText(R.string.grid_stage_clear);
        } else {
            setBackgroundResource(R.color.grid_stage_unlocked);
            // Set to empty so text from an earlier draw of this view does not remain.
            _mTextViewState.setText("");
        }
    }
}
