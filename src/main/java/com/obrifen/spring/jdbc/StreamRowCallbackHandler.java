package com.obrifen.spring.jdbc;

/**
 * 逐行处理查询结果的回调接口
 *
 */
public interface StreamRowCallbackHandler<T> {

	/**
	 * Process the object at the current row index of the ResultSet.
	 *
	 * @param row
	 * @param index
	 * @param isLast
	 */
	void processRow(T row, int index, boolean isLast);
}
