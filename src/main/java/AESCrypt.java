/*
 * Encrypts and decrypts with the GNU Crypto AES block cipher, using a password string's bytes as
 * key material and a caller-chosen block size. Each call builds and initialises a fresh cipher,
 * then processes the data one whole block at a time at matching offsets in the output array. Only
 * full blocks are transformed, so callers such as ConnectionHandler pad text to a multiple of the
 * block size first.
 */
import gnu.crypto.cipher.CipherFactory;
import gnu.crypto.cipher.IBlockCipher;

import java.util.HashMap;
import java.util.Map;

public class AESCrypt {
	/**
	 * When 1, the plaintext, ciphertext and sizes are printed to standard output.
	 */
	private int debug;
	public AESCrypt(int debug) {
		this.debug = debug;
	}
	public byte[] encrypt(String password, String input, int size) {
		byte[] key = password.getBytes();
		byte[] plain = input.getBytes();
		// Output is the same length as the input; any bytes past the last full block stay zero.
		byte[] cipher = new byte[plain.length];
		IBlockCipher c = CipherFactory.getInstance("AES");
    	Map m = new HashMap();
    	m.put("gnu.crypto.cipher.block.size",  new Integer(size));
    	m.put("gnu.crypto.cipher.key.material", key);
    	// If the library rejects the key material or block size, the bytes of "oops" are returned
    	// instead of ciphertext.
    	try	{c.init(m);} catch (Exception e) {System.err.println("init() : "  + e); return "oops".getBytes();}
    	int blockSize = c.currentBlockSize();
    	if(!c.selfTest()) System.err.println("Self test fails....");
    	if(debug == 1) System.out.println("Key Size:   " + c.currentBlockSize());
    	if(debug == 1) System.out.println("Block Size: " + blockSize);
    	if(debug == 1) System.out.println("PlainText: |"+new String(plain)+"|");
    	// The loop condition stops before a partial block, so a 20-byte input with block size 16
    	// encrypts only bytes 0 to 15.
    	for(int i = 0;(i + blockSize) <= plain.length; i += blockSize) {
    		c.encryptBlock(plain, i, cipher, i);
    	}
    	if(debug == 1) System.out.println("Encrypted: |"+new String(cipher)+"|");
		return cipher;
	}
	public String decrypt(String password, byte[] cipher, int size) {
		byte[] key = password.getBytes();
		byte[] decipher = new byte[cipher.length];
		IBlockCipher c = CipherFactory.getInstance("AES");
    	Map m = new HashMap();
    	m.put("gnu.crypto.cipher.block.size",  new Integer(size));
    	m.put("gnu.crypto.cipher.key.material", key);
    	// Same failure path as encrypt, returning the text "oops" in place of plaintext.
    	try	{c.init(m);} catch (Exception e) {System.err.println("init() : "  + e); return "oops";}
    	int blockSize = c.currentBlockSize();
    	for(int i = 0;(i + blockSize) <= decipher.length; i += blockSize) {
    		c.decryptBlock(cipher, i, decipher, i);
    	}
    	if(debug == 1) System.out.println("Decrypted: |"+new String(decipher)+"|");
    	// Converts with the platform default charset, matching the getBytes call in encrypt.
    	return new String(decipher);
	}
}
