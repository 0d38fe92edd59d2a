// Stand-in for Account Kit's AccountKitError (com.facebook.accountkit).
package com.facebook.accountkit;

public class AccountKitError {
    /**
     * Two types only; Account Kit defines more, such as SERVER_ERROR.
     */
    public enum Type {
        NETWORK_CONNECTION_ERROR("No network connection. Try again."),
        LOGIN_INVALIDATED("The sign-in is no longer valid. Start again.");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    public AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
