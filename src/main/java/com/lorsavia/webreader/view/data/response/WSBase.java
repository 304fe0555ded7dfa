package com.lorsavia.webreader.view.data.response;

/**
 * Base of every web-service payload: the server's status and message.
 */
public class WSBase {
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
