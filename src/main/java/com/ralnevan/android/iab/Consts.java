package com.ralnevan.android.iab;

/**
 * Values of Google Play in-app billing v2.
 */
public final class Consts {

    /**
     * The response codes of in-app billing v2. The ordinal is the code on the wire, so the order
     * must not change.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * The code for a wire value; a value outside the table reads as RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            // values() returns a new array on each call.
            ResponseCode[] values = ResponseCode.values();
            // For example, -1 or 7 gives RESULT_ERROR instead of throwing
            // ArrayIndexOutOfBoundsException.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }
}
