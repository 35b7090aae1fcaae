/*
 * Keeps one disk cache shared by every controller, opened by initCache. It maps a source URL plus
 * an ad identifier to a cache key and to the file path the player reads. computeScore ranks
 * candidate media and endcard sizes against the screen for AdRequestController. An instance also
 * listens to an AdRequestTask: a fetched response is posted back into the controller's
 * handleResponse on mainHandler, and an error is reported as a server failure.
 */
package jp.obnotia.vamp.player.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

public class MediaCache implements AdRequestTask.Listener{
	
	final AdRequestController controller;

    MediaCache(AdRequestController controller){
        this.controller = controller;
    }

    /**
     * Lower is a better fit. The screen is turned to landscape and converted to dp. Aspect
     * mismatch costs 30 times |ln(candidate aspect / screen aspect)|. Area mismatch costs 70 times
     * |ln r| times r squared, where r is candidate area over screen area, so oversized files are
     * penalized far more than small ones. Example: 1080x1920 px at density 3 gives a 640x360 dp
     * screen, and candidates 640x360, 320x180 and 1280x720 score 0, about 6.1 and about 1553.
     */
    public static double computeScore(Context context, int width, int height) {
        Point screenSize = VampUtils.getDisplaySize(context);
        int actualWidth = 0;
        int actualHeight = 0;
        // The longer side becomes the width, so a portrait device scores candidates the same as
        // the same device in landscape.
        if (screenSize.x > screenSize.y) {
            actualWidth = screenSize.x;
            actualHeight = screenSize.y;
        } else {
            actualWidth = screenSize.y;
            actualHeight = screenSize.x;
        }
        
        // 画面サイズをdpに変換する
        float density = context.getResources().getDisplayMetrics().density;
        Point screenSizeDp = new Point((int) Math.ceil(actualWidth / density),
                (int) Math.ceil(actualHeight / density));
        
        // 一定の計算で得点を算出する（値が小さいほど画面に合っている）
        double aspectDisparity = 0.0;
        double areaDisparity = 0.0;
        // Both callers filter out non-positive candidate sizes before calling.
        if (screenSizeDp.y == 0 || height == 0) {
            throw new ArithmeticException();
        }
        
        double sizeDisparity =
                (double) (width * height) / (screenSizeDp.x * screenSizeDp.y);
        aspectDisparity = Math.abs(Math.log((double) width / height
                / ((double) screenSizeDp.x / screenSizeDp.y))) * 30.0;
        areaDisparity = Math.abs(Math.log(sizeDisparity)) * Math.pow(sizeDisparity, 2.0) * 70.0;
        return areaDisparity + aspectDisparity;
    }

    /**
     * Static, so every controller and download in the process shares one cache. It is null until
     * initCache succeeds, and until then lookups and writes return false or null.
     */
    private static DiskCache diskCache;

    /**
     * Opens the cache once, in a "vampplayer" folder under the external cache directory when
     * storage is mounted and that directory exists, otherwise under internal cache storage, sized
     * by VampUtils.getCacheSize. Later calls return true without reopening it. Any call may also
     * run cleanUp, at most once per hour, tracked by a timestamp in private SharedPreferences.
     */
    public static boolean initCache(Context context) {
        boolean success = false;
        if (context != null) {
            if (diskCache == null) {
                File cacheDir = null;
                String diskCachePath;
                String storageState = Environment.getExternalStorageState();
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    cacheDir = context.getExternalCacheDir();
                }
                if (cacheDir == null) {
                    cacheDir = context.getCacheDir();
                }
                diskCachePath = cacheDir.getPath();
                File diskCacheDir = new File(diskCachePath + File.separator + "vampplayer");
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdir();
                }
                long diskCacheSize = VampUtils.getCacheSize(diskCacheDir);
                try {
                    diskCache = DiskCache.open(diskCacheDir, 1, 1, diskCacheSize);
                    success = true;
                } catch (IOException ex) {
                    VampLog.logErrorWithCause(VAMPPlayerError.CACHE_SERVICE_ERROR.toString(), ex);
                    success = false;
                }
            } else {
                success = true;
            }

