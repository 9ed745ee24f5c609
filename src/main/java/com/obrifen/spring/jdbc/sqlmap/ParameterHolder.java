/*
 * Immutable record of one ":name" parameter found by DynamicSQLParser: its name, its span in the
 * statement and its place in the statement's list of names.
 */
package com.obrifen.spring.jdbc.sqlmap;

import java.util.Collections;
import java.util.List;

/**
 * A named parameter ":name" of a named SQL statement. Its span covers ":name", end exclusive.
 */
class ParameterHolder implements DynamicHolder {

	private final String parameterName;
	private final int startIndex;
	private final int endIndex;
	/**
	 * Position in the parser's list of all names, counted across blocks too, so each use of a
	 * repeated name gets its own position.
	 */
	private final int index;

	ParameterHolder(String parameterName, int startIndex, int endIndex, int index) {
		this.parameterName = parameterName;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.index = index;
	}

	@Override
	public String getParameterName() {
		return this.parameterName;
	}

	@Override
	public int getStartIndex() {
		return this.startIndex;
	}

	@Override
	public int getEndIndex() {
		return this.endIndex;
	}

	@Override
	public int getIndex() {
		return this.index;
	}

	@Override
	public List<DynamicHolder> getParameters() {
		// A parameter never holds others, so this list is always empty and unmodifiable.
		return Collections.emptyList();
	}

}
