/*
 * Drives one video ad from a server response to playback. requestAd hands a response body to
 * handleResponse, whose parser reports through RequestListener. A redirect goes to loadAdUrl,
 * whose AdRequestTask feeds its reply back into handleResponse through MediaCache. A parsed ad is
 * given an endcard and a media file, then cached by cacheAd on mainHandler, and the outcome
 * reaches resultListener as onReceive, onDownloadStart or onFail. startPlayer then launches
 * VAMPPlayerActivity and relays the player's broadcasts through PlayerEventListener, while adInfo,
 * playFlag and endcardUrl are the state these steps share and release clears them.
 */
package jp.obnotia.vamp.player.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.data.AdInfo;
import jp.obnotia.vamp.player.data.AdResponseParser;
import jp.obnotia.vamp.player.data.Endcard;
import jp.obnotia.vamp.player.data.MediaFile;
import jp.obnotia.vamp.player.vast.MediaDownloadTask;

public final class AdRequestController
{
    // 対応している動画のMIMEタイプ
    static final List<String> SUPPORTED_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp");

    Activity activity;

    private AdBroadcastReceiver broadcastSession;

    /**
     * Generated once per controller and reused by every startPlayer call; the same value goes both
     * to the AdBroadcastReceiver and into the player intent.
     */
    private long broadcastId;

    /**
     * Latest redirect fetch started by loadAdUrl; handleResponse cancels it, with interruption,
     * before handling a new response.
     */
    AdRequestTask currentRequest;
    /**
     * Set by RequestListener.onSuccess and null until a response parses; startPlayer and every
     * player event result read it.
     */
    AdInfo adInfo;
    private PlayFlag playFlag;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * controller, and everything posted to it runs there in order.
     */
    Handler mainHandler;

    /**
     * Endcard page URL handed to the player; because it is written through setEndcardUrl, a
     * non-empty value survives later non-override calls.
     */
    private String endcardUrl = null;
      
    /** アドサーバへ広告リクエスト通信が完了した通知してくれるリスナー. */
    AdEventListener resultListener;

    public AdRequestController(Activity activity) {
        this.mainHandler = new Handler();
        this.activity = activity;
        this.broadcastId = AdBroadcastReceiver.generateId();
    }

    /**
     * Parses one ad response. requestAd calls it with null headers, and MediaCache.onResponse
     * calls it with the HTTP headers of a redirect fetch. Each header value is read as a List
     * whose first element is the value. A malformed or wrongly typed header is logged as a
     * SERVER_ERROR warning, and the remaining headers and the body are still handled.
     */
    void handleResponse(Map headers, String body) {
        // 直前のリクエストが残っていればキャンセルする
        if (this.currentRequest != null) {
            this.currentRequest.cancel(true);
        }
        
        // A fresh PlayFlag each time, so settings from a previous response never carry over
        // to this one.
        this.playFlag = new PlayFlag();
        
        // Headerのチェック
        if (headers != null) {
            // サウンド設定
            if (headers.containsKey("X-AdVideo-Soundenabled")) {
                try {
                    // Sound is on only for the exact string "1"; values such as "true" or "01"
                    // give false.
                    this.playFlag.setSoundOn(((String) ((List) headers.get("X-AdVideo-Soundenabled")).get(0)).equals("1"));
                } catch (Exception ex) {
                    VampLog.logWarningWithCause(VAMPPlayerError.SERVER_ERROR.toString(),
                            ex);
                }
            }
            // スキップオフセット設定
            if (headers.containsKey("X-AdVideo-Skipoffset")) {
                String skipOffset;
                try {
                    skipOffset = (String) ((List) headers.get("X-AdVideo-Skipoffset")).get(0);
                    // A non-integer offset such as "5s" throws NumberFormatException and ends in
                    // the warning below.
                    Integer.valueOf(skipOffset).intValue();
                } catch (Exception ex) {
                    VampLog.logWarningWithCause(VAMPPlayerError.SERVER_ERROR.toString(),
                            ex);
                }
            }
            //エラーURL
            if (headers.containsKey("X-Errorurl")) {
                try {
                    // A value without a known protocol throws MalformedURLException and is logged
                    // the same way.
                    new URL((String) ((List) headers.get("X-Errorurl")).get(0));
                } catch (Exception ex) {
                    VampLog.logWarningWithCause(VAMPPlayerError.SERVER_ERROR.toString(),
                            ex);
                }
            }
            //広告リフレッシュレート
            if (headers.containsKey("X-Refreshtime")) {
                try {
                    Integer.valueOf((String) ((List) headers.get("X-Refreshtime")).get(0)).intValue();
                } catch (Exception ex) {
                    VampLog.logWarningWithCause(VAMPPlayerError.SERVER_ERROR.toString(),
                            ex);
                }
            }
        }
        // Responseのパース
        AdResponseParser parser = new AdResponseParser();
        // A new RequestListener is made for each parse; its callbacks drive the rest of the flow,
        // and onRedirect can lead through loadAdUrl back into this method.
        parser.setListener(new RequestListener(this));
        parser.parse(body);
    }

