/*
 * Timer task that restarts the billing connection, carrying the waiting request of the listener
 * that scheduled it.
 */
package app.upgrade;

import java.util.TimerTask;

class RetryTask extends TimerTask {
    final ConnectionListener listener;
    RetryTask(ConnectionListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.manager.startConnection(listener.runnable);
    }
}
