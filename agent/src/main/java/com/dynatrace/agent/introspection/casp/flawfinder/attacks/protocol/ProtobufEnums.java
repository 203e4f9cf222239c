/*
 * Groups the numeric codes sent with sources, sinks and sanitization types. Each enum constant
 * maps to its numeric value through getNumericValue.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol;

import com.dynatrace.agent.constants.ProtobufEnum;

public class ProtobufEnums {

    /**
     * Code 1 is skipped, so the codes from 2 up are one higher than the ordinals.
     */
    public enum SOURCE_TYPE implements ProtobufEnum {
        UNKNOWN(0),
        DUMMY(2),
        HTTP_PARAMETER_NAME(3),
        HTTP_PARAMETER_VALUE(4),
        HTTP_HEADER_NAME(5),
        HTTP_HEADER_VALUE(6),
        HTTP_URL(7),
        HTTP_COOKIE(8),
        HTTP_BODY(9),
        HTTP_OTHER(10);

        // SOURCE_TYPE_GENERIC (1) has been removed

        private final int protobufValue;

        SOURCE_TYPE(int protobufValue) {
            this.protobufValue = protobufValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }

        private static final SOURCE_TYPE[] typeArray = values();

        /**
         * Code 0 maps to UNKNOWN, code 1 is rejected, and a code above 1 is reduced by 1 before
         * indexing, so code 4 reads index 3, HTTP_PARAMETER_VALUE.
         */
        public static SOURCE_TYPE fromNumericValue(int type) {
            if (type == 1) {
                throw new IllegalArgumentException("SOURCE_TYPE does no longer support the GENERIC type");
            } else if (type > 1) {
                // Reduce the received source type by 1 to account for the removed GENERIC type
                type = type - 1;
            }
            return typeArray[type];
        }
    }

    /**
     * Code 1 is also unused here, and this enum has no reverse lookup.
     */
    public enum SINK_TYPE implements ProtobufEnum {
        UNKNOWN(0),
        DUMMY(2),
        SQL(3),
        CMD(4),
        JNDI(5);

        private final int protobufValue;

        SINK_TYPE(int protobufValue) {
            this.protobufValue = protobufValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }
    }

    public enum SANITIZATION_TYPE implements ProtobufEnum {
        UNKNOWN(0),
        NONE(1),
        SQL(2),
        CMD(3),
        JNDI(4);


        private final int protobufValue;

        SANITIZATION_TYPE(int protobufValue) {
            this.protobufValue = protobufValue;
        }

        @Override
        public int getNumericValue() {
            return protobufValue;
        }

        private static final SANITIZATION_TYPE[] typeArray = values();

        /**
         * Codes match ordinals here, so codes 0 to 4 index directly and any other code gives
         * UNKNOWN.
         */
        public static SANITIZATION_TYPE fromNumericValue(int validationTypeId) {
            if (validationTypeId < 0 || validationTypeId >= typeArray.length) {
                return UNKNOWN;
            }
            return typeArray[validationTypeId];
        }
    }

}