    /**
     * Starts a background fetch of a redirect URL after resolving it with VampUtils.resolveUrl
     * against the activity. The task reports to a new MediaCache, whose onResponse posts the reply
     * back into handleResponse, so chained redirects loop through here until a response parses as
     * an ad or fails.
     */
    void loadAdUrl(URL url) {
        try {
            final URL resolvedUrl = VampUtils.resolveUrl(this.activity, url);
            this.currentRequest = new AdRequestTask(resolvedUrl, new MediaCache(this));
            TaskExecutor.execute(this.currentRequest, "");
        } catch (MalformedURLException ex) {
            // A bad URL ends the request as a server error.
            VampUtils.logError(ex.getMessage());
            if (resultListener != null) {
                // Reported synchronously rather than through mainHandler, and the result is built
                // from null rather than from adInfo.
                resultListener.onFail(VAMPPlayerResultHelper.newResult(null), VAMPPlayerError.SERVER_ERROR);
            }
        }
    }

    /**
     * Returns true only when the selected endcard has a non-empty image URL already in the disk
     * cache under this ad's identifier, and then records its file path on the ad. With no selected
     * endcard, an empty URL, or a cache that is not open, it returns false and changes nothing.
     */
    static boolean tryCacheEndcard(final AdInfo ad) {
        Endcard endcard = ad.getSelectedEndcard();
        if (endcard == null) {
            return false;
        }

        String urlString = endcard.getImageUrl();
        if (urlString == null || urlString.length() <= 0) {
            return false;
        }

        if (MediaCache.hasCached(urlString, ad.getIdentifier())) {
            ad.setEndcardCachePath(MediaCache.getCachePath(urlString, ad.getIdentifier()));
            return true;
        }

        return false;
    }

    /**
     * Picks the endcard the player will show. The first one marked preferred wins at once, even
     * over an earlier one that scored better. Otherwise the lowest computeScore among endcards
     * with positive width and height wins, ties keeping the earlier entry, and failing that the
     * first endcard is used. Example on a 640x360 dp screen: sizes 1280x720 (score about 1553) and
     * 640x360 (score 0) pick the second.
     */
    void selectEndcard(AdInfo ad) {
        double bestScore = Double.POSITIVE_INFINITY;
        Endcard winningEndcard = null;
        Iterator<Endcard> iterator = ad.getEndcards().iterator();
        
        Endcard candidate;
        do {
            if (!iterator.hasNext()) {
                break;
            }
            
            candidate = iterator.next();
            // 優先指定のエンドカードがあればそれを選ぶ
            if (candidate.isPreferred()) {
                winningEndcard = candidate;
                break;
            }
            
            int width = candidate.getWidth();
            int height = candidate.getHeight();
            // Skipping unsized entries also keeps computeScore away from its zero-height
            // ArithmeticException.
            if (width <= 0 || height <= 0) {
                continue;
            }
            
            double score = MediaCache.computeScore(this.activity, width, height);
            if (score < bestScore) {
                bestScore = score;
                winningEndcard = candidate;
            }
        } while (true);
        
        // Reached when no entry is preferred and none has a positive size.
        if (winningEndcard == null && ad.getEndcards() != null && !ad.getEndcards().isEmpty()) {
            winningEndcard = ad.getEndcards().get(0);
        }
        
        if (winningEndcard != null) {
            String urlString = winningEndcard.getLinkUrl();
            String endcardString = winningEndcard.getEndcardUrl();
            String endcardImgUrl = winningEndcard.getImageUrl();
            
            // An HTML endcard URL takes priority, and passing false keeps any endcardUrl already
            // set. Otherwise an image endcard with a click-through link copies that link onto the
            // ad.
            if ((endcardString != null) && !endcardString.isEmpty()) {
                this.setEndcardUrl(endcardString, false);
            } else if ((endcardImgUrl != null) && !endcardImgUrl.isEmpty()
                    && (urlString != null) && !urlString.isEmpty()) {
                ad.setLinkUrl(urlString);
            }
        }
        // Stored even when null, which replaces any earlier selection; tryCacheEndcard and cacheAd
        // read this value.
        ad.setSelectedEndcard(winningEndcard);
    }

