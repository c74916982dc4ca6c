package modules;

import auxiliary.Convert;
import auxiliary.SHA1;

import java.util.Arrays;

import types.Message;

/**
 * Messages between a download thread and an upload thread. The representations carry the codes
 * 20 (init), 21 (part) and 22 (cancel), which reach the UPLOAD module; DownloadModul's
 * messageTypeForDownload turns them into 4 to 6 for the answers, and messageTypeForParse back.
 */
public class DownloadMessage extends Message {

	public enum InitType { REQUEST, OK, REGEN, CANCEL }

	public enum CancelType { NOT_SPECIFIED, FINISHED }

	/**
	 * Wire form: init type (4 bytes), checksum (SHA1_LENGTH bytes), file size (8 bytes).
	 */
	public class InitMessage implements Message.MessageDataRepresentation {
		public InitType init_type;
		public SHA1 init_sha;
		public long file_size;

		public boolean parse(byte[] data) {
			if (data == null || data.length != 4 + SHA1.SHA1_LENGTH + 8)
				return false;
			int type = Convert.bytesToInt(data, 0);
			if (type < 0 || type >= InitType.values().length)
				return false;
			init_type = InitType.values()[type];
			init_sha = new SHA1(Arrays.copyOfRange(data, 4, 4 + SHA1.SHA1_LENGTH));
			file_size = Convert.bytesToLong(data, 4 + SHA1.SHA1_LENGTH);
			return true;
		}

		public byte[] encode() {
			byte[] data = new byte[4 + SHA1.SHA1_LENGTH + 8];
			System.arraycopy(Convert.intToBytes(init_type.ordinal()), 0, data, 0, 4);
			System.arraycopy(init_sha.value(), 0, data, 4, SHA1.SHA1_LENGTH);
			System.arraycopy(Convert.longToBytes(file_size), 0, data, 4 + SHA1.SHA1_LENGTH, 8);
			return data;
		}

		public byte getMessageType() {
			return 20;
		}
	}

	/**
	 * Wire form: part id (4 bytes), then the part's data; a request carries no data.
	 */
	public class PartMessage implements Message.MessageDataRepresentation {
		public int part_id;
		public byte[] part_data;

		public boolean parse(byte[] data) {
			if (data == null || data.length < 4)
				return false;
			part_id = Convert.bytesToInt(data, 0);
			part_data = Arrays.copyOfRange(data, 4, data.length);
			return true;
		}

		public byte[] encode() {
			int length = part_data == null ? 0 : part_data.length;
			byte[] data = new byte[4 + length];
			System.arraycopy(Convert.intToBytes(part_id), 0, data, 0, 4);
			if (part_data != null)
				System.arraycopy(part_data, 0, data, 4, length);
			return data;
		}

		public byte getMessageType() {
			return 21;
		}
	}

	/**
	 * Wire form: cancel type (4 bytes).
	 */
	public class CancelMessage implements Message.MessageDataRepresentation {
		public CancelType cancel_type;

		public boolean parse(byte[] data) {
			if (data == null || data.length != 4)
				return false;
			int type = Convert.bytesToInt(data, 0);
			if (type < 0 || type >= CancelType.values().length)
				return false;
			cancel_type = CancelType.values()[type];
			return true;
		}

		public byte[] encode() {
			return Convert.intToBytes(cancel_type.ordinal());
		}

		public byte getMessageType() {
			return 22;
		}

		public String cancelReason() {
			if (cancel_type == CancelType.FINISHED)
				return "the download is finished";
			return "the download was cancelled";
		}
	}

	/**
	 * sets m.representation from m.data according to m.messageType (20 to 22); null when the data
	 * does not parse.
	 */
	public static void parse(Message m) {
		DownloadMessage dm = new DownloadMessage();
		Message.MessageDataRepresentation r;
		switch (m.messageType) {
		case 20:
			r = dm.new InitMessage();
			break;
		case 21:
			r = dm.new PartMessage();
			break;
		case 22:
			r = dm.new CancelMessage();
			break;
		default:
			m.representation = null;
			return;
		}
		m.representation = r.parse(m.data) ? r : null;
	}
}
