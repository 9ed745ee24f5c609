/*
 * Appends "limit offset, count" for later pages and "limit count" on the first. A negative
 * pageSize becomes limit 0, and with a page above 1 it makes the offset negative, which takes the
 * single-number branch: page 2 with pageSize -5 gives "... limit 0".
 */
package com.obrifen.spring.jdbc.dialect;

public class MySQLDialect extends Dialect {

    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        int offset = getOffsetIndex(page, pageSize);
        int limit = Math.max(0, pageSize);
        //mysql limit 第一个数字是offset个数，第二个是limit个数。
        //sql语句都是从0开始(即相当于每个表都有个隐藏列ROW_ID)
        // limit 5, 15译为：从第5个数据开始(即第6条)读取15条数据   [0-14]
        // limit 85, 15译为：从第85个数据开始(即第86条)读取15条数据  [0-14]
        //综上:
        // limit的第一个参数是 (页大小 * 第几页): (pageSize * (page -1))
        // limit的第二个参数就是 页大小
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
