/*
 * Error reasons, each pairing a readable message with a numeric code. Codes are grouped by range:
 * 1xxx general, 2xxx disabled or blocked, 3xxx parameter checks, 4xxx validation and 5xxx POST
 * body. The numbers are not contiguous (for example 1002, 3018 and 3019 have no entry), so look a
 * reason up by its code, not by its ordinal.
 */
package com.dynatrace.agent.introspection.uem.specialrequests;

import com.dynatrace.agent.util.Objects;

import javax.annotation.Nonnull;

/**
 * error reasons with their error codes and error messages
 */
enum ErrorReason {
	//general errors (1000-1999)
	UNKNOWN("Unknown error", 1000),
	TENANT_INFORMATION_MISSING("Tenant information missing", 1001),
	ALL_CLUSTER_NODES_OFFLINE("All cluster nodes offline", 1003),
	DO_NOT_TRACK("Do Not Track", 1005),
		/**
		 * Codes 2000–2005 have no range comment of their own and cover the cases where a feature
		 * is disabled or blocked.
		 */
		BEACON_PROTOCOL_V4_DISABLED("Beacon protocol v4 disabled", 2000),
		RUM_DISABLED_FOR_TENANT("RUM disabled for tenant", 2001),
		RUM_DISABLED_FOR_APPLICATION("RUM disabled for application", 2002),
		BLOCKED_BY_COST_CONTROL("Blocked by cost control", 2003),
		BLOCKED_BY_OVERLOAD_PREVENTION("Blocked by overload prevention", 2004),
		BLOCKED_BY_MINIMUM_RUM_VERSION("Blocked by minimum RUM version", 2005),
			//parameter-checks
			PARAMETER_END_MISSING("Parameter end missing", 3000),
			PARAMETER_TY_MISSING("Parameter ty missing", 3001),
			PARAMETER_TY_VALUE_INVALID("The value of ty is invalid", 3002),
			PARAMETER_TY_VALUE_UNEXPECTED("The value of ty is unexpected", 3003),
			PARAMETER_CY_ILLEGAL("Illegal Parameter cy", 3004),
			PARAMETER_CY_MISSING("Parameter cy missing", 3005),
			PARAMETER_CY_EMPTY("The value of cy is empty", 3006),
			PARAMETER_AI_MISSING("Parameter ai missing", 3007),
			PARAMETER_AI_EMPTY("The value of ai is empty", 3008),
			UNKNOWN_APPLICATION("Unknown application", 3009),
			PARAMETER_BC_INVALID("Parameter bc not parsable", 3010),
			BODY_CRC_MISMATCH("Body CRC mismatch", 3011),
			PARAMETER_BC_ILLEGAL("Illegal parameter bc", 3012),
			PARAMETER_QC_INVALID("Parameter qc not parsable", 3013),
			QUERY_STRING_CRC_MISMATCH("Query string CRC mismatch", 3014),
			PARAMETER_EN_NOT_MATCHING("Parameter en is not matching", 3015),
			PARAMETER_CR_MISSING("Parameter cr missing", 3016),
			PARAMETER_CR_INVALID("Parameter cr not parsable", 3017),
			/**
			 * Numbering jumps from 3017 to 3020 here.
			 */
			PARAMETER_ST_MISSING("Parameter st missing", 3020),
			PARAMETER_ST_INVALID("Parameter st not parsable", 3021),
			PARAMETER_ST_ILLEGAL("Illegal parameter st", 3022),
			PARAMETER_PR_INVALID("The value of pr is invalid", 3023),
			PARAMETER_PR_ILLEGAL("Illegal parameter pr", 3024),
			PARAMETER_GV_INVALID("The value of gv is invalid", 3025),
			PARAMETER_GV_MISSING("Parameter gv missing", 3026),
	//validation (4000-4999)
	REQUEST_WITHOUT_ORIGIN("Request without Origin", 4000),
	ORIGIN_NOT_ALLOWED("Origin not allowed", 4001),
	//POST body (5000-5999)
	COULD_NOT_READ_POST_BODY("Could not read POST body", 5000),
	EMPTY_POST_BODY("Empty POST body", 5001),
	POST_BODY_TOO_LARGE("POST body too large", 5002);

	private final String message;
	private final int errorCode;


	ErrorReason(@Nonnull String message, int errorCode){
		this.message = Objects.checkNotNull(message);
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}
	public int getErrorCode() {
		return errorCode;
	}
}
