/*
 * Modules a message can be routed to; UNKNOWN covers unmapped types.
 */
package types;

public enum ModulType {
	DOWNLOAD, UPLOAD, SEARCH, SEARCH_ANSWER, PEER_MANAGEMENT, UNKNOWN
}
