package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;

import java.net.UnknownHostException;

/**
 * Uses the client IP as String as source for the decision whether the injection
 * can be done or not.
 * <p>
 * For this several IP restriction information are given to this objects as byte
 * arrays or IPv6-mapped IP (see ipAddress, ipAddressTo or ipAddressMask).
 *
 */
public final class IPInjectionSettings extends AbstractInjectionSettings<String> {

	private final byte[][] ipAddresses;

	private final byte[][] ipAddressMasks;

	private final byte[][] ipAddressesTo;

	public IPInjectionSettings(final byte[][] ipAddresses, final byte[][] ipAddressMasks, final byte[][] ipAddressesTo,
			final boolean whitelist) {
		super(whitelist);
		this.ipAddressMasks = ipAddressMasks;
		this.ipAddresses = ipAddresses;
		this.ipAddressesTo = ipAddressesTo;
	}

	@Override
	protected boolean decideInjection(final boolean isDebug, final String remoteIP) {
		byte[] address = null;

		try {
			if (ipAddresses != null && ipAddresses.length > 0 && InetAddressValidator.isValidIP(remoteIP)) {
				// The address is compared in IPv6 form, so rule byte arrays of another length
				// never match, as the length checks below show.
				address = InetAddressValidator.convertIPStringToIPV6(remoteIP);
				for (int i = 0; i < ipAddresses.length; i++) {
					final byte[] addressRange = ipAddresses[i];
					// The three arrays are indexed in parallel and must be at least as long as
					// ipAddresses.
					final byte[] mask = ipAddressMasks[i];
					final byte[] addressTo = ipAddressesTo[i];

					if (ipMatches(address, addressRange, mask, addressTo)) {
						return isWhiteList();
					}
				}
			}
		} catch (final UnknownHostException e) {
			// treated as no match
		}
		return !isWhiteList();
	}

	private static boolean ipMatches(final byte[] address, final byte[] addressRange, final byte[] mask,
			final byte[] addressTo) {
		// check for subnet, if no range given
		if (addressTo == null || addressTo.length == 0) {
			return ipMatchesSubnet(address, addressRange, mask);
		}
		return ipMatchesRange(address, addressRange, addressTo);
	}

	/**
	 * Checks if the ip address belongs to the given subnet.
	 *
	 * @param address
	 *            Ip to compare in a byte array.
	 * @param addressRange
	 *            The subnet to compare in byte array.
	 * @param mask
	 *            The subnet mask to compare, in a byte array.
	 * @return True if the ip is in the subnet false otherwise.
	 */
	private static boolean ipMatchesSubnet(final byte[] address, final byte[] addressRange, final byte[] mask) {
		if (address.length != addressRange.length || address.length != mask.length) {
			return false;
		}

		for (int i = 0; i < address.length; i++) {
			if ((address[i] & mask[i]) != (addressRange[i] & mask[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks whether an IP address lies in the given range.
	 *
	 * @param address
	 *            The byte representation of IP address to lookup.
	 * @param fromAdress
	 *            The start of the range to check in byte representation.
	 * @param toAdress
	 *            The end of the range to check in byte representation.
	 * @return True if the given ip lies in the range otherwise false.
	 */
	private static boolean ipMatchesRange(final byte[] address, final byte[] fromAdress, final byte[] toAdress) {
		if (address.length != fromAdress.length || address.length != toAdress.length) {
			return false;
		}

		// Each bound is compared byte by byte until the address differs from it; the first
		// differing byte decides that bound.
		boolean lowEqual = true;
		boolean highEqual = true;
		for (int i = 0; i < address.length; i++) {
			// only performe AND to have >0 in case of negative numbers
			final int a = address[i] & 0xFF;
			final int f = fromAdress[i] & 0xFF;
			final int t = toAdress[i] & 0xFF;
			if (lowEqual) {
				if (a < f) {
					return false;
				}
				lowEqual = a == f;
			}
			if (highEqual) {
				if (a > t) {
					return false;
				}
				highEqual = a == t;
			}
			if (!lowEqual && !highEqual) {
				return true;
			}
		}
		// Reached when the address equals a bound at every byte checked against it.
		return true;
	}

	public byte[][] getIpAddresses() {
		return ipAddresses;
	}

	public byte[][] getIpAddressMasks() {
		return ipAddressMasks;
	}

	public byte[][] getIpAddressesTo() {
		return ipAddressesTo;
	}

	static IPInjectionSettings fromJson(final JSONObject jsonObject) throws JSONParser.ParseException {

		final boolean useAsWhiteList = jsonObject.queryBoolean("ipWhitelist", false);

		final JSONObject.JSONArray addressRanges = jsonObject.queryJSONArray("ipRestrictions");

		// ip restrictions are not enabled
		if (addressRanges == null || addressRanges.size() == 0) {
			// Null means no IP restriction, not an empty rule set.
			return null;
		}

		final Object[] addressRangesArray = addressRanges.toArray();

		final int length = addressRanges.size();
		byte[][] addresses = new byte[length][];
		byte[][] masks = new byte[length][];
		byte[][] addressesTo = new byte[length][];

		int cnt = 0;
		for (Object object : addressRangesArray) {
			// Each array element is cast to JSONObject; any other element type throws
			// ClassCastException. Missing fields store null, which breaks the length checks later.
			JSONObject ruleObject = (JSONObject) object;
			addresses[cnt] = ruleObject.queryByteArray("address");
			masks[cnt] = ruleObject.queryByteArray("subnetmask");
			addressesTo[cnt] = ruleObject.queryByteArray("addressTo");
			cnt++;
		}

		return new IPInjectionSettings(addresses, masks, addressesTo, useAsWhiteList);
	}

	@Override
	protected String getLoggingDescription(final String clientIP) {
		return String.format("Client IP = '%s'", clientIP);
	}

}
