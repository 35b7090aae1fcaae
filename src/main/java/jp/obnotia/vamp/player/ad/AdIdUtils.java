package jp.obnotia.vamp.player.ad;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.EventListener;

/**
 * Utility class for AdId
 * 
 * This class fetches info of AdvertisingId in non-blocking thread and handles
 * the result
 * 
 * 
 */
public final class AdIdUtils
{

	public static interface ProcessFinisher extends EventListener
	{
		public void finishProcess();
	}

	/**
	 * These defaults stay when no ID can be fetched: an empty ID, with tracking treated as
	 * limited.
	 */
	private static volatile String advertisingId = "";
	private static volatile boolean limitAdTracking = true;
	private static volatile boolean initialized = false;
	/**
	 * This handler is bound to the Looper of the thread that first uses this class.
	 * waitForInitialization polls on it.
	 */
	private static Handler handler = new Handler();

	/**
	 * Fetch AdId info, "isLimitAd" and "AdvertisingId" in non-blocking thread
	 * 
	 * @param context
	 */
	public static void fetchAdvertisingId(final Context context)
	{
		// In case of not using play service lib
		try
		{
			// Probing by name avoids touching Play services classes when the library is not on the
			// classpath.
			Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
		}
		catch (ClassNotFoundException e)
		{
			// Each early return marks initialization done so waiters stop at once and keep the
			// defaults.
			initialized = true;
			return;
		}

		// In case of using play service lib && API level < 11
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			initialized = true;
			return;
		}

		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// In case of Google Play services not available
		if (result != ConnectionResult.SUCCESS)
		{
			initialized = true;
			return;
		}

		// In case of Google Play services available && API level >= 11

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public final void run()
			{
				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(context);
					// An empty ID does not overwrite the stored one.
					if (adInfo.getId().length() > 0)
					{
						AdIdUtils.advertisingId = adInfo.getId();
					}
					AdIdUtils.limitAdTracking = adInfo.isLimitAdTrackingEnabled();
				}
				catch (NoClassDefFoundError e)
				{
					AdIdUtils.logError(e);
				}
				catch (IOException e)
				{
					AdIdUtils.logError(e);
				}
				catch (GooglePlayServicesRepairableException e)
				{
					AdIdUtils.logError(e);
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					AdIdUtils.logError(e);
				}
				catch (SecurityException e)
				{
					AdIdUtils.logError(e);
				}
				catch (NullPointerException e)
				{
					AdIdUtils.logError(e);
				}
				finally
				{
					// The flag is set in finally so any caught failure still ends the wait.
					AdIdUtils.initialized = true;
				}

			}// run()
		});
		thread.start();
	}

	/**
	 * Display exception StackTrace on LogCat
	 * 
	 * @param e
	 *            Exception that occurs in task
	 */
	public static void logError(Throwable e)
	{
		Log.d("AdIDUtils", Log.getStackTraceString(e));
	}

	/**
	 * Wait for initialization complete This method is used to synchronize the
	 * thread for fetching the info of AdId If the initialization is complete,
	 * finishProcess() is invoked
	 * 
	 * @param finisher
	 *            Receiver of this class implements the method
	 */
	public static void waitForInitialization(final ProcessFinisher finisher)
	{
		handler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				int count = 0;
				try
				{
					// The poll runs at most 10 times with 10 ms sleeps, about 100 ms, and blocks
					// the handler thread meanwhile.
					while (count < 10)
					{
						try
						{
							if (AdIdUtils.initialized)
							{
								break;
							}
							else
							{
								Thread.sleep(10);
							}
						}
						catch (InterruptedException e)
						{
							AdIdUtils.logError(e);
							break;
						}
						count++;
					}
				}
				finally
				{
					// This is called in every case, including timeout or interrupt, so the caller
					// proceeds even without an ID.
					finisher.finishProcess();
				}
			}
		});
	}

	/**
	 * Flag indicating whether the AdId fetching is completed
	 * 
	 * @return the flag
	 */
	public static boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Fetched AdId
	 * 
	 * @return value of AdId
	 */
	public static String getAdvertisingId()
	{
		return advertisingId;
	}

	/**
	 * Flag indicating whether the limited AD tracking
	 * 
	 * @return the flag
	 */
	public static boolean isLimitAdTrackingEnabled()
	{
		return limitAdTracking;
	}
}
