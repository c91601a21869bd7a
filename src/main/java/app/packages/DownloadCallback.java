/*
 * Receives the result of one APK download started by AppRecommendManager.startDownload for the
 * given descriptor. Both outcomes first remove the app name from the shared downloading list, so
 * the app can be downloaded again. A failure shows a toast; a success hands the file path to
 * ApkInstaller.
 */
package app.packages;

import android.content.Context;

import app.packages.PackageUtils.AppDescriptor;

import lib.base.download.callback.DownloadListener;
import lib.base.download.install.ApkInstaller;
import lib.common.utils.ToastUtils;

public final class DownloadCallback implements DownloadListener {
    public final AppDescriptor descriptor;

    public DownloadCallback(AppDescriptor appDescriptor) {
        this.descriptor = appDescriptor;
    }

    @Override
    public void onDownloadFailed(Context context, String reason) {
        AppRecommendManager.getDownloadingApps(AppRecommendManager.INSTANCE).remove(this.descriptor.getName());
        ToastUtils.show(context, "Download failed, please try again.");
    }

    @Override
    public void onDownloadComplete(Context context, String path) {
        AppRecommendManager.getDownloadingApps(AppRecommendManager.INSTANCE).remove(this.descriptor.getName());
        ApkInstaller.INSTANCE.install(context, path);
    }
}
