/*
 * Maps the numeric retVal of relay replies to named codes.
 */
package com.fenmevik.remote.data.relay;

/**
 * Return codes reported in the retVal element of relay replies.
 */
public enum ResultCode {
    SUCCESS(0),
    ERROR_DEFAULT(144600),
    ERROR_BAD_CONNECTION(144601),
    ERROR_SOCKET(144602),
    ERROR_PROTOCOL(144603),
    ERROR_DB_ENV(144604),
    ERROR_CRM_DB(144605),
    ERROR_CRM_NOT_FOUND(144606),
    ERROR_FRONT_NOT_FOUND(144607),
    ERROR_PIN_CODE(144608),
    ERROR_PIN_CODE_NOT_FOUND(144609),
    ERROR_UDID_NOT_FOUND(144610),
    ERROR_PIN_CODE_DEL_ERROR(144611), ;

    int code;

    private ResultCode(int code) {
        this.code = code;
    }

    /**
     * Scans in declaration order and falls back to SUCCESS: 144608 gives ERROR_PIN_CODE, while 999
     * matches nothing and also gives SUCCESS.
     */
    public static ResultCode fromCode(int code) {
        ResultCode result = SUCCESS;
        for (ResultCode state : ResultCode.values()) {
            if (state.code == code) {
                result = state;
                break;
            }
        }
        return result;
    }
}
