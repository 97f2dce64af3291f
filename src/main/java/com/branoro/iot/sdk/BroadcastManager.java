/*
 * Sends UDP datagrams through one shared, lazily opened socket and hands received datagrams to
 * registered listeners, all through a process-wide singleton. send opens the shared socket on
 * first use on a system-chosen port; a receiver registered earlier through addListener is then
 * bound to that socket and started on the daemon pool, so datagrams arriving on the sending port
 * reach those listeners. addPortListener and removePortListener manage extra receivers on fixed
 * ports, all kept in clientMap by local port. stop tears down the shared socket and its receiver,
 * and the next send opens a new socket.
 */
package com.branoro.iot.sdk;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 子设备广播数据包发送
 * 
 *
 */
public final class BroadcastManager {

	
	private DatagramSocket socket;
	
	/**
	 * Receivers keyed by local port, for both the send socket's receiver and the fixed-port ones;
	 * a port already present is reused rather than bound a second time.
	 */
	private Map<Integer, SocketReceiver> clientMap = new HashMap<>();
	/**
	 * Receiver of the shared send socket; created by addListener and cleared by stop.
	 */
	private SocketReceiver receiver;
	
	public static BroadcastManager getInstance() {
		return INSTANCE;
	}


	private BroadcastManager() {
	}


