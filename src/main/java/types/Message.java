/*
 * Models one network message: a 20-byte header followed by a payload. The header holds the "tzp"
 * marker, a type byte, and then the source, target and sequence IDs and the payload length, each
 * four bytes, at offsets 4, 8, 12 and 16. An outgoing message can carry a representation that
 * encode() turns into data, dataLength and type before getBytes() lays out the frame. Incoming
 * bytes go through messageHeaderFromBytes and messageFromBytes. targetModule() routes by type
 * byte, and the reply helpers deep-copy a message and swap source and target.
 */
package types;

import auxiliary.Convert;

import modules.DataStorage;

public class Message {

	// GENERAL

	public static int HEADER_SIZE = 20;

	// when receiving the message
	public StreamID streamID; // implementation specific attribute: connection
								// id
	public boolean streamClosed;
	/**
	 * Not part of the wire format. It is copied by messageHeaderFromMessage and deepCopy, and
	 * getDefaultReply fills it by a lookup.
	 */
	public PeerInfo remotePeer;

	/**
	 * Selects the receiving module in targetModule, e.g. 4 routes to DOWNLOAD.
	 */
	public byte messageType;
	public PeerID sourceID;
	public PeerID targetID;
	public SequenceID identifier; // it's the sequence
	/**
	 * getBytes writes this field into the header but sizes the payload from data.length, so the
	 * two must agree; encode and getReply set both together.
	 */
	public int dataLength;
	public byte[] data;
	
	// temporal data used by the message parsers
	public MessageDataRepresentation representation = null;
	
	/**
	 * encode() supplies the payload and getMessageType() the type byte that Message.encode writes
	 * back; parse takes payload bytes and reports success.
	 */
	public interface MessageDataRepresentation {
		public boolean parse(byte[] data);
		public byte[] encode();
		public byte getMessageType();
	}
	
	public void encode() {
		// With no representation, the data, length and type already set are left as they are.
		if (representation == null) {
			// we already encoded this message
		} else {
			// data is set first so that dataLength can be taken from the new array.
			this.data = representation.encode();
			this.dataLength = this.data.length;
			this.messageType = representation.getMessageType();
		}
	}
	
	// RETURN THE TARGET MODULE OF THIS MESSAGE
	public ModulType targetModule() {
		// Cases 0 and 1 fall through to the same module. Any byte not listed, such as 7, which
		// streamClosedMessage uses for UNKNOWN, ends at UNKNOWN.
		switch (messageType) {
		case 0:
		case 1:
			return ModulType.PEER_MANAGEMENT;
		case 2:
			return ModulType.SEARCH_ANSWER;
		case 3:
			return ModulType.SEARCH;
		case 4:
		case 5:
		case 6:
			return ModulType.DOWNLOAD;
		case 20:
		case 21:
		case 22:
			return ModulType.UPLOAD;
		}
		return ModulType.UNKNOWN;
	}

	// CONSTRUCTS A LINEAR REPRESENTATION OF THIS MESSAGE
	public byte[] getBytes() {

		// A missing ID or payload yields null rather than a partial frame, so streamClosedMessage
		// dummies cannot be serialized.
		if (sourceID == null)
			return null;
		if (targetID == null)
			return null;
		if (identifier == null)
			return null;
		if (data == null)
			return null;
		// Only the first four bytes of each ID array are copied into the frame.
		byte[] source = sourceID.getBytes();
		byte[] target = targetID.getBytes();
		byte[] identifier = this.identifier.getBytes();
		byte[] dataLength = Convert.intToBytes(this.dataLength);

		// Frame size is payload plus header, e.g. a 5-byte payload gives a 25-byte array with the
		// payload at 20..24.
		byte[] ret = new byte[data.length + HEADER_SIZE];

		// set toZP header
		ret[0] = 't';
		ret[1] = 'z';
		ret[2] = 'p';

		// set messagetype
		ret[3] = messageType;

		// set source and target ID
		for (int i = 0; i < 4; i++)
			ret[4 + i] = source[i];
		for (int i = 0; i < 4; i++)
			ret[8 + i] = target[i];

		// set sequence id
		for (int i = 0; i < 4; i++)
			ret[12 + i] = identifier[i];

		// set data length
		for (int i = 0; i < 4; i++)
			ret[16 + i] = dataLength[i];

		// copy data
		for (int i = 0; i < data.length; i++)
			ret[HEADER_SIZE + i] = data[i];

		return ret;
	}

	// RETRIEVES A MESSAGE FROM A BYTE REPRENTATION
	public static Message messageHeaderFromBytes(byte[] bytes) {
		// Reads only the header, so data stays null. dataLength is taken from offset 16 unchecked;
		// messageFromBytes validates it.
		if (bytes == null) {
			DataStorage.getInstance().debugMessage("null bytes");
			return null;
		}
		// Because at least 20 bytes are present, the ID parsers below at offsets 4, 8 and 12 never
		// return null.
		if (bytes.length < HEADER_SIZE) {
			DataStorage.getInstance().debugMessage("small bytes length");
			return null;
		}
		if ((bytes[0] != 't') || (bytes[1] != 'z') || (bytes[2] != 'p')) {
			DataStorage.getInstance().debugMessage("bad header");
			return null;
		}
		Message ret = new Message();
		ret.messageType = bytes[3];
		ret.sourceID = PeerID.peerIDfromBytes(bytes, 4);
		ret.targetID = PeerID.peerIDfromBytes(bytes, 8);
		ret.identifier = SequenceID.sequenceIDfromBytes(bytes, 12);
		ret.dataLength = Convert.bytesToInt(bytes, 16);
		return ret;
	}
	
