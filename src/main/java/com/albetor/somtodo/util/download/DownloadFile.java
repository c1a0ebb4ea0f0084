/*
 * Keeps a local cache of ad files in step with a server-supplied list of SomAdInfo. Each ad is
 * stored as AD_FILE_PATH/<adType>/<MD5 of its src>, and its metadata goes into preferences under
 * that same hash plus a suffix. onDownloadAds first prunes cached files whose hash is no longer
 * listed, then creates and fetches each missing file through SomApi.downloadAds.
 * onStartAdsDownload streams an HTTP response body into the target file. The static isStop flag is
 * shared across calls.
 */
package com.albetor.somtodo.util.download;

import android.content.Context;
import android.content.Intent;

import com.albetor.api.util.EncryptionUtils;
import com.albetor.somtodo.api.SomAdInfo;
import com.albetor.somtodo.api.SomApi;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class DownloadFile {

    private static final String TAG = "DownloadFile";
    /**
     * When true, onStartAdsDownload deletes the partial file and stops at the next chunk.
     */
    private static boolean isStop = false;
    private static File file;

    private static Intent intentAttach;
    private static Intent intentTheme;

    /**
     * Pruning errors are swallowed, so downloading still runs if cleanup fails. An existing file
     * with the right hash name counts as already downloaded and is never refetched or re-described
     * in preferences.
     */
    public static void onDownloadAds(Context context, ArrayList<SomAdInfo> list) throws IOException {
        try {
            initAdFolder(context, list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < list.size(); ++i) {
            final SomAdInfo info = list.get(i);
            final String src = EncryptionUtils.generateMD5(info.getSrc());
            SomLog.d(TAG, "onDownloadAds >> info.getSrc() " + info.getSrc());
            SomLog.d(TAG, "onDownloadAds >> src " + src);

            // AD_FILE_PATH already ends in "/", and File collapses the doubled slash. The file
            // falls in a pruned folder only when the ad type is S, M, L or C.
            File adFile = new File(AttachUtils.AD_FILE_PATH + "/" + info.getAdType(), src);
            SomLog.d(TAG, "" + adFile.getAbsolutePath());

            if (!adFile.exists()) {
                // The empty file and its preferences exist before the fetch starts. Metadata must
                // be saved first because getAdLFileList reads the premium flag by file name.
                adFile.createNewFile();

                SomLog.w(TAG, "onDownloadAds >> Download Start :: " + src);

                //광고정보를 저장해두자
                PrefUtils.setString(context, src + "_id", info.getId());
                PrefUtils.setString(context, src + "_advertiser", info.getAdvertiser());
                PrefUtils.setString(context, src + "_target", info.getTarget());
                PrefUtils.setString(context, src + "_bg", info.getBgColor());
                PrefUtils.setString(context, src + "_x", info.getBtnType());
                PrefUtils.setBoolean(context, src + "_premium", info.isPremium());

                SomApi api = new SomApi(context);
                try {
                    api.downloadAds(adFile, info);
                } catch (IOException e) {
                    // Removing the placeholder lets the next run retry this ad. Rethrowing stops
                    // the loop, so later ads in the list are skipped for this run.
                    adFile.delete();
                    throw e;
                }
            }
        }
    }

    /**
     * Walks all four ad folders, creating any that are missing. It deletes every file whose name
     * is not the MD5 of some listed src, together with its six preference keys. An empty list
     * therefore empties all four folders. Matching is by name only, so a listed hash survives in
     * any folder.
     */
    private static void initAdFolder(Context context, ArrayList<SomAdInfo> list) throws Exception {

        SomLog.i(TAG, "initAdFolder");
        final String adFolders[] = new String[]{
                AttachUtils.AD_FILE_PATH_S,
                AttachUtils.AD_FILE_PATH_M,
                AttachUtils.AD_FILE_PATH_L,
                AttachUtils.AD_FILE_PATH_C
        };
        for (int j = 0; j < adFolders.length; j++) {
            SomLog.i(TAG, "pos " + adFolders[j]);

            File path = new File(adFolders[j]);

            if (!path.exists()) {
                path.mkdirs();
            }

            ArrayList<String> srcList = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++) {
                srcList.add(EncryptionUtils.generateMD5(list.get(i).getSrc()));
            }

            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                final String name = file.getName();
                if (!srcList.contains(name)) {
                    SomLog.e(TAG, "delete " + name);
                    file.delete();
                    PrefUtils.delKey(context, name + "_id");
                    PrefUtils.delKey(context, name + "_advertiser");
                    PrefUtils.delKey(context, name + "_target");
                    PrefUtils.delKey(context, name + "_bg");
                    PrefUtils.delKey(context, name + "_x");
                    PrefUtils.delKey(context, name + "_premium");
                }
                file.length();
            }
        }
    }

    /**
     * Copies the response content into the file in 1 KB chunks. The file is deleted if isStop is
     * seen or any exception occurs. Both streams are closed in finally whether the copy finished
     * or not.
     */
    public static void onStartAdsDownload(File file, HttpResponse response) {
        SomLog.i("onStartAdsDownload");

        long lastTime = 0, curTime = 0;
        InputStream is = null;
        OutputStream os = null;
        try {
            response.getEntity().getContentLength();
            is = new BufferedInputStream(response.getEntity().getContent(), 1024);

            os = new BufferedOutputStream(new FileOutputStream(file));
            byte data[] = new byte[1024];
            int count = 0;
            while ((count = is.read(data)) != -1) {
                if (isStop) {
                    file.delete();
                    break;
                }

                os.write(data, 0, count);
                curTime = System.currentTimeMillis();
                if (curTime - lastTime > 100) {
                    lastTime = curTime;
                }
            }

        } catch (Exception e) {
            // A broken download leaves no file, so the next run fetches the ad again.
            file.delete();
        } finally {
            closeStream(is);
            closeStream(os);
        }
    }

    /**
     * Close errors are ignored so that closing the output stream still runs after the input stream
     * fails to close.
     */
    private static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }
}
