/*
 * Mediation adapter that drives the Tapjoy SDK entirely through reflection: each SDK class and
 * method is looked up by name at runtime, and SDK callbacks arrive through proxies built by
 * createProxy, whose handlers turn them into notifyEvent calls. preload and load both signal
 * activity start to Tapjoy, then connect if needed; a successful connection triggers a content
 * request on a placement that getPlacement creates once and caches. Placement and connect
 * callbacks report load success or failure, and when loading began in preload, Tapjoy is also told
 * the activity stopped. show attaches a video listener and shows content only after isReady
 * confirms connection, availability and readiness, and release signals activity stop.
 */
package jp.obnotia.vamp.mediation.adnw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import jp.obnotia.vamp.VAMP;
import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPError;
import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.internal.QaDetail;
import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.mediation.Mediation;

/**
 * Tapjoyの広告を表示するためのMediationクラス。
 */
@SuppressWarnings("unused")
public class TapjoyMediation extends Mediation {

    /**
     * preload() から読み込みを開始したかどうか。true の場合、読み込み結果の通知後に Activity の停止を通知する。
     */
    private static boolean loadRequested = false;

    /**
     * TapjoyMediationクラス用のコンストラクタ.
     *
     */
    public TapjoyMediation() {
        super();
    }

    /**
     * SDKKEY
     */
    private String sdkKey;

    /**
     * PlacementName
     */
    private String placementName;

    /**
     * TJPlacementインスタンス
     */
    private Object placement;

    /**
     * エラーコードをわかりやすい文字列にして返却する。
     *
     * @param errorObject TJErrorクラスのオブジェクト
     * @return エラーコードとエラーメッセージを含む文字列、変換できなかった場合は空文字を返す。
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private static String describeError(Object errorObject) {
        String result = "";
        try {
            Class<?> tjError = Class.forName("com.tapjoy.TJError");
            if (errorObject.getClass().isAssignableFrom(tjError)) {
                Field code = tjError.getField("code");
                Field message = tjError.getField("message");

                // Formats the SDK error as the code in parentheses followed by the message, so
                // code 5 with message "timeout" becomes "(5)timeout".
                result = "(" + code.getInt(errorObject) + ")" + message.get(errorObject);

            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures are printed and swallowed so the caller still gets a string to
            // put in its QaDetail.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * TJConnectListener のOverrideメソッドの実装クラス
     */
    class TJConnectListenerHandler implements InvocationHandler {

        /**
         * Holds the enclosing adapter so the proxy callbacks can reach its context, showing state
         * and notifyEvent.
         */
        TapjoyMediation mediation = TapjoyMediation.this;

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            // The proxy dispatches purely on the method name; any listener method not named in the
            // switch does nothing.
            String methodName = method.getName();
            VampLog.logDebug(String.format("%s called.", methodName));

