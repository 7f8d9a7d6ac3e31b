/*
 * Polls for remote config: each tick of the countdown starts a new thread running PullTask, which
 * reads the URLs held here and may cancel this timer.
 */
package analytics;

import android.os.CountDownTimer;

class PullTimer extends CountDownTimer {
    final RemoteConfig remoteConfig;
    final String baseUrl;
    final String configUrl;

    PullTimer(RemoteConfig remoteConfig, long millisInFuture, long countDownInterval, String configUrl, String baseUrl) {
        super(millisInFuture, countDownInterval);
        this.remoteConfig = remoteConfig;
        this.configUrl = configUrl;
        this.baseUrl = baseUrl;
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
        (new Thread(new PullTask(this))).start();
    }
}
