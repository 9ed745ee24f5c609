/*
 * Checks dialect lookup from JDBC URLs and from connections, the limit SQL each built-in dialect
 * writes for the first page and for page 3 of size 10, that the DB2 and Oracle forms really run
 * under H2 compatibility modes, and how custom dialects are registered and rejected.
 */
package com.obrifen.spring.jdbc.dialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DialectTest {

    /**
     * Oracle-style form for page 3 of size 10: the inner query keeps ROWNUM up to 30 and the outer
     * query keeps row numbers above 20.
     */
    private static final String ROWNUM_PAGE_3 = "SELECT * FROM (SELECT ROW_.*, ROWNUM RN_ FROM (S) ROW_ WHERE ROWNUM <=30) TB_TMP_ WHERE TB_TMP_.RN_ >20";

    @Test
    void eachDatabaseHasItsLimitClause() {
        // Each row holds a URL, the SQL expected for the first page and the SQL expected for page
        // 3 of size 10, which is offset 20; Avatica keeps "limit 0, 10" even on the first page.
        String[][] cases = {
            { "jdbc:mysql://h/db", "S limit 10", "S limit 20, 10" },
            { "jdbc:mariadb://h/db", "S limit 10", "S limit 20, 10" },
            { "jdbc:postgresql://h/db", "S limit 10", "S limit 10 offset 20" },
            { "jdbc:oracle:thin:@h:1521:db", "SELECT * FROM (S) WHERE ROWNUM <= 10", ROWNUM_PAGE_3 },
            { "jdbc:dm://h:5236", "SELECT * FROM (S) WHERE ROWNUM <= 10", ROWNUM_PAGE_3 },
            { "jdbc:db2://h:50000/db", "S FETCH FIRST 10 ROWS ONLY",
                "SELECT * FROM (SELECT ROW_.*, ROW_NUMBER() OVER() RN_ FROM (S) ROW_) TB_TMP_ WHERE TB_TMP_.RN_ > 20 AND TB_TMP_.RN_ <= 30" },
            { "jdbc:h2:mem:x", "S limit 10", "S limit 10 offset 20" },
            { "jdbc:hsqldb:mem:x", "S limit 10", "S offset 20 limit 10" },
            { "jdbc:sqlite:x.db", "S limit 10", "S limit 10 offset 20" },
            { "jdbc:hive2://h:10000/db", "S limit 10", "S limit 20, 10" },
            { "jdbc:vertica://h/db", "S limit 10", "S limit 10 offset 20" },
            { "jdbc:avatica:remote:url=http://h", "S limit 0, 10", "S limit 20, 10" },
        };
        for (String[] c : cases) {
            Dialect dialect = Dialect.getDialect(c[0]);
            assertEquals(c[1], dialect.getLimitSQL("S", 1, 10), c[0]);
            // Page 0 gives the same SQL as page 1.
            assertEquals(c[1], dialect.getLimitSQL("S", 0, 10), c[0]);
            assertEquals(c[2], dialect.getLimitSQL("S", 3, 10), c[0]);
        }
    }

    @Test
    void rowNumberFormsRunInCompatibilityModes() {
        for (String mode : new String[] { "DB2", "Oracle" }) {
            // Each mode gets its own named in-memory database, so the table t created in each one
            // does not clash with the other.
            JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:" + mode + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1"));
            db.execute("CREATE TABLE t (id INT)");
            db.execute("INSERT INTO t VALUES (1), (2), (3), (4), (5)");
            // The URL only picks the DB2 or Oracle dialect; the SQL still runs on H2.
            Dialect dialect = Dialect.getDialect("jdbc:" + mode.toLowerCase() + ":x");
            for (int page = 1; page <= 2; page++) {
                List<Object> ids = db.query(dialect.getLimitSQL("SELECT id FROM t ORDER BY id", page, 2), (rs, i) -> rs.getObject("ID"));
                // Pages of size 2 give ids page*2-1 and page*2: 1 and 2, then 3 and 4.
                assertEquals(List.of(page * 2 - 1, page * 2), ids, mode);
            }
        }
    }

    @Test
    void dialectIsFoundFromTheConnection() throws Exception {
        try (Connection conn = new DriverManagerDataSource("jdbc:h2:mem:lookup").getConnection()) {
            // The dialect is found from the open H2 connection.
            assertEquals(H2Dialect.class, Dialect.lookupDialectFromConnection(conn).getClass());
        }
        // A null connection gets the shared unsupported dialect.
        assertSame(Dialect.unsupportedDialect(), Dialect.lookupDialectFromConnection(null));
    }

    @Test
    void unknownDatabasesAndRegistration() {
        Dialect unknown = Dialect.getDialect("jdbc:nodb://h/db");
        assertSame(Dialect.unsupportedDialect(), unknown);
        // A string that is not a JDBC URL gets that same dialect.
        assertSame(unknown, Dialect.getDialect("not a jdbc url"));
        // The unsupported dialect refuses to build limit SQL.
        assertThrows(UnsupportedOperationException.class, () -> unknown.getLimitSQL("S", 1, 10));

        Dialect custom = new Dialect() {
            @Override
            protected String generateLimitSQL(String sql, int page, int pageSize) {
                // Page 2 of size 10 has offset 10, which gives "S top 10".
                return sql + " top " + getOffsetIndex(page, pageSize);
            }
        };
        // Registration changes the shared registry, so it comes after the checks on the unknown
        // database; the lowercase URL name nodb still finds "NoDB".
        Dialect.registerDialect("NoDB", custom);
        assertEquals("S top 10", Dialect.getDialect("jdbc:nodb://h/db").getLimitSQL("S", 2, 10));

        // Blank names, null dialects, empty URLs and null SQL are each rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Dialect.registerDialect(" ", custom));
        assertThrows(IllegalArgumentException.class, () -> Dialect.registerDialect("x", null));
        assertThrows(IllegalArgumentException.class, () -> Dialect.getDialect(""));
        assertThrows(IllegalArgumentException.class, () -> custom.getLimitSQL(null, 1, 10));
    }
}
