/*
 * Groups the SDK's exception types as inner classes of one lazily created shared instance, so code
 * builds them with HttpExceptions.getInstance().new. RuntimeHttpException and
 * InvalidEventException are unchecked. HttpException, WrappedIoException and
 * FailureResponseException are checked and must be declared or caught.
 */
package analytics;

import android.annotation.SuppressLint;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class HttpExceptions {

    /**
     * Created once, on the first getInstance call, through class initialization.
     */
    private static class ExceptionsHolder {
        @SuppressLint("StaticFieldLeak")
        static final HttpExceptions instance = new HttpExceptions();
    }

    public static HttpExceptions getInstance() {
        return ExceptionsHolder.instance;
    }

    public class RuntimeHttpException extends RuntimeException{

        public RuntimeHttpException(String message){
            super(message);
        }
    }

    public class HttpException extends Exception{
        public HttpException(String message){
            super(message);
        }
        public HttpException(Throwable tr){
            super(tr);
        }
    }

    /**
     * Carries the cause so postChecked can rethrow an IOException as a checked exception of this
     * group.
     */
    public class WrappedIoException extends  Exception{
        public WrappedIoException(Throwable tr){
            super(tr);
        }
    }

    public class InvalidEventException extends RuntimeException{
        public InvalidEventException(String message){
            super(message);
        }
    }

    /**
     * Thrown by postChecked with the non-2xx status in its message.
     */
    public class FailureResponseException extends Exception{
        public FailureResponseException(String message){
            super(message);
        }
    }

    public class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }
}
