package ch.solvefen.app;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask which, when created with a Runnable, runs it right away and completes with the given result.
 * @param <V>
 */
public class UnzipTask<V> extends FutureTask<V>
{
    public UnzipTask( Callable<V> callable)
    {
        super(callable);
    }

    public UnzipTask( Runnable runnable, V result )
    {
        super( runnable, result);
        // The runnable runs on the constructing thread, so the returned task is already complete.
        runnable.run();
        set( result );
        done();
    }
}
