/*
 * Checked exception that signals invalid input parameters, with an optional message.
 */
package com.icbc.hsm.software.exception;

/**
 * 参数异常类
 */
public class ParmErrorException extends Exception {

    private static final long serialVersionUID = -1702750288948609431L;

    public ParmErrorException() {
        super();
    }

    public ParmErrorException(String msg) {
        super(msg);
    }
}
