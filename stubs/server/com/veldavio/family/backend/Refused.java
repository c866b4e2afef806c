/*
 * Part of the backend stand-in (see Backend): a refusal, answered as HTTP 200 with resultStatus false and the
 * message and code the app shows.
 */
package com.veldavio.family.backend;

final class Refused extends RuntimeException {

    final String code;
    final Object data;

    Refused(String message) {
        this(message, "", null);
    }

    Refused(String message, String code) {
        this(message, code, null);
    }

    Refused(String message, String code, Object data) {
        super(message, null, false, false);
        this.code = code;
        this.data = data;
    }
}
