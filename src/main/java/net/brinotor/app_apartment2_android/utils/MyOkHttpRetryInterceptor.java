package net.brinotor.app_apartment2_android.utils;

/**
 * The app's retry interceptor. The retry logic lives in
 * net.brinotor.toputil.utils.MyOkHttpRetryInterceptor; this class only adds a Builder whose
 * build() returns this type, which is what the app's callers declare.
 */
public class MyOkHttpRetryInterceptor extends net.brinotor.toputil.utils.MyOkHttpRetryInterceptor {

    private MyOkHttpRetryInterceptor(int executionCount, long retryInterval) {
        super(executionCount, retryInterval);
    }

    public static class Builder {
        private int executionCount = 3;
        private long retryInterval = 1000L;

        public Builder executionCount(int executionCount) {
            this.executionCount = executionCount;
            return this;
        }

        /**
         * @param retryInterval wait between attempts, in milliseconds
         */
        public Builder retryInterval(long retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        public MyOkHttpRetryInterceptor build() {
            return new MyOkHttpRetryInterceptor(executionCount, retryInterval);
        }
    }
}
