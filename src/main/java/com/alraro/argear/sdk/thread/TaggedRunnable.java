/*
 * Wraps a task so an optional listener is told when it starts, with its tag and a what code of -1,
 * and when it ends; subclasses put the work in execute.
 */
package com.alraro.argear.sdk.thread;

public abstract class TaggedRunnable implements Runnable {
    protected String tag = "SLRunnable";
    private int what = -1;

    public interface RunnableListener {
        void onStart(String tag, int what);
        void onEnd();
    }

    private RunnableListener listener;

    /**
     * The tag becomes 'SLRunnable:' plus the name, e.g. 'SLRunnable:SLLog:stop'.
     */
    public TaggedRunnable(String name) {
        if (null != name)
            tag += ":" + name;
    }

    public void setListener(RunnableListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (null != listener)
            listener.onStart(tag, what);
        execute();
        if (null != listener)
            listener.onEnd();
    }

    protected abstract void execute();
}
