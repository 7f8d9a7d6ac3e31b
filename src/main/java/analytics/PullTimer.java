package analytics;

import android.os.CountDownTimer;

class PullTimer extends CountDownTimer {
    final RemoteConfig remoteConfig;
    final String baseUrl;
    final String configUrl;

    PullTimer(RemoteConfig rc, long millisInFuture, long countDownInterval, String url, String durl) {
        super(millisInFuture, countDownInterval);
        this.remoteConfig = rc;
        this.configUrl = url;
        this.baseUrl = durl;
    }

    /**
     * Does nothing, so polling simply stops once the window ends.
     */
    @Override
    public void onFinish() {
    }

    /**
     * Each tick starts a new thread so the request stays off the timer's thread.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        (new Thread(new PullTask(this))).start();
    }
}