            if (diskCache != null && context != null) {
                // 時々キャッシュを削除する
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        "VAMPPlayerSharedPreferences", Context.MODE_PRIVATE);
                long currentTime = System.currentTimeMillis();
                // One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
                long duration = 1000l * 60l * 60l;
                if (sharedPreferences != null) {
                    long lastCleanupTime = sharedPreferences.getLong("cleanup", -1);
                    if (lastCleanupTime == -1 || lastCleanupTime <= (currentTime - duration)) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The timestamp is committed before cleanUp runs, so a failing cleanup is
                        // not retried for another hour.
                        editor.putLong("cleanup", currentTime);
                        editor.commit();
                        try {
                            diskCache.cleanUp();
                        } catch (IOException ex) {
                            // 削除に失敗しても処理を続ける
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Looks up the combined key from buildCacheKey, so the same URL cached for two ad identifiers
     * is two separate entries; any exception counts as a miss.
     */
    public static boolean hasCached(String key, String identifierString) {
        boolean retVal = false;
        if (diskCache != null) {
            try {
                if (diskCache.get(buildCacheKey(key, identifierString)) != null) {
                    retVal = true;
                }
            } catch (Exception ex) {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Writes the bitmap as JPEG at quality 82 into value slot 0 of the entry, and a null editor
     * leaves the result false. The stream is flushed and closed before the cache is flushed and
     * the edit committed. On any exception the stream is closed and the edit aborted instead of
     * committed.
     */
    public static boolean putBitmap(String key, String identifierString, Bitmap bitmap) {
        boolean retVal = false;
        if (diskCache != null && bitmap != null) {
            DiskCache.Editor editor = null;
            OutputStream outputStream = null;
            try {
                editor = diskCache.edit(buildCacheKey(key, identifierString));
                if (editor != null) {
                    outputStream = new BufferedOutputStream(editor.newOutputStream(0));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 82, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    diskCache.flush();
                    editor.commit();
                    retVal = true;
                }
            } catch (Exception ex) {
                VampLog.logWarningWithCause("Unable to put to DiskLruCache",
                        ex);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex1) {
                        // 閉じられなくても中断は行う
                    }
                }
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException ex1) {
                        // 中断に失敗しても何もしない
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Same write sequence as putBitmap, but it copies the stream's bytes unchanged through
     * VampUtils.copy.
     */
    public static boolean putStream(String key, String identifierString, InputStream stream) {
        boolean retVal = false;
        if (diskCache != null) {
            DiskCache.Editor editor = null;
            OutputStream outputStream = null;
            try {
                editor = diskCache.edit(buildCacheKey(key, identifierString));
                if (editor != null) {
                    outputStream = new BufferedOutputStream(editor.newOutputStream(0));
                    VampUtils.copy(stream, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    diskCache.flush();
                    editor.commit();
                    retVal = true;
                }
            } catch (Exception ex) {
                VampLog.logWarningWithCause("Unable to put to DiskLruCache",
                        ex);
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ex1) {
                        // 閉じられなくても中断は行う
                    }
                }
                if (editor != null) {
                    try {
                        editor.abort();
                    } catch (IOException ex1) {
                        // 中断に失敗しても何もしない
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Rebuilds the entry's file path from the key alone, without asking the cache. The part before
     * the first "-" becomes a subfolder, and the part up to the last "_" becomes the file name.
     * Then comes ".0" for value slot 0, followed by the text after "_" as the extension. Example:
     * key "ad1-H_mp4" gives <cache dir>/ad1/H.0.mp4. It returns null while the cache is not open.
     */
    public static String getCachePath(String key, String identifierString) {
        String cachePath = null;
        if (diskCache != null) {
            // キャッシュのキーからファイルのパスを組み立てる
            String mediaKey = buildCacheKey(key, identifierString);

            String extension = "";
            String extraDirectory = "";
            String extraName = "";
            if (mediaKey != null && mediaKey.length() > 0) {
                int separatorIndex = mediaKey.indexOf("-");
                if (separatorIndex != -1) {
                    extraDirectory = mediaKey.substring(0, separatorIndex) + File.separator;
                    separatorIndex += 1;
                } else {
                    separatorIndex = 0;
                }
                int extensionSeparatorIndex = mediaKey.lastIndexOf("_");
                int extraNameStartIndex = separatorIndex;
                int extraNameEndIndex = mediaKey.length();
                if (extensionSeparatorIndex != -1) {
                    extension = "." + mediaKey.substring(extensionSeparatorIndex + 1, mediaKey.length());
                    extraNameEndIndex = extensionSeparatorIndex;
                } else {
                    extraNameEndIndex = mediaKey.length();
                }
                extraName = mediaKey.substring(extraNameStartIndex, extraNameEndIndex);
            }
            cachePath = diskCache.getDirectory() + File.separator + extraDirectory + extraName
                    + ".0" + extension;
        }
        return cachePath;
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean networkAvailable = false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            networkAvailable = true;
        }
        return networkAvailable;
    }

    private static String buildCacheKey(String path, String adIdString) {
        String extension = "";
        String extraName = "";
        if (adIdString != null && adIdString.length() > 0) {
            extraName = adIdString + "-";
        }
        if (path != null && path.length() > 0) {
            int extensionSeparatorIndex = path.lastIndexOf(".");
            if (extensionSeparatorIndex != -1
                    && (path.length() - extensionSeparatorIndex) <= 5) {
                extension = "_" + path.substring(extensionSeparatorIndex + 1);
            }
        }
        return extraName + HashUtil.hash(path) + extension;
    }

    //
    // AdRequestTask.Listener
    //
    @Override
    public final void onError(Exception exception) {
        // Not posted to mainHandler, so onFail runs on the thread that calls onError, with the
        // controller's current adInfo.
        if (controller.resultListener != null) {
            controller.resultListener.onFail(
                    VAMPPlayerResultHelper.newResult(controller.adInfo),
                    VAMPPlayerError.SERVER_ERROR);
        }
    }

    @Override
    public final void onResponse(final Map headers, final String body) {
        // Posted so the response is parsed on the controller's handler thread, the same thread
        // where cacheAd and the other posted steps run.
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                controller.handleResponse(headers, body);
            }
        });
    }
    
}
