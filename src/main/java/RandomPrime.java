/*
 * Returns random probable primes of a requested bit length from one shared SecureRandom;
 * ConnectionHandler uses a 50-bit result as a Diffie-Hellman private exponent.
 */
import java.math.BigInteger;
import java.security.SecureRandom;

class	RandomPrime{

    private int bits; //size of num 
    SecureRandom random = new SecureRandom();
    
    /**
     * no arg constructor
     */
    public RandomPrime(){  }

    /**
     * get a random probable prime
     * @param numBits the numbers of bits to generate PrimeNum
     * @return BigInt a random probable prime of the given bit length
     */     
    public BigInteger getNum(int numBits){
        // Records only the most recently requested size.
        bits = numBits;
        return BigInteger.probablePrime( bits, random );
    }
    
}
