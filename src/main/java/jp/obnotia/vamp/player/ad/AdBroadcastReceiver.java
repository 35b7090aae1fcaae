/*
 * Carries ad player events as local broadcasts keyed by a long identifier. sendAction and
 * sendFailure put the identifier in an intent and broadcast it; a receiver built with the same
 * identifier and registered turns matching intents into ReceiverCallback calls. All receivers
 * share one static filter for the six actions, so each registered receiver gets every event and
 * drops those whose identifier differs. register stores the application context that unregister
 * needs, so the two are used as a pair.
 */
package jp.obnotia.vamp.player.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;

import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerError;

public final class AdBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * コールバック
	 * 
	 * イベントが発生すると実装されたメソッドが呼ばれます。
	 * 
	 */
	public interface ReceiverCallback
	{
		void onClose(boolean force);

		void onComplete();

		void onFailed(VAMPPlayerError error);

		void onPlay();
	}

	/**
	 * Extra key that holds the identifier in every intent sent by this class.
	 */
	private static final String BROADCAST_IDENTIFIER = "jp.obnotia.vamp.player.AdBroadcastIdentifier";
	public static final String ACTION_PLAY = "jp.obnotia.vamp.player.action.play";
	public static final String ACTION_COMPLETED = "jp.obnotia.vamp.player.action.completed";
	public static final String ACTION_CLOSE = "jp.obnotia.vamp.player.action.close";
	public static final String ACTION_CANCEL = "jp.obnotia.vamp.player.action.cancel";
	private static final String ACTION_FAILED = "jp.obnotia.vamp.player.action.failed";
	/**
	 * Part of the filter, but onReceive takes no action for it.
	 */
	private static final String ACTION_RESUME = "jp.obnotia.vamp.player.action.resume";

	private static final String LOCAL_INTENT_PARAM_ERROR = "jp.obnotia.vamp.player.err";

	/**
	 * Built by the first constructor call and shared by all instances after that.
	 */
	private static IntentFilter filter;

	private Context context;
	private final long identifier;
	private ReceiverCallback callback;

	/**
	 * コンストラクタ.
	 * 
	 * @param identifier
	 *            受け取るインテントの識別ID
	 * @param callback
	 *            イベント通知先
	 */
	public AdBroadcastReceiver(long identifier, ReceiverCallback callback)
	{
		this.identifier = identifier;
		this.callback = callback;
		if (filter == null)
		{
			filter = new IntentFilter();
			filter.addAction(ACTION_PLAY);
			filter.addAction(ACTION_COMPLETED);
			filter.addAction(ACTION_CLOSE);
			filter.addAction(ACTION_CANCEL);
			filter.addAction(ACTION_FAILED);
			filter.addAction(ACTION_RESUME);
		}
	}

	/**
	 * ユニークなIDを生成する.
	 * 
	 * @return ID
	 */
	public static long generateId()
	{
		// Repeats until the value is positive; a draw of -5 or 0 is thrown away and drawn again.
		// This keeps a generated id from ever matching the -1 that onReceive uses when the extra
		// is missing.
		long id = 0;
		Random rand = new Random();
		do
		{
			id = rand.nextLong();
		} while (id <= 0);
		return id;
	}

	/**
	 * 識別IDに対してアクション(action)を発行する.
	 * 
	 * @param context
	 * @param id
	 * @param action
	 * @return 成功ならtrue, そうでなければfalse.
	 */
	public static boolean sendAction(Context context, long id, String action)
	{
		Intent intent = new Intent(action);
		intent.putExtra(BROADCAST_IDENTIFIER, id);
		// The application context makes every caller reach the same LocalBroadcastManager
		// instance. A true result only means some receiver is registered for the action, whatever
		// its identifier.
		return LocalBroadcastManager.getInstance(context.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * 識別IDに対してエラー発生を通知する.
	 * 
	 * @param context
	 * @param id
	 * @param err
	 * @return 成功ならtrue, そうでなければfalse.
	 */
	public static boolean sendFailure(Context context, long id, VAMPPlayerError err)
	{
		Intent intent = new Intent(ACTION_FAILED);
		intent.putExtra(BROADCAST_IDENTIFIER, id);
		// The error travels as a Serializable extra and is read back with getSerializableExtra in
		// onReceive.
		intent.putExtra(LOCAL_INTENT_PARAM_ERROR, err);
		return LocalBroadcastManager.getInstance(context.getApplicationContext())
				.sendBroadcast(intent);
	}

	/**
	 * BroadcastReceiverのイベント待ち受けを開始する。
	 * 
	 * @param context
	 *            実行するcontext
	 */
	public final void register(Context context)
	{
		// If registration throws, the error is logged and not rethrown; the context stays set, so
		// unregister still tries to remove the receiver.
		this.context = context.getApplicationContext();
		try
		{
			LocalBroadcastManager.getInstance(this.context).registerReceiver(this, filter);
		}
		catch (Exception e)
		{
			VampLog.logErrorWithCause(VAMPPlayerError.UNSPECIFIED.toString(), e);
		}
	}

	/**
	 * BroadcastReceiverのイベント待ち受けを終了する。
	 * 
	 * unregisterを実行すると後続のイベントを受け取らず、対応するイベントが呼ばれなくなります。
	 * 
	 */
	public final void unregister()
	{
		// Does nothing if register was never called. Clearing the context makes a second call a
		// no-op.
		if (this.context != null)
		{
			// 解除時の例外は無視する
			try
			{
				LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
			}
			catch (Exception e)
			{
			}
			this.context = null;
		}
	}

	@Override
	public final void onReceive(Context pContext, Intent pIntent)
	{
		// 有効なインテントかどうかチェック.
		long id = pIntent.getLongExtra(BROADCAST_IDENTIFIER, -1);
		if (this.identifier == id)
		{
			String action = pIntent.getAction();

			if (ACTION_PLAY.equals(action))
			{
				if (callback != null)
				{
					this.callback.onPlay();
				}
			}
			else if (ACTION_COMPLETED.equals(action))
			{
				if (callback != null)
				{
					this.callback.onComplete();
				}
			}
			else if (ACTION_CLOSE.equals(action))
			{
				if (callback != null)
				{
					// CLOSE and CANCEL both end in onClose; only CANCEL passes true.
					this.callback.onClose(false);
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				if (callback != null)
				{
					this.callback.onClose(true);
				}
			}
			else if (ACTION_FAILED.equals(action))
			{
				// Null when the failure intent carries no error extra; the callback then receives
				// null.
				VAMPPlayerError err = (VAMPPlayerError) pIntent
						.getSerializableExtra(LOCAL_INTENT_PARAM_ERROR);
				if (callback != null)
				{
					this.callback.onFailed(err);
				}
			}
			else if (ACTION_RESUME.equals(action))
			{
				// resumeでは何もしない
			}
		}
	}
}
