/*
 * Checks a server for a newer app version and, when asked, starts downloading it. call builds an
 * OkHttp POST whose JSON body describes the app, device, city, custom conditions and location. It
 * enqueues that POST and returns a Cancellable that covers both the check and any download the
 * check triggers. The OkHttp callback parses the reply into an UpgradeResult and reports through
 * the request's listener, wrapped so it runs on the main thread. On a new version it reports
 * REQUESTED, hands the md5 to the mount, notifies the listener and may begin a download on Wi-Fi,
 * sharing that download's handle with the returned Cancellable through a volatile field.
 */
package me.ele.upgrademanager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import me.ele.common.BaseValueProvider;
import me.ele.foundation.Application;
import me.ele.foundation.Device;
import me.ele.okhttp.OkHttpFactory;
import me.ele.upgrademanager.callback.SimpleDownloadListener;
import me.ele.upgrademanager.callback.UpgradeListener;
import me.ele.upgrademanager.download.Cancellable;
import me.ele.upgrademanager.report.Reporter;
import me.ele.upgrademanager.report.Status;
import me.ele.util.IOUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class Upgrader {
    /**
     * A single Gson instance both writes the request body and parses the reply.
     */
    private final Gson gson = new Gson();

    private Mount mount;

    /**
     * Written on OkHttp's callback thread and read by cancel and isCancelled on the caller's
     * thread, hence volatile. It starts as an empty reference, so get() returns null until a
     * download starts. The field belongs to the Upgrader, so a later call's download replaces an
     * earlier one here.
     */
    private volatile WeakReference<Cancellable> downloadCancellable = new WeakReference<>(null);

    public Upgrader(Mount mount) {
        this.mount = mount;
    }

    /**
     * Returns at once; the check runs asynchronously and every result arrives through the
     * request's listener, never as a return value.
     */
    public Cancellable call(final UpgradeRequest upgradeRequest) {
        OkHttpClient client = chooseClient(upgradeRequest.env());
        final Call call = client.newCall(createOkRequest(upgradeRequest));
        Logger.log("=====> start upgrade, request:" + upgradeRequest);
        call.enqueue(createCallback(upgradeRequest));

        return new Cancellable() {

            @Override
            public boolean isCancelled() {
                Cancellable cancellable = downloadCancellable.get();
                // True only once the check is cancelled and there is either no download handle or
                // the download is cancelled too; for example, a cancelled check with a download
                // still running reports false.
                return call.isCanceled() && (cancellable == null || cancellable.isCancelled());
            }

            @Override
            public void cancel() {
                // The download is stopped first, then the check; a cancelled check also keeps
                // onResponse from starting an automatic download if it has not yet reached that
                // test.
                Cancellable cancellable = downloadCancellable.get();
                if (cancellable != null) {
                    cancellable.cancel();
                }
                call.cancel();
            }
        };
    }

    private OkHttpClient chooseClient(UpgradeEnv env) {
        // Only PRODUCTION passes true as the first flag; the second flag is always false.
        return OkHttpFactory.newClient(env == UpgradeEnv.PRODUCTION, false);
    }

    private Request createOkRequest(final UpgradeRequest upgradeRequest) {
        // The path is resolved for the request's environment, and the JSON body is supplied
        // through a factory, leaving it to the path's create to build it.
        return upgradeRequest.path().withEnv(upgradeRequest.env()).create(new UpgradeEnv.RequestBodyFactory() {
            @Override
            public RequestBody create() {
                return createPostBody(upgradeRequest.city(), upgradeRequest.getCustomConditions(),
                      upgradeRequest.getLocation());
            }
        });
    }

    private RequestBody createPostBody(String city, Map<String, String> customConditions, Map<String, Object> location) {
        // The body is JSON in UTF-8, built from an UpgradeEntity that adds app and device fields
        // to the caller's city, conditions and location.
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        String json = gson.toJson(UpgradeEntity.create(city, customConditions, location));
        Logger.log("check upgrade body: " + json);
        return RequestBody.create(mediaType, json);
    }

    private Callback createCallback(final UpgradeRequest upgradeRequest) {
        // OkHttp runs these callbacks on a background thread; the proxy from wrapToMain moves each
        // listener call onto the main thread.
        final UpgradeListener listener = Util.wrapToMain(UpgradeListener.class, upgradeRequest.listener());
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection errors, timeouts and cancellation of the check all arrive here and
                // are reported as one kind of check error.
                listener.onFailure(UpgradeError.checkNewVersionError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing or non-2xx response is closed and reported with its HTTP message, or
                // with a fixed text when there is no response at all.
                if (response == null || !response.isSuccessful()) {
                    IOUtils.closeQuietly(response);
                    listener.onFailure(UpgradeError.checkNewVersionError(
                          response != null ? response.message() : "response is empty", null));
                    return;
                }

                String json;
                try {
                    // string() reads the whole body and closes it; a read failure is reported the
                    // same way as a network failure.
                    json = response.body().string();
                } catch (IOException e) {
                    listener.onFailure(UpgradeError.checkNewVersionError(e));
                    return;
                }
                Logger.log("upgrade response string: " + json);
                AppVersionInfo appVersionInfo;
                try {
                    UpgradeResult upgradeResult = gson.fromJson(json, UpgradeResult.class);
                    // The code inside the JSON is checked separately from the HTTP status, so an
                    // HTTP 200 reply carrying code 500 still fails with the server's message.
                    if (upgradeResult.code() != 200) {
                        listener.onFailure(UpgradeError.checkNewVersionError(upgradeResult.message(), null));
                        return;
                    }

                    appVersionInfo = upgradeResult.data();
                    // A successful reply without data means the app is already current.
                    if (appVersionInfo == null) {
                        listener.onNoNewVersion();
                        return;
                    }
                } catch (JsonSyntaxException | NullPointerException e) {
                    listener.onFailure(UpgradeError.checkNewVersionError("data format is illegal", e));
                    return;
                }

                // Reached only with a new version, and reported before the listener is told.
                Reporter.report(Status.REQUESTED, appVersionInfo.getVersion(), appVersionInfo.getAppBuildNo());

                // The md5 goes to the mount before onNewVersion, so the mount is updated before
                // the listener can act on the new version.
                mount.clearIfDifferent(appVersionInfo.getMd5());
                listener.onNewVersion(appVersionInfo);

                // Needs both the request flag and a network type equal to "WIFI", ignoring case,
                // and a check that has not been cancelled. Otherwise onApkDownloaded never fires.
                if (upgradeRequest.autoDownloadOnWifi() && !call.isCanceled() &&
                      Device.getNetworkTypeAsString().equalsIgnoreCase("WIFI")) {
                    // Storing the handle lets the Cancellable returned by call stop this download;
                    // the reference is weak, so it does not keep the download object reachable.
                    downloadCancellable = new WeakReference<>(
                          mount.internalDownload(true, appVersionInfo, new SimpleDownloadListener() {
                              @Override
                              public void onDownloadSuccess(DownloadedApk downloadedApk) {
                                  // Only success is forwarded; other download events keep
                                  // SimpleDownloadListener's behaviour.
                                  listener.onApkDownloaded(downloadedApk);
                              }
                          }));
                }
            }
        };
    }

    /**
     * Request body sent to the server; Gson writes each public field under its SerializedName key
     * and by default leaves out fields that are null.
     */
    private static class UpgradeEntity {
        @SerializedName("appId")
        public String appId;
        @SerializedName("appBuildNo")
        public String appBuildNo;
        @SerializedName("deviceId")
        public String deviceId;
        @SerializedName("networkType")
        public String networkType;
        @SerializedName("appVersion")
        public String appVersion;
        @SerializedName("platform")
        public String platform;
        @SerializedName("osVersion")
        public String osVersion;
        @SerializedName("brand")
        public String brand;
        @SerializedName("model")
        public String model;
        @SerializedName("city")
        public String city;
        @SerializedName("channel")
        public String channel;
        @SerializedName("customConditions")
        public Map<String, String> customConditions;
        @SerializedName("location")
        public Map<String, Object> location;

        /**
         * Everything but city, conditions and location is read from Application, Device and
         * BaseValueProvider at call time. The platform is fixed to "Android", and the build number
         * is the version code as text, so 120 becomes "120".
         */
        public static UpgradeEntity create(String city, Map<String, String> customConditions,
                                           Map<String, Object> location) {
            return new UpgradeEntity(
                  Application.getPackageName(),
                  String.valueOf(Application.getVersionCode()),
                  Device.getAppUUID(),
                  Device.getNetworkTypeAsString(),
                  Application.getVersionName(),
                  "Android",
                  Device.getOSVersion(),
                  Device.getBrand(),
                  Device.getModel(),
                  city,
                  BaseValueProvider.channel(),
                  customConditions,
                  location
            );
        }

        /**
         * Arguments are matched by position and most are Strings, so reordering them would
         * silently put values under the wrong keys.
         */
        public UpgradeEntity(
              String appId,
              String appBuildNo,
              String deviceId,
              String networkType,
              String appVersion,
              String platform,
              String osVersion,
              String brand,
              String model,
              String city,
              String channel,
              Map<String, String> customConditions,
              Map<String, Object> location) {
            this.appId = appId;
            this.appBuildNo = appBuildNo;
            this.deviceId = deviceId;
            this.networkType = networkType;
            this.appVersion = appVersion;
            this.platform = platform;
            this.osVersion = osVersion;
            this.brand = brand;
            this.model = model;
            this.city = city;
            this.channel = channel;
            this.customConditions = customConditions;
            this.location = location;
        }
    }
}
