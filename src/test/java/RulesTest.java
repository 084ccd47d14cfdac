/*
 * Checks the two rules the chat depends on: AESCrypt returns the original text only when the same
 * key is used for decryption, and two USERs on the same q and a derive the same secret from each
 * other's public values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.math.BigInteger;
import org.junit.Test;

/* The rules that the jobs rest on: the cipher and the Diffie-Hellman key */
public class RulesTest {
	@Test
	public void aesGivesMultiBlockTextBackOnlyUnderTheSameKey() {
		AESCrypt aes = new AESCrypt(0);
		// 32 characters, so the cipher runs over two 16-byte blocks.
		String text = "a text of two blocks of sixteen!";
		byte[] cipher = aes.encrypt("1234567890123456", text, 16);
		assertEquals(text, aes.decrypt("1234567890123456", cipher, 16));
		assertNotEquals(text, aes.decrypt("6543210987654321", cipher, 16));
	}

	@Test
	public void usersOnTheSameQAndAComputeTheSameKey() {
		BigInteger q = BigInteger.valueOf(23), a = BigInteger.valueOf(5);
		USER one = new USER(q, a, BigInteger.valueOf(6));
		USER two = new USER(q, a, BigInteger.valueOf(15));
		// With Diffie-Hellman the public values are 5^6 mod 23 = 8 and 5^15 mod 23 = 19, and both
		// 19^6 mod 23 and 8^15 mod 23 equal 2.
		assertEquals(BigInteger.TWO, one.CalculateKey(two.getPublic()));
		assertEquals(BigInteger.TWO, two.CalculateKey(one.getPublic()));
	}
}
