/*
 * Delivers log4j events to Flume asynchronously and falls back to the local "flumefilelog" logger
 * whenever an event cannot be sent. append hands each event to a fixed-size thread pool, whose
 * workers run _append and then writeLog. writeLog borrows an RpcClient from a shared deque with
 * getRpcClient and returns it with closeRpcClient. activateOptions must run first, because it
 * builds the pool and starts filling the deque in the background. The lock objects and the netisok
 * and isreconnect flags are static, so every instance of this appender shares them.
 */
package com.g3.common.log;

import com.g3.common.util.CommonUtil;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.flume.Event;
import org.apache.flume.api.RpcClient;
import org.apache.flume.api.RpcClientFactory;
import org.apache.flume.event.EventBuilder;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class FlumeAppender extends AppenderSkeleton {

	/**
	 * 定义写flume的服务器
	 */
	private String[] flumeservers = null;

	private String hostname;
	private int port;
	private String project;
	private String server;
	private int threadcount = 5;

	/**
	 * The value is a space-separated list of host:port entries, such as "h1:4141 h2:4141", which
	 * gives two entries. A null or empty value leaves the array null, so createRpcClient falls
	 * back to hostname and port.
	 */
	public void setFlumeservers(String flumeservers) {
		if (!CommonUtil.isNull(flumeservers)) {
			this.flumeservers = flumeservers.trim().split(" ");
		}
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * Clamps the pool size to the range 2 to 10, so 1 becomes 2 and 15 becomes 10.
	 */
	public void setThreadcount(int threadcount) {
		if (threadcount < 2) {
			threadcount = 2;
		} else if (threadcount > 10) {
			threadcount = 10;
		}
		this.threadcount = threadcount;
	}

	/**
	 * Clients are created on a separate thread, so a slow or unreachable server does not block
	 * log4j configuration. Events that arrive before the deque is filled create their own clients
	 * in getRpcClient.
	 */
	public void activateOptions() {
		try {
			new Thread(new Runnable() {
				public void run() {
					initRpcClients();
				}
			}).start();

			initThreadPoolExecutor();
		} catch (Exception e) {
			LogService.error("flume exception:init FlumeAppender faild", e);
		}

	}

	@Override
	public void append(final LoggingEvent event) {
		// The size check keeps submissions within the queue's bound of maxWorkSize. Once the queue
		// is full, the message goes straight to the local file logger instead of the pool.
		if (workQueue.size() < maxWorkSize) {
			executorService.execute(new Runnable() {
				public void run() {
					try {
						_append(event);
					} catch (Exception e) {
						LogService.error("flumelog exception:", e);
					}
				}

			});
		} else {
			String message = event.getMessage().toString();

			LogService.info(LOGGER_FLUMEFILELOG, message);
			LogService.error("flume exception:workQueue is full");

		}
	}

	@Override
	public void close() {
		try {
			// Queued events get up to 10 seconds to be sent before the clients are closed.
			executorService.shutdown();
			executorService.awaitTermination(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			// Runs after the executor has drained, so no worker is still borrowing a client while
			// the deque is closed and emptied.
			synchronized (poollocker) {
				for (RpcClient rpcClient : rpcClients) {
					try {
						if (rpcClient != null) {
							rpcClient.close();
						}
					} catch (Exception e) {
					}
				}
				rpcClients.clear();
			}
		} catch (Exception e) {
		}

	}

	@Override
	public boolean requiresLayout() {
		return false;
	}

	/**
	 * Holds idle clients for reuse. The capacity argument is only an initial size and uses the
	 * default threadcount of 5, because field initializers run before any setter.
	 */
	Deque<RpcClient> rpcClients = new ArrayDeque<RpcClient>(threadcount);

	private static Object poollocker = new Object();

	private LinkedBlockingQueue<Runnable> workQueue;

	private int maxWorkSize = 20000;

	/**
	 * Each instance submits to the pool its own activateOptions built, and close shuts it down.
	 */
	private ThreadPoolExecutor executorService;

	private static final String LOGGER_FLUMEFILELOG = "flumefilelog";

	private static final String SAVE_MODE_FLAG_NAME = "save_mode";

	private void initThreadPoolExecutor() {
		workQueue = new LinkedBlockingQueue<Runnable>(maxWorkSize);
		executorService = new ThreadPoolExecutor(threadcount, threadcount,
				0L, TimeUnit.MILLISECONDS, workQueue);
	}

	/**
	 * 初始化rpcClients
	 */
	private void initRpcClients() {

		try {

			// Adds clients until the deque holds threadcount of them. The size is checked again
			// under the lock on each pass because workers and reconnect threads may push clients
			// at the same time. A null client from a failed create is skipped, so the deque can
			// stay short.
			if (rpcClients.size() < threadcount) {
				int n = threadcount - rpcClients.size();
				for (int i = 0; i < n; i++) {
					synchronized (poollocker) {
						if (rpcClients.size() < threadcount) {
							RpcClient rpcClient = createRpcClient();
							if (rpcClient != null) {
								rpcClients.push(rpcClient);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			LogService.error("flume exception:initRpcClients failed!", e);

		}

	}

	/**
	 * Records whether the latest create attempt succeeded. While it is false, getRpcClient skips
	 * creating a client and requests a reconnect instead.
	 */
	private static boolean netisok = true;

	/**
	 * 创建一个新的RPC
	 * 
	 * @return
	 */
	private RpcClient createRpcClient() {
		RpcClient rpcClient = null;
		try {
			if (flumeservers != null && flumeservers.length > 0) {
				// For length 3, nextServer returns indexes in the order 0,1,2,0,1,2,...
				String flumeserver = flumeservers[nextServer(flumeservers.length)];
				// Each entry is split at ':'. An entry without a port throws here, which sets
				// netisok to false and returns null.
				rpcClient = RpcClientFactory.getDefaultInstance(
						flumeserver.split(":")[0],
						Integer.parseInt(flumeserver.split(":")[1]));
			} else {
				rpcClient = RpcClientFactory.getDefaultInstance(hostname, port);
			}

			netisok = true;
		} catch (Exception e) {
			netisok = false;
			LogService.error("flume exception:create RPC client failed!", e);
		}
		return rpcClient;
	}

	int position = 0;

	private synchronized int nextServer(int length) {
		int value = 0;
		if (position < length) {
			value = position;
			position++;
		} else {
			position = 1;
		}
		return value;
	}

	/**
	 * 关闭RPC
	 * 
	 * @param rpcClient
	 */
	private void closeRpcClient(RpcClient rpcClient) {
		try {
			if (rpcClient == null) {
				return;
			}

			// A client that is still active goes back on the deque if there is room. Otherwise it
			// is closed, and a background refill is triggered when the deque is short.
			if (rpcClient.isActive() && rpcClients.size() < threadcount) {

				synchronized (poollocker) {
					rpcClients.push(rpcClient);
				}
			} else {
				if (rpcClients.size() < threadcount) {
					reconnect();
				}
				rpcClient.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 获取RPC
	 * 
	 * @return
	 */
	private RpcClient getRpcClient() {
		RpcClient rpcClient = null;

		synchronized (poollocker) {
			if (rpcClients.size() > 0) {
				// push and pollFirst both work at the head of the deque, so the most recently
				// returned client is reused first.
				rpcClient = rpcClients.pollFirst();
			}
		}

		// 关闭需要关闭的
		if (rpcClient != null) {
			if (!rpcClient.isActive()) {
				try {
					rpcClient.close();
				} catch (Exception e) {
				}
				rpcClient = null;
			}

		}

		// 重新创建一个连接
		if (rpcClient == null && netisok) {
			rpcClient = createRpcClient();
		}

		// 再创建一个失败，则重连
		if (rpcClient == null) {
			// Reached when the deque was empty and no client could be created. Only one background
			// refill runs at a time.
			reconnect();
		}

		return rpcClient;
	}

	private static boolean isreconnect = false;

	private static Object reconlocker = new Object();

	/**
	 * 启动重连
	 */
	private void reconnect() {
		boolean reconnect = false;
		// The flag is tested and set under the lock, so only the first caller starts a refill
		// thread.
		synchronized (reconlocker) {
			if (!isreconnect) {
				isreconnect = true;
				reconnect = true;
			}
		}
		if (reconnect) {
			LogService.error("flume exception:reconnect flume");
			Thread th = new Thread(new Runnable() {
				public void run() {
					try {
						initRpcClients();
					} catch (Throwable e) {
					}
					// The flag is cleared even when initRpcClients throws, so a later failure can
					// start a new refill.
					isreconnect = false;
				}
			});
			th.start();
		}
	}

	private void _append(final LoggingEvent event) {

		String message = event.getMessage().toString();
		try {

			Map<String, String> hdrs = new HashMap<String, String>();
			hdrs.put("project", this.project);
			hdrs.put("server", this.server);
			String logtype = event.getLoggerName();
			String protocolid = "";

			// protocolid is the fifth '#'-separated field, so "a#b#c#d#P#x" gives "P". A message
			// with fewer fields throws, and the catch below saves it locally.
			if ("servicestat".equals(logtype)) {
				protocolid = message.split("#")[4];
			}

			hdrs.put("logtype", logtype);
			hdrs.put("timestamp", String.valueOf(event.getTimeStamp()));
			hdrs.put("protocolid", protocolid);
			Event flumeEvent = EventBuilder.withBody(message,
					Charset.forName("UTF8"), hdrs);

			boolean issuccess = writeLog(message, flumeEvent);

			// Gives one initial attempt and at most two retries, three sends in total, before the
			// message falls back to the local file.
			for (int i = 0; !issuccess && i < 2; i++) {
				issuccess = writeLog(message, flumeEvent);
			}
			if (!issuccess) {
				LogService.info(LOGGER_FLUMEFILELOG, message);

			}
		} catch (Exception e) {
			LogService.info(LOGGER_FLUMEFILELOG, message);
			LogService.error("flume exception:_append failed", e);
		}
	}

	private boolean writeLog(String message, Event flumeEvent) {
		boolean issuccess = false;
		RpcClient rpcClient = null;

		try {
			rpcClient = getRpcClient();

			// With no client, the message is saved locally and the write counts as a success, so
			// _append does not retry it. Only an exception from append returns false.
			if (rpcClient == null) {
				LogService.info(LOGGER_FLUMEFILELOG, message);
				issuccess = true;
				LogService.error("flume exception:rpcClient is null");
			} else {
				rpcClient.append(flumeEvent);
				issuccess = true;
			}
		} catch (Exception e) {
			LogService.error("flume exception:writeLog", e);
			try {
				if (rpcClient != null) {
					rpcClient.close();
				}

			} catch (Exception e1) {
				LogService.error("flume exception:rpcclient close error", e1);
			}

		} finally {
			// Runs on success and on failure, so every borrowed client is either returned to the
			// deque or closed.
			closeRpcClient(rpcClient);
		}

		return issuccess;
	}
}
