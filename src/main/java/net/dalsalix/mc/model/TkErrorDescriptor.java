package net.dalsalix.mc.model;

public class TkErrorDescriptor {

    /**
     * Fields have no setters, so only the constructors or reflection fill them.
     */
    private String ErrorCode;
    public String getErrorCode() { return this.ErrorCode; }

    private String ErrorMessage;
    public String getErrorMessage() { return this.ErrorMessage; }

    private Object ErrorDetails;
    public Object getErrorDetails() { return this.ErrorDetails; }

    /**
     * This constructor skips the null check in the other one, so an instance built this way starts
     * with a null ErrorCode.
     */
    public TkErrorDescriptor()
    {
    }

    public TkErrorDescriptor(String errorCode, String errorMessage, Object errorDetails)
    {
        // Sanity check that the error code has been set. If it has not been set, the object is invalid.
        if (errorCode == null) {
            throw new IllegalStateException("ErrorCode must not be null!");
        }

        this.ErrorCode = errorCode;
        this.ErrorMessage = errorMessage;
        this.ErrorDetails = errorDetails;
    }
}
