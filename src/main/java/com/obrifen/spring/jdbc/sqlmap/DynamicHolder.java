package com.obrifen.spring.jdbc.sqlmap;

import java.util.List;

/**
 * One dynamic piece of a named SQL statement: a named parameter or a bracketed block. Positions
 * index into the original text.
 */
interface DynamicHolder {

	/**
	 * @return 返回动态SQL参数名称
	 */
	public String getParameterName();

	/**
	 * @return 获取动态SQL在原始的命名SQL语句中的开始索引位置。包括“[”
	 */
	public int getStartIndex();

	/**
	 * @return 获取动态SQL在原始的命名SQL语句中的结束索引位置。包括“]”
	 */
	public int getEndIndex();
	
	/**
	 * @return 返回在原始命名SQL中的顺序
	 */
	public int getIndex();
	
	/**
	 * @return 返回子动态命名参数
	 */
	public List<DynamicHolder> getParameters();	

}
