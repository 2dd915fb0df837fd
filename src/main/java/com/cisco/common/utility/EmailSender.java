/*
 * Builds an ACTION_SEND intent for a feedback email and hands it to a system chooser. The caller's
 * message and extra info form the body, and an optional text attachment is appended to it. An
 * optional file is shared through a FileProvider content URI, with read permission granted to each
 * matching activity's package. Attachments must be set before send, which reads all fields at call
 * time.
 */
package com.cisco.common.utility;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cisco.common.logging.AppLog;
import com.cisco.secureclient.zta.R;

import java.io.File;
import java.util.List;

/**
 * Class to handle sending emails
 */
public class EmailSender {

    public static final String ENTITY_NAME = "EmailSender";
    /**
     * Combined with the device model in send, so Build.MODEL "ABC-123" gives the subject "Zero
     * Trust:Feedback:Android:ABC-123".
     */
    private final String SUBJECT_HEADER = "Zero Trust:Feedback:Android:";

    private final Context mContext;
    private String mFileName;
    private File mAttachedFile;
    private String mAttachedText;

    /**
     * Overwritten on every send and not read anywhere else.
     */
    private String mSubject = "";
    private final String mTo;
    private String mMessage;

    //This can be extra information like Network details
    private String mOtherInfo;

    /**
     * EmailSender constructor
     */
    public EmailSender(Context ctx, String to, String message, String other) {

        mContext  = ctx;
        mTo       = to;
        mMessage  = message;
        mOtherInfo = other;
    }

    public void setFileAttachment(File file) {
        mAttachedFile = file;
    }

    public void setTextAttachment(String body) {
        mAttachedText = body;
    }

    /**
     * Public method to construct and send the email with relevant details (like log file etc)
     */
    public void send() {
        Intent email = new Intent(Intent.ACTION_SEND);
        final String EMAIL_TYPE = "plain/text";
        email.setType(EMAIL_TYPE);
        final String SUBJECT_FORMAT = SUBJECT_HEADER + "%s";
        // The model is substituted into the single %s placeholder.
        mSubject = String.format(SUBJECT_FORMAT, android.os.Build.MODEL);

        email.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        // Java string concatenation turns a null message or null info into the literal text
        // "null".
        email.putExtra(Intent.EXTRA_TEXT, mMessage + "\n" + mOtherInfo);

        Uri attachmentUri = null;
        if (mAttachedFile != null) {
            // The URI is built and permissions are granted before the recipient and attachment
            // extras are added, so the activity query sees only the type, subject and text.
            attachmentUri = FileProvider.getUriForFile(mContext,
                    "com.cisco.secureclient.zta.provider", mAttachedFile);

            // Grant read access to the attachment for each app that can handle the intent
            List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(
                    email, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // Read access is granted per package because the chooser target is not known in
                // advance.
                mContext.grantUriPermission(packageName, attachmentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        // Add email address
        if (mTo != null)
        {
            String[] to = {mTo};
            email.putExtra(Intent.EXTRA_EMAIL, to);
        }

        // Add attachment
        if (mAttachedFile != null)
        {
            // Kept only for the warning message below.
            mFileName = mAttachedFile.getAbsolutePath();

            try
            {
                // A file that no longer exists is skipped with a warning, and the mail is still
                // sent. The read grants above have already been made for its URI.
                if (mAttachedFile.exists())
                {
                    email.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                }
                else
                {
                    AppLog.warn(this, "failed to attach file " + mFileName);
                }
            }
            catch (SecurityException e)
            {
                AppLog.warn(this, "failed to attach file" + e);
            }
        }

        // Add body
        if (mAttachedText != null)
        {
            // This replaces the EXTRA_TEXT set earlier, because putExtra overwrites the same key.
            // The attached text therefore follows the message and info on their own lines.
            email.putExtra(Intent.EXTRA_TEXT, mMessage + "\n" + mOtherInfo + "\n" + mAttachedText);
        }

        // Intent created, now send it out
        mContext.startActivity(Intent.createChooser(email,
                ContextCompat.getString(mContext, R.string.sending_email)));
    }

}
