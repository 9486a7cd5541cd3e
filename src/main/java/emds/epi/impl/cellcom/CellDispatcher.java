/*
 * Matches incoming messages to waiting callers by string identifier and keeps a table of command
 * handlers. A caller gets an identifier, registers a callback under it and blocks in
 * waitForCallback. signalReceivedData stores the message for that identifier and notifies the
 * callback, and removeNotification drops the entry. Each table is guarded by locking on the map
 * itself, which also guards the identifier counter.
 */
package emds.epi.impl.cellcom;

import emds.epi.decl.server.cellcom.Acknowledgement;
import emds.epi.decl.server.cellcom.CellCommandHandler;
import emds.epi.decl.server.cellcom.CellMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CellDispatcher {

	private static Logger logger = Logger.getLogger("emds.runtime");

	private Map<String, CellCallback> dispatcherMap = new HashMap<>();

	private Map<String, CellCommandHandler> handlerMap = new HashMap<>();

	/**
	 * Guarded by the dispatcherMap lock, and wraps to 0 after 99999998.
	 */
	private long counter = 0;

	public String aquireIdentifier() {

		long counterValue = 0;
		synchronized (dispatcherMap) {
			counterValue = counter;
			counter = (counter + 1) % 99999999;
		}

		// Uniqueness rests on the millisecond timestamp plus the counter, for example
		// "CC_<millis>_7".
		return "CC_" + System.currentTimeMillis() + "_" + counterValue;
	}

	public CellCallback registerCallback(String identifier) {
		CellCallback callback = new CellCallback();
		synchronized (dispatcherMap) {
			dispatcherMap.put(identifier, callback);
		}

		return callback;
	}

	/**
	 * Waits in 2000 ms slices so a dead connection is detected between slices. With time 5000, the
	 * slices start at 5000, 3000 and 1000 remaining.
	 */
	public void waitForCallback(String identifier, CellCallback callback, long time, CellConnectionBase base)
			throws InterruptedException, IOException {
		long remainingTime = time;
		while (remainingTime > 0) {
			synchronized (callback) {
				if (!callback.isNotified()) {
					logger.finer("Waiting: Awaiting notification for identifier " + identifier);
					callback.wait(2000);
				} else {
					logger.finer("Waiting: Notification already received for " + identifier);
				}
			}
			if (!base.isCellConnectionAlive()) {
				throw new IOException("Cell connection is broken. Stop waitng for response");
			}

			remainingTime -= 2000;
		}

		if (callback.isNotified()) {
			CellMessage response = callback.getMessage();
			// An Acknowledgement carrying an exception is rethrown as an IOException with message
			// and stack trace.
			if (response instanceof Acknowledgement) {
				Acknowledgement ack = (Acknowledgement) response;
				if (ack.hasException()) {
					throw new IOException(ack.getMessage() + "\n" + ack.getStacktrace());
				}
			}
		} else {
			throw new IOException("Timeout during synchronous operation occured");
		}

	}

	public void removeNotification(String identifier) {
		synchronized (dispatcherMap) {
			dispatcherMap.remove(identifier);
			logger.finer("Remove: notification for " + identifier + " will be removed from table");
		}
	}

	public boolean signalReceivedData(String identifier, CellMessage message) {
		CellCallback callback = null;
		synchronized (dispatcherMap) {
			if (!dispatcherMap.containsKey(identifier)) {
				logger.log(Level.WARNING,
						"signalReceivedData: Identifier {0} not registered in lookup table. Maybe another process has signaled the response or a timout occured. ",
						identifier);
				// False when the identifier was never registered or was already removed.
				return false;
			} else {
				callback = dispatcherMap.get(identifier);
				callback.setMessage(message);
			}

			// Locks are taken as dispatcherMap then callback. Flag and notify are set under the
			// callback lock that the waiter checks.
			synchronized (callback) {
				logger.log(Level.FINER, "signalReceivedData: Identifier {0} received Notification.", identifier);
				callback.notify();
				callback.setNotified();
			}
			return true;
		}
	}

	public void registerHandler(String command, CellCommandHandler handler) {
		synchronized (handlerMap) {
			handlerMap.put(command, handler);
		}

	}

	public void removeHandler(String command) {
		synchronized (handlerMap) {
			handlerMap.remove(command);
		}
	}

	/**
	 * Returns null for a command with no registered handler.
	 */
	public CellCommandHandler getHandler(String command) {
		synchronized (handlerMap) {
			if (handlerMap.containsKey(command)) {
				return handlerMap.get(command);
			} else {
				return null;
			}
		}
	}

}
