/*
 * Shows a bottom sheet where the user describes a problem, picks a time of occurrence and a
 * recipient, and then emails a zip of device logs. On send, it dumps logcat output twice (once
 * filtered to the app's tags, once unfiltered) and zips both dumps with a flow log database. The
 * zip goes to an email sender along with system and device details. Text watchers copy the form
 * text into the m*Str fields, and each new view puts those drafts back into the inputs. Log
 * collection runs off the main thread, and only the final dismiss goes back to it. onDismiss then
 * calls the listener registered through setOnDismissListener.
 */
package com.cisco.secureclient.zta.ui.logging

import android.content.Context
import android.content.DialogInterface
import android.content.RestrictionsManager
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cisco.common.logging.AppLog
import com.cisco.common.utility.DeviceInfoManager
import com.cisco.common.utility.DeviceInfoReport
import com.cisco.common.utility.EmailSender
import com.cisco.common.utility.FragmentHelper
import com.cisco.secureclient.zta.BuildConfig
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.ZtnaFiles
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ModalLogBottomSheet : BottomSheetDialogFragment(), CoroutineScope {
    /**
     * Coroutines started with launch in the send handler run on the Default pool, so logcat reads
     * and zipping stay off the main thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default
    private lateinit var mTimePicker: MaterialTimePicker
    lateinit var mRecipientET: TextInputLayout
    lateinit var mProblemET: TextInputLayout
    lateinit var mReproduceET: TextInputLayout
    private lateinit var mTimeET: TextInputLayout
    lateinit var mFiles: ZtnaFiles
    private var onDismissListener: (() -> Unit)? = null

    /**
     * Defaults to the moment this instance was created; the time picker's positive button replaces
     * it.
     */
    var mEmailTime: Date = Calendar.getInstance().time
    /**
     * Filled by getSystemInfo and getDeviceIdentifiers when the view is created, then joined into
     * the email subject.
     */
    var mSystemInfo: String = ""
    var mDevicePlatform: String = ""
    var mClientVersion: String = ""
    /**
     * These drafts outlive view recreation and are cleared after a send, so a new showing starts
     * empty.
     */
    var mProblemStr: String = ""
    var mReproStr: String = ""
    var mRecipientStr: String = ""

    /**
     * Key looked up in the managed app restrictions bundle to prefill the recipient.
     */
    private val ADMIN_EMAIL_KEY = "admin_email"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.user_desc_email_log, container, false)
        (dialog as? BottomSheetDialog)?.behavior?.state = BottomSheetBehavior.STATE_EXPANDED

        mFiles = ZtnaFiles(requireContext())
        // Both run before any send, because the subject built in the send handler reads the fields
        // they set.
        getSystemInfo()
        getDeviceIdentifiers()

        val cancelButton = view.findViewById<MaterialButton>(R.id.log_cancel_button)
        val sendButton = view.findViewById<MaterialButton>(R.id.log_send_button)
        mRecipientET = view.findViewById(R.id.email_recipient)
        mProblemET = view.findViewById(R.id.problem_desc)
        mReproduceET = view.findViewById(R.id.reproduce_steps)
        mTimeET = view.findViewById(R.id.email_time_text)

        // Returns before any listener is wired, so in that case neither button reacts and no
        // drafts are restored.
        if (mRecipientET.editText == null || mProblemET.editText == null ||
            mReproduceET.editText == null || mTimeET.editText == null) {
            AppLog.error(this, "failed to get edit text")
            return view
        }

        cancelButton.setOnClickListener {
            dismiss()
        }

        sendButton.setOnClickListener {
            // One send per showing: a second tap while the logs are collected would write and zip
            // the same files at once. The next showing inflates an enabled button.
            sendButton.isEnabled = false
            launch {
                // collectLogs is synchronous, so the zip is fully written before the existence
                // check below.
                runBlocking { collectLogs() }
                val logPath: File = File(mFiles.GetLogsDir(), "cisco-secure-client-zta-logs.zip")
                // Without a zip no email is sent, but the drafts are still cleared and the sheet
                // still dismisses.
                if (logPath.exists()) {
                    // Formats 12-hour time, e.g. 14:05 becomes "2:05 PM".
                    val localTimeFormat: SimpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)
                    // The sheet may have been dismissed while logs were collected, and getString
                    // needs an attached fragment.
                    if (!isAdded) {
                        AppLog.error(this, "Fragment not attached to context")
                        return@launch
                    }
                    // Produces three label/value pairs separated by blank lines, e.g. problem
                    // label, "App froze", blank line, steps label, steps text, blank line, time
                    // label, "2:05 PM".
                    val emailBody: String = String.format(
                        Locale.US,
                        "%s\n%s\n\n%s\n%s\n\n%s\n%s\n",
                        getString(R.string.user_desc_email_log_problem_label),
                        mProblemET.editText?.text.toString(),
                        getString(R.string.user_desc_email_log_steps_label),
                        mReproduceET.editText?.text.toString(),
                        getString(R.string.time_of_occurrence),
                        localTimeFormat.format(mEmailTime)
                    )
                    // Checked again before requireContext, which throws once the fragment is
                    // detached.
                    if (!isAdded) {
                        AppLog.error(this, "Fragment not attached to context")
                        return@launch
                    }
                    // mSystemInfo ends with a newline, so the platform line starts on its own line
                    // after the Hardware line, followed by the client version.
                    val emailSubject = mSystemInfo + mDevicePlatform + "\n" + mClientVersion + "\n"
                    val emailSender =
                        EmailSender(requireContext(), mRecipientET.editText?.text.toString(), emailBody, emailSubject)
                    emailSender.setFileAttachment(logPath)
                    emailSender.send()
                }

                // Reset all the things
                mProblemStr = ""
                mRecipientStr = ""
                mReproStr = ""
                // dismiss touches the fragment manager and must run on the main thread, not the
                // Default pool.
                FragmentHelper.dispatchOnMainThread {
                    dismiss()
                }
            }
        }

        // Restores drafts kept from an earlier showing of this same instance.
        mProblemET.editText?.setText(mProblemStr)
        mRecipientET.editText?.setText(mRecipientStr)
        mReproduceET.editText?.setText(mReproStr)

        val localTimeFormat: SimpleDateFormat = SimpleDateFormat("h:mm a", Locale.US)
        mTimeET.editText?.setText(localTimeFormat.format(mEmailTime))

        // Shows the "not set" helper text only while the field is empty and keeps mRecipientStr in
        // step with every edit.
        mRecipientET.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mRecipientET.setHelperText(getString(R.string.not_set))
                mRecipientET.isHelperTextEnabled = s.toString().isEmpty()
                mRecipientStr = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Same pattern as the recipient watcher, mirroring the problem description into
        // mProblemStr.
        mProblemET.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mProblemET.setHelperText(getString(R.string.not_set))
                mProblemET.isHelperTextEnabled = s.toString().isEmpty()
                mProblemStr = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Same pattern again, mirroring the reproduction steps into mReproStr.
        mReproduceET.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                mReproduceET.setHelperText(getString(R.string.not_set))
                mReproduceET.isHelperTextEnabled = s.toString().isEmpty()
                mReproStr = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The time field always holds a value, so it never shows the empty-field hint.
        mTimeET.isHelperTextEnabled = false

        // Runs after the draft is restored, so an admin-provided address overrides it; setText
        // also fires the watcher, which stores the address in mRecipientStr.
        val rm: RestrictionsManager =
            activity?.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager
        val appRestrictions: Bundle = rm.applicationRestrictions
        if (appRestrictions.containsKey(ADMIN_EMAIL_KEY)) {
            mRecipientET.editText?.setText(appRestrictions.getString(ADMIN_EMAIL_KEY))
        }

        // Opens at the hour and minute of mEmailTime and follows the device's 12/24-hour setting.
        mTimePicker = MaterialTimePicker.Builder()
            .setTitleText(getString(R.string.time_of_occurrence))
            .setTimeFormat(if (DateFormat.is24HourFormat(context)) TimeFormat.CLOCK_24H else TimeFormat.CLOCK_12H)
            .setHour(mEmailTime.hours)
            .setMinute(mEmailTime.minutes)
            .build()
        // Takes today's date with the chosen hour and minute, while seconds stay at the current
        // value; picking 9:30 shows "9:30 AM".
        mTimePicker.addOnPositiveButtonClickListener {
            val myTime: Date = Calendar.getInstance().time
            myTime.hours = mTimePicker.hour
            myTime.minutes = mTimePicker.minute
            mTimeET.editText?.setText(localTimeFormat.format(myTime))
            mEmailTime = myTime
        }

        // Both the layout and its inner edit text open the picker, so a tap on either shows it.
        mTimeET.setOnClickListener {
            mTimePicker.show(parentFragmentManager, "time")
        }
        mTimeET.editText?.setOnClickListener {
            mTimePicker.show(parentFragmentManager, "time")
        }

        return view
    }

    /**
     * Refreshes the saved device info first so the platform version is current, sets
     * mDevicePlatform and mClientVersion, and returns a multi-line report of client version,
     * device IDs, platform version and device type.
     */
    private fun getDeviceIdentifiers(): String {
        val deviceInfoManager = DeviceInfoManager(requireContext())
        deviceInfoManager.refreshSavedDeviceInfo()
        val deviceInfoReport = DeviceInfoReport(requireContext(), deviceInfoManager)

        mDevicePlatform = ("Device Platform Version: Android " + deviceInfoManager.GetPlatformVersion())
        mClientVersion = ("Client Version: (endpoint.anyconnect.version)" + BuildConfig.VERSION_NAME)

        return "\n" +
                "Client Version\n" +
                "(endpoint.anyconnect.version)\n" +
                "${BuildConfig.VERSION_NAME}\n" +
                "\n" +
                "Device ID\n" +
                "(endpoint.anyconnect.deviceuniqueid)\n" +
                "${deviceInfoReport.getDeviceId()}\n" +
                "Possible 2.5 Device ID: ${deviceInfoManager.getRel25DeviceID()}\n" +
                "Possible 2.4 Device ID: ${deviceInfoManager.GetRelease24DeviceID()}\n" +
                "\n" +
                "Platform Version\n" +
                "(endpoint.anyconnect.platformversion)\n" +
                "${deviceInfoManager.GetPlatformVersion()}\n" +
                "\n" +
                "Device Type\n" +
                "(endpoint.anyconnect.devicetype)\n" +
                "${deviceInfoManager.GetDeviceType()}\n" +
                "\n"
    }

    /**
     * Builds one "Label: value" line per Build field, plus the CPU architecture and kernel version
     * from system properties.
     */
    private fun getSystemInfo() {
        mSystemInfo = """
            Device: ${Build.DEVICE}
            Brand: ${Build.BRAND}
            Manufacturer:${Build.MANUFACTURER}
            Model: ${Build.MODEL}
            SDK version:${Build.VERSION.SDK_INT}
            OS Architecture:${System.getProperty("os.arch")}
            Kernel Version:${System.getProperty("os.version")}
            """.trimIndent()
        // Starts on its own line (trimIndent leaves no newline after the Kernel line) and ends with
        // a newline so text appended later starts on a new line.
        mSystemInfo += "\nHardware: ${Build.HARDWARE}\n"
    }

    /**
     * Writes both logcat dumps and zips them with flowlog.db under the logs directory, overwriting
     * files from any earlier run.
     */
    fun collectLogs() {
        // Lets the three app tags through at verbose level, while *:S silences every other tag.
        var tagFilter = "csc_zta_agent:V csc_zta_app:V csc_zta_api:V  *:S"

        // Creates the logs directory if needed; it does nothing when the directory already exists.
        mFiles.GetLogsDir().mkdirs()
        val filteredLogFile = File(mFiles.GetLogsDir(), "debug_logs_filtered.txt")
        val unfilteredLogFile = File(mFiles.GetLogsDir(), "debug_logs_unfiltered.txt")
        val flowLogCache = File(mFiles.GetLogsDir(), "flowlog.db")
        writeLogsToFile(tagFilter, filteredLogFile)
        // An empty filter passes nothing extra to logcat, so every tag is dumped.
        writeLogsToFile("", unfilteredLogFile)
        zip(
            listOf(
                filteredLogFile,
                unfilteredLogFile,
                flowLogCache
            ),
            File(mFiles.GetLogsDir(), "cisco-secure-client-zta-logs.zip")
        )
    }

    private fun writeLogsToFile(
        logcatFilter: String,
        logFile: File
    ) {
        // -d makes logcat dump the buffer and exit, so the read loop below ends; the time,uid
        // format adds timestamps and the uid to each line.
        val process = Runtime.getRuntime().exec("logcat -v time,uid -d $logcatFilter")
        val bufferedReader = BufferedReader(
            InputStreamReader(process.inputStream))

        val out = logFile.bufferedWriter()
        // use closes the writer even if a read fails partway, so the dump is flushed.
        out.use { writer ->
            bufferedReader.forEachLine {
                writer.write(it)
                writer.newLine()
            }
        }
    }

    /**
     * Files that do not exist, such as a missing flowlog.db, are skipped; each entry is named by
     * file name only, with no directories.
     */
    private fun zip(files: List<File>, targetZipFile: File) {
        try {
            FileOutputStream(targetZipFile).use { fileOutputStream ->
                ZipOutputStream(fileOutputStream).use { zipOutputStream ->
                    for (file in files) {
                        if (!file.exists()) {
                            continue
                        }
                        FileInputStream(file).use { fileInputStream ->
                            zipOutputStream.putNextEntry(ZipEntry(file.name))
                            val buffer = ByteArray(1024)
                            var len: Int
                            // read returns -1 at end of stream, which ends the loop; a 0-byte read
                            // writes nothing.
                            while (fileInputStream.read(buffer).also { len = it } >= 0) {
                                zipOutputStream.write(buffer, 0, len)
                            }
                            zipOutputStream.closeEntry()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // Any IOException while writing stops the zip, which may be left partial; the send
            // path still attaches it if the file exists.
            AppLog.error(this, "Tried to zip a file that doesn't exist", e)
        }
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    /**
     * Runs on every dismissal, whether from cancel, from the end of a send, or from a swipe.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        /**
         * Tag used when showing this sheet through a fragment manager.
         */
        const val TAG = "ModalLogBottomSheet"
    }
}
