/*
 * Returned for unrecognised databases; any limit request for non-null SQL fails with
 * UnsupportedOperationException naming the SQL.
 */
package com.obrifen.spring.jdbc.dialect;

public class UnsupportedDialect extends Dialect {
    @Override
    protected String generateLimitSQL(String sql, int page, int pageSize) {
        throw new UnsupportedOperationException("Unsupported database dialect for sql<"+sql+">.");
    }
}
