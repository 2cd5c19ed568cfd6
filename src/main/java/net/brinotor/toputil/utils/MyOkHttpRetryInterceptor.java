package net.brinotor.toputil.utils;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application interceptor that tries a request up to executionCount times. An attempt fails when
 * it throws an IOException or returns an unsuccessful response; after a failed attempt it waits
 * retryInterval ms before the next one. The last response is returned (even if unsuccessful), or
 * the last IOException is rethrown.
 */
public class MyOkHttpRetryInterceptor implements Interceptor {

    private final int executionCount;
    private final long retryInterval;

    protected MyOkHttpRetryInterceptor(int executionCount, long retryInterval) {
        this.executionCount = Math.max(1, executionCount);
        this.retryInterval = Math.max(0L, retryInterval);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int attempt = 0;
        while (true) {
            attempt++;
            Response response = null;
            IOException failure = null;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                failure = e;
            }
            boolean last = attempt >= executionCount;
            if (response != null && (response.isSuccessful() || last)) {
                return response;
            }
            if (last) {
                throw failure;
            }
            if (response != null) {
                // The body must be closed before the chain may proceed again.
                response.close();
            }
            sleep();
        }
    }

    private void sleep() throws InterruptedIOException {
        if (retryInterval <= 0) {
            return;
        }
        try {
            Thread.sleep(retryInterval);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("retry interrupted");
        }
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
