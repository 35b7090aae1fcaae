package jp.obnotia.vamp.mediation;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import jp.obnotia.vamp.VAMPAd;
import jp.obnotia.vamp.VAMPListener;
import jp.obnotia.vamp.internal.VampLog;

/**
 * An ad network that VAMP runs in place of its own player: jp.obnotia.vamp.mediation.adnw.<name>Mediation,
 * created by VAMP from the placement's ad settings. It reaches the network's SDK through reflection and
 * reports with notifyEvent, which hands the events to VAMP's listener.
 */
public abstract class Mediation {

    protected Context context;
    protected String adNetworkId;
    protected boolean debugMode;

    /** Raised when shown; the network clears each on its first start / complete so each is sent once. */
    protected boolean startNotificationPending;
    protected boolean completeNotificationPending;

    private boolean showing;
    private VAMPListener listener;

    /**
     * Called by VAMP before load(): what the network needs, then its credentials.
     */
    public final void setup(Context context, String adNetworkId, String credentials, boolean debugMode,
                            VAMPListener listener) {
        // These are set before setCredentials(), so the network can use them there.
        this.context = context;
        this.adNetworkId = adNetworkId;
        this.debugMode = debugMode;
        this.listener = listener;
        // Credentials are null when the settings carry none.
        setCredentials(credentials);
    }

    /**
     * Called by VAMP to show a loaded ad; the network's start and complete events are then pending.
     */
    public final void startShow() {
        // The flags are raised before show(), so events fired during show() find them pending.
        startNotificationPending = true;
        completeNotificationPending = true;
        showing = true;
        show();
    }

    protected boolean isShowing() {
        return showing;
    }

    /**
     * 131072 ready, 262144 load failure, 65536 start, 4 complete, 16 failure while showing, 8 close.
     */
    protected void notifyEvent(int event, VAMPAd ad) {
        VampLog.logDebug(String.format("[%s] event %d %s", getAdNetworkName(), event, ad));
        // Close and failure-while-showing end the showing state even when no listener is set.
        if (event == 8 || event == 16) {
            showing = false;
        }
        // Without a listener, events are only logged.
        if (listener == null) {
            return;
        }
        // Other codes, 65536 start among them, are only logged.
        switch (event) {
            case 131072:
                listener.onReceive(getAdNetworkName(), adNetworkId);
                break;
            case 262144:
            case 16:
                // For these two events ad must be non-null and carry the error.
                listener.onFail(getAdNetworkName(), ad.getError());
                break;
            case 4:
                listener.onComplete(getAdNetworkName(), adNetworkId);
                break;
            case 8:
                listener.onClose(getAdNetworkName(), adNetworkId);
                break;
        }
    }

    protected Object createProxy(Class<?> listenerInterface, InvocationHandler handler) {
        // A proxy lets a network's listener interface be implemented without compiling against
        // that SDK.
        return Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface}, handler);
    }

    protected void handleReflectionException(ReflectiveOperationException e) {
        // Reflection failures are logged, not thrown.
        VampLog.logErrorWithCause(String.format("[%s] SDK call failed.", getAdNetworkName()), e);
    }

    protected void handleException(Exception e) {
        VampLog.logErrorWithCause(String.format("[%s] error.", getAdNetworkName()), e);
    }

    public abstract void setCredentials(String credentials);

    public abstract boolean isAdNetworkAvailable();

    public abstract String getAdNetworkName();

    public abstract boolean isSupportedOsVersion();

    public abstract boolean isReady();

    public abstract boolean isEnabled();

    public abstract void preload();

    public abstract boolean load();

    public abstract void show();

    public abstract void release();
}
