/*
 * The SessionListener that CoreService hands to TcpReceiver. Each parsed command joins its
 * session's queue, which one worker thread per session runs in order, off the network threads.
 * A command that is not runnable alone (an AttributeHolder whose isValid is false, such as Restore)
 * is held until the command it names arrives; that one gets the held command's attributes, and once
 * it reports isEnabled the held command runs. Bytes that follow a file command's header go straight
 * to it; a refused file command drops them. While a command runs, CoreService.commandRunning is
 * set and the UI is told; a command whose watchdog runs out is interrupted and the PC gets an error.
 */
package com.daltavia.sprite.services;

import com.daltavia.sprite.command.AttributeHolder;
import com.daltavia.sprite.command.ClientCommand;
import com.daltavia.sprite.command.FileCommand;
import com.daltavia.sprite.command.TransferFileCmd;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.server.ClientSession;
import com.daltavia.sprite.server.SessionListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

final class CommandRouter implements SessionListener {
	final CoreService service;

	/** The running queue of each session, by session id. */
	private final Map<Integer, SessionQueue> queues = new ConcurrentHashMap<Integer, SessionQueue>();

	CommandRouter(CoreService service) {
		this.service = service;
	}

	@Override
	public void onHeaderParsed(ClientCommand command, ClientSession session) {
		onPacket(command, session);
	}

	@Override
	public void onPacket(ClientCommand command, ClientSession session) {
		if (command == null) {
			service.connectionManager.sendError(session.getSessionId(), "No command in the message");
			return;
		}
		SessionQueue queue = queues.get(session.getSessionId());
		if (queue == null) {
			queue = new SessionQueue(session);
			queues.put(session.getSessionId(), queue);
			queue.start();
		}
		queue.commands.offer(command);
	}

	@Override
	public void onPacketData(ClientCommand command, byte[] data) {
		((FileCommand) command).setData(data);
	}

	@Override
	public void onReady() {
	}

	/**
	 * Drops the session's pending commands and stops the one running.
	 */
	void clearQueue(int sessionId) {
		SessionQueue queue = queues.remove(sessionId);
		if (queue != null) {
			queue.interrupt();
		}
	}

	void clearAllQueues() {
		for (Integer sessionId : queues.keySet()) {
			clearQueue(sessionId);
		}
	}

	private final class SessionQueue extends Thread {
		final ClientSession session;

		final LinkedBlockingQueue<ClientCommand> commands = new LinkedBlockingQueue<ClientCommand>();

		/** The command waiting for the one it names in getDescription. */
		private AttributeHolder held;

		SessionQueue(ClientSession session) {
			super("CommandQueue-" + session.getSessionId());
			this.session = session;
		}

		@Override
		public void run() {
			try {
				while (true) {
					dispatch(commands.take());
				}
			} catch (InterruptedException e) {
				Logger.logInfoWithModule("CommandRouter", "Queue of session " + session.getSessionId() + " cleared");
			}
		}

		private void dispatch(ClientCommand command) throws InterruptedException {
			if (command instanceof AttributeHolder) {
				AttributeHolder holder = (AttributeHolder) command;
				if (!holder.isValid()) {
					held = holder;
					return;
				}
				AttributeHolder waiting = held;
				held = null;
				try {
					holder.setAttributes(waiting != null && waiting.getDescription().equals(command.toString())
							? waiting.getAttributes() : null);
				} catch (RuntimeException e) {
					if (command instanceof TransferFileCmd) {
						((TransferFileCmd) command).refuse(session);
					}
					service.connectionManager.sendError(session.getSessionId(), e.getMessage());
					return;
				}
				if (runWatched(command) && waiting != null && holder.isEnabled()) {
					runWatched((ClientCommand) waiting);
				}
				return;
			}
			runWatched(command);
		}

		/**
		 * Runs the command on its own thread until it ends or its watchdog runs out; false when it
		 * was stopped.
		 */
		private boolean runWatched(final ClientCommand command) throws InterruptedException {
			Logger.logInfoWithModule("CommandRouter", "Run " + command.getCommandName());
			service.commandRunning = true;
			service.notifyCommandState(true);
			Thread runner = new Thread("Command-" + command) {
				@Override
				public void run() {
					command.run(service.connectionManager, session);
				}
			};
			runner.start();
			try {
				while (runner.isAlive()) {
					runner.join(500);
					if (runner.isAlive() && command.isTimedOut()) {
						runner.interrupt();
						service.connectionManager.sendError(session.getSessionId(), command + " timed out");
						return false;
					}
				}
				return true;
			} catch (InterruptedException e) {
				runner.interrupt();
				throw e;
			} finally {
				service.commandRunning = false;
				service.notifyCommandState(false);
			}
		}
	}
}
