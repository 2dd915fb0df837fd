/*
 * Sets up, starts, stops and clears packet interception through the Knox network filter service,
 * and decides whether a device should use it or fall back to generic Android. StartIntercept may
 * first run the user permission prompt, then restarts a running profile, then calls setConfig,
 * registerListeners and start in that order. StopIntercept and the prepare prompt each block the
 * calling thread on a lock condition until a broadcast receiver stores a result and signals. The
 * service handle is fetched lazily and cached in mNetworkFilterService. The companion object
 * probes Knox API level, prepare() exceptions, a device-owner property and the user id.
 */
package com.cisco.secureclient.zta.knox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat
import com.cisco.common.logging.AppLog
import com.cisco.secureclient.zta.IZtnaInterceptorNotifyCB
import com.cisco.secureclient.zta.InvisibleStartActivity
import com.cisco.secureclient.zta.ZtnaFiles
import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.zt.networktrust.filter.serviceprovider.NetworkFilterService
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.util.ServiceConfigurationError
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Configures interception through the Samsung Knox Network Filter Service.
 */
class ZtnaKnoxConfigurator constructor(private val mContext: Context, val mNotifyCb: IZtnaInterceptorNotifyCB?) {
	/**
	 * Registered only for the duration of a StopIntercept call and unregistered in its finally
	 * block.
	 */
	private val mInnerReceiver = KnoxNetworkFilterStatusReceiver()
	/**
	 * Stays null until initNetworkFilterService finds the service available; once set it is reused
	 * and never cleared.
	 */
	private var mNetworkFilterService: NetworkFilterService? = null
	/**
	 * Shared by the status receiver and StopIntercept; mStopSucceeded is only read and written
	 * while holding it.
	 */
	private val mStopLock = ReentrantLock()
	private val mStopCondition = mStopLock.newCondition()

	/**
	 * State of stop intercept, null until the stop's status has arrived
	 */
	private var mStopSucceeded: Boolean? = null

	/**
	 * Whether the current instance is running in an unmanaged user space or not.
	 */
	var mIsUnmanaged = false

