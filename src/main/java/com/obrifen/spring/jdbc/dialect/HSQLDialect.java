/*
 * Puts the offset before the limit, so page 3 of size 10 gives "... offset 20 limit 10"; the first
 * page, with offset 0, gives only "... limit 10".
 */
package com.obrifen.spring.jdbc.dialect;

public class HSQLDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        StringBuilder limitSql = new StringBuilder(sql.length() + 50);
        limitSql.append(sql);
        if(offset > 0) {
            limitSql.append(" offset ").append(offset).append(" limit ").append(limit);
        } else {
            limitSql.append(" limit ").append(limit);
        }
        return limitSql.toString();
    }

}
