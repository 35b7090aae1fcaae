/*
 * Runs the title screen: it draws the sound button, loads a LanriVia house ad whose onLoaded
 * callback posts an interstitial display, sets up the Adbrix and interstitial managers, and
 * fetches stage configuration when UserDataManager says it has not been loaded yet. loadStageData
 * shows a blocking progress dialog, sends one JSON request on a fresh Volley queue, copies counts
 * and timing lists into the StatusManager singleton, saves the question array and sets the loaded
 * flag. Any parse or network failure goes to errorLoadStageData, whose OK button calls
 * loadStageData again. The Adbrix session starts in onResume and ends in onPause or just before
 * the exit dialog kills the process.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.sdk.AppLovinSdk;
import com.lanrivia.sdk.LanriVia;
import com.lanrivia.sdk.LanriViaListener;
import com.galtator.R;
import com.galtator.base.BaseActivity;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.GoogleAnalyticsManager;
import com.galtator.manager.SoundManager;
import com.galtator.manager.StatusManager;
import com.galtator.manager.UserDataManager;
import com.galtator.model.Question;
import com.galtator.model.Stage;
import com.galtator.util.UserData;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class TitleActivity extends BaseActivity implements LanriViaListener {
    @ViewById(R.id.btn_sound)
    protected Button _mBtnSound;

    private LanriVia _mLanriVia;
    private Handler _mHandler = new Handler();
    private int _mSecretCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        AppLovinSdk.initializeSdk(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        drawSoundImage();
        // This activity is passed as the listener, so the LanriViaListener methods at the end of
        // the class receive this instance's callbacks, and onLoaded turns a finished load into an
        // interstitial display.
        _mLanriVia = new LanriVia(this,
                getString(R.string.house_ad_reg_id),
                getString(R.string.house_ad_url),
                this);
        _mLanriVia.load();
        AdbrixManager.getInstance().setup(this);
        AdInterstitialManager.getInstance().setup(this);
        // The flag is set only after a fully successful parse in loadStageData, so reopening the
        // title screen after a success skips the fetch, while a failed fetch leaves it false.
        if(!UserDataManager.getInstance().mDidLoadStageData) {
            loadStageData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdbrixManager.getInstance().startSession(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalyticsManager.sendScreen("Top");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The field is assigned only in viewDidLoad, so it is null if onPause runs before the view
        // has loaded.
        if (_mLanriVia != null) {
            _mLanriVia.cancel();
        }
        AdbrixManager.getInstance().endSession();
    }

    void drawSoundImage() {
        // The drawable follows the stored sound setting, so this is called again after every
        // toggle to keep the button in step.
        _mBtnSound.setBackgroundResource(UserData.getSound() ?
                R.drawable.title_btn_sound_on : R.drawable.title_btn_sound_off);
    }

    @Click(R.id.btn_start)
    void OnClickStart() {
        // A player who has not finished the tutorial goes to the story screen; everyone else goes
        // to stage selection.
        if (!UserData.alreadyTutorial()) {
            startActivity(StoryActivity.createIntent(this, 0, 1, true));
        } else {
            startActivity(SelectStageActivity.createIntent(this));
        }
    }

    @Click(R.id.btn_review)
    public void OnClickReview() {
        Uri uri = Uri.parse(getString(R.string.appli_url));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    @Click(R.id.btn_sound)
    public void OnClickSound(Button btn){
        // The setting is flipped first, so getSound below reads the new value: the click sound and
        // BGM play only when sound has just been turned on.
        UserData.toggleSound();
        drawSoundImage();
        if (UserData.getSound()) {
            SoundManager.playSe(SoundManager.Se.Click);
            SoundManager.playBgm();
        }else{
            SoundManager.stopBgm();
        }
    }

    @Click(R.id.btn_recommend)
    public void OnClickRecommend() {
        Uri uri = Uri.parse(getString(R.string.other_appli_url));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // The back key is handled here for its whole effect; returning true below stops
                // the default finish, and the dialog decides; "はい" ends the Adbrix session.
                new AlertDialog.Builder(this)
                        .setTitle("確認")
                        .setMessage(
                                "アプリを終了しますか？")
                        .setPositiveButton("はい",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // 終了する
                                        AdbrixManager.getInstance().endSession();
                                        // Killing the process skips the normal lifecycle, so
                                        // onPause never runs; this is why endSession is called
                                        // just before.
                                        android.os.Process.killProcess(android.os.Process
                                                .myPid());
                                    }
                                })

                        .setNegativeButton("いいえ",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // 終了しない
                                    }
                                }).show();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every ACTION_DOWN anywhere on the activity counts, and the counter resets only
                // when it hits 40. For example, touches 1 to 39 do nothing, the 40th marks every
                // stage and question, numbered from 1 up to their counts, as cleared and unlocked,
                // and the 80th does the same again.
                _mSecretCount += 1;
                if (_mSecretCount == 40) {
                    int cnt = Stage.getStageCount(this);
                    for (int stage = 1; stage <= cnt; stage++) {
                        Stage.setIsClear(stage, true);
                        Stage.setIsUnlock(stage, true);
                        int qcnt = Question.getQuestionCount(this, stage);
                        for (int question = 1; question <= qcnt; question++) {
                            Question.setIsClear(this, stage, question, true);
                            Question.setIsUnlock(stage, question, true);
                        }
                    }
                    _mSecretCount = 0;
                    SoundManager.getInstance();
                    SoundManager.playSe(SoundManager.Se.Clear);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        // The touch is not consumed here; the superclass result is returned whatever the counter
        // did.
        return super.onTouchEvent(event);
    }

    public void loadStageData() {
        // The dialog cannot be cancelled by the user, so the title screen stays blocked until one
        // of the two callbacks dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(TitleActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // A new queue is made on each call, and both callbacks stop it once the single request has
        // finished.
        final RequestQueue queue = Volley.newRequestQueue(this);

        // The current time in milliseconds makes every request URL different, so a cached response
        // for an earlier URL is never matched.
        String url = getString(R.string.stage_data_base_url) + getString(R.string.app_key) + ".json?timestamp=" + System.currentTimeMillis();

        // With a null request body this Volley constructor sends a GET, and the response arrives
        // as a parsed JSONObject.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // isError stays true unless every step up to and including Question.save
                // completes. A missing key or wrong type throws and is caught below, but values
                // assigned before the throw remain in StatusManager.
                boolean isError = true;
                try {
                    StatusManager.getInstance().mTrapCount = response.getInt("trap_count_a");
                    StatusManager.getInstance().mInterstitialCount = response.getInt("interstitial_count_a");
                    StatusManager.getInstance().mTrapQaCount = response.getInt("trap_qa_count_a");
                    StatusManager.getInstance().mQaCount = response.getInt("qa_count_a");
                    // A use_qa_a value of 1 gives true; any other integer gives false.
                    StatusManager.getInstance().mUseQa = response.getInt("use_qa_a")==1;
                    // Both cpe keys are optional and are read only as a pair; if either one is
                    // absent, the earlier values in StatusManager stay as they were.
                    if (response.has("cpe_stage_no_a") && response.has("cpe_file_no_a")) {
                        StatusManager.getInstance().mCpeStageNo = response.getInt("cpe_stage_no_a");
                        StatusManager.getInstance().mCpeFileNo = response.getInt("cpe_file_no_a");
                    }
                    JSONArray timingObjects = response.getJSONArray("timing_a");
                    for (int i = 0; i < timingObjects.length(); i++ ) {
                        JSONObject timingObject = timingObjects.getJSONObject(i);
                        // The JSON gives seconds, which are turned into milliseconds and
                        // truncated: avarage 1.5 becomes 1500, and appear 0.2345 becomes 234. The
                        // key spelling must match the server's JSON exactly.
                        StatusManager.getInstance().appendTrapTiming(
                                new Double(timingObject.getDouble("avarage") * 1000).longValue(),
                                new Double(timingObject.getDouble("appear") * 1000).longValue());
                    }
                    JSONArray timingQaObjects = response.getJSONArray("timing_qa_a");
                    for (int i = 0; i < timingQaObjects.length(); i++ ) {
                        JSONObject timingObject = timingQaObjects.getJSONObject(i);
                        StatusManager.getInstance().appendTrapQaTiming(
                                new Double(timingObject.getDouble("avarage") * 1000).longValue(),
                                new Double(timingObject.getDouble("appear") * 1000).longValue());
                    }
                    StatusManager.getInstance().mUseTrap = response.getInt("use_trap_a") == 1;
                    JSONArray questions = response.getJSONArray("data");
                    Question.save(TitleActivity.this, questions);
                    // Setting this only after the save means a later viewDidLoad retries whenever
                    // anything above failed.
                    UserDataManager.getInstance().mDidLoadStageData = true;
                    isError = false;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The error dialog is shown before the progress dialog is dismissed, so the screen
                // is never left without a dialog between the failure and the retry prompt.
                if (isError) {
                    errorLoadStageData();
                }
                progressDialog.dismiss();
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures lead to the same retry prompt as a parse failure in
                // onResponse.
                errorLoadStageData();
                progressDialog.dismiss();
                queue.stop();
            }
        });
        queue.add(request);
    }

    public void errorLoadStageData() {
        // OK is the only button, and it starts a new loadStageData, so each failure leads to
        // another full fetch with its own queue and progress dialog.
        new AlertDialog.Builder(this)
                .setTitle("通信エラー")
                .setMessage(
                        "電波状況の良いところでお試しください\nボタンを押すと再度通信します")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                loadStageData();
                            }
                        }).show();
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onDisplayed(String s) {

    }

    @Override
    public void onStarted(String s) {

    }

    @Override
    public void onLoaded(JSONObject jsonObject) {
        // The Handler was created when the activity was constructed, so the display runs on the
        // thread that owns the activity rather than the thread that delivered the SDK callback.
        _mHandler.post(new Runnable() {
            @Override
            public void run() {
                _mLanriVia.displayInterstitialAdWithRegistrationID(TitleActivity.this, getFragmentManager());
            }
        });
    }

    @Override
    public void onClosed(String s) {

    }
}
