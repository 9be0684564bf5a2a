/*
 * Runnable that hands a WebSocket back to a SessionStatusMonitor for a retry, choosing the retry
 * path by kind when run.
 */
package me.didit.sdk.core.network;

import okhttp3.WebSocket;

public final class ListenerTask implements Runnable {
	public final int kind;
	public final SessionStatusMonitor monitor;

	public final WebSocket socket;

	public ListenerTask(SessionStatusMonitor sessionStatusMonitor, WebSocket webSocket, int i) {
		this.kind = i;
		this.monitor = sessionStatusMonitor;
		this.socket = webSocket;
	}

	@Override
	public final void run() {
		// Kind 0 goes to retryOnFailure, and every other value goes to retryOnClosed.
		switch (this.kind) {
			case 0:
				this.monitor.retryOnFailure(
					this.socket);
				break;
			default:
				this.monitor.retryOnClosed(
					this.socket);
				break;
		}
	}
}
