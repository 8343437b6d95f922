package app.retry;

public final class Retry {

    /**
     * Iterates over provided input data, calling specified function until the error handler returns next input of null
     * @param maxAttempts maximum number of attempts
     * @param data initial input
     * @param function function to execute
     * @param errorHandler function that passes execution input data and function result to obtain the next input
     * @param <TInput> input type
     * @param <TResult> result type
     * @param <TException> type of exception that the function may throw
     * @return the last function result
     */
    public static <TInput, TResult, TException extends Throwable> TResult iterate(
            int maxAttempts,
            TInput data,
            ThrowingFunction<TInput, TResult, TException> function,
            RetryHandler<TInput, TResult> errorHandler) {
        if (maxAttempts < 1) {
            return function.apply(data);
        }

        for (; ; ) {
            TResult result;
            result = function.apply(data);
            data = errorHandler.nextInput(data, result);

            // null means no further attempt
            if (data == null) {
                return result;
            }

            if (--maxAttempts < 1) {
                return result;
            }
        }
    }
}
