/*
 * One row of the file list. It draws either a problem, with number, title, state and colour taken
 * from a Question, or an ad row that shows only the ad title and PR views. Both paths start with
 * setAdVisible, so the same view can switch between the two kinds and each call resets which
 * children show.
 */
package com.galtator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.model.Question;

/**
 * ファイル選択の1行。問題の行（未解放・解放済み・クリア済み）と広告の行を描き分ける
 */
public class ListItemFile extends LinearLayout {

    private TextView _mTextViewFileNo;
    private TextView _mTextViewFileTitle;
    private TextView _mTextViewState;
    private TextView _mTextViewAdTitle;
    private TextView _mTextViewAdPr;

    public ListItemFile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        _mTextViewFileNo = (TextView) findViewById(R.id.list_text_view_file_no);
        _mTextViewFileTitle = (TextView) findViewById(R.id.list_text_view_file_title);
        _mTextViewState = (TextView) findViewById(R.id.list_text_view_state);
        _mTextViewAdTitle = (TextView) findViewById(R.id.text_view_title);
        _mTextViewAdPr = (TextView) findViewById(R.id.text_view_pr);
    }

    /**
     * 問題の行
     */
    public void draw(Question question) {
        // Called first so a view last drawn as an ad row hides the ad views again.
        setAdVisible(false);
        _mTextViewFileNo.setText(getContext().getString(R.string.list_file_no, question.fileNo));
        _mTextViewFileTitle.setText(question.title);
        // Lock wins over clear: a locked question shows the locked look whatever isClear holds.
        if (!question.isUnlock) {
            setBackgroundResource(R.color.list_file_locked);
            _mTextViewState.setText(R.string.list_file_locked);
        } else if (question.isClear) {
            setBackgroundResource(R.color.list_file_cleared);
            _mTextViewState.setText(R.string.list_file_clear);
        } else {
            setBackgroundResource(R.color.list_file_unlocked);
            // Emptied so state text from an earlier draw of this view is not left behind.
            _mTextViewState.setText("");
        }
    }

    /**
     * 広告の行（中身はnendが広告タイトルとPR表記を入れる）
     */
    public void drawAd(Question question) {
        // The question argument is not read here and no text is set on the ad views; only
        // visibility and background change.
        setAdVisible(true);
        setBackgroundResource(R.color.list_file_ad);
    }

    /**
     * Problem views and ad views are always toggled opposite each other, so after any draw exactly
     * one of the two groups is visible.
     */
    private void setAdVisible(boolean ad) {
        _mTextViewFileNo.setVisibility(ad ? View.GONE : View.VISIBLE);
        _mTextViewFileTitle.setVisibility(ad ? View.GONE : View.VISIBLE);
        _mTextViewState.setVisibility(ad ? View.GONE : View.VISIBLE);
        _mTextViewAdTitle.setVisibility(ad ? View.VISIBLE : View.GONE);
        _mTextViewAdPr.setVisibility(ad ? View.VISIBLE : View.GONE);
    }
}
