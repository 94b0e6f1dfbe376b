/*
 * Drives the frame loop for one DaltaviaAnimView by posting delayed messages to itself on the Looper
 * of the thread that created it.
 */
package com.daltavia.sprite.view;

import android.os.Handler;
import android.os.Message;

final class FrameHandler extends Handler {
    final DaltaviaAnimView view;
    volatile boolean running;

    FrameHandler(DaltaviaAnimView view) {
        this.view = view;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        // Message 0 starts a run and marks it running; message 1 repeats the step only while
        // running, so stopAnimation ends the chain.
        case 0:
            running = true;
            view.currentFrame = (view.currentFrame + 1) % view.frameCount;
            view.invalidate();
            sendEmptyMessageDelayed(1, view.frameDelay);
            break;
        case 1:
            if (running) {
                view.currentFrame = (view.currentFrame + 1) % view.frameCount;
                view.invalidate();
                sendEmptyMessageDelayed(1, view.frameDelay);
            }
        }
    }
}
