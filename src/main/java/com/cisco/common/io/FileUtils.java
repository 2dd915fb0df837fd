/*
 * Copies bytes into a destination file from a file or an Android asset. CopyFile and CopyAssetFile
 * each reject null paths with IllegalArgumentException, open an input and a FileOutputStream, and
 * hand both to CopyStreams, which moves the data in fixed-size blocks. Both methods then flush and
 * close the output and close the input in a finally block, so the streams are released even when
 * the copy throws.
 */
package com.cisco.common.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    private static final int BUFFER_SIZE = 4096;

    /**
     * Copies an InputStream to an OutputStream.
     */
    public static void CopyStreams(final InputStream in,
                                   final OutputStream out) throws IOException {
        // Each pass reads at most BUFFER_SIZE bytes and writes only the count actually read, so a
        // short read never writes stale buffer bytes; the loop ends only at end of stream (-1),
        // and neither stream is closed here because the caller owns both.
        final byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead = 0;

        while (true) {
            bytesRead = in.read(buffer, 0, BUFFER_SIZE);
            if (bytesRead == -1) {
                break;
            }
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Copy a file from sourceLocation to destinationFile.
     * Destination can be a file, or a directory. To do the latter, pass
     * the path of the directory as destinationFile.
     */
    public static void CopyFile(String sourceLocation, String destinationFile)
        throws IOException {

        OutputStream out = null;
        InputStream in = null;
        if (sourceLocation == null || destinationFile == null) {
            throw new IllegalArgumentException();
        }

        // For an existing directory the source's file name is appended, so copying /a/b.txt to
        // /out writes /out/b.txt; any other path is opened as a file and overwritten.
        if (new File(destinationFile).isDirectory()) {
            destinationFile += "/" + new File(sourceLocation).getName();
        }

        try {
            in = new FileInputStream(sourceLocation);
            out = new FileOutputStream(destinationFile);

            CopyStreams(in, out);
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }

            if (in != null) {
                in.close();
            }
        }
    }

    public static void CopyAssetFile(Context context, String sourceAssetPath, String destinationFile)
        throws IOException {
        OutputStream out = null;
        InputStream in = null;
        if (sourceAssetPath == null || destinationFile == null) {
            throw new IllegalArgumentException();
        }

        try {
            in = context.getAssets().open(sourceAssetPath);
            // Unlike CopyFile, a directory destination is not resolved here, so destinationFile
            // must name a file.
            out = new FileOutputStream(destinationFile);

            CopyStreams(in, out);
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }

            if (in != null) {
                in.close();
            }
        }
    }
}
