// Stand-in for Minecraft's ReentrantBlockableEventLoop: an event loop whose tasks may queue further tasks.
package net.minecraft.util.thread;

public abstract class ReentrantBlockableEventLoop<R extends Runnable> extends BlockableEventLoop<R> {
    private int reentrantCount;

    public ReentrantBlockableEventLoop(String name) {
        super(name);
    }

    @Override
    protected boolean scheduleExecutables() {
        return runningTask() || super.scheduleExecutables();
    }

    protected boolean runningTask() {
        return reentrantCount != 0;
    }

    @Override
    protected void doRunTask(R task) {
        reentrantCount++;
        try {
            super.doRunTask(task);
        } finally {
            reentrantCount--;
        }
    }
}
