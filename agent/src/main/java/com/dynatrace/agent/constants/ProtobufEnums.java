/*
 * Groups enums whose constants each carry an explicit integer, returned through
 * ProtobufEnum.getNumericValue instead of being derived from the ordinal. Many define attachment
 * schema versions or kind codes and reserve -1 or 0 for an INVALID or UNKNOWN entry.
 * CallChannelType also maps SDK stub constants back to entries and falls back to OTHER when
 * nothing matches.
 */
package com.dynatrace.agent.constants;

public class ProtobufEnums {
    public enum AKKA_INCOMING_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        /**
         * UNKNOWN takes -1 so that V0 can keep 0, which makes V0's ordinal 1 but its numeric value
         * 0.
         */
        UNKNOWN(-1), V0(0), V1(
            1);

        private final int fieldId;

        AKKA_INCOMING_ATTACHMENT_SDS_VERSION(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum AKKA_COMMUNICATION_KIND implements ProtobufEnum {
        INVALID(0), UNAVAILABLE(1), LOCAL(2), REMOTE(3);

        private final int fieldId;

        AKKA_COMMUNICATION_KIND(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum ACTOR_KIND implements ProtobufEnum {
        INVALID(0), UNAVAILABLE(1), USER(2), SYSTEM(3);

        private final int fieldId;

        ACTOR_KIND(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum IMS_TRANSACTION_REQUEST_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        /**
         * There is no V0 entry: UNKNOWN is -1 and V1 is 1, and 0 is not assigned.
         */
        UNKNOWN(-1), V1(
            1);

        private final int versionId;

        IMS_TRANSACTION_REQUEST_ATTACHMENT_SDS_VERSION(int versionId) {
            this.versionId = versionId;
        }

        @Override
        public int getNumericValue() {
            return versionId;
        }
    }

    public enum CTG_REQUEST_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        /**
         * The two V1 entries take separate codes, CLIENT_V1 = 1 and SERVER_V1 = 2, while INVALID
         * is -1.
         */
        INVALID(-1), CLIENT_V1(1), SERVER_V1(2);

        private final int versionId;

        CTG_REQUEST_ATTACHMENT_SDS_VERSION(int versionId) {
            this.versionId = versionId;
        }

        @Override
        public int getNumericValue() {
            return versionId;
        }
    }

    public enum CONNECTION_POOL_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        INVALID(-1), V1(1), V2(
            2);

        private final int versionId;

        CONNECTION_POOL_ATTACHMENT_SDS_VERSION(int versionId) {
            this.versionId = versionId;
        }

        @Override
        public int getNumericValue() {
            return versionId;
        }
    }

    public enum ESB_WORKFLOW_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        INVALID(-1), V1(1), V2(2);

        private final int fieldId;

        ESB_WORKFLOW_ATTACHMENT_SDS_VERSION(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum ESB_WORKFLOW_TECHNOLOGY implements ProtobufEnum {
        INVALID(0), UNAVAILABLE(1), IIB(2), TIBCO_BW(3);

        private final int fieldId;

        ESB_WORKFLOW_TECHNOLOGY(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum SPAN_ATTACHMENT_SDS_VERSION implements ProtobufEnum {
        INVALID(-1), V1(1), V2(
            2);

        private final int versionId;

        SPAN_ATTACHMENT_SDS_VERSION(int versionId) {
            this.versionId = versionId;
        }

        @Override
        public int getNumericValue() {
            return versionId;
        }
    }

    public enum SPAN_KIND implements ProtobufEnum {
        /**
         * Here the codes 0 to 4 equal the ordinals, but getNumericValue should still be used so
         * that reordering the entries does not change the encoded values.
         */
        INTERNAL(0), SERVER(1), CLIENT(2), PRODUCER(3), CONSUMER(
            4);

        private final int fieldId;

        SPAN_KIND(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum SPAN_STATUS_CODE implements ProtobufEnum {
        OK(0), ERROR(1);

        private final int fieldId;

        SPAN_STATUS_CODE(int fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public int getNumericValue() {
            return fieldId;
        }
    }

    public enum FOREIGN_TRACER_SYSTEM implements ProtobufEnum {
        INVALID(0), OPENTRACING(1), OPENCENSUS(2), OPENTELEMETRY(
            3);

        private final int versionId;

        FOREIGN_TRACER_SYSTEM(int versionId) {
            this.versionId = versionId;
        }

        @Override
        public int getNumericValue() {
            return versionId;
        }
    }

    /**
     * Call channel types; the SDK stub constant of each entry currently equals its protobuf value.
     */
    public enum CallChannelType implements ProtobufEnum {
        /**
         * The values double as SDK stub constants, and any value outside 0..4 has no matching
         * entry.
         */
        OTHER(0), TCP_IP(1), UNIX_DOMAIN_SOCKET(2), NAMED_PIPE(3),
        IN_PROCESS(4);
        private final int protobufValue;

        private final int sdkConstantValue;

        /**
         * Both fields are set from the same argument, so the SDK constant and the protobuf value
         * of each entry are currently always equal.
         */
        private CallChannelType(int protoProtocolValue) {
            this.protobufValue = protoProtocolValue;
            this.sdkConstantValue = protoProtocolValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }

        /**
         * Scans values() in declaration order and returns the first entry whose SDK constant
         * matches. An unmatched input falls back to OTHER; for example, 2 gives UNIX_DOMAIN_SOCKET
         * and 7 gives OTHER. Since OTHER is itself 0, an input of 0 also yields OTHER.
         */
        public static CallChannelType fromSdkStubConstant(int sdkConstant) {
            for (CallChannelType entry : values()) {
                if (entry.sdkConstantValue == sdkConstant) {
                    return entry;
                }
            }
            return CallChannelType.OTHER;
        }
    }

    public enum RemoteCallWireProtocol implements ProtobufEnum {
        /**
         * ADK is the only entry, with value 1.
         */
        ADK(1);
        private final int protobufValue;

        private RemoteCallWireProtocol(int protoProtocolValue) {
            this.protobufValue = protoProtocolValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }
    }

    public enum SUPPORT_ALERT_TYPE implements ProtobufEnum {
        /**
         * The codes are not contiguous: they run 1 to 9, then 27 and 29.
         * SOFTWARE_COMPONENT_EXTRACTION_PROBLEM therefore has ordinal 9 but value 27. The comma
         * before the semicolon is legal Java.
         */
        CRASH(1), INSTRUMENTATION_PROBLEM(2), FILESYSTEM_PROBLEM(3), HIGH_CPU_USAGE(4), HIGH_MEM_USAGE(5), WATCHDOG_RESTART(6), DOWNTIME(
            7), INTERNAL(8), GENERIC(9), SOFTWARE_COMPONENT_EXTRACTION_PROBLEM(27), ATTACK_DETECTION_PROBLEM(29),;

        private final int protobufValue;

        private SUPPORT_ALERT_TYPE(int protobufValue) {
            this.protobufValue = protobufValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }
    }
}
