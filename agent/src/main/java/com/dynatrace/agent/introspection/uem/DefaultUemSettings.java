package com.dynatrace.agent.introspection.uem;

/**
 * <p>
 * Specifies a set of UEM settings which are needed beyond the
 * application-specific settings as long as a compatible BR agent is injected
 * to the JavaScript of HTTP-responses. Namely, these settings are the UEM
 * configurations which in the proper BR case are sent as DT_AGENT_* parameters.
 * </p>
 * 
 *
 */
public class DefaultUemSettings {

	/**
	 * <p>
	 * The maximum beacon size that should be sent at any point in time
	 * to the server in kibibyte. A value of 0 (or less) means that no maximum
	 * beacon size is defined.
	 * </p>
	 * <p>
	 * If beacons pile up and the configured limit has been reached or will be
	 * exceeded by the new beacon, the current beacon will be sent at the next
	 * possible point in time.
	 * </p>
	 * <p>
	 * If a single event size exceeds the configured limit, the event will be
	 * sent nonetheless to prevent data losses.
	 * </p>
	 */
	private int bp4MaxBeaconSizeKib;
	
	/**
	 * <p>
	 * Whether checksum validation has been enabled. If enabled, CRC32
	 * checksums will be computed and sent back to the server along with each
	 * beacon.
	 * </p>
	 */
	private boolean bp4ChecksumValidation;
	
	/**
	 * If 'true', cross domain ajax calls are allowed for beacons.
	 */
	private boolean bp4CorsBeaconRequests;
	
	/**
	 * No-argument constructor leaves the size at 0 (no maximum) and both flags false, which
	 * differs from createDefault; use createDefault when the standard values are wanted.
	 */
	public DefaultUemSettings () {
		
	}
	
	/**
	 * @param bp4MaxBeaconSizeKib 
	 * 			the max size of a beacon request
	 * @param bp4ChecksumValidation 
	 * 			if the checksum of a beacon should be validated
	 * @param bp4CorsBeaconRequests 
	 * 			if CORS requests (AJAX) are allowed
	 */
	public DefaultUemSettings (int bp4MaxBeaconSizeKib, boolean bp4ChecksumValidation, boolean bp4CorsBeaconRequests) {
		// Values are stored as given with no range check, so a negative size is kept and means the
		// same as 0, no maximum.
		this.bp4MaxBeaconSizeKib = bp4MaxBeaconSizeKib;
		this.bp4ChecksumValidation = bp4ChecksumValidation;
		this.bp4CorsBeaconRequests = bp4CorsBeaconRequests;
	}

	/**
	 * @return
	 * 			The default settings. It contains {maxBeaconSize=1024, checksumValidation=true, corsBeaconRequests=false}
	 */
	public static DefaultUemSettings createDefault () {
		// Size is in kibibytes, so 1024 allows beacons of up to 1 MiB; checksums are on and
		// cross-domain beacon requests are off.
		return new DefaultUemSettings(1024, true, false);
	}

	/**
	 * @return a max beacon size
	 */
	public int getBp4MaxBeaconSizeKib() {
		// Value is in kibibytes; 0 or less means no limit, so callers must not treat it as a byte
		// count or as always positive.
		return bp4MaxBeaconSizeKib;
	}

	/**
	 * @param bp4MaxBeaconSizeKib set max beacon size
	 */
	public void setBp4MaxBeaconSizeKib(int bp4MaxBeaconSizeKib) {
		this.bp4MaxBeaconSizeKib = bp4MaxBeaconSizeKib;
	}

	/**
	 * @return if checksum validation should be done
	 */
	public boolean isBp4ChecksumValidation() {
		return bp4ChecksumValidation;
	}

	/**
	 * @param bp4ChecksumValidation 
	 * 			set if the checksum should be validated
	 */
	public void setBp4ChecksumValidation(boolean bp4ChecksumValidation) {
		this.bp4ChecksumValidation = bp4ChecksumValidation;
	}

	/**
	 * @return
	 * 			if CORS requests are allowed
	 */
	public boolean isBp4CorsBeaconRequests() {
		return bp4CorsBeaconRequests;
	}

	/**
	 * @param bp4CorsBeaconRequests 
	 * 			CORS requests are allowed if true
	 */
	public void setBp4CorsBeaconRequests(boolean bp4CorsBeaconRequests) {
		this.bp4CorsBeaconRequests = bp4CorsBeaconRequests;
	}

}
