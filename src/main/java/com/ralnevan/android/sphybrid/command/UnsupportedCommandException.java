package com.ralnevan.android.sphybrid.command;

/**
 * This exception is thrown when no command is registered for the path of an executed command URL.
 */
public class UnsupportedCommandException extends Exception {

    /**
     * Fixed serial version for the serializable exception type; changing it breaks reading older
     * serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     */
    public UnsupportedCommandException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param detailMessage The exception detail message.
     * @param throwable The throwable
     */
    public UnsupportedCommandException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructor.
     *
     * @param detailMessage the detail message for this exception.
     */
    public UnsupportedCommandException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructor.
     *
     * @param throwable The throwable
     */
    public UnsupportedCommandException(Throwable throwable) {
        super(throwable);
    }

}
