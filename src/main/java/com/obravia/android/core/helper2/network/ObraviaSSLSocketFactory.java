/*
 * Gives out TLS sockets from the platform's default factory, each passed through verifyingHostName
 * before its handshake. The plain path is createSocket() followed by connectSocket, which binds if
 * asked, connects, applies the client's timeouts and handshakes; the layered createSocket wraps an
 * already connected socket and handshakes at once. In both paths the handshake runs before the
 * socket is returned, so certificate and host name failures surface as IOException from these
 * calls.
 */
package com.obravia.android.core.helper2.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS sockets for the Apache http client, made by the platform's default SSL socket factory.
 * The host name is checked against the server certificate during the handshake (endpoint
 * identification "HTTPS").
 */
public class ObraviaSSLSocketFactory implements LayeredSocketFactory {

	/**
	 * The default factory brings the platform's default trust store and protocols.
	 */
	private final SSLSocketFactory mSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public Socket createSocket() throws IOException {
		return verifyingHostName((SSLSocket) mSocketFactory.createSocket());
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		// A socket passed in must already be an SSLSocket, or the cast throws ClassCastException.
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			// Binds only when a local address or port was requested; a negative port becomes 0, an
			// ephemeral port.
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A connection timeout of 0 makes connect wait without limit.
		sslSocket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		sslSocket.startHandshake();
		return sslSocket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		SSLSocket sslSocket = verifyingHostName((SSLSocket) mSocketFactory.createSocket(socket, host, port, autoClose));
		sslSocket.startHandshake();
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		return sock instanceof SSLSocket;
	}

	private SSLSocket verifyingHostName(SSLSocket sslSocket) {
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		// getSSLParameters returns a copy, so the changed parameters must be set back on the
		// socket to take effect.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		return sslSocket;
	}
}
