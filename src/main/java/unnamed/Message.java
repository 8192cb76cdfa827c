package unnamed;

/**
 * A message read by MessageReader from a DataSource batch; each message type is its own class.
 */
public interface Message {
}
