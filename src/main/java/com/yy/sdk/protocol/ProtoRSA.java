/*
 * Holds one process-wide 2048-bit RSA key pair, with public exponent F4 (65537), and a
 * PKCS#1-padded cipher that decrypts with the private key. generate builds it lazily under the
 * class lock and returns the same instance from then on. If setup fails, it logs the error and
 * returns null, and the next call tries again. decryptData is synchronized because all callers
 * share the one Cipher.
 */
package com.yy.sdk.protocol;

import com.yy.sdk.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ProtoRSA {
	
	/**
	 * Set only after a full successful setup, and then cached for the life of the process.
	 */
	private static ProtoRSA theKey = null;
	private RSAPublicKey mRSAPublickey = null;
	private RSAPrivateKey mRSAPrivatekey = null;
	private Cipher mDecryptCipher = null;
	
	private ProtoRSA() {
	}
	
	public static synchronized ProtoRSA generate() {
		if (theKey == null) {
			ProtoRSA instance = new ProtoRSA();
			KeyPairGenerator keygen;
			try {
				keygen = KeyPairGenerator.getInstance("RSA");
				RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4); 
				keygen.initialize(spec);
				KeyPair keyPair = keygen.generateKeyPair();
				instance.mRSAPublickey = (RSAPublicKey) keyPair.getPublic();
				instance.mRSAPrivatekey = (RSAPrivateKey) keyPair.getPrivate();
				
				instance.mDecryptCipher = Cipher.getInstance("RSA/None/PKCS1Padding");
				instance.mDecryptCipher.init( Cipher.DECRYPT_MODE, instance.mRSAPrivatekey);
				// Published only after every step has succeeded, so callers never get a half-built
				// instance.
				theKey = instance;
			} catch (NoSuchAlgorithmException e) {
				Log.e("lorlator-network", e.toString());
			} catch (InvalidAlgorithmParameterException e) {
				Log.e("lorlator-network", e.toString());
			} catch (NoSuchPaddingException e) {
				Log.e("lorlator-network", e.toString());
			} catch (InvalidKeyException e) {
				Log.e("lorlator-network", e.toString());
			}
		}
		
		return theKey;
	}
	
	public RSAPublicKey getPublicKey() {
		return mRSAPublickey;
	}
	
	/**
	 * Returns null on bad block size or padding; a ciphertext longer than the 256-byte modulus
	 * raises IllegalBlockSizeException.
	 */
	public synchronized byte[] decryptData(byte[] key) {
		byte[] result = null;
		try {		
			result = mDecryptCipher.doFinal(key);
		} catch (IllegalBlockSizeException e) {
			Log.e("lorlator-network", e.toString());
		} catch (BadPaddingException e) {
			Log.e("lorlator-network", e.toString());
		}
		
		return result;
	}

}
