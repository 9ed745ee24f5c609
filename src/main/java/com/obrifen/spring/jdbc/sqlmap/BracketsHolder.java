package com.obrifen.spring.jdbc.sqlmap;

import java.util.ArrayList;
import java.util.List;

/**
 * An optional block "[ ... ]" of a named SQL statement. Its span covers "[" through "]", end
 * exclusive; its parameters are the ones directly inside it, not those of nested blocks.
 */
class BracketsHolder implements DynamicHolder {

	private final int startIndex;
	private int endIndex = -1;
	private final List<DynamicHolder> parameters = new ArrayList<DynamicHolder>();

	BracketsHolder(int startIndex) {
		this.startIndex = startIndex;
	}

	/**
	 * A block has no name of its own.
	 */
	@Override
	public String getParameterName() {
		return null;
	}

	@Override
	public int getStartIndex() {
		return this.startIndex;
	}

	@Override
	public int getEndIndex() {
		return this.endIndex;
	}

	void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	/**
	 * A block has no place in the list of parameter names.
	 */
	@Override
	public int getIndex() {
		return -1;
	}

	@Override
	public List<DynamicHolder> getParameters() {
		return this.parameters;
	}

}
