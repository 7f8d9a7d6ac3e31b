/*
 * Fetches the remote config once per timer tick and stops the PullTimer on a 200, 304 or 404
 * reply. Any other status leaves the timer running, so the next tick retries.
 */
package analytics;

import android.text.TextUtils;

import java.net.HttpURLConnection;

class PullTask implements Runnable {

    final PullTimer pullTimer;

    PullTask(PullTimer pullTimer) {
        this.pullTimer = pullTimer;
    }

    @Override
    public void run() {
        String urlString = this.pullTimer.remoteConfig.getConfigUrl(this.pullTimer.configUrl, this.pullTimer.baseUrl);
        Logger.info("QA.Configure", "onTick pullFromServer getConfigureUrl:" + urlString);
        HttpClient.HttpResponse response = HttpClient.getInstance().get(urlString);
        int code = response.statusCode;
        // A 200 with a non-empty body is applied and persisted; a 200 with an empty body just
        // stops polling.
        if (code == HttpURLConnection.HTTP_OK) {
            this.pullTimer.cancel();
            if (!TextUtils.isEmpty(response.body)) {
                RemoteConfig.getInstance().saveRemoteConfig(response.body, true);
            }
        } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED || code == HttpURLConnection.HTTP_NOT_FOUND) {
            this.pullTimer.cancel();
        }
    }
}
