package types;

/**
 * Callback notified through receiveSearchMessage, which carries no data.
 */
public interface SearchResultReceiver {
	public void receiveSearchMessage();
}
