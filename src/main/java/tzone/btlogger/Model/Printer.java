/*
 * Bluetooth printer entry holding its MAC address, pairing flag and name.
 */
package tzone.btlogger.Model;

public class Printer {

	public String MacAddress;
	
	public boolean IsPair;
	
	public String Name;
}
