/*
 * Fetches the English Play Store details page of pkgName off the main thread, pulls the first
 * x.y.z version out of the HTML, and passes it to the listener on the main thread. The listener
 * gets the bare version, such as "1.2.3", on success. It gets null when no connection object is
 * made or no version pattern is found, and "" when any exception occurs during the fetch.
 */
package com.albetor.somtodo.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionChecker extends
        AsyncTask<String, String, String>
{
    private String pkgName;
    private VersionCheckerListener listener;

    public VersionChecker(String pkgName, VersionCheckerListener listener) {
        this.pkgName = pkgName;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String newVersion = "";
        try {
            StringBuilder strBuf = new StringBuilder();

            String strUrl = "https://play.google.com/store/apps/details?" + "id=" + pkgName + "&hl=en";

            URL url = new URL(strUrl);
            URLConnection httpCon = url.openConnection();
            if (httpCon != null) {
                httpCon.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6)" +
                                " Gecko/20070725 Firefox/2.0.0.6");
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(httpCon.getInputStream()));
                String line;
                try {
                    // Lines are joined without separators, so the whole page is searched as one
                    // string.
                    while ((line = br.readLine()) != null) {
                        strBuf.append(line);
                    }
                } finally {
                    br.close();
                }

                // 지금은 이렇게 했는데...이 역시 나중에
                // 구글쪽에서 변경될 수 있으므로 작업할 필요가 있는 부분이다.
                newVersion = getAppVersion(strBuf.toString());
                if (newVersion == null)
                    return null;

                // Example: a match "[[[\"2.4.1" loses its leading marker and becomes "2.4.1".
                newVersion = newVersion.replace("[[[\"", "");
                newVersion = newVersion.replace("\"]", "");
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newVersion;
    }

    /**
     * Runs on the main thread after doInBackground. listener must be non-null, and it receives
     * null, "" or the version.
     */
    protected void onPostExecute(String newVersion) {
        super.onPostExecute(newVersion);
        listener.onResult(newVersion);
    }

    public interface VersionCheckerListener {
        public void onResult(String version);
    }

    /*
     * [[[" 뒤에 오는 첫 번째 x.y.z 형식의 버전 문자열을 찾는다.
     */
    private String getAppVersion(String html) {
        Pattern p = Pattern.compile("\\[\\[\\[\\\"\\d+\\.\\d+\\.\\d+");
        Matcher m = p.matcher(html);
        if (m.find()) {
            return m.group(0);
        } else {
            return null;
        }
    }
}
