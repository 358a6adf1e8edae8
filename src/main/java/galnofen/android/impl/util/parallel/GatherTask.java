package galnofen.android.impl.util.parallel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import galnofen.android.GalnofenException;
import galnofen.android.impl.ExceptionManager;
import galnofen.android.impl.util.CompleteListener;

/**
 * Gathers one value asynchronously: execute() starts the work, which ends in setValue or
 * setException. The first outcome, or a timeout error, reaches the listener given to start, once.
 *
 * @param <T> the value gathered
 */
public abstract class GatherTask<T> {

    private final AtomicBoolean done = new AtomicBoolean();
    private volatile CompleteListener<T, GalnofenException> listener;
    private volatile TimerTask timeoutTask;

    public abstract void execute() throws Exception;

    public abstract Class<T> getGatherTaskClass();

    public void setValue(T value) {
        complete(value, null);
    }

    public void setException(GalnofenException exception) {
        complete(null, exception);
    }

    /**
     * Runs execute(); an exception it throws is the outcome.
     */
    public void start(Timer timer, long timeout, TimeUnit timeUnit, CompleteListener<T, GalnofenException> listener) {
        this.listener = listener;
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                setException(ExceptionManager.newException(GalnofenException.class,
                        "Timed out gathering " + getGatherTaskClass().getSimpleName() + "."));
            }
        };
        timer.schedule(timeoutTask, timeUnit.toMillis(timeout));
        try {
            execute();
        } catch (Exception e) {
            setException(ExceptionManager.newException(GalnofenException.class, e));
        }
    }

    private void complete(T value, GalnofenException exception) {
        if (done.compareAndSet(false, true)) {
            timeoutTask.cancel();
            listener.onComplete(value, exception);
        }
    }
}
