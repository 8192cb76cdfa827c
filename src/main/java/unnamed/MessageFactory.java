/*
 * Maps each record type parsed by MessageReader to a message object. Only types whose messages
 * carry text, progress or boxes receive the payload slice from offs to offs + len; marker types
 * ignore the data. Constructors that parse the payload may throw, and that exception propagates to
 * readAll.
 */
package unnamed;

import org.obdarix.util.periodic.Messages.MessageType;

public class MessageFactory {

	public static final Message create(MessageType type, byte[] data, int offs, int len) throws Exception {
		
		Message message = null;
		
		switch (type) {
		case Done: {
			message = new DoneMessage();
			break;
		}
		case StatusDone: {
			message = new StatusDoneMessage();
			break;
		}
		case Connected: {
			message = new ConnectedMessage();
			break;
		}
		case Disconnected: {
			message = new DisconnectedMessage(data, offs, len);
			break;
		}
		case Url: {
			message = new UrlMessage(data, offs, len);
			break;
		}
		case Interrupted: {
			message = new InterruptedMessage();
			break;
		}
		case EndOfStream: {
			message = new EndOfStreamMessage();
			break;
		}
		case Streaming: {
			message = new StreamingMessage();
			break;
		}
		case Info: {
			message = new InfoMessage(data, offs, len);
			break;
		}
		case UnableToConnect: {
			message = new UnableToConnectMessage(data, offs, len);
			break;
		}
		case UnableToGetBoxes: {
			message = new UnableToGetBoxesMessage(data, offs, len);
			break;
		}
		case Boxes: {
			message = new BoxesMessage(data, offs, len);
			break;
		}
		case CameraInited: {
			message = new CameraInitedMessage();
			break;
		}
		case Progress: {
			message = new ProgressMessage(data, offs, len);
			break;
		}
		// Any other type yields null, and MessageReader drops null results instead of adding them
		// to its list.
		default: {
			message = null;
		}
		}
		return message;
	}
}
