/*
 * Holds one saved computer profile: id, name, address (from ip), MAC, password and a string
 * default flag, with deleteIt starting false.
 */
package com.galbevex.gremotepro2;

public class ServerInfo {
	long id;
	String name;
	String address;
	String mac;
	String password;
	String isdefault;
	boolean deleteIt;
	ServerInfo(long id, String name, String ip, String mac, String Password, String isdefault) {
		this.id = id;
		this.address = ip;
		this.mac = mac;
		this.name = name;
		this.password = Password;
		this.isdefault = isdefault;
		this.deleteIt = false;
	}
}
//end of file
