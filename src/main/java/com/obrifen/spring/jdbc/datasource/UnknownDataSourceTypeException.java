package com.obrifen.spring.jdbc.datasource;

public class UnknownDataSourceTypeException extends RuntimeException {

    private static final long serialVersionUID = 5933938724907519146L;

    public UnknownDataSourceTypeException() {
        super();
    }

    public UnknownDataSourceTypeException(String message) {
        super(message);
    }

    /**
     * No stack trace is captured. getStackTrace returns an empty array and getCause always returns null.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        return null;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        return new StackTraceElement[0];
    }

    @Override
    public synchronized Throwable getCause() {
        return null;
    }
}
