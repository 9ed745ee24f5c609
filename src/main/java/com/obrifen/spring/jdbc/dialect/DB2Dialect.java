/*
 * Builds one page of a DB2 query: the first page appends FETCH FIRST, and later pages number the
 * rows with ROW_NUMBER() and keep only those in the page's range.
 */
package com.obrifen.spring.jdbc.dialect;

public class DB2Dialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        // A negative page size counts as zero rows.
        int limit = Math.max(0, pageSize);
        StringBuilder limitSql = new StringBuilder(sql.length() + 200);
        // Offset 0 (page 1, and page 0 as DialectTest expects) takes the shorter FETCH FIRST form.
        if(offset > 0) {
            // Numbers the rows with ROW_NUMBER() and keeps RN_ in (offset, offset+limit]. Page 3
            // with size 10 keeps rows 21 to 30.
            limitSql.append("SELECT * FROM (SELECT ROW_.*, ROW_NUMBER() OVER() RN_ FROM (");
            limitSql.append(sql);
            limitSql.append(") ROW_) TB_TMP_ WHERE TB_TMP_.RN_ > ").append(offset)
                    .append(" AND TB_TMP_.RN_ <= ").append(offset + limit);
        } else {
            limitSql.append(sql).append(" FETCH FIRST ").append(limit).append(" ROWS ONLY");
        }
        return limitSql.toString();
    }

}
