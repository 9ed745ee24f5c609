/*
 * Wraps the query in ROWNUM filters because ROWNUM is numbered from 1 as rows are returned and
 * cannot be filtered from below directly. Page 3 of size 10 keeps ROWNUM <= 30 inside, exposes it
 * as RN_, then keeps RN_ > 20, giving rows 21 to 30 plus the RN_ column.
 */
package com.obrifen.spring.jdbc.dialect;

public class OracleDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        StringBuilder limitSql = new StringBuilder(sql.length() + 200);
        //ROWNUM总是从1开始的，所以Oracle中分页比较麻烦一些
        if(offset > 0) {
            limitSql.append("SELECT * FROM (SELECT ROW_.*, ROWNUM RN_ FROM (");
        } else {
            limitSql.append("SELECT * FROM (");
        }
        limitSql.append(sql);
        if(offset > 0) {
            limitSql.append(") ROW_ WHERE ROWNUM <=").append((offset + limit)).append(") TB_TMP_ WHERE TB_TMP_.RN_ >").append(offset);
        } else {
            // The first page needs no alias: "SELECT * FROM (sql) WHERE ROWNUM <= 10".
            limitSql.append(") WHERE ROWNUM <= ").append((offset + limit));
        }
        return limitSql.toString();
    }
}
