package jp.obnotia.vamp;

/**
 * VAMPの読み込み・再生の通知を受け取るリスナー.
 */
public interface VAMPListener {

    /** 広告の取得完了. appID is the placement id (VAMP) or the ad network's id (mediation). */
    void onReceive(String adNetwork, String appID);

    /** 広告の取得失敗, or a failure while showing. */
    void onFail(String adNetwork, VAMPError error);

    /** 動画の再生完了 (reward earned); always before onClose. */
    void onComplete(String adNetwork, String appID);

    /** 広告を閉じた. */
    void onClose(String adNetwork, String appID);

    /** 広告の有効期限切れ. */
    void onExpired(String adNetwork);
}
