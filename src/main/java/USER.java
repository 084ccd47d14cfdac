/*
 * Holds one Diffie-Hellman party: modulus q, base a and private X give public Y = a^X mod q, and
 * CalculateKey raises the other party's public value to X mod q.
 */
import java.math.BigInteger;

class USER {
	private BigInteger q;
	private BigInteger a;
	private BigInteger X;
	private BigInteger Y;
	private BigInteger Y_otherUser;
	
	public USER(BigInteger q, BigInteger a, BigInteger X) {
		this.q = q;
		this.a = a;
		this.X = X;
		// With q=23, a=5, X=6, Y = 15625 mod 23 = 8.
		this.Y = a.modPow(this.X,this.q);
	}
	
	public BigInteger getPublic() {
		return this.Y;
	}
	
	public void OtherUserPublic(BigInteger Y_otherUser) {
		this.Y_otherUser = Y_otherUser;
	}
	
	/* Returns K */
	public BigInteger CalculateKey(BigInteger Y_otherUser) {
		return Y_otherUser.modPow(this.X,this.q);
	}
}
