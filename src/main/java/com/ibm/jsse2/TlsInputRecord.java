package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

final class TlsInputRecord extends InputRecord {
	/** Engine that owns this record. */
	private SSLEngineImpl layer;

	private boolean handshaking;

	/** Empty buffer returned when no application data is produced. */
	private static ByteBuffer emptyBuffer = ByteBuffer.allocate(0);

	private static final String[] messages;

	static {
		String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
		messages = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++) {
			messages[i] = decode(encoded[i]);
		}
	}

	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
			case 0:
				mask = 90;
				break;
			case 1:
				mask = 75;
				break;
			case 2:
				mask = 74;
				break;
			case 3:
				mask = 9;
				break;
			default:
				mask = 122;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Creates an input record for the given engine.
	 */
	TlsInputRecord(SSLEngineImpl layer) {
		this.layer = layer;
	}

	/**
	 * Returns the record type; application data (23) unless handshaking.
	 */
	@Override
	byte getRecordType() {
		if(handshaking)
			return super.getRecordType();
		else
			return 23;
	}

	/**
	 * Calculates the record's length, including header. This method is used by the SSL engine to
	 * decide how much input should be consumed to create a record. Returns -1 if fewer than 5 bytes
	 * are available and throws an SSLException if the header is not acceptable.
	 */
	int getPacketLength(ByteBuffer in) throws SSLException {
		if(in.remaining() < 5) { return -1; }
		int firstPos = in.position();
		byte typeByte = in.get(firstPos);
		int length = 0;
		// 22 = handshake, 21 = alert
		if(!versionSeen && typeByte != 22 && typeByte != 21) {
			boolean assume2 = ((typeByte & 0x80) != 0);
			if(!assume2 || (in.get(firstPos + 2) != 1 && in.get(firstPos + 2) != 4)) { throw new SSLException(
					messages[9]); }
			ProtocolVersion version = ProtocolVersion.of(in.get(firstPos + 3), in.get(firstPos + 4));
			if((version.id < ProtocolVersion.MINIMUM.id || version.rank > ProtocolVersion.MAXIMUM.rank)
				&& version.id != ProtocolVersion.DEFAULT.id) { throw new SSLException(messages[6] + version); }
			length = (typeByte & (assume2 ? 0x7F : 0x3F));
			length <<= 8;
			length += (in.get(firstPos + 1) & 0xFF);
			length += assume2 ? 2 : 3;
		}
		else {
			ProtocolVersion version = ProtocolVersion.of(in.get(firstPos + 1), in.get(firstPos + 2));
			if(version.id < ProtocolVersion.MINIMUM.id
				|| version.rank > ProtocolVersion.MAXIMUM.rank) { throw new SSLException(messages[6] + version); }
			versionSeen = true;
			length = (in.get(firstPos + 3) & 0xFF);
			length <<= 8;
			length += (in.get(firstPos + 4) & 0xFF);
			length += 5;
		}
		return length;
	}

	/**
	 * Decrypts the record in place and verifies its MAC, returning the plaintext.
	 */
	ByteBuffer decrypt(RecordMac bulk, RecordCipher cipher, ByteBuffer recPlain) throws BadPaddingException {
		if(handshaking) {
			processHandshake(bulk, cipher);
			return emptyBuffer;
		}
		BadPaddingException badpad = null;
		int len = bulk.size();
		int packetLen = recPlain.remaining();
		// do decipher if necessary
		if(!cipher.isNull()) {
			if(!cipher.isFullRecord(len, packetLen)) { throw new BadPaddingException(messages[3]); }
			try {
				cipher.decryptBuffer(recPlain, len, getRecordType());
			}
			catch(BadPaddingException e) {
				badpad = e;
			}
			finally {
				recPlain.rewind();
			}
		}
		if(len != 0) {
			// set limit to start of mac
			int limit = recPlain.limit() - len;
			if(recPlain.remaining() < len) {
				// Record bad padding but keep going
				if(badpad == null) {
					badpad = new BadPaddingException(messages[2]);
				}
				limit = packetLen - len;
				recPlain.limit(packetLen);
			}
			if(checkMac(getRecordType(), recPlain, bulk, false)) {
				if(badpad == null) {
					badpad = new BadPaddingException(messages[0]);
				}
			}
			if(cipher.isBlock()) {
				int maclen = paddedLength(bulk, packetLen, limit);
				if(maclen > macBuffer.length) { throw new RuntimeException(messages[1]); }
				writeMac(getRecordType(), macBuffer, 0, maclen, bulk, true);
			}
			// set limit to end of plaintext (actually start of mac)
			recPlain.limit(limit);
		}
		// if a padding error was detected, throw now
		if(badpad != null) { throw badpad; }
		return recPlain.slice();
	}

	/**
	 * Checks MAC by recomputing value and comparing it with the MAC at the end of the buffer.
	 * Returns true if they differ. On exit the buffer is rewound with its limit at the end of the data.
	 */
	private static boolean checkMac(byte type, ByteBuffer plain, RecordMac bulk, boolean doVerify) {
		int len = bulk.size();
		int limit = plain.limit();
		int newlim = limit - len;
		plain.limit(newlim);
		byte[] compMac = bulk.computeBuffer(type, plain, doVerify);
		if(compMac == null || len != compMac.length) { throw new RuntimeException(messages[4]); }
		// All bytes are compared
		boolean badMac;
		plain.position(newlim);
		plain.limit(limit);
		try {
			badMac = compareBytes(plain, compMac)[0] != 0;
		}
		finally {
			plain.rewind(); // put back original limit and position
			plain.limit(newlim); // but change limit to be newlim
		}
		return badMac;
	}

	/**
	 * Array compare. Returns (#different,#same)
	 */
	private static int[] compareBytes(final ByteBuffer b1, final byte[] b2) {
		int[] r = { 0, 0 }; // r[0]++ is num diff, r[1]++ is num same
		byte c1; // one byte from each array
		byte c2;
		int len = b2.length;
		for(int i = 0; i < len; i++) {
			c1 = b1.get();
			c2 = b2[i];
			if(c1 != c2) {
				r[0]++;
			}
			else {
				r[1]++;
			}
		}
		return r;
	}

	@Override
	void writeRecord(OutputStream out, byte[] data, int offset, int length) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(length).put(data, offset, length).flip();
		layer.writer.enqueue(bb);
	}

	ByteBuffer readRecord(ByteBuffer b) throws IOException {
		// 23 = application data
		if(versionSeen && b.get(b.position()) == 23) {
			handshaking = false;
			int firstPosition = b.position();
			int originalLimit = b.limit();
			int cipherPosition;
			ProtocolVersion version = ProtocolVersion.of(b.get(firstPosition + 1), b.get(firstPosition + 2));
			if(version.id < ProtocolVersion.MINIMUM.id || version.rank > ProtocolVersion.MAXIMUM.rank) { throw new SSLException(
					messages[6] + version); }
			int fullMsgLen = getPacketLength(b);
			assert (fullMsgLen > 0);
			if(debug != null && Debug.isOn(messages[5])) {
				try {
					HexDumpEncoder hd = new HexDumpEncoder();
					b.limit(firstPosition + fullMsgLen);
					ByteBuffer bb = b.duplicate();
					System.out.println(messages[8] + fullMsgLen);
					ByteArrayOutputStream hexDump = new ByteArrayOutputStream();
					hd.encodeBuffer(bb, hexDump);
					System.out.println(hexDump.toString(messages[7]));
				}
				catch(IOException e) {
				}
			}
			cipherPosition = firstPosition + 5;
			b.position(cipherPosition);
			b.limit(cipherPosition + (fullMsgLen - 5));
			ByteBuffer rawRecord = b.slice();
			b.position(b.limit());
			b.limit(originalLimit);
			return rawRecord;
		}
		handshaking = true;
		parseRecord(new RecordBuffer(b), null);
		return emptyBuffer;
	}
}
