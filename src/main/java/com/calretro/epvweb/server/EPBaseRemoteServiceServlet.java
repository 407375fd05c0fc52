/*
 * Overrides GWT RPC call handling so that each service call is decoded, checked against the
 * session, and only then invoked. The session check runs through versionAdapter and yields a user
 * id, which is kept in a per-thread slot that subclasses read through getCurrentUserId while the
 * call runs. The slot is cleared in finally. A failed session check returns an encoded failure to
 * the client unless the target method carries NoLoginRequired, in which case the call still runs.
 */
package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.calretro.pacs.common.descriptors.session.NoLoginRequired;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

public class EPBaseRemoteServiceServlet extends RemoteServiceServlet {

	private static final long serialVersionUID = 8219269336768353839L;

	/**
	 * Protected, so a subclass can assign a different adapter and change how sessions are checked.
	 */
	protected VersionAdapter versionAdapter = new VersionAdapter80();

	@Override
	public String processCall(String payload) throws SerializationException {

		checkPermutationStrongName();
		try {
			RPCRequest rpcRequest = RPC.decodeRequest(payload, this.getClass(), this);
			onAfterRequestDeserialized(rpcRequest);
			try {
				String userId = this.versionAdapter.checkSession(this.getThreadLocalRequest(), this.getThreadLocalResponse());
				EPBaseRemoteServiceServlet.threadLocalUserId.set(userId);
			} catch (EPException ex) {
				// With NoLoginRequired present, the session exception is dropped, and
				// getCurrentUserId returns null for that call.
				if (rpcRequest.getMethod().isAnnotationPresent(NoLoginRequired.class) == false) {
					EPException exWithMethod = new EPException(rpcRequest.getMethod().toGenericString() + " " + ex.getMessage());
					exWithMethod.printStackTrace();
					// The wrapped exception carries the method signature and is only printed; the
					// client receives the original exception.
					return RPC.encodeResponseForFailure(rpcRequest.getMethod(), ex, rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
				}
			}
			return RPC.invokeAndEncodeResponse(this, rpcRequest.getMethod(), rpcRequest.getParameters(), rpcRequest.getSerializationPolicy(), rpcRequest.getFlags());
		} catch (IncompatibleRemoteServiceException ex) {
			log("An IncompatibleRemoteServiceException was thrown while processing this call.", ex);
			return RPC.encodeResponseForFailure(null, ex);
		} catch (RpcTokenException tokenException) {
			log("An RpcTokenException was thrown while processing this call.", tokenException);
			return RPC.encodeResponseForFailure(null, tokenException);
		} finally {
			// Servlet threads are reused across requests, so without this removal a later request
			// on the same thread could see the previous caller's user id.
			EPBaseRemoteServiceServlet.threadLocalUserId.remove();
		}
	}

	/**
	 * Holds a value only between a successful session check and the finally block of processCall.
	 */
	private static ThreadLocal<String> threadLocalUserId = new ThreadLocal<String>();

	protected String getCurrentUserId() {
		return EPBaseRemoteServiceServlet.threadLocalUserId.get();
	}

}
