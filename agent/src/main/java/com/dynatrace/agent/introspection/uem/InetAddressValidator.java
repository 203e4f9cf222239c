package com.dynatrace.agent.introspection.uem;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks client IP strings and turns them into the 16-byte form the IP injection rules are given in
 * (IPv4 as IPv4-mapped IPv6, ::ffff:a.b.c.d). The syntax check is the one of Apache Commons
 * Validator.
 */
final class InetAddressValidator {

	private InetAddressValidator() {
	}

	/**
	 * @return true if the string is an IPv4 or IPv6 address literal (no host name)
	 */
	static boolean isValidIP(final String ip) {
		return ip != null && org.apache.commons.validator.routines.InetAddressValidator.getInstance().isValid(ip);
	}

	/**
	 * Converts an address literal, checked with {@link #isValidIP(String)} first so no name lookup
	 * takes place, into 16 bytes.
	 */
	static byte[] convertIPStringToIPV6(final String ip) throws UnknownHostException {
		final byte[] address = InetAddress.getByName(ip).getAddress();
		// IPv6 literals already have 16 bytes and are returned unchanged.
		if (address.length != 4) {
			return address;
		}
		// Bytes 0 to 9 stay zero from the array creation.
		final byte[] mapped = new byte[16];
		mapped[10] = (byte) 0xff;
		mapped[11] = (byte) 0xff;
		System.arraycopy(address, 0, mapped, 12, 4);
		return mapped;
	}
}
