// Stand-in for the outside HTTP client library that the SDK imports (com.httpmodule): status and body of a finished Call.
package com.httpmodule;

public class FenneraResponse {
    private final int code;
    private final String message;
    private final Body body;

    public FenneraResponse(int code, String message, String body) {
        this.code = code;
        this.message = message;
        this.body = new Body(body);
    }

    public boolean isSuccessful() {
        return code >= 200 && code <= 299;
    }

    public String message() {
        return message;
    }

    public Body body() {
        return body;
    }

    public static class Body {
        private final String text;

        Body(String text) {
            this.text = text;
        }

        public String string() {
            return text;
        }
    }
}
