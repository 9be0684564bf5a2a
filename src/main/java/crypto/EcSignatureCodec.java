/*
 * Formats bytes as uppercase hex and turns a raw EC signature, r followed by s in two equal
 * halves, into a DER SEQUENCE of two INTEGERs using Bouncy Castle. Algorithms whose uppercased
 * name lacks EC pass through unchanged.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Locale;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERSequence;

public abstract class EcSignatureCodec {

	public static final char[] HEX_DIGITS =
		{ '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Each byte becomes two characters, high nibble first, so 0x3A gives "3A"; an empty array
	 * gives an empty string.
	 */
	public static String toHex(byte[] data) {
		int maxlen = data.length;
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < maxlen; i++) {
			final char h = HEX_DIGITS[(data[i] & 0xff) >> 4 & 0x0F];
			final char l = HEX_DIGITS[data[i] & 0x0F];
			str.append(Character.toString(h) + l);
		}
		return str.toString();
	}

	public static byte[] toDerSignature(String algorithm, byte[] sig) throws SignatureException {
		if (!algorithm.toUpperCase(Locale.getDefault()).contains("EC"))
			return sig;
		// A 64-byte signature splits into r from bytes 0 to 31 and s from bytes 32 to 63.
		byte[] r = new byte[sig.length / 2];
		byte[] s = new byte[sig.length / 2];
		System.arraycopy(sig, 0, r, 0, r.length);
		System.arraycopy(sig, r.length, s, 0, s.length);
		// Signum 1 reads each half as unsigned, so a first byte of 0x80 or more still gives a
		// positive integer.
		BigInteger R = new BigInteger(1, r);
		BigInteger S = new BigInteger(1, s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ASN1OutputStream asn = ASN1OutputStream.create(out, ASN1Encoding.DER);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(R));
		v.add(new ASN1Integer(S));
		try {
			asn.writeObject(new DERSequence(v));
		} catch (IOException e) {
			throw new SignatureException(e);
		}
		return out.toByteArray();
	}
}
