/*
 * Holds one parsed dynamic named SQL statement and, on each call, turns it into JDBC SQL plus its
 * bound values. substitute copies the original text into a buffer and walks the holders in list
 * order. A plain parameter is replaced by a placeholder. A bracket block is either dropped whole,
 * when not all of its parameters have values, or kept with its brackets stripped and its inner
 * parameters replaced. Holder offsets refer to the original text, so running counters map them
 * onto the changing buffer. The collected declaration indexes are then sorted and resolved against
 * the value map, with arrays and collections flattened.
 */
package com.obrifen.spring.jdbc.sqlmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 命名SQL语句，包括其声明的命名参数的缓存
 */
class MappedSQL {

	/** 原始动态命名语句 */
	private final String originalSQL;

    /** 声明的所有参数名称(有序) */
    private final List<String> namedParamNames;

    /** 声明的动态参数列表(有序) */
    private final List<DynamicHolder> dynamicHolders;
	
	/**
     * 构造
     * @param originalSql 原始动态命名语句
     * @param namedParamNames 声明的所有参数名称列表
     * @param dynamicHolders 待缓存提高性能的动态命名参数，即该参数对应的SQL语句存在动态命名参数占位符[]
     */
    protected MappedSQL(String originalSql, List<String> namedParamNames, List<DynamicHolder> dynamicHolders) {
        this.originalSQL = originalSql;
        // Null lists become empty lists, so substitute can test for emptiness and iterate without
        // null checks.
        this.namedParamNames = (namedParamNames != null ? namedParamNames : Collections.<String>emptyList());
        this.dynamicHolders = (dynamicHolders != null ? dynamicHolders : Collections.<DynamicHolder>emptyList());
    }
    
