// Stand-in for Minecraft's BlockableEventLoop: a task queue run by its owner thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R wrapRunnable(Runnable runnable);

    protected abstract boolean shouldRun(R runnable);

    protected abstract Thread getRunningThread();

    public boolean isSameThread() {
        return Thread.currentThread() == getRunningThread();
    }

    protected boolean scheduleExecutables() {
        return !isSameThread();
    }

    public CompletableFuture<Void> submitAsync(Runnable task) {
        return CompletableFuture.supplyAsync(() -> {
            task.run();
            return null;
        }, this);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        if (scheduleExecutables()) {
            return submitAsync(task);
        }
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    public void tell(R task) {
        // Only queues the task; the game's loop also unparks its running thread here.
        pendingRunnables.add(task);
    }

    @Override
    public void execute(Runnable task) {
        if (scheduleExecutables()) {
            tell(wrapRunnable(task));
        } else {
            task.run();
        }
    }

    protected void runAllTasks() {
        while (pollTask()) {
        }
    }

    public boolean pollTask() {
        R task = pendingRunnables.peek();
        if (task == null) {
            return false;
        }
        if (blockingCount == 0 && !shouldRun(task)) {
            return false;
        }
        doRunTask(pendingRunnables.remove());
        return true;
    }

    protected void doRunTask(R task) {
        // An exception from the task escapes to the caller here; the game's loop logs it and
        // carries on.
        task.run();
    }
}
