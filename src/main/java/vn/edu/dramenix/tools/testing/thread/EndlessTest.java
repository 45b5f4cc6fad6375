/*
 * Test targets: one method loops forever, the other always throws.
 */
package vn.edu.dramenix.tools.testing.thread;

public class EndlessTest {
	public void endless() {
		while(true) {
			
		}
	}
	
	public void fail() {
		throw new RuntimeException("method failed!");
	}
}
