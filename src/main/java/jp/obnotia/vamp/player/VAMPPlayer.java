/*
 * Runs one ad video through load and play for an Activity. loadVAST checks preconditions, creates
 * an AdRequestController, and requests the VAST URL once the advertising ID fetch reports done;
 * show then posts a ShowRunnable that starts the controller's player. The controller reports back
 * through the AdEventListener methods, and each one reposts to the player's Handler before calling
 * the app's VAMPPlayerListener. onClose and onFail then reset, which releases the controller and
 * returns the state to IDLE. Callers are expected to call loadVAST, wait for onReceive, call show,
 * and call destroy when done.
 */
package jp.obnotia.vamp.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.ad.AdEventListener;
import jp.obnotia.vamp.player.ad.AdIdUtils;
import jp.obnotia.vamp.player.ad.AdRequestController;
import jp.obnotia.vamp.player.ad.MediaCache;
import jp.obnotia.vamp.player.ad.ParamBuilder;

/**
 * 動画の読み込みと再生を行う.
 * 
 * インスタンスはデータ読み込み前、動画再生前、動画再生後に再利用することができる. 感覚的には一つのインスタンスにつき動画一つを再生する事ができる
 * 
 */
public class VAMPPlayer implements AdEventListener
{

	/**
	 * One-shot callback that lets loadVAST either send the request at once or hand it to AdIdUtils
	 * to run after the ID fetch.
	 */
	interface LoadListener
	{
		public void onLoad();
	}

	/**
	 * The state moves IDLE to LOADING in loadVAST, LOADING to READY in onReceive, and READY to
	 * SHOWING in show. It goes back to IDLE through reset after a close, a failure or destroy.
	 * PERMISSION_ERROR is set only in the constructor, and reset keeps it.
	 */
	enum PLAYER_STATE
	{
		IDLE, LOADING, READY, SHOWING, PERMISSION_ERROR
	}

	/**
	 * Checked for null and isFinishing before every load and show; its decor view also queues the
	 * start of playback.
	 */
	private Activity activity;

	private PLAYER_STATE state;
	private VAMPPlayerListener listener;

	private AdRequestController adLoader;

	/**
	 * Built at field initialisation, so it is bound to the Looper of the thread that constructs
	 * the player; every listener call and every reset from a callback runs on that thread.
	 */
	private Handler handler = new Handler();

	private String logTag = "DEBUG";
	private static final String LOG_TAG_QA = "[QA]";
	private static final String LOG_TYPE_MOVIE = "[MOVIE]";
	private static final String LOG_MESSAGE_PARAM_URL = "url";
	/**
	 * qaParams and qaMode are read only by onDownloadStart.
	 */
	private HashMap<String, String> qaParams = null;
	private boolean qaMode = false;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 *            親Activity
	 */
	public VAMPPlayer(Activity activity)
	{
		this.activity = activity;
		this.state = PLAYER_STATE.IDLE;

		boolean perm;
		// Both permission checks run even if the first one fails, so each missing permission gets
		// its own warning. Because reset keeps PERMISSION_ERROR, every later loadVAST and show
		// fails with SETTING_ERROR.
		perm = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
		if (!perm)
		{
			this.state = PLAYER_STATE.PERMISSION_ERROR;
			VampUtils.logWarning("INTERNET permission not found.");
		}

		perm = activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
		if (!perm)
		{
			this.state = PLAYER_STATE.PERMISSION_ERROR;
			VampUtils.logWarning("ACCESS_NETWORK_STATE permission not found.");
		}

		// Starts the ID fetch early so that it may already be finished by the first loadVAST,
		// letting the request go out without waiting.
		AdIdUtils.fetchAdvertisingId(this.activity);
	}

	/**
	 * 内部データをリセット
	 */
	private void reset()
	{
		// AdLoader
		if (adLoader != null)
		{
			// The controller is released before the reference is dropped; a deferred onLoad sees
			// the null and sends nothing.
			adLoader.release();
			adLoader = null;
		}
		// 状態初期化
		if (this.state != PLAYER_STATE.PERMISSION_ERROR)
		{
			this.state = PLAYER_STATE.IDLE;
		}
	}

