package com.obrifen.util;

import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * A Map&lt;String, V&gt; whose keys match ignoring case, in insertion order.
 */
public class CaseInsensitiveMap<V> extends LinkedCaseInsensitiveMap<V> {

	private static final long serialVersionUID = 1L;

	public CaseInsensitiveMap() {
		super();
	}

	public CaseInsensitiveMap(int expectedSize) {
		super(expectedSize);
	}
}
