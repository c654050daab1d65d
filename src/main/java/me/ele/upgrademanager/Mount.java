/*
 * Keeps the new version's APK in an "upgrade" folder under the app's files directory and fetches
 * it with OkHttp. A download streams into a ".part" file, checks its md5 against the announced one
 * and only then renames it to upgrade.apk, so a half-written or mismatching download never takes
 * the final name. internalDownload returns the Download, whose cancel stops the OkHttp call, and
 * clearIfDifferent drops a stored APK that no longer matches. Success reaches the
 * SimpleDownloadListener on OkHttp's thread for a fresh download, or on the caller's thread for a
 * stored one.
 */
package me.ele.upgrademanager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.ele.okhttp.OkHttpFactory;
import me.ele.upgrademanager.callback.SimpleDownloadListener;
import me.ele.upgrademanager.download.Cancellable;
import me.ele.util.IOUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The folder in the app's own storage where the new version's APK is kept.
 */
class Mount {
    private final File apk;
    private final File partial;
    /**
     * Retries on connection failure and follows redirects, so a download URL that redirects still
     * reaches the file.
     */
    private final OkHttpClient client = OkHttpFactory.newClient(true, true);

    Mount(Context context) {
        // Neither the folder nor the files are created here; onResponse makes the folder before
        // its first write.
        final File folder = new File(context.getFilesDir(), "upgrade");
        this.apk = new File(folder, "upgrade.apk");
        this.partial = new File(folder, "upgrade.apk.part");
    }

    /**
     * Deletes the stored APK unless its md5 is this one.
     */
    void clearIfDifferent(String md5) {
        // A missing file is left alone; an unreadable one gives a null digest, which fails the
        // match, so it is deleted.
        if (apk.exists() && !hasMd5(apk, md5)) {
            Logger.log("delete stored apk: " + apk.delete());
        }
    }

    /**
     * Downloads the version's APK off the main thread and calls onDownloadSuccess once its md5 is
     * checked. With useStored, an APK already stored under this md5 is handed back without a new
     * download.
     */
    Cancellable internalDownload(boolean useStored, AppVersionInfo appVersionInfo, SimpleDownloadListener listener) {
        final Request request = new Request.Builder().url(appVersionInfo.getDownloadUrl()).build();
        // The call is built even when the stored APK is used, so the returned Cancellable always
        // wraps a call; in that case the call is simply never enqueued.
        final Download download = new Download(client.newCall(request), appVersionInfo.getMd5(), listener);
        // Without useStored the stored file is not hashed at all. With a match, the listener runs
        // synchronously before internalDownload returns.
        if (useStored && hasMd5(apk, appVersionInfo.getMd5())) {
            listener.onDownloadSuccess(new DownloadedApk(apk));
        } else {
            download.call.enqueue(download);
        }
        return download;
    }

    private static boolean hasMd5(File file, String md5) {
        // String.valueOf turns a null digest into the text "null", so an unreadable file fails
        // against a hex md5 instead of throwing; equalsIgnoreCase also accepts an upper-case md5.
        return String.valueOf(md5(file)).equalsIgnoreCase(md5);
    }

    /**
     * The file's md5 in hex, null when it can't be read.
     */
    private static String md5(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Every Java platform must support MD5, so the NoSuchAlgorithmException catch exists
            // only because the API declares it.
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            final StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits, so the 16-byte digest gives 32
                // characters; %02x keeps leading zeros, e.g. byte 0x0a becomes "0a", and negative
                // bytes print as their unsigned value.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * okhttp holds this callback while the download runs, which keeps it reachable for the
     * caller's weak reference.
     */
    private class Download implements Callback, Cancellable {
        private final Call call;
        private final String md5;
        private final SimpleDownloadListener listener;

        Download(Call call, String md5, SimpleDownloadListener listener) {
            this.call = call;
            this.md5 = md5;
            this.listener = listener;
        }

        @Override
        public boolean isCancelled() {
            // Reflects the OkHttp call itself, so it turns true after cancel even on the
            // stored-APK path where the call never ran.
            return call.isCanceled();
        }

        @Override
        public void cancel() {
            call.cancel();
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // A failed or cancelled call ends here with only a log line; the tests wait for this
            // line rather than a listener event.
            Logger.log("apk download failed: " + e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            OutputStream out = null;
            try {
                // A non-2xx status becomes an IOException so it takes the same cleanup path as a
                // broken stream.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // Creates the "upgrade" folder on first use; its result is ignored, and a real
                // failure surfaces when the FileOutputStream opens.
                partial.getParentFile().mkdirs();
                out = new FileOutputStream(partial);
                final InputStream in = response.body().byteStream();
                final byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Closed before hashing so all bytes are on disk when md5 rereads the file; if an
                // error strikes earlier, the catch closes it quietly instead.
                out.close();
                // Hashes the .part file rather than the stream, so the check covers exactly what
                // was written.
                if (!hasMd5(partial, md5)) {
                    throw new IOException("md5 differs from " + md5);
                }
                // renameTo reports failure as false rather than throwing, hence the explicit
                // check.
                if (!partial.renameTo(apk)) {
                    throw new IOException("cannot move the apk to " + apk);
                }
            } catch (IOException e) {
                IOUtils.closeQuietly(out);
                // Removes the .part file after any failure, so a bad or cancelled download leaves
                // nothing behind in the folder.
                partial.delete();
                Logger.log("apk download failed: " + e);
                return;
            } finally {
                // Closes the response on success and failure alike, releasing its connection.
                response.close();
            }
            // Runs after the finally, on OkHttp's callback thread, only when every step above
            // succeeded.
            listener.onDownloadSuccess(new DownloadedApk(apk));
        }
    }
}