    /**
     * Same cache lookup as tryCacheEndcard, but for the media URL that selectMedia must have set
     * first; on a hit the cache file path is stored on the ad.
     */
    static boolean tryCacheMedia(final AdInfo ad) {
        boolean completed = false;
        String urlString = ad.getMediaUrl();
        if (MediaCache.hasCached(urlString, ad.getIdentifier())) {
            ad.setMediaCachePath(MediaCache.getCachePath(urlString, ad.getIdentifier()));
            completed = true;
        }
        return completed;
    }

    /**
     * Clearing the field after unregistering makes a repeated call, or a call with no session, do
     * nothing.
     */
    final void stopSession() {
        if (broadcastSession != null) {
            broadcastSession.unregister();
            broadcastSession = null;
        }
    }

    /**
     * Chooses the media file that best fits the screen. Only mp4 and 3gpp files with positive
     * width and height compete; the lowest computeScore wins, and ties keep the earlier file. If
     * none qualifies, the first file is used whatever its type. The chosen URL is written to the
     * ad, where tryCacheMedia and cacheAd pick it up.
     */
    void selectMedia(AdInfo ad) {
        List<MediaFile> candidates = ad.getMediaFiles();
        double bestScore = Double.POSITIVE_INFINITY;
        MediaFile winningCandidate = null;
        for (MediaFile candidate : candidates) {
            String mimeType = candidate.getMimeType();
            String urlString = candidate.getUrl().toString();
            // MIMEタイプ,及びURLが有効かチェックする
            if (AdRequestController.SUPPORTED_MIME_TYPES.contains(mimeType)
                    && urlString != null) {
                // 動画の情報からプレーヤーのサイズに対して最も合致するものを検索する
                int width = candidate.getWidth();
                int height = candidate.getHeight();
                if (width <= 0 || height <= 0) {
                    continue;
                }

                double score = MediaCache.computeScore(this.activity, width, height);
                if (score < bestScore) {
                    bestScore = score;
                    winningCandidate = candidate;
                }
            }
        }
        // 合致するものがなければ先頭のメディアを使う
        if (winningCandidate == null
                && ad.getMediaFiles() != null
                && !ad.getMediaFiles().isEmpty()) {
            winningCandidate = ad.getMediaFiles().get(0);
        }
        ad.setMediaUrl(winningCandidate.getUrl().toString());
    }

