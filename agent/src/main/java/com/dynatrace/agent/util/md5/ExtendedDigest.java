package com.dynatrace.agent.util.md5;

/**
 * interface for message digests that add extra functionality to the digest process such as allowing addition byte lengths to be included in some digest calculations.
 */
public interface ExtendedDigest extends Digest {

	/**
	 * Return the size in bytes of the internal buffer the digest applies its compression function to.
	 *
	 * @return byte length of the digests internal buffer.
	 */
	int getByteLength();
}
