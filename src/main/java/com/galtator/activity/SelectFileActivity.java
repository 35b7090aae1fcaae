/*
 * Lists the files of one stage and opens the story screen when an unlocked entry is tapped. The
 * stage number is passed in as an intent extra by createIntent. onCreate reads it once to build
 * the adapter. The adapter is reloaded on every onStart, so unlock changes made on other screens
 * appear when the user returns. Session start and end calls are paired across onResume and
 * onPause.
 */
package com.galtator.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galtator.R;
import com.galtator.adapter.FileAdapter;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.manager.SoundManager;
import com.galtator.model.Question;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SelectFileActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Key shared by createIntent and onCreate; the stage number only arrives when both use it.
     */
    private static final String EXTRA_STAGE_NO = "stage_no";

    @ViewById(R.id.list_view)
    protected ListView _mListView;

    private FileAdapter _mFileAdapter;
    private int mStageNo = 0;

    private android.os.Handler _mHandler = new android.os.Handler();

    /**
     * Launch through this method, because onCreate calls getExtras() with no null check and needs
     * the stage extra to be present.
     */
    public static Intent createIntent(Context context, int stageNo) {
        // Targets the subclass with the trailing underscore, which the @EActivity annotation
        // requires to be launched in place of this class.
        Intent intent = new Intent(context, SelectFileActivity_.class);
        intent.putExtra(EXTRA_STAGE_NO, stageNo);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        mStageNo = getIntent().getExtras().getInt(EXTRA_STAGE_NO);
        _mFileAdapter = new FileAdapter(this, mStageNo);
        _mListView.setAdapter(_mFileAdapter);
        _mListView.setOnItemClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.sendScreen("ファイルセレクト");
        // Reloading here rather than in onCreate refreshes unlock state after coming back from a
        // story.
        _mFileAdapter.reload();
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

    @Click(R.id.btn_back)
    void onClickBack() {
        if (UserData.getSound()) SoundManager.playSe(SoundManager.Se.Click);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Question question = _mFileAdapter.getItem(position);
        // A locked entry ignores the tap completely: no sound and no navigation.
        if (question.isUnlock) {
            if (UserData.getSound()) SoundManager.playSe(SoundManager.Se.Click);
            // Story screens opened from the file list always run with tutorial mode off.
            Intent intent = StoryActivity.createIntent(SelectFileActivity.this, question.stage.stageNo, question.fileNo, false);
            startActivity(intent);
        }
    }
}
