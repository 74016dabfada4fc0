/*
 * In-memory Jetty EndPoint with no socket behind it. Request bytes are pushed in through addInput
 * and read by Jetty through fill; bytes Jetty writes through write/flush go to an output queue
 * that a background thread, started by setOutputStreamReference, copies to an OutputStream. A
 * shared zero-length EOF buffer marks the end of input in the input queue and the end of output in
 * the output queue. One fill callback at a time can be registered; it is woken when the EOF input
 * arrives or if input is already queued at registration. close marks the end point closed, shuts
 * down input and output, and tells the local connector.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JettyEndPoint implements EndPoint {
	/**
	 * Port 0 wildcard address, reported as the remote address because there is no real peer.
	 */
	public static final InetSocketAddress NO_IP = new InetSocketAddress(0);

	private static final Logger logger = LoggerFactory.getLogger(JettyEndPoint.class);

	/**
	 * ByteBuffer.equals compares remaining bytes, so fill and addInput treat any buffer with
	 * nothing remaining as this marker, while the writer thread compares by identity.
	 */
	private static final ByteBuffer EOF = BufferUtil.allocate(0);

	private final BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();

	private final BlockingQueue<ByteBuffer> outputQueue = new LinkedBlockingQueue<>();

	private final long created = System.currentTimeMillis();

	private final AtomicReference<Connection> connectionReference = new AtomicReference<>();

	private final AtomicReference<Callback> fillCallbackReference = new AtomicReference<>();

	private final ConnectionHolder connectionHolder;

	private final AtomicBoolean open = new AtomicBoolean(true);

	private final AtomicBoolean inputShutdown = new AtomicBoolean(false);

	private final AtomicBoolean outputShutdown = new AtomicBoolean(false);

	private AtomicReference<OutputStream> outputStreamReference = new AtomicReference<>();

	private final AgentLocalConnector localConnector;

	public JettyEndPoint(ConnectionHolder connectionHolder, AgentLocalConnector agentLocalConnector) {
		this.connectionHolder = connectionHolder;
		localConnector = agentLocalConnector;
	}

	private static byte[] extractData(ByteBuffer buffer) {
		if (logger.isTraceEnabled()) {
			logger.trace("extractData {} {} {} {}", buffer.position(), buffer.arrayOffset(), buffer.capacity(),
					buffer.remaining());
		}
		// Copies from arrayOffset up to index remaining(); for the heap buffer built in flush,
		// where offset and position are 0, that is exactly the appended bytes.
		return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.remaining());
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		HttpConnectionWrapper httpConnection = connectionHolder.getConnection();
		// Built unresolved, so no DNS lookup happens.
		return InetSocketAddress.createUnresolved(httpConnection.getHost(), httpConnection.getPort());
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return NO_IP;
	}

	@Override
	public boolean isOpen() {
		return open.get();
	}

	@Override
	public long getCreatedTimeStamp() {
		return created;
	}

	@Override
	public void shutdownOutput() {
		logger.trace("shutdownOutput");
		outputShutdown.set(true);
		OutputStream os = outputStreamReference.get();
		// Without an output stream there is no writer thread to consume the marker, so none is
		// queued.
		if (os != null) {
			// The writer thread writes the output queued before this marker, then closes the stream.
			outputQueue.add(EOF);
		}
	}

	@Override
	public boolean isOutputShutdown() {
		if (logger.isTraceEnabled()) {
			logger.trace("isOutputShutdown {}", outputShutdown.get());
		}
		return outputShutdown.get();
	}

	@Override
	public boolean isInputShutdown() {
		if (logger.isTraceEnabled()) {
			logger.trace("isInputShutdown {}", inputShutdown.get());
		}
		return inputShutdown.get();
	}

	@Override
	public void close() {
		logger.trace("close");
		// Clearing open first makes later fill and flush calls throw instead of touching the
		// queues.
		open.set(false);
		addInputEof();
		shutdownOutput();
		onClose();
	}

	@Override
	public int fill(ByteBuffer buffer) throws IOException {
		logger.trace("fill");
		if (logger.isTraceEnabled()) {
			logger.trace("fill: {}", new String(buffer.array(), "ASCII"));
		}
		if (!isOpen()) {
			throw new EofException("CLOSED");
		}

		int filled = 0;
		// Takes from at most one queued buffer per call and returns 0 when the queue is empty. A
		// buffer stays queued until all its bytes are taken; the EOF buffer shuts the input down.
		ByteBuffer in = inputQueue.peek();
		if (in != null && in.equals(EOF)) {
			inputQueue.poll();
			addInputEof();
			in = null;
		}
		// -1 tells Jetty the input stream has ended; this happens only once no queued data
		// remains.
		if (in == null && isInputShutdown()) {
			return -1;
		}
		if (in != null) {
			// append copies as much as fits and advances in; for example, 100 queued bytes into 60
			// free bytes returns 60 and leaves 40 queued for the next call.
			filled += BufferUtil.append(buffer, in);
			if (!in.hasRemaining()) {
				inputQueue.poll();
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("filled {}", filled);
		}

		return filled;
	}

	@Override
	public boolean flush(ByteBuffer... buffers) throws IOException {
		logger.trace("flush");
		if (!isOpen()) {
			throw new IOException("CLOSED");
		}

		boolean flushed = true;
		// All buffers are gathered into one 16184-byte buffer; flip puts the empty buffer in flush
		// mode so append can add to it. A buffer that does not fit stops the loop and makes flush
		// return false.
		ByteBuffer out = ByteBuffer.allocate(16184);
		out.flip();
		for (ByteBuffer b : buffers) {
			if (BufferUtil.hasContent(b)) {
				if (logger.isTraceEnabled()) {
					logger.trace("flush buffer: {}", new String(b.array(), "ASCII"));
				}
				BufferUtil.append(out, b);
				if (BufferUtil.hasContent(b)) {
					flushed = false;
					break;
				}
			}
		}

		byte[] data = extractData(out);

		if (logger.isTraceEnabled()) {
			logger.trace("flush output stream: {}", new String(data, "ASCII"));
		}

		logger.trace("Flush after extract");
		// A buffer is queued even when nothing was copied; an empty wrapped buffer is not the EOF
		// instance, so the writer does not stop on it.
		outputQueue.add(ByteBuffer.wrap(data));
		return flushed;
	}

	@Override
	public Object getTransport() {
		logger.trace("getTransport");
		return null;
	}

	@Override
	public long getIdleTimeout() {
		logger.trace("getIdleTimeout");
		// Zero is returned whatever setIdleTimeout was given, because setIdleTimeout only logs its
		// argument.
		return 0;
	}

	@Override
	public void setIdleTimeout(long idleTimeout) {
		if (logger.isTraceEnabled()) {
			logger.trace("setIdleTimeout: {}", idleTimeout);
		}
	}

	@Override
	public void fillInterested(Callback callback) {
		logger.trace("fillInterested");
		if (!tryFillInterested(callback)) {
			throw new IllegalArgumentException("Already registered");
		}
	}

	@Override
	public boolean tryFillInterested(Callback callback) {
		logger.trace("tryFillInterested");
		// Only one callback can be pending; a second registration returns false, which
		// fillInterested turns into an exception.
		if (!fillCallbackReference.compareAndSet(null, callback)) {
			return false;
		}

		// Input already queued wakes the new callback at once rather than waiting for more.
		if (inputQueue.size() > 0) {
			notifyFillCallback();
		}

		return true;
	}

	@Override
	public boolean isFillInterested() {
		logger.trace("isFillInterested");
		return fillCallbackReference.get() != null;
	}

	@Override
	public void write(Callback callback, ByteBuffer... buffers) {
		logger.trace("write");
		// Writing completes on the caller's thread, because flush only queues the data for the
		// writer thread.
		try {
			flush(buffers);
			if (callback != null) {
				callback.succeeded();
			}
		} catch (IOException e) {
			logger.error("Failed to write data", e);
			if (callback != null) {
				callback.failed(e);
			}
		}
	}

	@Override
	public Connection getConnection() {
		logger.trace("getConnection");
		return connectionReference.get();
	}

	@Override
	public void setConnection(Connection connection) {
		logger.trace("setConnection");
		connectionReference.set(connection);
	}

	@Override
	public void onOpen() {
		logger.trace("onOpen");
	}

	@Override
	public void onClose() {
		logger.trace("onClose");
		localConnector.invokeOnEndPointClosed(this);
	}

	@Override
	public boolean isOptimizedForDirectBuffers() {
		logger.trace("isOptimizedForDirectBuffers");
		return false;
	}

	@Override
	public void upgrade(Connection connection) {
		logger.trace("upgrade");

		// Needs a connection already set; the previous connection's leftover input is handed to
		// the new one.
		Connection previousConnection = getConnection();

		if (logger.isDebugEnabled()) {
			logger.debug("{} upgrading from {} to {}", this, previousConnection, connection);
		}

		ByteBuffer preFilled = previousConnection instanceof Connection.UpgradeFrom
				? ((Connection.UpgradeFrom) previousConnection).onUpgradeFrom() : null;
		previousConnection.onClose();
		previousConnection.getEndPoint().setConnection(connection);
		if (connection instanceof Connection.UpgradeTo) {
			((Connection.UpgradeTo) connection).onUpgradeTo(preFilled);
		} else if (BufferUtil.hasContent(preFilled)) {
			// Leftover bytes with a new connection that cannot accept them cannot be delivered.
			throw new IllegalStateException();
		}
		connection.onOpen();
	}

	/**
	 * adds input from client
	 *
	 * @param data
	 *            - the data to be added
	 */
	public void addInput(ByteBuffer data) {
		if (logger.isTraceEnabled()) {
			logger.trace("addClientInput: {}", new String(data.array(), Charset.forName("ASCII")));
		}
		// Only the EOF marker wakes the fill callback; ordinary data is just queued and is picked
		// up by the next fill call.
		if (data.equals(EOF)) {
			logger.trace("addInput: Received the EOF buffer. Notifying callback");
			inputQueue.add(data);
			notifyFillCallback();
		} else {
			inputQueue.add(data);
		}
	}

	/**
	 * Only sets the flag; fill still delivers any data queued ahead of it before returning -1.
	 */
	public void addInputEof() {
		logger.trace("input eof");
		inputShutdown.set(true);
	}

	public void setOutputStreamReference(final OutputStream outputStream) {
		logger.trace("setOutput");
		this.outputStreamReference.set(outputStream);
		// Each call starts its own writer thread, which blocks on outputQueue.take() until data or
		// the EOF marker arrives.
		Thread t = new Thread() {
			@Override
			public void run() {
				currentThread().setName("Writing-to-output-stream");
				try {
					ByteBuffer out;
					// The loop ends at the EOF marker that shutdownOutput queues, on an IOException or
					// on an interrupt.
					while ((out = outputQueue.take()) != EOF) {
						synchronized (outputStream) {
							logger.trace("Writing response to OutputStream");
							// Writes the whole backing array, which for buffers from flush is
							// exactly the copied bytes because they wrap a fresh array.
							outputStream.write(out.array());
							outputStream.flush();
						}
					}
				} catch (IOException e) {
					logger.error("Failed to write output", e);
				} catch (InterruptedException e) {
					logger.error("Failed to write output", e);
				}
				// Reached on every exit of the loop, so the stream is closed after EOF, an
				// IOException or an interrupt.
				IOUtils.closeQuietly(outputStream);
			}
		};
		t.start();
	}

	public ConnectionHolder getConnectionHolder() {
		return connectionHolder;
	}

	public ClientRequestHandler getRequestHandler() {
		return connectionHolder.getRequestHandler();
	}

	private void notifyFillCallback() {
		Callback callback = fillCallbackReference.get();
		if (callback != null) {
			// compareAndSet clears the slot and lets only one thread succeed, so a callback fires
			// at most once and a new one can then be registered.
			if (fillCallbackReference.compareAndSet(callback, null)) {
				logger.trace("Fill callback notified");
				callback.succeeded();
			}
		}
	}
}
