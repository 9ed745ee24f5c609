/*
 * Extends Spring's JdbcTemplate with overloads that all end in the parent's methods or in one
 * streaming routine. Named-SQL variants give the statement and parameter map to SQLMapper's
 * parser, run the parsed SQL through JdbcHelper.replaceSQLVars with the same map, and bind the
 * parser's positional values. Paged variants rewrite the SQL with the current Dialect's
 * getLimitSQL before delegating, and bean variants choose scalar, enum or field-mapped conversion.
 * The streamQuery family runs its own forward-only statement inside execute and pushes rows to a
 * StreamRowCallbackHandler one at a time, then makes a final flagged call. The only shared state
 * is the dialect field: setDialect or afterPropertiesSet fills it for a plain data source, and
 * routing data sources resolve it per call, so for a plain source one of those two must run before
 * any paged call.
 */
package com.obrifen.spring.jdbc;

import com.obrifen.spring.jdbc.beanwrapper.RowProcessor;
import com.obrifen.spring.jdbc.datasource.DynamicDataSource;
import com.obrifen.spring.jdbc.datasource.DynamicDataSourceDialectHolder;
import com.obrifen.spring.jdbc.datasource.DynamicDataSourceRegistrar;
import com.obrifen.spring.jdbc.dialect.Dialect;
import com.obrifen.spring.jdbc.dialect.MySQLDialect;
import com.obrifen.spring.jdbc.dialect.OracleDialect;
import com.obrifen.spring.jdbc.sqlmap.PreparedSQL;
import com.obrifen.spring.jdbc.sqlmap.SQLMapper;
import com.obrifen.util.CaseInsensitiveMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.util.Assert;

/**
 * 高级 JDBC 操作模板类，方便快捷执行 SQL 查询、更新操作
 *
 */
public class SimpleJdbcTemplate extends JdbcTemplate {

	/**
	 * Null means either not yet resolved or left unset on purpose for a routing data source.
	 * getCurrentDialect reads this field only when the data source is none of DynamicDataSource,
	 * DynamicDataSourceRegistrar or AbstractRoutingDataSource, so a value stored here has no
	 * effect with those types.
	 */
	private Dialect dialect;

	/*
	 * -------------------------------------------------------------
	 * 重载父类构造方法
	 * -------------------------------------------------------------
	 */

	public SimpleJdbcTemplate() {
		// No data source yet; one must be set before use, and super.afterPropertiesSet rejects a
		// template that is still without one.
		super();
		// Makes the maps returned by the parent's queryForMap and queryForList use
		// case-insensitive keys, so "ID" and "id" reach the same entry. Every constructor repeats
		// this call, and any new constructor needs it too.
		super.setResultsMapCaseInsensitive(true);
	}

	public SimpleJdbcTemplate(DataSource dataSource) {
		super(dataSource);
		super.setResultsMapCaseInsensitive(true);
	}

	public SimpleJdbcTemplate(DataSource dataSource, boolean lazyInit) {
		// lazyInit is passed straight to JdbcTemplate, which with false creates its exception
		// translator at once rather than on first use.
		super(dataSource, lazyInit);
		super.setResultsMapCaseInsensitive(true);
	}


	/*
	 * -------------------------------------------------------------
	 * 针对 POJO 数据模型的传统 JDBC 操作重载方法
	 * -------------------------------------------------------------
	 */

	public int update(String namedSql, Map<String, Object> paramMap, int[] argTypes) throws DataAccessException {
		// Checked before parsing so that a null statement fails with Spring's
		// IllegalArgumentException instead of reaching the parser. The same guard opens every
		// named-SQL method below.
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		// The parser receives both the statement and the map. Its PreparedSQL supplies the
		// placeholder SQL and the positional value array used below, and a null result becomes an
		// IllegalArgumentException that names the statement.
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named-sql statement: " + namedSql);
		// Steps run in a fixed order: parse, then apply replaceSQLVars with the same map to the
		// parsed SQL, then bind the parser's values. argTypes are java.sql.Types codes matched by
		// position to that value array, so they must follow the placeholder order of the parsed
		// SQL, not the iteration order of paramMap. Returns the parent's affected-row count.
		return super.update(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes);
	}

