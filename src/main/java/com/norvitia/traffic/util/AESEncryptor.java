/*
 * Encrypts text with AES under the key in Variable.AES_KEY and turns bytes into uppercase hex. A
 * caller chains encrypt and then bytesToHex to get a printable string.
 */
package com.norvitia.traffic.util;

import com.norvitia.traffic.fusion.Variable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密：用户标识加密后转成十六进制放进网页地址
 */
public class AESEncryptor {
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 用 Variable.AES_KEY 加密文本（UTF-8）
	 */
	public byte[] encrypt(String text) throws Exception {
		// The key is the UTF-8 bytes of the key string, so their count must be a valid AES key
		// size (16, 24 or 32) or init throws.
		SecretKeySpec key = new SecretKeySpec(Variable.AES_KEY.getBytes("UTF-8"), ALGORITHM);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// PKCS5 padding rounds the output up to the next multiple of 16 bytes; for example, 5
		// input bytes give 16 and 16 input bytes give 32.
		return cipher.doFinal(text.getBytes("UTF-8"));
	}

	/**
	 * 字节转十六进制字符串（大写）
	 */
	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The high nibble comes first, and & 0x0F drops the sign bits the shift copies in, so
			// byte -1 (0xFF) gives "FF".
			sb.append(HEX[(data[i] >> 4) & 0x0F]);
			sb.append(HEX[data[i] & 0x0F]);
		}
		return sb.toString();
	}
}