	/**
	 * Acts only on the NOTIFY_STATUS action, compared ignoring case, whose STATUS extra equals the
	 * stop result code; every other broadcast is ignored.
	 */
	inner class KnoxNetworkFilterStatusReceiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			if ("com.samsung.android.knox.intent.action.NOTIFY_STATUS".equals(intent.action, true)) {
				if (intent.getIntExtra("com.samsung.android.knox.intent.extra.STATUS", -1) == KnoxNwfCode.RESULT_API_STOP.code) {
					mStopLock.withLock {
						var succeeded = false
						val errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.ERROR_CODE", -1)
						// Only ERROR_CODE 0 counts as success; a missing extra defaults to -1 and
						// is logged as a failure.
						if (errorCode == 0) {
							succeeded = true
							AppLog.info(this@KnoxNetworkFilterStatusReceiver, "Stop succeeded")
						} else {
							succeeded = false
							AppLog.error(
								this@KnoxNetworkFilterStatusReceiver,
								"Stop intercept failed: ${KnoxNwfCode.fromCode(errorCode)}"
							)
						}

						// Stored before signalling and inside the lock, so the waiting loop in
						// StopIntercept sees a non-null value when it wakes.
						mStopSucceeded = succeeded

						// Unlock awaiting StopIntercept
						mStopCondition.signal()
					}
				}
			}
		}
	}

	/**
	 * Returns true once the service handle exists and getProfileStatus for the default profile
	 * does not throw SecurityException; the returned status is ignored. Other exceptions
	 * propagate, which isDeviceSupported relies on.
	 */
	fun IsEnabled(): Boolean {
		try {
			if (!initNetworkFilterService()) return false
			mNetworkFilterService?.getProfileStatus(DEFAULT_PROFILE_NAME)
			return true
		} catch (e: SecurityException) {
			AppLog.error(this, "getProfileStatus exception", e)
		}

		return false
	}

	@Throws(InterruptedException::class)
	fun StartIntercept(profileName: String, listenerConfig: String?, flowConfig: String): Boolean {
		var flowConfig = flowConfig
		// An empty profile name maps to DEFAULT_PROFILE_NAME; StopIntercept and RemoveConfig use
		// the same mapping.
		val name = if (profileName.isEmpty()) DEFAULT_PROFILE_NAME else profileName
		AppLog.info(this, "StartIntercept profileName=$name")
		AppLog.info(this, listenerConfig)
		// When the service is not yet available, this can block the calling thread until the user
		// answers the prepare prompt.
		if (!isAvailable(mContext)) {
			prepareNetworkFilterService()
		}
		try {
			// If the override file exists, its whole content replaces the flowConfig argument.
			val configFile = ZtnaFiles(mContext).GetKnoxFlowConfig()
			if (configFile.exists()) {
				// Allow overriding from knox_flow_config.json
				flowConfig = String(Files.readAllBytes(configFile.toPath()))
				AppLog.info(this, "Using flow config from knox_flow_config.json: $flowConfig")
			} else {
				AppLog.info(this, flowConfig)
			}
			if (!initNetworkFilterService()) return false
			val status = mNetworkFilterService?.getProfileStatus(name)
			// A running profile is stopped first so the new config applies. The stop result is
			// ignored, but the call blocks until the stop status broadcast arrives.
			if (null != status) {
				when (status) {
					// Profile already started
					KnoxNwfCode.STATUS_PROFILE_RUNNING.code -> {
						// Stop current intercept to apply new config
						StopIntercept(name, "restarting")
					}

					else -> { /* Do nothing */
					}
				}
			}

			// Config & start
			val setConfigResult = mNetworkFilterService?.setConfig(name, flowConfig)
			// A null result means no service handle. Any nonzero code aborts with false, and later
			// steps are skipped without undoing earlier ones.
			if (null == setConfigResult || setConfigResult != 0) {
				AppLog.error(
					this,
					"setConfig failed: ${KnoxNwfCode.fromCode(setConfigResult)}"
				)
				return false
			}

			AppLog.info(this, "setConfig success")
			val registerListenersResult = mNetworkFilterService?.registerListeners(name, listenerConfig)

			if (null == registerListenersResult || registerListenersResult != 0) {
				AppLog.error(
					this,
					"registerListeners failed: ${KnoxNwfCode.fromCode(registerListenersResult)}"
				)
				return false
			}

			AppLog.info(this, "registerListeners success")
			val startProfileResult = mNetworkFilterService?.start(name)

			// Reaching this check means setConfig and registerListeners both returned 0.
			if (null == startProfileResult || startProfileResult != 0) {
				AppLog.error(
					this,
					"start failed: ${KnoxNwfCode.fromCode(startProfileResult)}"
				)
				return false
			}

			AppLog.info(this, "start success")
			// The started callback fires only after all three service calls return 0.
			mNotifyCb?.OnInterceptStarted()
			return true
		} catch (exception: Exception) {
			AppLog.error(this, "StartIntercept exception", exception)
		}

		return false
	}

	/**
	 * Returns true only when stop() returns 0 and the later status broadcast reports error code 0.
	 * Returns false for a null name, a missing service, a nonzero stop code or an exception.
	 */
	fun StopIntercept(profileName: String?, reason: String?): Boolean {
		if (profileName == null) {
			AppLog.error(this, "StopIntercept: profileName is null")
			return false
		}

		try {
			val filter = IntentFilter("com.samsung.android.knox.intent.action.NOTIFY_STATUS")
			// Registered before stop() is called so a status broadcast sent right after stop is
			// not missed. It is exported because the broadcast comes from outside the app.
			ContextCompat.registerReceiver(mContext, mInnerReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
			if (!initNetworkFilterService()) return false
			val name = if (profileName.isEmpty()) DEFAULT_PROFILE_NAME else profileName
			// Cleared before stop() so a result left by an earlier stop cannot satisfy the wait
			// below.
			mStopSucceeded = null
			val stopProfileResult = mNetworkFilterService?.stop(name, reason)
			if (null == stopProfileResult || stopProfileResult != 0) {
				AppLog.error(this, "stop failed: ${KnoxNwfCode.fromCode(stopProfileResult)}")
				return false
			}

			AppLog.info(this, "stop intercept succeeded")
			// Wait for stopped status, which may have arrived already
			return runBlocking {
				withContext(Dispatchers.Default) {
					return@withContext mStopLock.withLock {
						// The loop covers both a status stored before waiting began and spurious
						// wakeups.
						while (mStopSucceeded == null) mStopCondition.await()
						// Fires after any stop status, whether it reported success or failure.
						mNotifyCb?.OnInterceptStopped()
						return@withLock mStopSucceeded == true
					}
				}
			}
		} catch (exception: Exception) {
			// The finally block unregisters the receiver on every path, including the early
			// returns above.
			AppLog.error(this, "StopIntercept exception", exception)
		} finally {
			// Unregister the status receiver
			mContext.unregisterReceiver(mInnerReceiver)
		}

		return false
	}

	/**
	 * Clears a profile by passing a null config to setConfig.
	 */
	fun RemoveConfig(profileName: String?): Boolean {
		if (profileName == null) {
			AppLog.error(this, "profileName is null")
			return false
		}
		val name = if (profileName.isEmpty()) DEFAULT_PROFILE_NAME else profileName
		AppLog.info(this, "profileName=$name")
		try {
			if (!initNetworkFilterService()) return false
			val clearResult = mNetworkFilterService?.setConfig(name, null)
			if (null != clearResult) {
				// A missing profile also counts as success, so clearing the same profile twice
				// returns true both times.
				if (clearResult == 0 || clearResult == KnoxNwfCode.ERROR_PROFILE_NOT_FOUND.code) {
					AppLog.info(this, "removeConfig success")
					return true
				}
			}

			// Reached when the result is null or is any other code.
			AppLog.error(this, "setConfig failed: ${KnoxNwfCode.fromCode(clearResult)}")
		} catch (exception: Exception) {
			AppLog.error(this, "RemoveConfig exception", exception)
		}

		return false
	}

	/**
	 * Lock guarding the wait for the user's response to the prepare prompt
	 */
	private val mWaitLock = ReentrantLock()

	/**
	 * The awaiting condition while receiving unmanaged user prompt
	 */
	private val mWaitCondition = mWaitLock.newCondition()

	/**
	 * The state where the instance is holding when waiting for user prompt, null until it responds
	 */
	private var mWaitResult: Boolean? = false

	/**
	 * Action string shared by the filter below and the extra handed to InvisibleStartActivity, so
	 * both sides agree on which broadcast carries the prompt result.
	 */
	private val ACTION_KNOX_PREPARE_RESULT = "prepare_knox_result"

	/**
	 * Registers the result receiver, asks prepare() whether a prompt is needed, and if so launches
	 * it and waits. The receiver is unregistered in every case.
	 */
	@Throws(InterruptedException::class)
	private fun prepareNetworkFilterService() {
		val prepareFilter = IntentFilter(ACTION_KNOX_PREPARE_RESULT)
		ContextCompat.registerReceiver(mContext, mInnerPermissionReceiver, prepareFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
		try {
			val prepareIntent = NetworkFilterService.prepare(mContext, null)
			// A null intent means no prompt is needed; mIsUnmanaged is then left unchanged.
			if (prepareIntent != null) {
				AppLog.info(this, "Sending prepare permission prompt to user...")
				// Launch an invisible activity to receive result
				val activityIntent = Intent(mContext, InvisibleStartActivity::class.java).apply {
					// NEW_TASK is set because mContext may be a non-activity context.
					flags = Intent.FLAG_ACTIVITY_NEW_TASK
					putExtra("intent", prepareIntent)
					putExtra("result_receiver_action", ACTION_KNOX_PREPARE_RESULT)
				}
				// Set to null before the activity starts so the loop below waits even if the
				// result arrives quickly.
				mWaitResult = null
				mContext.startActivity(activityIntent)

				AppLog.info(this, "Waiting for user to respond to permission prompt...")
				// Wait for the receiver to handle result, which may have arrived already
				mWaitLock.withLock {
					// Blocks the calling thread with no timeout until mInnerPermissionReceiver
					// stores a result.
					while (mWaitResult == null) mWaitCondition.await()
				}

				if (mWaitResult == true) {
					// Ready to start the intercept
					mIsUnmanaged = true
				} else {
					AppLog.error(this, "prepare failed")
				}
			}
		} catch (e: SecurityException) {
			AppLog.error(this, "SecurityException while calling prepare: ${e.localizedMessage}")
		} catch (e: ServiceConfigurationError) {
			AppLog.error(this, "ServiceConfigurationError while calling prepare: ", e)
		} catch (e: NetworkFilterService.UnSupportedUserException) {
			AppLog.error(this, "NetworkFilterService.UnSupportedUserException while calling prepare: ", e)
		} finally {
			// Runs after the wait and also when prepare throws one of the caught exceptions.
			mContext.unregisterReceiver(mInnerPermissionReceiver)
		}
	}

	/**
	 * Registered at runtime to receive user prompt/deny result
	 */
	private val mInnerPermissionReceiver = object : BroadcastReceiver() {
		// Any broadcast matching the filter sets the result to true, whatever the user chose.
		override fun onReceive(ctxt: Context, intent: Intent) {
			AppLog.info(this, "User performed action=${intent.action}")
			mWaitLock.withLock {
				mWaitResult = true
				mWaitCondition.signal()
			}
		}
	}

	/**
	 * Returns true immediately once a handle is cached; otherwise it fetches one only when
	 * isAvailable succeeds.
	 */
	private fun initNetworkFilterService(): Boolean {
		if (mNetworkFilterService != null) return true
		if (isAvailable(mContext)) {
			mNetworkFilterService = NetworkFilterService.getInstance(mContext)
			// Assuming filtering is ready to use here
			return true
		} else {
			AppLog.warn(this, "NetworkFilterService is not available")
		}
		return false
	}

	companion object {
		/**
		 * Used whenever a caller passes an empty profile name.
		 */
		const val DEFAULT_PROFILE_NAME = "csc_zta_default"

		/**
		 * Builds a throwaway instance with no callback just to run IsEnabled; any RuntimeException
		 * it throws counts as unsupported.
		 */
		fun isDeviceSupported(context: Context): Boolean {
			return try {
				// Create a temporary configurator
				val checker = ZtnaKnoxConfigurator(context, null)

				// False or throws if the device does not support NetworkFilterService
				checker.IsEnabled()
			} catch (e: RuntimeException) {
				// Device does not support NFS so same behavior as if we caught
				// a NoSuchMethodError or if we determined that the device does not
				// support Knox
				false
			}
		}

		/**
		 * Needs the Knox API level check first. A prepare() that returns normally or throws
		 * SecurityException both mean true; any other exception means false.
		 */
		fun isUnmanagedAvailable(context: Context): Boolean {
			var isAvailable = false
			if (isKnox311OrGreater()) {
				try {
					// Check to see if prepare can be called successfully
					NetworkFilterService.prepare(context, null)
					AppLog.info(this, "Unmanaged support available")
					isAvailable = true
				} catch (e: SecurityException) {
					// If we thrown an exception type SecurityException, this means that we
					// ARE currently in an unmanaged user space and the license
					// has not been activated yet.
					AppLog.info(this, "Currently in unmanaged user space and license has not been activated")
					isAvailable = true
				} catch (e: Exception) {
					// Otherwise, this means we are considered to be in a managed space.
					AppLog.info(this, "Unmanaged support not available")
				}
			}
			return isAvailable
		}

		/**
		 * True only when the Knox API level is at least 38. An exception from the level query, for
		 * example on devices without Knox, gives false.
		 */
		private fun isKnox311OrGreater(): Boolean {
			return try {
				val isKnox311OrGreater = EnterpriseDeviceManager.getAPILevel() >= 38
				AppLog.info(
					this,
					"Knox unmanaged is ${if (isKnox311OrGreater) "" else "not"}supported on this version"
				)
				isKnox311OrGreater
			} catch (e: Exception) {
				AppLog.info(this, "Knox unmanaged is not supported on this version")
				false
			}
		}

		private fun isKnoxDoConfigured(): Boolean {
			// Reads the property through a shell so this works without a system API. Only a first
			// output line of "true", in any case, yields true.
			val command = arrayOf("/system/bin/sh", "-c", "getprop persist.sys.knox.device_owner")
			var process: Process? = null
			var result = false

			try {
				process = Runtime.getRuntime().exec(command)
			} catch (e: IOException) {
				AppLog.error(this, "Error reading device owner property", e)
			}

			if (process != null) {
				try {
					result = java.lang.Boolean.parseBoolean(
						BufferedReader(
							InputStreamReader(process.inputStream), 10
						).readLine()
					)
				} catch (e: Exception) {
					AppLog.error(this, "Error reading device owner property", e)
				}
				// Destroyed after reading, whether parsing succeeded or not.
				process.destroy()
			}

			return result
		}

		/**
		 * Integer division of the uid by 100000, so uid 1010123 gives user 10 and uid 10123 gives
		 * user 0.
		 */
		private fun getUserId(): Int {
			return getUid() / 100000
		}

		private fun getUid(): Int {
			return android.os.Process.myUid()
		}

		/**
		 * Returns true when interception should use generic Android instead of Knox. On newer Knox
		 * this follows which exception prepare() throws; otherwise it follows the OS version, the
		 * user id, the device-owner property and service availability.
		 */
		fun shouldFallbackToGenericAndroid(context: Context): Boolean {
			var fallback = false
			if (isKnox311OrGreater()) {
				try {
					NetworkFilterService.prepare(context, null)
					// Previous behavior, assume prepare is called shortly after
					AppLog.info(this, "Prepare is ready to be called")
				} catch (e: NetworkFilterService.UnSupportedUserException) {
					AppLog.warn(this, "Knox network filter service is not supported in this user-space")
					// Break out of NetworkFilterService tree
					fallback = true
				} catch (e: NetworkFilterService.UnSupportedManagedUserException) {
					// A managed user space falls back only if the filter service itself is
					// unavailable.
					AppLog.info(this, "Knox network filter service is supported in this user-space")
					// Only fallback to generic android if Knox does not have filtering set up
					fallback = !isAvailable(context)
				} catch (e: NetworkFilterService.UnSupportedRegionException) {
					AppLog.warn(this, "Knox network filter service is not available in this region")
					fallback = true
				} catch (e: NoSuchMethodError) {
					AppLog.info(this, "Knox network filter service is not registered")
					fallback = true
				} catch (e: SecurityException) {
					// Expected if in unmanaged space
					AppLog.info(this, "Currently in unmanaged user space and license has not been activated")
				} catch (e: Exception) {
					// Unknown issue, treat as if it wasn't supported
					AppLog.warn(this, "Unknown exception, falling back to generic android", e)
					fallback = true
				}
			} else {
				// Android 14 and later
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					val uid = getUserId()
					val isKnoxDoConfigured = isKnoxDoConfigured()

					// User 0 stays on Knox only when the device-owner property is true and the
					// service is available; without the property it always falls back.
					if (uid == 0) {
						if (isKnoxDoConfigured) {
							if (!isAvailable(context)) {
								fallback = true
							}
						} else {
							AppLog.info(
								this,
								"User ID is 0 on Android 14 and not in DO mode, falling back to generic"
							)
							fallback = true
						}
					} else {
						if (!isAvailable(context)) {
							fallback = true
						}
					}
				} else {
					// Only fallback to generic android if Knox does not have filtering set up
					fallback = !isAvailable(context)
				}
			}

			return fallback
		}

		/**
		 * On newer Knox, returns true only when prepare() throws UnSupportedManagedUserException;
		 * a normal return or any other exception gives false. Older Knox falls back to checking
		 * availability.
		 */
		fun isKnoxManaged(context: Context): Boolean {
			if (isKnox311OrGreater()) {
				try {
					NetworkFilterService.prepare(context, null)
				} catch (e: NetworkFilterService.UnSupportedManagedUserException) {
					AppLog.info(this, "Knox network filter service is supported in this user-space")
					return true
				} catch (e: Exception) {
					AppLog.info(this, "Knox managed is not supported in this user-space")
					return false
				}

				return false
			} else {
				return isAvailable(context)
			}
		}

		/**
		 * SecurityException and any other RuntimeException from getInstance are logged and
		 * reported as unavailable instead of being thrown.
		 */
		fun isAvailable(context: Context): Boolean {
			var isAvailable = false
			try {
				// Will return null if not available
				if (NetworkFilterService.getInstance(context) != null) {
					isAvailable = true
				}
				AppLog.info(this, "Knox network filter service is ${if (isAvailable) "" else "not "}available")
			} catch (exception: SecurityException) {
				AppLog.warn(this, "Knox network filter service is not available", exception)
			} catch (exception: RuntimeException) {
				AppLog.warn(this, "Knox network filter service is not available", exception)
			}

			return isAvailable
		}
	}
}
