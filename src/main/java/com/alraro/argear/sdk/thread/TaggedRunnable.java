package com.alraro.argear.sdk.thread;

public abstract class TaggedRunnable implements Runnable {
    protected String tag = "SLRunnable";
    /**
     * Always -1, so tagged runnables all report what = -1 to the listener.
     */
    private int what = -1;

    public interface RunnableListener {
        void onStart(String tag, int what);
        void onEnd();
    }

    private RunnableListener handler;

    /**
     * A null argument leaves the tag as "SLRunnable".
     */
    public TaggedRunnable(String what) {
        if (null != what)
            tag += ":" + what;
    }

    public void setHandler(RunnableListener listener) {
        handler = listener;
    }

    @Override
    public void run() {
        if (null != handler)
            handler.onStart(tag, what);
        execute();
        // onEnd is skipped if execute() throws, leaving that run unrecorded.
        if (null != handler)
            handler.onEnd();
    }

    protected abstract void execute();
}
