/*
 * An IOException, carrying only a message, for a server reply that breaks the protocol.
 */
package caldav.transport.errors;

import java.io.IOException;

/**
 * The server answered against the protocol, e.g. with an unexpected status.
 */
public class ProtocolViolationException extends IOException {

	public ProtocolViolationException(String message) {
		super(message);
	}
}