	/**
	 * Copies the header fields and remotePeer, sharing the same ID objects. streamID,
	 * streamClosed, data and representation are left unset.
	 */
	public static Message messageHeaderFromMessage(Message message) {
		if (message == null) {
			return null;
		}
		Message ret = new Message();
		ret.remotePeer = message.remotePeer;
		ret.messageType = message.messageType;
		ret.sourceID = message.sourceID;
		ret.targetID = message.targetID;
		ret.identifier = message.identifier;
		ret.dataLength = message.dataLength;
		return ret;
	}

	/**
	 * length is the count of valid bytes in bytes; the buffer may be longer, but not shorter.
	 */
	public static Message messageFromBytes(byte[] bytes, int length) {
		Message message = messageHeaderFromBytes(bytes);
		if (message == null) {
			return null;
		}
		if (length > bytes.length) {
			DataStorage.getInstance().debugMessage("expected length not matched");
			return null;
		}
		// A negative header length is rejected before it can reach the array allocation below.
		if (message.dataLength < 0) {
			DataStorage.getInstance().debugMessage("impossible error");
			return null;
		}
		// The header length must match the received length exactly, e.g. length 30 requires
		// dataLength 10, and then bytes 20..29 become data.
		if (message.dataLength != length - Message.HEADER_SIZE) {
			DataStorage.getInstance().debugMessage("bad length case last");
			return null;
		}
		message.data = new byte[message.dataLength];
		for (int i = 0; i < message.dataLength; i++) {
			message.data[i] = bytes[Message.HEADER_SIZE + i];
		}
		return message;
	}
	
	// CREATE a dummy message that indicates that the connection to the given module
	// was closed
	public static Message streamClosedMessage(ModulType toModule) {
		// Only streamClosed and the type carry meaning here. Each type is chosen so that
		// targetModule maps it back to toModule, e.g. UPLOAD gives 22, which gives UPLOAD.
		Message ret = new Message();
		ret.streamClosed = true;
		
		switch (toModule) {
		case DOWNLOAD:
			ret.messageType = 6;
			break;
		case PEER_MANAGEMENT:
			ret.messageType = 1;
			break;
		case SEARCH:
			ret.messageType = 3;
			break;
		case SEARCH_ANSWER:
			ret.messageType = 2;
			break;
		case UNKNOWN:
			ret.messageType = 7;
			break;
		case UPLOAD:
			ret.messageType = 22;
			break;
		}
		
		return ret;
	}

	// CREATES A CLONE OF THIS MESSAGE WE THEN MODIFY (DOESN'T GO DOWN ANY
	// FURTHER)
	public Message deepCopy() {
		// Builds new ID and PeerInfo wrappers and a cloned data array. The PeerInfo's own id and
		// ip objects, and representation, remain shared with the original.
		Message ret = new Message();
		ret.streamID = this.streamID == null ? null : new StreamID(streamID.value());
		ret.streamClosed = streamClosed;
		ret.remotePeer = this.remotePeer == null ? null : new PeerInfo(this.remotePeer.id(), this.remotePeer.ip(), this.remotePeer.port());
		ret.messageType = this.messageType;
		ret.sourceID = this.sourceID == null ? null : new PeerID(sourceID.value());
		ret.targetID = this.targetID == null ? null : new PeerID(targetID.value());
		ret.identifier = this.identifier == null ? null : new SequenceID(identifier.value());
		ret.dataLength = this.dataLength;
		ret.representation = representation;
		ret.data = this.data == null ? null : this.data.clone();

		return ret;
	}

	// DEFAULTREPLY - generates a message that has the target as source
	// and the source as target and has the same sequence ID
	public Message getDefaultReply() {
		DataStorage db = DataStorage.getInstance();
		Message reply = this.deepCopy();

		// The swap addresses the reply back to the sender. The copied identifier keeps the
		// sequence ID, so the reply can be matched to the request.
		PeerID tmp = reply.sourceID;
		reply.sourceID = reply.targetID;
		reply.targetID = tmp;
		// remotePeer is looked up by the reply's target ID, the original sender.
		reply.remotePeer = db.findPeerByID(reply.targetID);
		return reply;
	}

	// Takes a default reply and sets data field
	public Message getReply(byte[] data) {
		// The given array is stored without copying. A null argument throws NullPointerException
		// on the length read.
		Message reply = this.getDefaultReply();
		reply.data = data;
		reply.dataLength = reply.data.length;
		return reply;
	}

	
	/**
	 * Multi-line dump of every field, with the type and payload shown as hex and absent objects as
	 * "null".
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Modul       : ")
				.append(this.targetModule().toString()).append("\n");
		sb.append("StreamID    : ").append(this.streamID != null ? this.streamID.value() : "null").append(" \n");
		sb.append("StreamClosed: ").append(this.streamClosed).append("\n");
		sb.append("RemotePeer  : ")
				.append(this.remotePeer != null ? this.remotePeer
						.toString() : "null").append("\n");
		sb.append("SequenceID  : ").append(this.identifier != null? this.identifier.toString() : "null")
				.append("\n");
		sb.append("MessageType : 0x").append(Convert.byteToAlphaHex(this.messageType)).append("\n");
		sb.append("SourceId    : ").append(this.sourceID != null ? this.sourceID.value() : "null").append("\n");
		sb.append("TargetId    : ").append(this.targetID != null ? this.targetID.value() : "null").append("\n");
		sb.append("DataLength  : ").append(this.dataLength).append("\n");
		sb.append("Data(Hex)   : ").append(this.data != null ? Convert.bytesToAlphaHexString(this.data) : "null").append("\n");

		return sb.toString();
	}
}
