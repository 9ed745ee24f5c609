/*
 * Turns a SQL query into a page-limited query for a given database, choosing the variant by JDBC
 * URL or, failing that, by the driver's metadata class name. Subclasses supply generateLimitSQL;
 * getLimitSQL checks the argument and delegates to it, and getOffsetIndex converts a 1-based page
 * into a row offset. A static map from lowercase database type to a shared dialect instance is
 * filled when the class loads. Any lookup that finds nothing returns one shared
 * UnsupportedDialect, whose limit method throws.
 */
package com.obrifen.spring.jdbc.dialect;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Dialect {

    private static final Log LOGGER = LogFactory.getLog(Dialect.class);
    private static final Pattern DBTYPE_PATTERN = Pattern.compile("^jdbc:(\\w+):(.*)$");
    /**
     * Keys are lowercased on both registration and lookup, so type matching ignores case;
     * registering an existing type replaces its dialect.
     */
    private static final Map<String, Dialect> REGISTERED_DIALECTS = new HashMap<>();
    //共享一个不支持的Dialect，对应方法抛出不支持的异常
    private static final UnsupportedDialect UNSUPPORTED_DIALECT = new UnsupportedDialect();

    static {
        // The static fields above are initialized before this block runs, so the map already
        // exists; "hive" and "hive2" each get their own HiveDialect instance.
        registerDialect("mysql", new MySQLDialect());
        registerDialect("oracle", new OracleDialect());
        registerDialect("postgresql", new PostgreSQLDialect());
        registerDialect("mariadb", new MariaDBDialect());
        registerDialect("hive", new HiveDialect());
        registerDialect("hive2", new HiveDialect());
        registerDialect("vertica", new VerticaDialect());
        registerDialect("sqlite", new SQLiteDialect());
        registerDialect("avatica", new AvaticaDialect());
        registerDialect("db2", new DB2Dialect());
        registerDialect("hsqldb", new HSQLDialect());
        registerDialect("h2", new H2Dialect());
        registerDialect("dm", new DMDialect());
    }

    protected abstract String generateLimitSQL(String sql, int page, int pageSize);
    
    /**
     * Page numbers start at 1, and any page at or below 1 gives offset 0; page 3 with pageSize 20
     * gives (3 - 1) * 20 = 40.
     */
    protected final int getOffsetIndex(int page, int pageSize) {
        return page <= 1 ? 0 : (page - 1) * pageSize; 
    }
    
    /**
     * Rejects null SQL before any subclass runs, so implementations can call sql.length()
     * directly.
     */
    public final String getLimitSQL(String sql, int page, int pageSize) {
        if(sql == null) {
            throw new IllegalArgumentException("Argument `sql` is required for generate limit sql.");
        }
        return generateLimitSQL(sql, page, pageSize);
    }
    
    /**
     * Can add or replace a dialect at runtime; a blank type is rejected because the URL pattern
     * needs at least one word character.
     */
    public final static void registerDialect(String dbType, Dialect dbDialect) {
        if(dbType == null || dbType.trim().length() == 0) {
            throw new IllegalArgumentException("Argument `dbType` is required.");
        }
        if(dbDialect == null) {
            throw new IllegalArgumentException("Argument `Dialect` is required.");
        }
        REGISTERED_DIALECTS.put(dbType.toLowerCase(), dbDialect);
    }
    
    public final static Dialect getDialect(String jdbcUrl) {
        if(jdbcUrl == null || jdbcUrl.trim().length() == 0) {
            throw new IllegalArgumentException("Argument `jdbcUrl` is required.");
        }
        Matcher m = DBTYPE_PATTERN.matcher(jdbcUrl);
        if(m.find()) {
            Dialect dialect = REGISTERED_DIALECTS.get(m.group(1).toLowerCase());
            if(dialect == null && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot find Dialect by < %s > of jdbc-url < %s >.", m.group(1), jdbcUrl));
            }
            return dialect != null ? dialect : UNSUPPORTED_DIALECT;
        } else if(LOGGER.isDebugEnabled()){
            LOGGER.debug(String.format("Failed to extract Dialect-type from jdbc-url < %s > with Pattern \"^jdbc:(\\w+):(.*)$\".", jdbcUrl));
        }
        return UNSUPPORTED_DIALECT;
    }

    /**
     * Falls back in stages. A null connection or a failing getMetaData returns the unsupported
     * dialect at once. Otherwise the metadata URL is tried, and any failure there, including an
     * unrecognised type, moves on to matching the metadata implementation class name.
     */
    public static Dialect lookupDialectFromConnection(Connection conn) {
        if(conn == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Failed to lookup Dialect from Connection, because `lookupDialectFromConnection(Connection)` argument is null, use UNSUPPORTED_DIALECT as default.");
            }
            return UNSUPPORTED_DIALECT;
        }        
        DatabaseMetaData metaData = null;
        try {
            metaData = conn.getMetaData();
        } catch (SQLException e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Failed to lookup Dialect from Connection, caused by `connection.getMetaData()` exception, use UNSUPPORTED_DIALECT as default.");
            }
            return UNSUPPORTED_DIALECT;
        }
        try {
            String driverUrl = metaData.getURL();
            Dialect dialect = getDialect(driverUrl);
            if(!(dialect instanceof UnsupportedDialect)) {
                return dialect;
            }
            // Thrown on purpose so that an unknown URL takes the same catch path as a failing
            // getURL or a blank URL.
            throw new UnsupportedOperationException(String.format("Cannot lookup Dialect from DatabaseMetaData-url < %s >, try to lookup another...", driverUrl));
        } catch (Exception e) {
            Dialect dialect = null;
            // Checks run in order and the first substring match wins; for example,
            // org.postgresql.jdbc.PgDatabaseMetaData matches ".postgresql.". The mysql and oracle
            // checks have no leading dot, and dm only matches class names starting with "dm.jdbc".
            String implClassName = metaData.getClass().getName();
            if(implClassName.indexOf("mysql.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("mysql");
            } else if(implClassName.indexOf("oracle.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("oracle");
            } else if(implClassName.indexOf(".postgresql.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("postgresql");
            } else if(implClassName.indexOf(".mariadb.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("mariadb");
            }else if(implClassName.indexOf(".vertica.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("vertica");
            }else if(implClassName.indexOf(".sqlite.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("sqlite");
            }else if(implClassName.indexOf(".hive.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("hive");
            }else if(implClassName.indexOf(".avatica.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("avatica");
            }else if(implClassName.indexOf(".db2.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("db2");
            } else if(implClassName.indexOf(".hsqldb.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("hsqldb");
            } else if(implClassName.indexOf(".h2.") >= 0) {
                dialect = REGISTERED_DIALECTS.get("h2");
            } else if(implClassName.startsWith("dm.jdbc")) {
                dialect = REGISTERED_DIALECTS.get("dm");
            }
            
            if(dialect == null && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot lookup Dialect from < %s >.", implClassName));
            }
            return dialect != null ? dialect : UNSUPPORTED_DIALECT;
        }
    }

    /**
     * Gives callers the same shared instance the lookups return, so they can compare against it.
     */
    public final static Dialect unsupportedDialect() {
        return UNSUPPORTED_DIALECT;
    }
}
