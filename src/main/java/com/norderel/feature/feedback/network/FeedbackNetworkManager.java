package com.norderel.feature.feedback.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.norderel.feature.feedback.model.CheckUploadEntity;
import com.norderel.feature.feedback.model.FeedbackDataEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.config2.ApiUrls;
import app.net.BaseUrlInterceptor;
import app.net.ProtectedDns;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a feedback entry: the log directory is zipped and uploaded (upload_tmp hands out the
 * address to PUT it to), then the entry is posted to add_feedback with the uploaded file's name.
 * Requests go through the app's host rewriting, so the setting vpn.localServer reaches them too.
 */
public final class FeedbackNetworkManager {

    public interface Callback {
        /** On the main thread: the feedback_id the server gave, or null when sending failed. */
        void onResult(String feedbackId);
    }

    private static String baseUrl;
    private static String feedbackPath;
    private static String uploadPath;
    private static String logDir;
    private static OkHttpClient client;
    /**
     * One worker thread, so sends run one at a time in the order send was called, and a slow
     * upload holds back the next entry.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Gson gson = new Gson();

    private FeedbackNetworkManager() {
    }

    /**
     * Nothing is checked here. If send runs before init, building the first request throws, and
     * the callback gets null.
     */
    public static void init(String baseUrl, String feedbackPath, String uploadPath, String logDir) {
        FeedbackNetworkManager.baseUrl = baseUrl;
        FeedbackNetworkManager.feedbackPath = feedbackPath;
        FeedbackNetworkManager.uploadPath = uploadPath;
        FeedbackNetworkManager.logDir = logDir;
    }

    public static boolean isInitialized() {
        return baseUrl != null;
    }

    public static void send(String content, String contact, String from, String tag, Callback callback) {
        // The handler is bound to the main looper, so the result reaches the main thread whichever
        // thread called send.
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            String id = null;
            try {
                id = post(content, contact, from, tag);
            } catch (Exception ignored) {
                // a failed step fails the whole entry; the caller shows it
            }
            // The lambda posted below needs an effectively final copy, because id is reassigned.
            String result = id;
            main.post(() -> callback.onResult(result));
        });
    }

    private static String post(String content, String contact, String from, String tag) throws IOException {
        // The logs are zipped first because upload_tmp is told their size. With no log files, a
        // zero-byte body is announced with size 0 and still uploaded.
        byte[] logs = zipLogs();
        CheckUploadEntity upload = call(new Request.Builder().url(baseUrl + uploadPath)
                .post(new FormBody.Builder().add("filename", "feedback_log.zip")
                        .add("size", String.valueOf(logs.length)).build()).build(), CheckUploadEntity.class);
        // The PUT goes to the address upload_tmp returned. Only its status is checked, and its
        // body is ignored.
        try (Response put = client().newCall(new Request.Builder().url(upload.url_put)
                .put(RequestBody.create(logs, MediaType.get("application/zip"))).build()).execute()) {
            if (!put.isSuccessful()) {
                throw new IOException("log upload refused: " + put.code());
            }
        }
        // The entry names the file as upload_tmp called it, so it is posted only after the PUT
        // succeeded.
        FeedbackDataEntity data = call(new Request.Builder().url(baseUrl + feedbackPath)
                .post(new FormBody.Builder().add("content", content).add("contact", contact)
                        .add("from", from).add("tag", tag).add("file", upload.filename).build()).build(),
                FeedbackDataEntity.class);
        return data.feedback_id;
    }

    private static <T> T call(Request request, Class<T> type) throws IOException {
        try (Response response = client().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException(request.url().encodedPath() + " refused: " + response.code());
            }
            // Gson gives null for an empty body. That counts as a failure, just like a non-2xx
            // status.
            T value = gson.fromJson(response.body().string(), type);
            if (value == null) {
                throw new IOException(request.url().encodedPath() + " answered nothing");
            }
            return value;
        }
    }

    /**
     * The client is built lazily and the method is synchronized, so concurrent first sends share
     * one client. The base URL is read from ApiUrls once, when the client is built.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder().dns(new ProtectedDns())
                    .addInterceptor(new BaseUrlInterceptor(ApiUrls.INSTANCE.getBaseUrl())).build();
        }
        return client;
    }

    /** The files of the log directory in one zip (no bytes when there are none). */
    private static byte[] zipLogs() throws IOException {
        // listFiles returns null when the directory is missing or unreadable. Subdirectories are
        // left out.
        File[] files = logDir == null ? null : new File(logDir).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                // Entries use bare file names. All files come from one directory, so the names
                // cannot clash.
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
        // This is read only after the zip stream is closed, because closing writes the central
        // directory. Bytes taken earlier would not be a complete zip.
        return bytes.toByteArray();
    }
}
