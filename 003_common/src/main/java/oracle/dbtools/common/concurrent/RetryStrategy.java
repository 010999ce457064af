package oracle.dbtools.common.concurrent;

import java.util.concurrent.Callable;

import oracle.dbtools.common.util.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Runs a task again after it fails: up to a number of retries, waiting between attempts for an
 * interval that starts at the back-off interval and doubles up to the maximum interval.
 */
public class RetryStrategy {

    private RetryStrategy(Builder b) {
        this.log = b.log;
        this.backOffInterval = b.backOffInterval.toMillis();
        this.maximumInterval = b.maximumInterval.toMillis();
        this.retryCount = b.retryCount;
    }

    /**
     * The task's result, from the first attempt that does not fail.
     *
     * @throws Exception the failure of the last attempt
     */
    public <T> T retry(Callable<T> task) throws Exception {
        long interval = backOffInterval;
        for (int attempt = 0;; ++attempt) {
            try {
                return task.call();
            } catch (Exception e) {
                if (attempt >= retryCount) {
                    throw e;
                }
                if (log != null) {
                    log.fine("Attempt " + (attempt + 1) + " failed, retrying in " + interval + "ms: " + e);
                }
                Thread.sleep(interval);
                interval = Math.min(interval * 2, maximumInterval);
            }
        }
    }

    /**
     * {@link RetryStrategy} builder; by default there are no retries.
     */
    public static class Builder {

        public Builder log(Log log) {
            this.log = log;
            return this;
        }

        public Builder backOffInterval(TimeDuration backOffInterval) {
            this.backOffInterval = backOffInterval;
            return this;
        }

        public Builder maximumInterval(TimeDuration maximumInterval) {
            this.maximumInterval = maximumInterval;
            return this;
        }

        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public RetryStrategy build() {
            return new RetryStrategy(this);
        }

        private Log log;
        private TimeDuration backOffInterval = new TimeDuration(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        private TimeDuration maximumInterval = new TimeDuration(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        private int retryCount;
    }

    private final Log log;
    private final long backOffInterval;
    private final long maximumInterval;
    private final int retryCount;
}
