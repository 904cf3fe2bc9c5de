/*
 * Helpers that close streams, end a process and read a stream into text, catching IOExceptions
 * instead of throwing them. The close and destroy helpers do nothing on null input.
 */
package com.pelratra.studio.gifmaker.process;

import com.pelratra.studio.gifmaker.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

class StreamUtils {
    //close InputStream.
    static void closeInput(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }
    //flush and close OutputStream.
    static void closeOutput(OutputStream stream) {
        if (stream != null) {
            try {
                stream.flush();
                stream.close();
            } catch (IOException e) {
                // Do nothing.
            }
        }
    }

    //destroy process.
    static void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }
    //convert input stream to string.
    static String readString(InputStream stream){
        // Bytes are decoded with the platform default charset.
        InputStreamReader streamReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(streamReader);
        try {
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators and lines are joined with no separator, so
                // "a\nb" comes back as "ab".
                result.append(line);
            }
            return result.toString();
        } catch (IOException e) {
            Logger.logVerboseWithThrowable("error converting input stream to string", e);
        } finally {
            // Both the raw stream and the reader are closed on every path; a failure to close is
            // only printed.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a read failure, so callers get null rather than partial text.
        return null;
    }
    //check process has exited.
    static boolean isProcessFinished(Process process) {
        // A null process counts as already finished.
        if (process == null) {
            return true;
        }
        try {
            // exitValue throws IllegalThreadStateException while the process is still running, and
            // that exception is how this reports "not finished".
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }
}