	/**
	 * 根据 android.content.Context 获取广播地址
	 * 
	 * @param context
	 * @return
	 */
	public static InetAddress getBroadcastAddress(Context context) throws java.net.UnknownHostException {
		try {
			WifiManager myWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
			if (myDhcpInfo == null) {
				return InetAddress.getByName(SdkConfig.getInstance().broadcastAddress);
			}
			int broadcast = (myDhcpInfo.ipAddress & myDhcpInfo.netmask)
					| ~myDhcpInfo.netmask;
			byte[] quads = new byte[4];
			for (int k = 0; k < 4; k++) {
				quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			InetAddress inetAddress = InetAddress.getByAddress(quads);
			// Falls back to the broadcast address setting when no usable address was computed.
			if (inetAddress.getHostAddress().equals("0.0.0.0")) {
				inetAddress = InetAddress.getByName(SdkConfig.getInstance().broadcastAddress);
			}
			return inetAddress;
		} catch (Throwable e) {
			// Rethrows any failure, checked or not, unchanged to the caller.
			throw sneakyThrow(e);
		}
	}

	/**
	 * 创建DatagramPacket数据包，并指向6445的port,此port是网络设备的固定接受端口
	 * 
	 * @param data
	 * @param address
	 * @return
	 */
	public static DatagramPacket makePacket(byte[] data, InetAddress address) {
		return new DatagramPacket(data, data.length, address, 6445);
	}

	/**
	 * Returns false when opening or sending throws an IOException, true otherwise; the socket
	 * stays open for later calls.
	 */
	public final boolean send(DatagramPacket packet) {
		boolean isSuccess = false;
		try {
			// 若为第一次发送或socket关闭才新建socket
			if (socket == null) {
				synchronized (this) {
					// The second null check under the lock keeps two concurrent first sends from
					// opening two sockets.
					if (null == socket) {
						//设置为公共socket，随机端口
						socket = createSocket(0);
						((EncryptedDatagramSocket) socket).encryptionEnabled = false;
						// 若有广播监听应用
						//此处作用为当广播时启动一个监听
						if (receiver != null) {
							// A receiver made by addListener before any send holds a null socket;
							// it gets the new socket here and is registered under its port before
							// it starts.
							receiver.socket = socket;
							clientMap.put(socket.getLocalPort(), receiver);
							getThreadPool().execute(receiver);
						}
					}
				}
			}
			socket.send(packet);
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Before the first send the receiver gets a null socket, and only send starts it; once a send
	 * has opened the socket, the receiver starts here.
	 */
	public final synchronized boolean addListener(PacketListener listener) {
		if (receiver == null) {
			receiver = new SocketReceiver(socket);
			if (socket != null) {
				clientMap.put(socket.getLocalPort(), receiver);
				getThreadPool().execute(receiver);
			}
		}
		// One receiver serves every listener added here; later calls only add to its set.
		receiver.addListener(listener);
		return true;
	}

	/**
	 * Closing the socket also ends the receiver loop; after this the next send opens a fresh
	 * socket with no receiver unless addListener is called again.
	 */
	public final synchronized boolean stop() {
		if (receiver != null) {
			receiver.stop();
			receiver = null;
		}
		if (socket != null) {
			clientMap.remove(socket.getLocalPort());
			socket.close();
			socket = null;
		}
		return true;
	}
	
	public final synchronized boolean addPortListener(int port, PacketListener listener) {
		boolean isSuccess = false;
		// An existing entry for the port, including the send socket's own port, just gets the
		// listener; a null entry returns false.
		if (clientMap.containsKey(port)) {
			SocketReceiver socketReceiver = clientMap.get(port);
			if(null != socketReceiver) {
				socketReceiver.addListener(listener);
				return true;
			}
			else {
				return false;
			}
		}
		
		try {
			// If the port is already bound elsewhere this throws, the error is printed and false
			// is returned.
			DatagramSocket newSocket = createSocket(port);
			SocketReceiver s = new SocketReceiver(newSocket);
			s.addListener(listener);
			clientMap.put(port, s);
			getThreadPool().execute(s);
			isSuccess = true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	public final synchronized boolean removePortListener(int port, PacketListener listener) {
		if (clientMap.containsKey(port)) {
			SocketReceiver socketReceiver = clientMap.get(port);
			if(null != socketReceiver) {
				socketReceiver.listeners.remove(listener);
				// Removing the last listener stops the receiver, closing its socket and freeing
				// the port for a later addPortListener.
				if(!(socketReceiver.listeners.size()>0)) {
					socketReceiver.stop();
					clientMap.remove(port);
				}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 根据端口号创建一个socket
	 * @param port
	 * @return
	 * @throws SocketException
	 */
	private static DatagramSocket createSocket(int port) throws SocketException {
		// Port zero or below lets the system pick a free port.
		DatagramSocket datagramSocket = null;
		if (port <= 0)
			// randomly to get a port
			datagramSocket = new EncryptedDatagramSocket();
		else
			datagramSocket = new EncryptedDatagramSocket(port);

		return datagramSocket;
	}

	volatile ExecutorService threadPool;

	/**
	 * Threads are daemons, so blocked receivers do not keep the process alive; each running
	 * receiver occupies one thread until stopped.
	 */
	private ExecutorService getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "BroadcastSendThreadPool");
					thread.setDaemon(true);
					return thread;
				}
			});
		}
		return threadPool;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Loops on one socket, passing each received datagram to every listener in turn until stop is
	 * called.
	 */
	final class SocketReceiver implements Runnable {
		public DatagramSocket socket;
		/**
		 * A copy-on-write set lets listeners be added or removed while run iterates it.
		 */
		public final Set<PacketListener> listeners = new CopyOnWriteArraySet<PacketListener>();
		private volatile boolean stopped;

		private SocketReceiver(DatagramSocket datagramSocket) {
			this.socket = datagramSocket;
		}

		@Override
		public final void run() {
			while (!stopped) {
				try {
					// A new buffer each pass keeps a packet already given to listeners from being
					// overwritten by the next receive; datagrams over 1024 bytes are cut to that
					// size.
					byte buffer[] = new byte[1024];
					DatagramPacket receivePacket = new DatagramPacket(buffer,
							buffer.length);
					socket.receive(receivePacket);
					for (PacketListener listener : listeners) {
						listener.onPacket(receivePacket);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// After an error not caused by stop, waits one second before retrying so a
					// broken socket does not spin the loop.
					if (!stopped) {
						try {
							TimeUnit.MILLISECONDS.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

					}
				}
			}
			if (socket != null)
				socket.close();
		}

		public final boolean addListener(PacketListener listener) {
			return listeners.add(listener);
		}

		/**
		 * Closing the socket makes a pending receive throw, so run sees stopped and exits.
		 */
		public final void stop() {
			if (stopped)
				return;
			stopped = true;

			if (socket != null) {

				socket.close();
			}

		}
	}

	public interface PacketListener {
		void onPacket(DatagramPacket packet);
	}
	
	private static final BroadcastManager INSTANCE = new BroadcastManager();
}
