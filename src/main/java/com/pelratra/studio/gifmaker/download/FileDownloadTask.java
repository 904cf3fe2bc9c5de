package com.pelratra.studio.gifmaker.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.pelratra.studio.gifmaker.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs a download on a worker thread behind a progress dialog, then hands the file, or null, to
 * the callback on the main thread. Subclasses do the download in doInBackground.
 */
abstract class FileDownloadTask extends AsyncTask<Void, Void, String> {
    private static final OkHttpClient client = new OkHttpClient();

    protected Context context;
    private DownloadCallback callback;
    private ProgressDialog progressDialog;

    FileDownloadTask(Context context, DownloadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(String filePath) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        callback.onFileReady(filePath);
    }

    /**
     * Blocking GET of url, as text.
     */
    static String getText(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * Blocking GET of url into file. Returns the answer's Content-Type ("" when it names none),
     * or null when the server answers with an error, in which case no file is left.
     */
    static String download(String url, File file) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            if (!response.isSuccessful()) {
                return null;
            }
            InputStream input = response.body().byteStream();
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } catch (IOException e) {
                output.close();
                file.delete();
                throw e;
            }
            output.close();
            MediaType type = response.body().contentType();
            return type == null ? "" : type.toString();
        } finally {
            response.close();
        }
    }

    /**
     * The first bytes of file; fewer when the file is shorter.
     */
    static byte[] readHeader(File file, int length) throws IOException {
        byte[] header = new byte[length];
        InputStream input = new FileInputStream(file);
        try {
            int count = 0;
            int read;
            while (count < length && (read = input.read(header, count, length - count)) != -1) {
                count += read;
            }
            if (count < length) {
                byte[] shorter = new byte[count];
                System.arraycopy(header, 0, shorter, 0, count);
                return shorter;
            }
            return header;
        } finally {
            input.close();
        }
    }

    /**
     * Whether header holds the ASCII text at offset.
     */
    static boolean hasText(byte[] header, int offset, String text) {
        if (header.length < offset + text.length()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (header[offset + i] != (byte) text.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