	public int update(String namedSql, Map<String, Object> paramMap) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named-sql statement: " + namedSql);
		// Without argTypes the parent works out each parameter's SQL type from the value itself.
		return super.update(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	/*
	 * -------------------------------------------------------------
	 * 针对 POJO 数据模型的传统 JDBC 查询重载方法
	 * -------------------------------------------------------------
	 */

	public <T> T query(String sql, PreparedStatementSetter pss, ResultSetExtractor<T> rse,
			int page, int pageSize) throws DataAccessException {
		// Only the SQL text is rewritten here. How page and pageSize are counted and what the
		// limit clause looks like are decided by Dialect.getLimitSQL; the setter and extractor are
		// handed to the parent unchanged.
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, pss, rse);
	}

	public <T> List<T> query(String sql, PreparedStatementSetter pss, RowMapper<T> rowMapper,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, pss, rowMapper);
	}

	public void query(String sql, RowCallbackHandler rch, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		// The callback receives only the rows of the limited statement; nothing is returned.
		super.query(limitedSql, rch);
	}

	public void query(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			RowCallbackHandler rch) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Named form of the callback query; argTypes line up with the parser's value array, as in
		// update above.
		super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, rch);
	}

	public void query(String namedSql, Map<String, Object> paramMap, RowCallbackHandler rch)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), rch);
	}

	public <T> T query(String sql, ResultSetExtractor<T> rse, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, rse);
	}

	/**
	 * Same rewrite-then-delegate path; the args and argTypes arrays are applied by the parent to
	 * the limited SQL.
	 */
	public <T> T query(String sql, Object[] args, int[] argTypes, ResultSetExtractor<T> rse,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, args, argTypes, rse);
	}

	public <T> T query(String sql, Object[] args, ResultSetExtractor<T> rse,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, args, rse);
	}

	/**
	 * Varargs must come last in Java, so page and pageSize sit before them. For example,
	 * query(sql, rse, 2, 20, "a") uses 2 and 20 for paging and binds "a" as the only value.
	 */
	public <T> T query(String sql, ResultSetExtractor<T> rse, int page, int pageSize,
			Object... args) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, rse, args);
	}

	public <T> T query(String namedSql, Map<String, Object> paramMap,
			int[] argTypes, ResultSetExtractor<T> rse) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, rse);
	}

	public <T> T query(String namedSql, Map<String, Object> paramMap, ResultSetExtractor<T> rse)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), rse);
	}

	public <T> List<T> query(String sql, RowMapper<T> rowMapper, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, rowMapper);
	}

	/**
	 * The parent maps each row of the limited result with rowMapper and returns them in a list.
	 */
	public <T> List<T> query(String sql, Object[] args, RowMapper<T> rowMapper,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, args, rowMapper);
	}

	public <T> List<T> query(String sql, Object[] args, int[] argTypes, RowMapper<T> rowMapper,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, args, argTypes, rowMapper);
	}

	/**
	 * Same varargs ordering as the extractor form above: paging ints first, bind values last.
	 */
	public <T> List<T> query(String sql, RowMapper<T> rowMapper, int page, int pageSize,
			Object... args) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.query(limitedSql, rowMapper, args);
	}

	public <T> List<T> query(String namedSql, Map<String, Object> paramMap, RowMapper<T> rowMapper)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), rowMapper);
	}

	public <T> List<T> query(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			RowMapper<T> rowMapper) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, rowMapper);
	}

	public <T> List<T> query(String namedSql, Map<String, Object> paramMap, RowMapper<T> rowMapper,
			int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Calls this class's paged overload rather than the parent, so the dialect wraps the SQL
		// only after the named parameters have been resolved.
		return query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), rowMapper, page, pageSize);
	}

	public <T> List<T> query(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			RowMapper<T> rowMapper, int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Same as the previous method, with argTypes positioned against the parser's value array.
		return query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, rowMapper, page, pageSize);
	}

	/**
	 * Unlike the parent's single-row queries, this reads column 1 of the first row only. It
	 * returns null for an empty result and ignores extra rows and columns.
	 */
	public Object queryForObject(String namedSql, Map<String, Object> paramMap) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.query(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), new ResultSetExtractor<Object>() {
			@Override
			public Object extractData(ResultSet rs) throws SQLException, DataAccessException {
				if (rs != null && rs.next()) {
					// The driver's own object is returned without conversion; for "SELECT COUNT(*)
					// FROM t" the numeric class depends on the driver.
					return rs.getObject(1);
				}
				return null;
			}
		});
	}

	public <T> T queryForObject(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			RowMapper<T> rowMapper) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// The parent's queryForObject expects exactly one row and throws a DataAccessException
		// subclass on zero or several rows, unlike the map-only queryForObject above, which
		// returns null.
		return super.queryForObject(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, rowMapper);
	}

	public <T> T queryForObject(String namedSql, Map<String, Object> paramMap, RowMapper<T> rowMapper)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForObject(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), rowMapper);
	}

	public <T> T queryForObject(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			Class<T> requiredType) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// The parent converts the single column of the single row to requiredType; the same
		// one-row rule applies.
		return super.queryForObject(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, requiredType);
	}

	public <T> T queryForObject(String namedSql, Map<String, Object> paramMap, Class<T> requiredType)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForObject(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), requiredType);
	}


	/*
	 * -------------------------------------------------------------
	 * 传统 JDBC 查询映射为 POJO 对象重载方法
	 * -------------------------------------------------------------
	 */

	/**
     * <p>将 SQL 查询结果数据映射为对象实例
     *
     * <li> 如果返回多条记录，则仅返回第一条记录；
     * @param sql 参数化的 SQL 语句
     * @param beanClass JavaBean 的类型
     */
	public <T> T queryForBean(String sql, Class<T> beanClass) throws DataAccessException {
		// The extractor returns null when there are no rows, and surplus rows raise no size error.
		return super.query(sql, this.<T>getSingleBeanResultSetExtractor(beanClass));
	}

	public <T> T queryForBean(String sql, Object[] args, Class<T> beanClass) throws DataAccessException {
		// This three-argument query is the inherited JdbcTemplate one, because this class adds
		// only paged versions with that prefix, so no limit clause is applied.
		return query(sql, args, this.<T>getSingleBeanResultSetExtractor(beanClass));
	}

	public <T> T queryForBean(String sql, Object[] args, int[] argTypes, Class<T> beanClass)
			throws DataAccessException {
		return super.query(sql, args, argTypes, this.<T>getSingleBeanResultSetExtractor(beanClass));
	}

	public <T> T queryForBean(String sql, Class<T> beanClass, Object... args) throws DataAccessException{
		return super.query(sql, this.<T>getSingleBeanResultSetExtractor(beanClass), args);
	}

	public <T> T queryForBean(String namedSql, Map<String, Object> paramMap, Class<T> beanClass)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Delegates to the positional-array queryForBean, so the first-row-or-null rule holds for
		// named statements too.
		return queryForBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
							mappedSql.getPreparedStatementParameterValues(), beanClass);
	}

	public <T> T queryForBean(String namedSql, Map<String, Object> paramMap, int[] argTypes, Class<T> beanClass)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Same as above with argTypes, which follow the parser's value order.
		return queryForBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
							mappedSql.getPreparedStatementParameterValues(), argTypes, beanClass);
	}

	/**
	 * <p>将 SQL 查询结果数据映射为键值对
	 *	<li> METADATA 列 - 映射为键（Key）
	 *	<li> DATA<SINGLETON_DATA>   - 映射为值（Value）
	 */
	public Map<String, Object> queryForMap(String namedSql, Map<String, Object> paramMap, int[] argTypes)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// The parent's queryForMap expects exactly one row. Because of the constructors' setting,
		// keys are column labels matched regardless of case.
		return super.queryForMap(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
								 mappedSql.getPreparedStatementParameterValues(), argTypes);
	}

	public Map<String, Object> queryForMap(String namedSql, Map<String, Object> paramMap) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForMap(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
								 mappedSql.getPreparedStatementParameterValues());
	}

	public <T> List<T> queryForList(String sql, Class<T> elementType, int page, int pageSize)
			throws DataAccessException {
		// The parent converts the single column of each row to elementType and rejects a result
		// with more than one column.
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, elementType);
	}

	public List<Map<String, Object>> queryForList(String sql, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql);
	}

	/**
	 * Unpaged named form; the parser's values and the caller's argTypes go to the parent together.
	 */
	public <T> List<T> queryForList(String namedSql, Map<String, Object> paramMap,
				int[] argTypes, Class<T> elementType) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForList(
				JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), argTypes, elementType);
	}

	public <T> List<T> queryForList(String namedSql, Map<String, Object> paramMap, int[] argTypes,
			Class<T> elementType, int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Limiting happens after parsing and replaceSQLVars, so the dialect rewrites the final
		// placeholder SQL while the parser's value array passes through unchanged.
		String limitedSql = getLimitedSQL(
				JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap), page, pageSize);
		return super.queryForList(limitedSql, mappedSql.getPreparedStatementParameterValues(),
				argTypes, elementType);
	}

	public <T> List<T> queryForList(String namedSql, Map<String, Object> paramMap, Class<T> elementType)
							throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForList(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues(), elementType);
	}

	public <T> List<T> queryForList(String namedSql, Map<String, Object> paramMap, Class<T> elementType,
			int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		String limitedSql = getLimitedSQL(
				JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap), page, pageSize);
		// The same single-column rule applies to each row of the limited result.
		return super.queryForList(limitedSql, mappedSql.getPreparedStatementParameterValues(), elementType);
	}

	public List<Map<String, Object>> queryForList(String namedSql,
			Map<String, Object> paramMap, int[] argTypes) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForList(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				   mappedSql.getPreparedStatementParameterValues(), argTypes);
	}

	/**
	 * Map rows of a limited named query, with keys case-insensitive as set in the constructors.
	 */
	public List<Map<String, Object>> queryForList(String namedSql,
			Map<String, Object> paramMap, int[] argTypes, int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		String limitedSql = getLimitedSQL(
				JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap), page, pageSize);
		return super.queryForList(limitedSql, mappedSql.getPreparedStatementParameterValues(), argTypes);
	}

	public List<Map<String, Object>> queryForList(String namedSql,
			Map<String, Object> paramMap) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return super.queryForList(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
								  mappedSql.getPreparedStatementParameterValues());
	}

	/**
	 * Same as above without argTypes; the parent infers types from the values.
	 */
	public List<Map<String, Object>> queryForList(String namedSql,
			Map<String, Object> paramMap, int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		String limitedSql = getLimitedSQL(
				JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap), page, pageSize);
		return super.queryForList(limitedSql, mappedSql.getPreparedStatementParameterValues());
	}

	public <T> List<T> queryForList(String sql, Object[] args, int[] argTypes, Class<T> elementType,
			int page, int pageSize) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, args, argTypes, elementType);
	}

	public <T> List<T> queryForList(String sql, Object[] args, Class<T> elementType, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, args, elementType);
	}

	/**
	 * Varargs come last, so page and pageSize are never taken as bind values.
	 */
	public <T> List<T> queryForList(String sql, Class<T> elementType, int page, int pageSize,
			Object... args) throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, elementType, args);
	}

	public List<Map<String, Object>> queryForList(String sql, Object[] args, int[] argTypes, int page, int pageSize)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, args, argTypes);
	}

	/**
	 * Map rows of a limited positional query; an empty result gives an empty list.
	 */
	public List<Map<String, Object>> queryForList(String sql, int page, int pageSize, Object... args)
			throws DataAccessException {
		String limitedSql = getLimitedSQL(sql, page, pageSize);
		return super.queryForList(limitedSql, args);
	}


	/**
	 * 将查询结果映射为 List 集合对象
	 * @param sql 参数化的 SQL 语句
	 * @param beanClass JavaBean 的类型
	 */
	public <T> List<T> queryForListBean(String sql, Class<T> beanClass) throws DataAccessException {
		// Each row is mapped through getBeanRowMapper; an empty result gives an empty list, not
		// null.
		return super.query(sql, this.<T>getBeanRowMapper(beanClass));
	}

	public <T> List<T> queryForListBean(String sql, Object[] args, Class<T> beanClass) throws DataAccessException {
		return super.query(sql, args, this.<T>getBeanRowMapper(beanClass));
	}

	public <T> List<T> queryForListBean(String sql, Object[] args, int[] argTypes, Class<T> beanClass)
			throws DataAccessException {
		return super.query(sql, args, argTypes, this.<T>getBeanRowMapper(beanClass));
	}

	public <T> List<T> queryForListBean(String sql, Class<T> beanClass, Object... args) throws DataAccessException{
		return super.query(sql, this.<T>getBeanRowMapper(beanClass), args);
	}

	/**
	 * Named form; parsing and replaceSQLVars run before the positional overload maps the rows.
	 */
	public <T> List<T> queryForListBean(String namedSql, Map<String, Object> paramMap, Class<T> beanClass)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
							mappedSql.getPreparedStatementParameterValues(), beanClass);
	}

	public <T> List<T> queryForListBean(String namedSql, Map<String, Object> paramMap, int[] argTypes, Class<T> beanClass)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				   mappedSql.getPreparedStatementParameterValues(), argTypes, beanClass);
	}

	public <T> List<T> queryForListBean(String sql, Class<T> beanClass, int page, int pageSize)
			throws DataAccessException {
		// Goes through this class's paged query, which applies the dialect's limit before rows are
		// mapped.
		return query(sql, this.<T>getBeanRowMapper(beanClass), page, pageSize);
	}

	public <T> List<T> queryForListBean(String sql, Object[] args, Class<T> beanClass, int page, int pageSize)
			throws DataAccessException {
		return query(sql, args, this.<T>getBeanRowMapper(beanClass), page, pageSize);
	}

	public <T> List<T> queryForListBean(String sql, Object[] args, int[] argTypes, Class<T> beanClass,
			int page, int pageSize) throws DataAccessException {
		// The paged overload with argTypes; types align with args by position.
		return query(sql, args, argTypes, this.<T>getBeanRowMapper(beanClass), page, pageSize);
	}

	public <T> List<T> queryForListBean(String sql, Class<T> beanClass, int page, int pageSize,
			Object... args) throws DataAccessException {
		return query(sql, this.<T>getBeanRowMapper(beanClass), page, pageSize, args);
	}

	public <T> List<T> queryForListBean(String namedSql, Map<String, Object> paramMap, Class<T> beanClass,
			int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
							mappedSql.getPreparedStatementParameterValues(), beanClass, page, pageSize);
	}

	/**
	 * Parses first, then the paged positional overload adds the limit and maps the beans.
	 */
	public <T> List<T> queryForListBean(String namedSql, Map<String, Object> paramMap, int[] argTypes, Class<T> beanClass,
			int page, int pageSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		return queryForListBean(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				   mappedSql.getPreparedStatementParameterValues(), argTypes, beanClass, page, pageSize);
	}

	/**
	 * <p>将 SQL 查询的结果数据根据列元数据（MetaData）的信息，将结果集填充到一个行集对象（RowSet）
	 * <li> 根据列 MetaData，基于列字段的标签（label）属性构建键值对，即<Column Label, RowValue>
	 */
	public SqlRowSet queryForRowSet(String namedSql, Map<String, Object> paramMap, int[] argTypes)
			throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// The parent's row set is disconnected, so it stays readable after the connection is
		// released, but it holds every row in memory.
		return super.queryForRowSet(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
						mappedSql.getPreparedStatementParameterValues(), argTypes);
	}

	public SqlRowSet queryForRowSet(String namedSql, Map<String, Object> paramMap) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Same as above without argTypes.
		return super.queryForRowSet(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				mappedSql.getPreparedStatementParameterValues());
	}

	/*
	 * -------------------------------------------------------------
	 * 结果集流式处理
	 * -------------------------------------------------------------
	 */

	/**
     * <p>通过结果集回调对结果集数据进行处理
     *
     * @param sql
     * @param beanClass
     * @param rowResultHandler
     * @param batchFetchSize
     * @throws DataAccessException
     */
	public <T> void streamQuery(String sql, final Class<T> beanClass,
			final StreamRowCallbackHandler<T> rowResultHandler, int batchFetchSize) throws DataAccessException {
		// The cast picks the Object[] overload. A bare null would match both the Object[] and the
		// Map overloads, and the call would not compile.
		streamQuery(sql, (Object[])null, beanClass, rowResultHandler, batchFetchSize);
	}

	@SuppressWarnings("unchecked")
	public <T> void streamQuery(final String sql, final Object[] args, final Class<T> beanClass,
			final StreamRowCallbackHandler<T> rowResultHandler, int batchFetchSize) throws DataAccessException {
		Assert.notNull(sql, "Argument `sql` is required.");
		// beanClass is not checked here; only the named overload asserts it.
		Assert.notNull(rowResultHandler, "Argument `StreamRowCallbackHandler` is required.");
		// A zero or negative batch size becomes 1, for example 0 gives 1 and 500 stays 500. On
		// MySQL this value is not used.
		final int fetchSize = Math.max(1, batchFetchSize);
		// execute supplies the connection, releases it afterwards and translates any SQLException
		// thrown by the callback into a DataAccessException.
		execute(new ConnectionCallback<Object>() {
			@Override
			public T doInConnection(Connection conn) throws SQLException, DataAccessException {
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					// Forward-only, read-only is the cursor type that MySQL's driver needs for the
					// Integer.MIN_VALUE streaming mode set below.
					pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					// Applies the template's own fetch size, max rows and query timeout first. The
					// setFetchSize call that follows overrides the fetch size, so this order must
					// stay.
					applyStatementSettings(pstmt);
					/*
					 * 对 MySQL 数据库，使用流式处理必须设置 FecthSize = Integer.MIN_VALUE
					 * 每次提取一条记录，主动调用会话关闭结果集
					 */
					Dialect dialect = getCurrentDialect();
					// For a routing data source, getCurrentDialect may open a second connection
					// through execute while this one is still held. A null dialect falls to the
					// last branch.
					if (dialect instanceof MySQLDialect) {
						pstmt.setFetchSize(Integer.MIN_VALUE);	// Apply a streaming model
					} else if (dialect instanceof OracleDialect) {
						// Oracle and every other dialect, including null, get the clamped batch
						// size.
						pstmt.setFetchSize(fetchSize);
					} else {
						pstmt.setFetchSize(fetchSize);
					}
					// Binds args by position; the non-named overloads pass null here.
					JdbcHelper.fillPreparedStatement(pstmt, args);
					// execute sql statement
					rs = pstmt.executeQuery();
					// process result set
					if (!rs.next()) {
						// Empty result: the handler gets exactly one call, with null, row 0 and
						// the end flag.
						rowResultHandler.processRow(null, 0, true);
						return null;
					}
					// Row numbers start at 1. After three rows the handler has seen 1, 2 and 3
					// with false, then null, 3, true.
					int rowNum = 0;
					// The branch is chosen once, before the loop, and tested in this order:
					// scalar, enum, any class that is not a ResultSet (mapped field by field),
					// then ResultSet itself.
					boolean isScalarType = JdbcHelper.isScalarType(beanClass);
					// 标量类型处理
					if (isScalarType) {
						// do-while because the empty check above already moved the cursor onto the
						// first row; a plain while loop would skip that row.
						do {
							rowResultHandler.processRow(
									(T) RowProcessor.processColumn(rs, 1, beanClass), ++rowNum, false);
						} while (rs.next());
					} else if (beanClass.isEnum()) { // Enum 类型支持
						String val = null;
						try {
							// The try also covers the handler call, so any exception the handler
							// throws here is rewrapped as an SQLException carrying this conversion
							// message.
							do {
								// A SQL NULL becomes the text "null" before valueOf is invoked by
								// reflection.
								val = String.valueOf(rs.getObject(1));
								rowResultHandler.processRow((T) beanClass.getMethod("valueOf", String.class)
									.invoke(null, val), ++rowNum, false);
							} while (rs.next());
						} catch (Exception e) {
							throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val, e);
						}
					} else if (!ResultSet.class.isAssignableFrom(beanClass)) {
						// mapper bean
						int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
						do {
							rowResultHandler.processRow(
							    RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping), ++rowNum, false);
						} while (rs.next());
					} else {
						// ResultSet
						do {
							// The handler receives the live cursor positioned on the current row.
							// It may read it only during the call, because the loop then advances
							// it and the finally block closes it.
							rowResultHandler.processRow((T) rs, ++rowNum, false);
						} while (rs.next());
					}
					// The closing call carries the total row count.
					rowResultHandler.processRow(null, rowNum, true);
				} catch (SQLException e) {
					throw e;
				} finally {
					// The result set is closed before the statement. Close errors are swallowed so
					// they cannot replace an exception that is already propagating.
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) {	}
					}
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (SQLException e) { }
					}
				}
				return null;
			}
		});
	}

	public <T> void streamQuery(String namedSql, Map<String, Object> paramMap, Class<T> beanClass,
			StreamRowCallbackHandler<T> rowResultHandler, int batchFetchSize) throws DataAccessException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		// Only this named bean overload rejects a null beanClass.
		Assert.notNull(beanClass, "Argument `beanClass` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Parsing and replaceSQLVars run before execute, so a parse failure is raised before any
		// connection is opened.
		streamQuery(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				    mappedSql.getPreparedStatementParameterValues(), beanClass, rowResultHandler, batchFetchSize);
	}

	/**
     * <p>通过结果集回调对结果集数据进行处理
     *
     * @param sql
     * @param rowResultHandler
     * @param batchFetchSize
     * @throws DataAccessException
     */
	public void streamQuery(String sql,
			StreamRowCallbackHandler<Map<String, Object>> rowResultHandler, int batchFetchSize) throws DataAccessException {
		// Cast for the same reason as in the bean overload: null alone would match both the
		// Object[] and the Map versions.
		streamQuery(sql, (Object[])null, rowResultHandler, batchFetchSize);
	}

	public void streamQuery(final String sql, final Object[] args,
			final StreamRowCallbackHandler<Map<String, Object>> rowResultHandler,
			int batchFetchSize) throws DataAccessException {
		Assert.notNull(sql, "Argument `sql` is required.");
		Assert.notNull(rowResultHandler, "Argument `rowResultHandler` is required.");
		// Same clamp as the bean version, for example -5 becomes 1.
		final int fetchSize = Math.max(1, batchFetchSize);
		execute(new ConnectionCallback<Object>() {
			@Override
			public Object doInConnection(Connection conn) throws SQLException, DataAccessException {
				PreparedStatement pstmt = null;
				ResultSet rs = null;
				try {
					pstmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					applyStatementSettings(pstmt);
					/*
					 * 对 MySQL 数据库，使用流式处理必须设置 FecthSize = Integer.MIN_VALUE
					 * 每次提取一条记录，主动调用会话关闭结果集
					 */
					Dialect dialect = getCurrentDialect();
					if (dialect instanceof MySQLDialect) {
						pstmt.setFetchSize(Integer.MIN_VALUE);	// Apply a streaming model
					} else if (dialect instanceof OracleDialect) {
						pstmt.setFetchSize(fetchSize);
					} else {
						pstmt.setFetchSize(fetchSize);
					}
					JdbcHelper.fillPreparedStatement(pstmt, args);
					// execute sql statement
					rs = pstmt.executeQuery();
					// process result set
					if (!rs.next()) {
						rowResultHandler.processRow(null, 0, true);
						return null;
					}
					int rowNum = 0;
					// Metadata and column labels are read once, before the row loop.
					ResultSetMetaData rsmd = rs.getMetaData();
					int cols = rsmd.getColumnCount();
					// One slot larger than the column count so slots match JDBC's 1-based column
					// indexes. For 3 columns the array has length 4, and slot 0 stays unused.
					String[] colnames = new String[cols + 1];
					for (int i = 1; i <= cols; i++) {
						// The label carries the SQL alias; the plain column name is the fallback
						// when a driver returns null or an empty label.
						String colName = rsmd.getColumnLabel(i);
						if (null == colName || colName.length() == 0) {
							colName = rsmd.getColumnName(i);
						}
						colnames[i] = colName;
					}
					Map<String, Object> result = null;
					do {
						// A fresh map for each row, so a handler that keeps a row does not see it
						// change. Two columns with the same label leave only the later column's
						// value.
						result = new CaseInsensitiveMap<>(cols);
						for (int i = 1; i <= cols; i++) {
							result.put(colnames[i], RowProcessor.nullCheckColumnValue(rs, i, rsmd));
						}
						rowResultHandler.processRow(result, ++rowNum, false);
					} while(rs.next());
					// Closing call with the total count, as in the bean version.
					rowResultHandler.processRow(null, rowNum, true);
				} catch (SQLException e) {
					throw e;
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException e) { }
					}
					if (pstmt != null) {
						try {
							pstmt.close();
						} catch (SQLException e) { }
					}
				}
				return null;
			}
		});
	}

	public void streamQuery(String namedSql, Map<String, Object> paramMap,
			StreamRowCallbackHandler<Map<String, Object>> rowResultHandler, int batchFetchSize) throws SQLException {
		Assert.notNull(namedSql, "Argument `namedSql` is required.");
		PreparedSQL mappedSql = SQLMapper.getMapper().parseSQL(namedSql, paramMap);
		Assert.notNull(mappedSql, "Failed to parse the named sql statement: " + namedSql);
		// Parsed and replaced before the positional streamQuery opens its connection.
		streamQuery(JdbcHelper.replaceSQLVars(mappedSql.getPreparedStatementSQL(), paramMap),
				    mappedSql.getPreparedStatementParameterValues(), rowResultHandler, batchFetchSize);
	}

	/**
	 * Used for paging and for choosing the fetch size on a plain data source. A value set before
	 * afterPropertiesSet is kept by it.
	 */
	public void setDialect(Dialect dialect) {
		this.dialect = dialect;
	}

	@Override
	public void afterPropertiesSet() {
		// The parent rejects a missing data source, so getDataSource below has a value to inspect.
		super.afterPropertiesSet();
		// A dialect already given through setDialect is left as it is.
		if (dialect == null) {
			DataSource dataSource = super.getDataSource();
			if (dataSource instanceof DynamicDataSource || dataSource instanceof DynamicDataSourceRegistrar
					|| dataSource instanceof AbstractRoutingDataSource) {
				// Kept null because with these data sources the target, and so the database type,
				// can differ from one call to the next.
				dialect = null;	// resolved per call in getCurrentDialect()
			} else {
				// Opens one connection now to detect the database. If that fails, the result of
				// Dialect.unsupportedDialect is stored instead of an exception, because
				// lookupDialectFromConnection catches exceptions.
				dialect = this.lookupDialectFromConnection();
			}
		}
	}

	private String getLimitedSQL(String sql, int page, int pageSize) {
		// Only picks the dialect; the dialect builds the clause. With a plain data source and
		// neither setDialect nor afterPropertiesSet run, the dialect is null and this call throws
		// NullPointerException.
		return getCurrentDialect().getLimitSQL(sql, page, pageSize);
	}

	@SuppressWarnings("unchecked")
	private <T> ResultSetExtractor<T> getSingleBeanResultSetExtractor(final Class<T> beanClass) {
		return new ResultSetExtractor<T>() {
			@Override
			public T extractData(ResultSet rs) throws SQLException, DataAccessException {
				// Only the first row is read, and any further rows are left unread.
				if (rs.next()) {
					if (JdbcHelper.isScalarType(beanClass)) {	// 标量类型处理
						return (T) RowProcessor.processColumn(rs, 1, beanClass);
					} else if (beanClass.isEnum()){ // 枚举类型支持
						String val = String.valueOf(rs.getObject(1));
						try {
							// Conversion failures, including an unknown constant name, surface as
							// an SQLException that shows the value that was tried.
							return beanClass.cast(beanClass.getMethod("valueOf", String.class).invoke(null, val));
						} catch (Exception e) {
							throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
						}
					}
					// 对象类型映射处理
					int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
					return RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping);
				}
				return null;
			}
		};
	}

	@SuppressWarnings("unchecked")
	private <T> RowMapper<T> getBeanRowMapper(final Class<T> beanClass) {
		return new RowMapper<T>() {
			@Override
			public T mapRow(ResultSet rs, int rowNum) throws SQLException {
				// Called once per row, so the scalar, enum or bean choice and the column-to-field
				// index are worked out again for every row, while streamQuery fixes them before
				// its loop.
				if (JdbcHelper.isScalarType(beanClass)) {	// 标量类型处理
					return (T) RowProcessor.processColumn(rs, 1, beanClass);
				} else if (beanClass.isEnum()) { // 枚举类型支持
					String val = String.valueOf(rs.getObject(1));
					try {
						return beanClass.cast(beanClass.getMethod("valueOf", String.class).invoke(null, val));
					} catch (Exception e) {
						throw new SQLException("Cannot convert to enum<" + beanClass.getName() + "> by value: " + val);
					}
				}
				// 对象类型映射处理
				int[] columnToFieldsMapping = RowProcessor.mapColumnsToBeanFieldsIndex(rs.getMetaData(), beanClass);
				return RowProcessor.mapRow(rs, beanClass, columnToFieldsMapping);
			}
		};
	}

	private Dialect getCurrentDialect() {
		DataSource dataSource = super.getDataSource();
		// This check comes before AbstractRoutingDataSource, so a data source matching both takes
		// its dialect from the holder's current value. Before any routed call on this thread the
		// holder is empty, and the connection, which is then the default target's, tells it.
		if (dataSource instanceof DynamicDataSource || dataSource instanceof DynamicDataSourceRegistrar) {
			Dialect current = DynamicDataSourceDialectHolder.getCurrentDataSourceDialect();
			return current != null ? current : lookupDialectFromConnection();
		} else if (dataSource instanceof AbstractRoutingDataSource) {
			// A plain routing source costs one extra connection on every paged or streaming call
			// to learn the current database type.
			return lookupDialectFromConnection();
		} else {
			// Plain data source: the value from setDialect or afterPropertiesSet, possibly null.
			return dialect;
		}
	}

	private Dialect lookupDialectFromConnection() {
		try {
			return execute(new ConnectionCallback<Dialect>() {
				@Override
				public Dialect doInConnection(Connection conn) throws SQLException, DataAccessException {
					// Dialect's static lookup inspects the open connection to choose the dialect.
					return Dialect.lookupDialectFromConnection(conn);
				}
			});
		} catch (Exception e) {
			// Any Exception, including a DataAccessException from execute, is printed and
			// swallowed.
			e.printStackTrace();
		}
		// Reached only on failure, because the try returns on success; callers receive the
		// unsupported dialect instead of an exception.
		return Dialect.unsupportedDialect();
	}
}
