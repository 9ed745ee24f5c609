/*
 * Unchecked error for malformed dynamic SQL or an empty result; only this package and subclasses
 * can construct it.
 */
package com.obrifen.spring.jdbc.sqlmap;

public class DynamicSQLSyntaxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected DynamicSQLSyntaxException(String msg) {
		super(msg);
	}

	protected DynamicSQLSyntaxException(String msg, Throwable t) {
		super(msg, t);
	}

}
