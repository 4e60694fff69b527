/*
 * Abstract base for a TCP client to one host and port. connect opens the socket, builds the shared
 * input and output streams, then calls the subclass hooks connected and runReceiverThread in that
 * order before firing the connected event. Subclasses read framed messages through getMessage
 * using the protected streams and the reusable _inputBuffer, and report login outcomes through
 * _authenticationNotifier. A failure anywhere in connect closes the socket and is rethrown
 * unchecked; close and isConnected both rely on _socket being null once closed.
 */
package com.lanlarex.protocols;

import com.lanlarex.protocols.events.AuthenticationListener;
import com.lanlarex.protocols.events.AuthenticationNotifier;
import com.lanlarex.protocols.events.ConnectionEvent;
import com.lanlarex.protocols.events.ConnectionListener;
import com.lanlarex.protocols.events.ConnectionNotifier;
import com.lanlarex.protocols.jmpprotocol.Credentials;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public abstract class JniorConnection {

	private String _hostAddress;
	private int _port;

	public String getHostAddress() {
		return _hostAddress;
	}

	public int getPort() {
		return _port;
	}

	public String getClientString() {
		return String.format("%s:%d", _hostAddress, _port);
	}

	public final static Credentials DEFAULT_CREDENTIALS = new Credentials("jnior", "jnior");

	/**
	 * Starts at 32 bytes; subclasses may replace it with a larger array between reads.
	 */
	protected byte[] _inputBuffer  = new byte[32];
	protected DataInputStream _dataInputStream;
	protected OutputStream _outputStream;
	protected Socket _socket;

    protected final ConnectionNotifier _connectionNotifier = new ConnectionNotifier();
    protected final AuthenticationNotifier _authenticationNotifier = new AuthenticationNotifier();

    public JniorConnection() {

	}

    public JniorConnection(String hostAddress, int port) {
		this._hostAddress = hostAddress;
		this._port = port;
	}

    public void addConnectionListener(ConnectionListener listener) {
		_connectionNotifier.addEventListener(listener);
	}
	public void removeConnectionListenerEventListener(ConnectionListener listener) {
		_connectionNotifier.removeEventListener(listener);
	}

    public void addAuthenticationListener(AuthenticationListener listener) {
    	_authenticationNotifier.addEventListener(listener);
    }
	public void removeAuthenticationListener(AuthenticationListener listener) {
		_authenticationNotifier.removeEventListener(listener);
	}
	
	/**
	 * Read by the subclass when the host answers unauthorized, to decide whether to try
	 * DEFAULT_CREDENTIALS once.
	 */
	protected boolean _attemptDefaultCredentials;
	public void setAttemptDefaultCredentials(boolean attemptDefaultCredentials) {
		_attemptDefaultCredentials = attemptDefaultCredentials;
	}


    public void connect(){
		// Returns without firing events when a socket is already connected, so repeated calls
		// never open a second socket.
		if(isConnected()) {
			return;
		}

		try {

			_connectionNotifier.fireConnectionConnecting(new ConnectionEvent(this));
			_socket = new Socket(_hostAddress, _port);
			createStreams();
			
			// Runs after the streams exist because the subclass sends its first message here; the
			// receiver thread starts only afterwards.
			connected();
			
			runReceiverThread();

			_connectionNotifier.fireConnectionConnected(new ConnectionEvent(this));
		} catch (Exception ex) {
			// A socket left open by a later step is closed, so a new connect can start again.
			try {
				close();
			} catch (Exception ignored) { }
			throw new RuntimeException("Unable to connect to " + toString(), ex);
		}
	}
    
    protected abstract void connected() throws Exception;
	
	public void close() throws Exception {
		// Nulling _socket makes a second close do nothing, so the closed event fires once per
		// opened socket.
		if(null != _socket) {
			_socket.close();
			_socket = null;
			_connectionNotifier.fireConnectionClosed(new ConnectionEvent(this));
		}
	}

	public boolean isConnected() {
		return (null != _socket && _socket.isConnected());
	}
	
	protected void createStreams() {
		try {
			_dataInputStream = new DataInputStream(_socket.getInputStream());

			_outputStream = _socket.getOutputStream();
		} catch (IOException ex) {
			throw new RuntimeException("unable to create streams", ex);
		}
	}
	
	protected abstract void runReceiverThread();
    
	protected abstract byte[] getMessage();

	@Override
    public String toString() {
		String s = String.format("%s:%d", _hostAddress, _port);
		if (isConnected()) {
			s += String.format(" using local port: %d", _socket.getLocalPort());
		}

		return s;
	}

}