            // Override メソッドに応じた処理
            switch (methodName) {
                case "onConnectSuccess":
                    // A successful connection goes straight to a content request, which also
                    // creates the placement on first use.
                    requestContent();
                    break;
                case "onConnectFailure":
                    // The error event code depends on whether an ad is currently showing: 16 while
                    // showing, otherwise 262144; onVideoError uses the same choice.
                    int errorType = mediation.isShowing() ? 16 : 262144;
                    mediation.notifyEvent(errorType, new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR));
                    // Only loads started from preload balance their activity-start call with a
                    // stop here; loads started from load leave the flag false.
                    if (loadRequested) {

                        // With an Activity context the stop call is posted to the UI thread; with
                        // any other context it runs directly on the callback's thread.
                        if (mediation.context instanceof Activity) {
                            Activity activity = (Activity) mediation.context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyActivityStop();
                                }
                            });
                        } else {
                            notifyActivityStop();
                        }
                    }
                    break;
            }

            return null;
        }
    }

    /**
     * TJPlacementListenerインターフェースのOverrideメソッドの実装クラス
     */
    class TJPlacementListenerHandler implements InvocationHandler {
        TapjoyMediation mediation = TapjoyMediation.this;

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            VampLog.logDebug(String.format("%s called.", methodName));

            // Override メソッドに応じた処理
            switch (methodName) {
                case "onRequestSuccess":
                    // Request success is not reported; the load result is sent only once
                    // onContentReady fires.
                    break;

                case "onRequestFailure":
                    // The second callback argument is handed to describeError so the SDK error
                    // code and message travel with the failure event.
                    mediation.notifyEvent(262144, new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR,
                        new QaDetail().withMessage(describeError(args[1]))));
                    if (loadRequested) {
                        if (mediation.context instanceof Activity) {
                            Activity activity = (Activity) mediation.context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyActivityStop();
                                }
                            });
                        } else {
                            notifyActivityStop();
                        }
                    }
                    break;

                case "onContentReady":
                    // Content ready is the load-success point, sending the same event code that
                    // load posts when content is already ready.
                    mediation.notifyEvent(131072, new VAMPAd("Tapjoy"));
                    if (loadRequested) {
                        if (mediation.context instanceof Activity) {
                            Activity activity = (Activity) mediation.context;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyActivityStop();
                                }
                            });
                        } else {
                            notifyActivityStop();
                        }
                    }
                    break;

                case "onContentShow":
                    break;

                case "onContentDismiss":
                    // Dismissal is the only placement callback that reports the end of display.
                    mediation.notifyEvent(8, new VAMPAd("Tapjoy"));
                    break;

                case "onPurchaseRequest":
                    break;

                case "onRewardRequest":
                    break;
            }

            return null;
        }
    }

    /**
     * TJPlacementVideoListenerインターフェースのOverrideメソッドの実装クラス
     */
    class TJPlacementVideoListenerHandler implements InvocationHandler {

        private TapjoyMediation mediation = TapjoyMediation.this;

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            VampLog.logDebug(String.format("%s called.", methodName));

            // Override メソッドに応じた処理
            switch (methodName) {
                case "onVideoStart":
                    // The pending flag, kept in the base class, lets only the first onVideoStart
                    // after it is set send the start event; later calls are ignored.
                    if (!mediation.startNotificationPending) {
                        break;
                    }
                    mediation.startNotificationPending = false;
                    mediation.notifyEvent(65536, new VAMPAd("Tapjoy"));
                    break;

                case "onVideoError":
                    int errorType = mediation.isShowing() ? 16 : 262144;
                    mediation.notifyEvent(errorType, new VAMPAd("Tapjoy", 3006, VAMPError.ADNETWORK_ERROR));

                    break;

                case "onVideoComplete":
                    // Like the start flag, the completion flag is cleared before notifying, so
                    // repeated onVideoComplete calls send the event code 4 at most once.
                    if (!mediation.completeNotificationPending) {
                        break;
                    } else {
                        mediation.completeNotificationPending = false;
                        mediation.notifyEvent(4, new VAMPAd("Tapjoy"));
                    }
                    break;
            }

            return null;
        }
    }

    /**
     * TJPlacementオブジェクトを取得する。
     *
     * @return TJPlacementオブジェクト
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    private Object getPlacement() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
        // The placement is created once per adapter and cached, so a placementName set after
        // creation has no effect on it.
        if (this.placement == null) {
            Class<?> placementListenerClass = Class.forName("com.tapjoy.TJPlacementListener");

            // The static Tapjoy.getPlacement is given a proxy so every placement callback lands in
            // TJPlacementListenerHandler.
            this.placement = tapjoy.getMethod("getPlacement", String.class, placementListenerClass).invoke(null, this.placementName, createProxy(placementListenerClass, new TJPlacementListenerHandler()));

            Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");

            // Mediation name and adapter version are stamped on the placement only at creation
            // time.
            tjPlacement.getMethod("setMediationName", String.class).invoke(this.placement, "ad-generation");
            tjPlacement.getMethod("setAdapterVersion", String.class).invoke(this.placement, VAMP.SDKVersion());
        }

        return this.placement;
    }

    /**
     * Tapjoy接続状況を返却する。
     *
     * @return 接続済:true / 接続失敗or未接続:false
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    private static boolean isConnected() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
        // The SDK's boxed Boolean result is unboxed into the return value.
        return (Boolean) tapjoy.getMethod("isConnected").invoke(null);
    }

    /**
     * Tapjoy接続確立
     *
     * @return 接続を開始した場合:true / 接続済の場合:false
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchFieldException      例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    private boolean connect() throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // When not connected, connect starts the SDK's connection and returns at once; content is
        // requested later from onConnectSuccess.
        if (!isConnected()) {
            // 接続
            Class<?> tjConnectFlag = Class.forName("com.tapjoy.TapjoyConnectFlag");
            Field enableLogging = tjConnectFlag.getField("ENABLE_LOGGING");
            // The flag key is read from the SDK's own constant rather than written here, so it
            // follows whatever the SDK defines.
            String enableLoggingValue = (String) enableLogging.get(null);

            Hashtable<String, Object> tapjoyConnectFlagMap = new Hashtable<>();
            // debugMode is passed as the text "true" or "false", not as a Boolean.
            tapjoyConnectFlagMap.put(enableLoggingValue, Boolean.toString(this.debugMode));

            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            Class<?> connectListenerClass = Class.forName("com.tapjoy.TJConnectListener");
            tapjoy.getMethod("connect", Context.class, String.class, Hashtable.class, connectListenerClass).invoke(null, this.context, this.sdkKey, tapjoyConnectFlagMap, createProxy(connectListenerClass, new TJConnectListenerHandler()));
            VampLog.logDebug(String.format("[%s] initialize called.(debugMode:%b, sdkKey:%s)", "Tapjoy", this.debugMode, this.sdkKey));
            return true;

        } else {
            // 接続済
            if (!isContentAvailable()) {
                requestContent();
            }
            return false;
        }
    }

    /**
     * Tapjoy提供の広告有無
     *
     * @return 広告有:true / 広告無:false
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    private boolean isContentAvailable() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean result = false;
        Object placement = getPlacement();
        // Returns false without touching the SDK when no placement could be obtained.
        if (placement != null) {
            Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            result = (Boolean) tjPlacement.getMethod("isContentAvailable").invoke(placement);
        }
        return result;
    }

    /**
     * 広告をリクエストする
     *
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    protected final void requestContent() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object placement = getPlacement();

        // Request outcomes are not returned here; they arrive later through
        // TJPlacementListenerHandler.
        if (placement != null) {
            Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
            tjPlacement.getMethod("requestContent").invoke(this.placement);
        } else {
            VampLog.logWarning("request error. placement is null.");
        }
    }

    /**
     * Activityの表示開始通知依頼
     *
     * @throws ClassNotFoundException    例外
     * @throws IllegalAccessException    例外
     * @throws NoSuchMethodException     例外
     * @throws InvocationTargetException 例外
     */
    private void notifyActivityStart() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
        tapjoy.getMethod("onActivityStart", Activity.class).invoke(null, this.context);
    }

    /**
     * Activityの表示終了通知依頼
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    final void notifyActivityStop() {
        try {
            Class<?> tapjoy = Class.forName("com.tapjoy.Tapjoy");
            tapjoy.getMethod("onActivityStop", Activity.class).invoke(null, this.context);
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            // Errors are routed to the base-class handlers instead of thrown, which lets this
            // method run inside the UI-thread Runnables.
            handleReflectionException(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    public final void setCredentials(String credentials) {
        // The SDK key comes from the inherited adNetworkId, not from the credentials string; the
        // credentials JSON only supplies the placement name.
        this.sdkKey = this.adNetworkId;
        JSONObject params = VampUtils.toJsonObject(credentials);
        // optString yields a default value instead of throwing when the placement key is missing.
        this.placementName = params.optString("placement");
    }

    @Override
    public final boolean isAdNetworkAvailable() {
        boolean result = false;
        try {
            // Every one of the seven SDK classes must load; the first missing one skips the
            // assignment and leaves the result false.
            Class.forName("com.tapjoy.Tapjoy");
            Class.forName("com.tapjoy.TJPlacementVideoListener");
            Class.forName("com.tapjoy.TJConnectListener");
            Class.forName("com.tapjoy.TJPlacement");
            Class.forName("com.tapjoy.TJPlacementListener");
            Class.forName("com.tapjoy.TapjoyConnectFlag");
            Class.forName("com.tapjoy.TJError");

            result = true;

        } catch (ClassNotFoundException e) {
            // いずれかのクラスが未定義
        }
        return result;
    }

    @Override
    public final String getAdNetworkName() {
        return "Tapjoy";
    }

    @Override
    public final boolean isSupportedOsVersion() {
        // Matches the KITKAT requirement declared on most methods of this class.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final boolean isReady() {
        boolean result = false;
        try {
            // Checks run in order, connected, then available, then ready, and the availability
            // check creates the placement if it does not exist yet.
            if (isConnected()) {
                if (isContentAvailable()) {
                    Object placement = getPlacement();
                    if (placement != null) {
                        Class<?> tjPlacementClass = Class.forName("com.tapjoy.TJPlacement");
                        result = (Boolean) tjPlacementClass.getMethod("isContentReady").invoke(placement);
                    }
                }
            }

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            handleReflectionException(e);
        } catch (Exception e) {
            handleException(e);
        }
        return result;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final void preload() {
        try {
            // The flag is static, so it is shared by all instances of this adapter, and the most
            // recent preload or load call decides whether callbacks send activity stop.
            loadRequested = true;
            notifyActivityStart();
            connect();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionException(e);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final boolean load() {

        try {
            // リクエスト済みコンテンツ有無チェック
            loadRequested = false;
            notifyActivityStart();
            if (isReady()) {
                // Posting on a Handler of the current thread's looper makes the success event fire
                // later rather than inside load itself.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        notifyEvent(131072, new VAMPAd("Tapjoy"));
                    }
                });
            } else {
                // コンテンツリクエスト(未接続の場合は先に接続を実施)
                connect();
            }
            // True means the request was started; the actual load result arrives through the
            // callbacks.
            return true;

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionException(e);
        } catch (Exception e) {
            handleException(e);
        }
        // Reached only when one of the catch blocks ran, so any exception during load becomes a
        // load-failure event.
        notifyEvent(262144, new VAMPAd("Tapjoy", 3001, VAMPError.ADNETWORK_ERROR,
            new QaDetail().withMessage("load process error.")));
        return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final void show() {
        try {
            // isReady has already confirmed a non-null cached placement, which the reflective
            // calls below rely on.
            if (isReady()) {
                Class<?> tjPlacement = Class.forName("com.tapjoy.TJPlacement");
                Class<?> videoListenerClass = Class.forName("com.tapjoy.TJPlacementVideoListener");
                // A fresh video-listener proxy is attached on every show, just before showContent,
                // so the start and completion events reach this adapter.
                tjPlacement.getMethod("setVideoListener", videoListenerClass).invoke(this.placement, createProxy(videoListenerClass, new TJPlacementVideoListenerHandler()));
                tjPlacement.getMethod("showContent").invoke(this.placement);
                return;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            handleReflectionException(e);
        } catch (Exception e) {
            handleException(e);
        }
        // Reached when content is not ready or an exception was caught; a successful show returns
        // above.
        this.notifyEvent(16, new VAMPAd("Tapjoy", 3002, VAMPError.ADNETWORK_ERROR,
            new QaDetail().withMessage("start process error.")));
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public final void release() {
        // Release only signals activity stop; the cached placement and connection are left as they
        // are.
        notifyActivityStop();
    }
}
