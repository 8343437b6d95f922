package app.retry;

public interface ThrowingFunction<TInput, TResult, TException extends Throwable> {
    /**
     * Applies this function to the given argument.
     *
     * @param t the function argument
     * @return the function result
     */
    public TResult apply(TInput t);
}
