/*
 * Appends a comma-style limit with both numbers every time, so page 1 of size 10 gives "... limit
 * 0, 10" and page 3 gives "... limit 20, 10".
 */
package com.obrifen.spring.jdbc.dialect;

public class AvaticaDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        //avatica同mysql很像
        StringBuilder limitSql = new StringBuilder(sql.length() + 20);
        limitSql.append(sql);
        limitSql.append(" limit ").append(offset).append(", ").append(limit);
        return limitSql.toString();
    }

}
