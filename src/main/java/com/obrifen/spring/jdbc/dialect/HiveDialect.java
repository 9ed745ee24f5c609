/*
 * Appends a two-number limit, offset then count, giving "... limit 20, 10" for page 3 of size 10
 * and a single "... limit 10" on the first page.
 */
package com.obrifen.spring.jdbc.dialect;

public class HiveDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        StringBuilder limitSql = new StringBuilder(sql.length() + 50);
        limitSql.append(sql);
        if(offset > 0) {
            limitSql.append(" limit ").append(offset).append(", ").append(limit);
        } else {
            limitSql.append(" limit ").append(limit);
        }
        return limitSql.toString();
    }

}