	/**
	 * 広告リクエスト前の前提条件を全てクリアしているかチェックする.
	 * 
	 * アクティビティがnullでないか、activityがfinishしていないか、ネットワークが接続されているかをチェックする
	 * 
	 * @return 前提条件を全てクリアしていたらtrue そうでなければfalse
	 */
	private boolean checkPreconditions()
	{
		boolean judge = false;
		if (this.state == PLAYER_STATE.PERMISSION_ERROR)
		{
			// 起動時にPermissionエラーが発生しているので動画広告の再生を判定する前にエラーとする.
			VampUtils.logWarning("Permission missing in manifest.");
			// Every failed check reports through onFail, which posts the listener call and then a
			// reset. For example, calling show from READY with no network gives the listener
			// NEED_CONNECTION, releases the loaded controller and leaves the state IDLE.
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.SETTING_ERROR);
		}
		else if (this.activity == null)
		{
			VampUtils.logWarning("VAMPPlayer must have activity instance.");
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
		}
		else if (this.activity.isFinishing())
		{
			VampUtils.logWarning("Parent activity of VAMPPlayer have finished.");
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
		}
		else if (!MediaCache.isNetworkAvailable(this.activity))
		{
			VampUtils.logWarning("Need network connect");
			this.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.NEED_CONNECTION);
		}
		else
		{
			judge = true;
		}
		return judge;
	}

	/**
	 * 内部保持しているデータをリセットとリソースの解放する.
	 */
	public void destroy()
	{
		// The listener stays set, so callbacks that are already posted still reach it after
		// destroy.
		reset();
	}

	/**
	 * 読み込んだ動画が再生して良いものかどうかを判定する.
	 * 
	 * {@link #loadVAST}の後、{@link #onReceive}状態である時のみ
	 * {@link VAMPPlayer#show}可能な状態である
	 * 
	 * @return 動画再生の準備が準備であればtrue
	 */
	public boolean isReady()
	{
		return state == PLAYER_STATE.READY;
	}

	/**
	 * データロードを行う。
	 * 
	 * @param vastUrl
	 *            VAST URL
	 * @param endCardURL
	 *            EndCard URL
	 * 
	 */
	public void loadVAST(final String vastUrl, final String endCardURL)
	{
		LoadListener loadRequest = new LoadListener()
		{
			@Override
			public void onLoad()
			{
				// destroy or a failure may have released the controller while the ID fetch ran.
				if (adLoader != null)
				{
					adLoader.setEndcardUrl(endCardURL, true);
					adLoader.requestAd(vastUrl);
				}
			}
		};

		// 前処理
		if (!this.checkPreconditions())
		{
			return;
		}
		// Only IDLE moves on to LOADING. In LOADING, READY or SHOWING the call only logs and
		// returns, with no callback. The precondition check runs first, though, so a failing check
		// during LOADING still resets and cancels the running load.
		if (state == PLAYER_STATE.IDLE)
		{
			state = PLAYER_STATE.LOADING;
		}
		else
		{
			VampUtils.logWarning("Loading has already been called.");
			return;
		}

		if (adLoader != null)
		{
			adLoader.release();
			adLoader = null;
		}
		this.adLoader = new AdRequestController(this.activity);
		this.adLoader.setListener(this);

		// When the fetch is not done, AdIdUtils polls its flag up to 10 times, 10 ms apart, on its
		// own Handler. It then sends the request even if the fetch is unfinished, so the ID may
		// still be empty.
		if (AdIdUtils.isInitialized())
		{
			loadRequest.onLoad();
		}
		else
		{

			// 広告IDの取得完了を待ってからロードする
			final LoadListener loadRequestInThread = loadRequest;
			AdIdUtils.waitForInitialization(new AdIdUtils.ProcessFinisher()
			{
				@Override
				public void finishProcess()
				{

					loadRequestInThread.onLoad();
				}
			});
		}
	}

	@Override
	public void onClose(final Map<String, String> params, final boolean isCanceled)
	{
		// The listener runs before reset while the state is still SHOWING or LOADING. A loadVAST
		// called from inside onClose therefore logs "Loading has already been called." and is
		// ignored; a reload has to be posted for later.
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// listener破棄以前にリスナーを呼び出し
				if (listener != null)
				{
					listener.onClose(params, isCanceled);
				}

				reset();
			}
		});
	}

	@Override
	public void onComplete(final Map<String, String> params)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// 内部state変化をおこさない。
				if (listener != null)
				{
					listener.onComplete(params);
				}
			}
		});

	}

	@Override
	public void onDownloadStart(String downloadUrl)
	{

		ParamBuilder params = new ParamBuilder().add(LOG_MESSAGE_PARAM_URL, downloadUrl);

		// Output only appears in QA mode: the download URL, then any qaParams, logged under the
		// tag set by setQATestMode.
		if (qaMode)
		{
			if (params != null)
			{
				if (qaParams != null)
				{
					params.addAll(qaParams);
				}
				Log.d(logTag, LOG_TAG_QA + LOG_TYPE_MOVIE + params.toString());
			}
			else
			{
				Log.d(logTag, LOG_TAG_QA + LOG_TYPE_MOVIE);
			}
		}

	}

	@Override
	public void onFail(final Map<String, String> params, final VAMPPlayerError error)
	{
		// As with onClose, a loadVAST called inside the listener's onFail is ignored, because
		// reset has not run yet.
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// listener破棄以前にリスナーを呼び出し
				if (listener != null)
				{
					listener.onFail(params, error);
				}

				reset();
			}
		});
	}

	@Override
	public void onPlay(final Map<String, String> params)
	{
		handler.post(new Runnable()
		{

			@Override
			public void run()
			{
				// 内部state変化を起こさない。
				if (listener != null)
				{
					listener.onPlay(params);
				}
			}
		});

	}

	@Override
	public void onReceive(final Map<String, String> params)
	{
		// 取得成功
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
				{
					listener.onReceive(params);
				}
				// READY is set only after the listener returns. Inside onReceive, isReady() is
				// still false and show() returns false. A player reset in the meantime stays as it is.
				if (state == PLAYER_STATE.LOADING)
				{
					state = PLAYER_STATE.READY;
				}
			}
		});
	}

	/**
	 * 読み込み・再生の通知を受け取るリスナーを設定
	 * 
	 * @param listener
	 *            通知を受け取るリスナー
	 */
	public void setPlayerListener(VAMPPlayerListener listener)
	{
		// May be null; every callback checks for it and skips the call.
		this.listener = listener;
	}

	/**
	 * QAテスト用のログ出力を設定する.
	 */
	public void setQATestMode(final String tag, final HashMap<String, String> params,
			final boolean isQATestMode)
	{
		this.logTag = tag;
		if (qaParams != null && qaParams != params)
		{
			// The previous map is cleared in place, so the caller's earlier map is emptied.
			// Passing the same map again keeps it.
			qaParams.clear();
		}
		qaParams = params;
		qaMode = isQATestMode;
	}

	/**
	 * 広告を再生する.
	 * 
	 * <p>
	 * 広告再生経過、VAMPPlayerErrorはVAMPPlayerListenerで受け取る
	 * </p>
	 * 
	 * @return 問題なく再生を開始できればtrue。再生ができない場合はfalse
	 */
	public boolean show()
	{
		if (!this.checkPreconditions())
		{
			return false;
		}
		if (state == PLAYER_STATE.READY)
		{
			// The state moves to SHOWING here, before the window is checked, so a second show
			// returns false at once, even if the posted start later fails.
			state = PLAYER_STATE.SHOWING;

			// ウィンドウの生成が完了するまではポストする.
			this.activity.getWindow().getDecorView()
					.post(new ShowRunnable(this));
			return true;
		}
		else if (state == PLAYER_STATE.SHOWING)
		{
			VampUtils.logWarning("It is already displayed.");
		}
		else
		{
			VampUtils.logWarning("not load ready.");
		}
		return false;
	}

	/**
	 * Holds the player through a WeakReference, so the queued runnable does not keep it alive. If
	 * the player has been collected by the time the runnable runs, it does nothing.
	 */
	static class ShowRunnable implements Runnable
	{
		private WeakReference<VAMPPlayer> playerRef;

		public ShowRunnable(VAMPPlayer player)
		{
			this.playerRef = new WeakReference<VAMPPlayer>(player);
		}

		@Override
		public void run()
		{
			VAMPPlayer player = playerRef.get();
			if (player == null)
			{
				return;
			}
			// With no window token the decor view is not attached. The failure goes through
			// onFail, whose reset also releases the loaded controller.
			if (player.activity.getWindow().getDecorView().getWindowToken() == null)
			{
				VampUtils.logWarning("Failed to open the interstitial window.");
				player.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.UNKNOWN);
				return;
			}

			// The state can change between the post and this run; for example, a reset from onFail
			// leaves it IDLE, and then playback is not started.
			if (player.state == PLAYER_STATE.SHOWING)
			{
				if (player.adLoader != null)
				{
					player.adLoader.startPlayer();
				}
			}
			else
			{
				VampUtils.logDebug("Ad is not loaded yet.");
			}
		}
	}
}
