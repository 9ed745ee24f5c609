/*
 * Appends "limit N offset M" for pages after the first and only "limit N" on page 1; page 3 of
 * size 10 gives "... limit 10 offset 20".
 */
package com.obrifen.spring.jdbc.dialect;

public class VerticaDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        StringBuilder limitSql = new StringBuilder(sql.length() + 50);
        limitSql.append(sql);
        if(offset > 0) {
            limitSql.append(" limit ").append(limit).append(" offset ").append(offset);
        } else {
            limitSql.append(" limit ").append(limit);
        }
        return limitSql.toString();
    }
}