    /**
     * Called by ResultRunnable on mainHandler after an ad is selected. It opens the shared disk
     * cache and, if the endcard is not yet cached, starts its image download in the background. It
     * then either reports the media as received or starts the media download. The endcard download
     * is not awaited, and its outcome never affects onReceive or onFail.
     */
    void cacheAd(final AdInfo ad) {
        if (!MediaCache.initCache(activity)) {
            // Reported synchronously, and no download starts when the cache cannot be opened.
            if (resultListener != null) {
                resultListener.onFail(
                        VAMPPlayerResultHelper.newResult(ad),
                        VAMPPlayerError.CACHE_SERVICE_ERROR);
            }
            return;
        }

        // endcardのキャッシュ
        if (!AdRequestController.tryCacheEndcard(ad)) {
            Endcard bestEndcard = ad.getSelectedEndcard();
            if (bestEndcard != null) {
                String endcardUrlString = bestEndcard.getImageUrl();
                if ((endcardUrlString != null)
                        && endcardUrlString.length() > 0) {
                    MediaDownloadTask downloader = new MediaDownloadTask(ad.getIdentifier(),
                            new EndcardDownloadListener(this, ad));
                    try {
                        VampUtils.logDebug("download of endcard started...");
                        // The image URL is the task argument; EndcardDownloadListener looks the
                        // entry up again when the download finishes.
                        TaskExecutor.execute(downloader, endcardUrlString);
                    } catch (Exception ex) {
                        VampLog.logErrorWithCause(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                    }
                }
            }
        }

        // 最適な広告動画を使用してキャッシュする
        if (AdRequestController.tryCacheMedia(ad)) {
            // Posted rather than called, so onReceive reaches the listener after cacheAd has
            // returned instead of from inside it.
            mainHandler.post(new Runnable() {
                public final void run() {
                    if (AdRequestController.this.resultListener != null) {
                        AdRequestController.this.resultListener.onReceive(VAMPPlayerResultHelper.newResult(ad));
                    }
                }
            });
        } else {
            MediaDownloadTask downloader = new MediaDownloadTask(ad.getIdentifier(),
                    new MediaDownloadListener(this, ad));
            try {
                final String mediaUrlString = ad.getMediaUrl();
                // Posted before execute, and mainHandler runs posts in order, so onDownloadStart
                // reaches the listener before the onReceive or onFail that MediaDownloadListener
                // later posts.
                mainHandler.post(new Runnable() {
                    public final void run() {
                        if (AdRequestController.this.resultListener != null) {
                            AdRequestController.this.resultListener.onDownloadStart(
                                    mediaUrlString);
                        }
                    }
                });
                VampUtils.logDebug("download of media started...");
                TaskExecutor.execute(downloader, mediaUrlString);
            } catch (Exception ex) {
                VampLog.logErrorWithCause(VAMPPlayerError.UNSPECIFIED.toString(), ex);
                // If starting the download throws, the listener still gets a single failure, after
                // its onDownloadStart.
                mainHandler.post(new Runnable() {
                    public final void run() {
                        if (AdRequestController.this.resultListener != null) {
                            AdRequestController.this.resultListener.onFail(
                                    VAMPPlayerResultHelper.newResult(ad),
                                    VAMPPlayerError.CACHE_SERVICE_ERROR);
                        }
                    }
                });
            }
        }
    }

    /**
     * Playerを開始する
     */
    public final void startPlayer() {
        // 既に再生処理が走っている場合はStopする
        stopSession();
        // 再生するためにリスナーを登録する
        this.broadcastSession = new AdBroadcastReceiver(broadcastId, playerEventListener);
        // Registering before the launch means the receiver is listening before the player activity
        // exists.
        this.broadcastSession.register(activity);        
        Intent intent = new Intent(activity, VAMPPlayerActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // The player gets the ad, the PlayFlag from the last handleResponse and the endcard URL as
        // one AdConfig; adInfo and playFlag are null before any response has been handled and
        // after release.
        intent.putExtra("jp.obnotia.vamp.player.AdConfigurationKey", new AdConfig(this.adInfo,
                this.playFlag, this.endcardUrl));
        intent.putExtra("jp.obnotia.vamp.player.AdBroadcastIdentifier", broadcastId);
        // FLAG_ACTIVITY_NO_USER_ACTION keeps Android from calling onUserLeaveHint on the current
        // activity, since this launch is not a user action.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);        
        activity.startActivity(intent);
    }

    /**
     * 広告の取得を開始する
     * レスポンスを解析して広告のダウンロードを行う。
     * @param respStr レスポンス
     */
    public final void requestAd(final String respStr) {
        // For a response body already in hand; with null headers, no header settings are read.
        this.handleResponse(null, respStr);
   }

    /**
     * With shouldOverride false, the value is taken only when none is set, so the first non-empty
     * URL wins. Example: ("a", false) then ("b", false) keeps "a", while ("b", true) replaces it,
     * even with null.
     */
    public final void setEndcardUrl(final String aEndcardUrl, boolean shouldOverride) {
        //Overrideの場合は必ず上書きする。
        //まだセットされていない場合も上書きする。
        if(shouldOverride || this.endcardUrl == null || this.endcardUrl.length() <= 0){
            this.endcardUrl = aEndcardUrl;
        }
    }

    /**
     * イベントリスナーを セットする
     * @param listener アドサーバへ広告リクエスト通信が完了したときに発火するイベントリスナー
     */
    public final void setListener(AdEventListener listener) {
        resultListener = listener;
    }
    
    /**
     * Stops the player session, frees the ad and drops the listener. Callbacks already posted to
     * mainHandler still run, but they find resultListener null and report nothing.
     */
    public final void release(){
        this.stopSession();
        if(this.adInfo != null){
            this.adInfo.release();
            this.adInfo = null;
        }
        this.playFlag = null;
        this.resultListener = null;
    }

    /** 再生イベントリスナー. */
    private AdBroadcastReceiver.ReceiverCallback playerEventListener = new PlayerEventListener(this);

}
