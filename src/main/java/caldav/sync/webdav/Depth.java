/*
 * Holds the text of each Depth header value; only zero is defined.
 */
package caldav.sync.webdav;

/**
 * The values of the Depth header.
 */
public enum Depth {
	zero("0");

	public final String value;

	Depth(String value) {
		this.value = value;
	}
}