    /**
     * 模板参数取值以替换SQL语句中绑定的命名参数占位符，构建PreparedSQL语句
     * @param valueMap 模板参数取值映射表，key为参数名称，不区分大小写
     * @return 可执行的PreparedSQL
     */
    protected PreparedSQL substitute(Map<String, Object> valueMap){
    	// With no declared parameters the original text is returned unchanged, with no values and
    	// no parameter names set.
    	if(namedParamNames.isEmpty()){
    		return new PreparedSQL(originalSQL, new Object[0]);
    	}
    	
    	StringBuilder buf = new StringBuilder(originalSQL);
    	List<Integer> valueIndexes = new ArrayList<Integer>();
    	
    	int changeLen = 0;//跟踪原始sql与替换后sql在相同位置的字符差值
    	// Range, in original offsets, of the last dropped block; later holders strictly inside it
    	// are skipped because their text is already gone.
    	int escapeStartIndex = -1;
		int escapeEndIndex = -1;
		int findIndex = 0;
		// Characters added by placeholders inside kept blocks. Those may lie after a nested block
		// that is still to come, so its search starts this much earlier.
		int growth = 0;
		
		// Holders are handled in list order, so a dropped outer block must come before its nested
		// blocks for the range check to skip them.
		for(int i = 0, size = dynamicHolders.size(); i < size; i++){
    		DynamicHolder holder = dynamicHolders.get(i);
    		
    		if(holder instanceof ParameterHolder){//Named Parameter
    			Object value = getMapValueIgnoreCaseKey(valueMap, holder.getParameterName());
    			String placeholder = DynamicSQLParser.getPlaceholder(value);
    			
    			int startIndex = holder.getStartIndex();
    			int endIndex = holder.getEndIndex();
    			
    			int adjustedIndex = (startIndex - changeLen);
    			startIndex = adjustedIndex >= 0 ? adjustedIndex : startIndex;
    			
    			endIndex = (endIndex - changeLen);
    			buf.replace(startIndex, endIndex, placeholder);
    			
    			//计算替换前后找差值
    			int cLen = placeholder.length() - (endIndex - startIndex); 
    			// Worked example: ':status' (7 chars) replaced by a 1-char placeholder gives cLen
    			// -6, which raises changeLen by 6, so later original offsets move 6 to the left.
    			changeLen -= cLen;
    			findIndex = endIndex + cLen;
    			
    			// Records the parameter's declaration index, not its value; values are looked up
    			// after sorting.
    			valueIndexes.add(holder.getIndex());
    			
    		}else if(holder instanceof BracketsHolder){//Dynamic parameter
    			
    			if(holder.getStartIndex() > escapeStartIndex && holder.getEndIndex() < escapeEndIndex){//在已逃逸的动态命名参数[]范围内，则忽略
    				continue;
    			}
    			
    			List<DynamicHolder> subParamHolders = holder.getParameters();
    			boolean allConditionExist = DynamicSQLParser.isBracketsParameterAllExists(subParamHolders, valueMap);
    			
    			if(!allConditionExist){
    				escapeStartIndex = holder.getStartIndex();
        			escapeEndIndex = holder.getEndIndex();
    				findIndex = holder.getStartIndex() - changeLen - growth;
        			
        			String subStr = originalSQL.substring(holder.getStartIndex(), holder.getEndIndex());
        			// Finds the block by its original text rather than by arithmetic; cIndex then
        			// maps any original offset inside the block to its current buffer position.
        			int newIndex = buf.indexOf(subStr, findIndex);
        			int cIndex = holder.getStartIndex() - newIndex;
        			
        			int startIndex = newIndex;
        			int endIndex = holder.getEndIndex() - cIndex;
        			
        			buf.replace(startIndex, endIndex, "");
        			// The buffer is now shorter than the original by the removed length.
        			changeLen += endIndex - startIndex;
        			
    			}else{
    				findIndex = holder.getStartIndex() - changeLen - growth;
        			
        			String subStr = originalSQL.substring(holder.getStartIndex(), holder.getEndIndex());
        			int newIndex = buf.indexOf(subStr, findIndex);
        			int cIndex = holder.getStartIndex() - newIndex;
        			
        			int removeStartIndex = newIndex;
        			
        			for(DynamicHolder subParam : subParamHolders){
        				Object value = getMapValueIgnoreCaseKey(valueMap, subParam.getParameterName());
            			String placeholder = DynamicSQLParser.getPlaceholder(value);
            			
            			int startIndex = subParam.getStartIndex() - cIndex;
            			int endIndex = subParam.getEndIndex() - cIndex;
            			buf.replace(startIndex, endIndex, placeholder);
            			//计算替换前后找差值
            			int cLen = placeholder.length() - (endIndex - startIndex);
            			changeLen -= cLen;
            			// cIndex follows each replacement's growth or shrink, so later
            			// sub-parameters in the same block still land on the right buffer offsets;
            			// this needs the sub-parameters in textual order.
            			cIndex -= cLen;
            			// Only lengthening counts toward growth, because shrinking already moves
            			// the estimated search start earlier, which indexOf tolerates.
            			growth += Math.max(0, cLen);
            			valueIndexes.add(subParam.getIndex());
        			}
        			
        			// Strips the opening bracket first; everything after it shifts left by one,
        			// which the extra -1 in removeEndIndex accounts for.
        			buf.replace(removeStartIndex, removeStartIndex + 1, "");
        			int removeEndIndex = holder.getEndIndex() - cIndex - 1;
        			// The holder's end is exclusive, so ']' sits at end - 1 in the original and at
        			// end - cIndex - 2 in the buffer once '[' is gone, which is removeEndIndex -
        			// 1.
        			buf.replace(removeEndIndex - 1, removeEndIndex, "");
        			
        			// Two bracket characters removed.
        			changeLen += 2;
    			}
    		}
    	}
		
		String preparedSQL = buf.toString();
		//如果最终解析转化的sql语句为空的情况
		if(preparedSQL == null || preparedSQL.trim().length() == 0){
			throw  new DynamicSQLSyntaxException("Error: The prepared sql statment is empty, when MappedSql.substitute("
					+ (valueMap != null ? valueMap.toString() : "{}") + ") from named sql<" + this.originalSQL + ">!");
		}
		
		//Parsing prepared parameter values in order
		Collections.sort(valueIndexes);
		// Each sorted index looks its value up again by name. A null takes one slot. An array,
		// including a primitive one read through reflection, or a collection adds one slot per
		// element in iteration order: a list [3, 5] adds 3 then 5, and an empty one adds nothing.
		List<Object> values = new ArrayList<Object>();
		Object value = null;
		
		for(Integer index : valueIndexes){
			value = getMapValueIgnoreCaseKey(valueMap, namedParamNames.get(index));
			
			if(value == null){
				values.add(null);
				
			}else if(value.getClass().isArray() || (value instanceof Object[])){
				int len = Array.getLength(value);
				
				for(int k = 0; k < len; k++){
					values.add(Array.get(value, k));
				}
				
			}else if(value instanceof Collection){
				Iterator<?> entryIter = ((Collection<?>) value).iterator();
				while(entryIter.hasNext()){
					values.add(entryIter.next());
				}
				
			}else{
				values.add(value);
			}
		}

		Object[] preparedParamValues = values.toArray(new Object[values.size()]);
        
    	PreparedSQL preparedSql = new PreparedSQL(preparedSQL, preparedParamValues);
    	// The whole declared name list is attached, not only the names whose parameters survived.
    	preparedSql.setNamedParameterNames(getNamedParameterNames());
    	
		return preparedSql;
    }
	
	private String[] getNamedParameterNames(){
		return namedParamNames.toArray(new String[namedParamNames.size()]);
	}

	/**
	 * Linear scan that trims both keys and compares them without case. The first match in the
	 * map's iteration order wins, so with both 'ID' and ' id' present the result depends on that
	 * order. A null key, a null or empty map and no match all give null, the same as a key mapped
	 * to null.
	 */
	static Object getMapValueIgnoreCaseKey(Map<String, Object> map,String key){
		if(key == null || map == null || map.isEmpty()){
			return null;
		}
		
		for(Map.Entry<String, Object> en : map.entrySet()){
			if(en.getKey().trim().equalsIgnoreCase(key.trim())){
				return en.getValue();
			}
		}
		
		return null;
	}

}
