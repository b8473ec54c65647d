/*
 * Declares an entry point whose main method does nothing.
 */
package myTests;

public class RensaRel {

	public static void main(String[] args) {
		
	}
}
