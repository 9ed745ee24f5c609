/*
 * Rewrites pageable SELECT statements into limited queries before MyBatis prepares them. intercept
 * first unwraps proxy layers to reach the real statement handler. It then decides from the mapped
 * statement id whether paging applies, using either a configured regex or the "ByPage" suffix. It
 * takes page and size from PageHelper and clears them, and asks a Dialect for the limit SQL. That
 * SQL is written back into the bound SQL that prepare will use. setProperties sets the default
 * size, the custom id pattern and extra dialects from the plugin properties.
 */
package com.obrifen.mybatis;

import com.obrifen.spring.jdbc.datasource.DynamicDataSourceDialectHolder;
import com.obrifen.spring.jdbc.dialect.Dialect;

import java.sql.Connection;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;

@Intercepts({ @Signature(type = StatementHandler.class, method = "prepare", args = {
		Connection.class, Integer.class }) })
public class PageInterceptor implements Interceptor {

	/**
	 * 分页请求的mybatis.mapper.id的后缀
	 */
	private static final String PAGEABLE_METHOD_SUFFIX = "ByPage";

	/**
	 * 不需要分页的sql
	 */
	private static final String SQL_DISABLE_PAGEABLE_TAG = "/*unpaged*/";

	/**
	 * 默认分页大小-10
	 */
	private int pageSize = 10;

	/**
	 * customize pageable mapper pattern
	 */
	private Pattern customizePageablePattern = null;

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		StatementHandler statementHandler = (StatementHandler) invocation
				.getTarget();

		MetaObject metaStatementHandler = SystemMetaObject
				.forObject(statementHandler);

		// Stacked plugins nest the handler inside proxies ("h") and Plugin wrappers ("target").
		// Walking both chains reaches the innermost handler, where "delegate.mappedStatement"
		// resolves.
		while (metaStatementHandler.hasGetter("h")) {
			Object object = metaStatementHandler.getValue("h");
			metaStatementHandler = SystemMetaObject.forObject(object);
		}
		while (metaStatementHandler.hasGetter("target")) {
			Object object = metaStatementHandler.getValue("target");
			metaStatementHandler = SystemMetaObject.forObject(object);
		}

		MappedStatement mappedStatement = (MappedStatement) metaStatementHandler
				.getValue("delegate.mappedStatement");

		// Non-SELECT statements pass through, and any PageHelper values stay set for a later
		// query.
		if (mappedStatement.getSqlCommandType() != SqlCommandType.SELECT) {
			return invocation.proceed();
		}

		String mapId = mappedStatement.getId();
		boolean isPageable = false;
		if (customizePageablePattern != null) {
			// matches() needs the whole id to fit the pattern; a match on part of the id is not
			// enough.
			isPageable = customizePageablePattern.matcher(mapId).matches();
		} else {
			// At least one character must come before the suffix: "listUsersByPage" is pageable,
			// but an id of just "ByPage" is not.
			isPageable = mapId.endsWith(PAGEABLE_METHOD_SUFFIX)
					&& mapId.length() > PAGEABLE_METHOD_SUFFIX.length();
		}
		if (isPageable) {
			BoundSql boundSql = statementHandler.getBoundSql();
			String sql = boundSql.getSql();

			// The tag counts anywhere in the SQL text. The thread values are cleared so they
			// cannot page a later query.
			if (sql.indexOf(SQL_DISABLE_PAGEABLE_TAG) >= 0) {
				// sql中包含/*unpaged*/注释，则此次不启用分页
				PageHelper.clearCurrentPageInfo();
				return invocation.proceed();
			}

			// The current data source's dialect is preferred. Without one, the dialect is derived
			// from the Connection passed as the first argument of prepare.
			Dialect dialect = DynamicDataSourceDialectHolder
					.getCurrentDataSourceDialect();
			if (dialect == null) {
				dialect = Dialect
						.lookupDialectFromConnection((Connection) invocation
								.getArgs()[0]);
			}

			int currPage = PageHelper.getCurrentPage();
			int currPageSize = PageHelper.getCurrentPageSize();
			// With nothing set, both reads give -1, so the query becomes page 1 with the default
			// size of 10 unless configured otherwise.
			if (currPage < 1) {
				currPage = 1;
			}
			if (currPageSize < 1) {
				currPageSize = this.pageSize;
			}
			// Clearing here means one PageHelper.page call applies to a single pageable query.
			PageHelper.clearCurrentPageInfo();

			String limitSql = dialect.getLimitSQL(sql, currPage, currPageSize);

			// The rewritten SQL is set before proceed, so prepare builds the statement from the
			// limited query.
			metaStatementHandler.setValue("delegate.boundSql.sql", limitSql);
		}
		return invocation.proceed();
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties prop) {
		this.initPageSize(prop);
		this.overridePageableMatcher(prop);
		this.registerDialects(prop);
	}

	private void initPageSize(Properties prop) {
		String initedPageSize = prop.getProperty("pageSize");
		if (initedPageSize != null) {
			// A non-numeric value throws NumberFormatException, which fails plugin configuration.
			this.pageSize = Integer.parseInt(initedPageSize);
		}
	}

	private void overridePageableMatcher(Properties prop) {
		String pageableMatcherPattern = prop.getProperty("pageableMatcher");
		// A missing or blank pattern keeps the suffix rule.
		if (pageableMatcherPattern != null
				&& pageableMatcherPattern.trim().length() > 0) {
			this.customizePageablePattern = Pattern
					.compile(pageableMatcherPattern);
		}
	}

	private void registerDialects(Properties prop) {
		// Keys look like "dialect#xxx": xxx is the database type to register, and the value is the
		// Dialect class name.
		final String dialectPrefix = "dialect#";

		for (Map.Entry<Object, Object> entry : prop.entrySet()) {
			String key = (String) entry.getKey();
			if (!key.startsWith(dialectPrefix)) {
				continue;
			}
			String dialectVal = (String) entry.getValue();
			if (dialectVal == null || dialectVal.trim().length() == 0) {
				throw new IllegalArgumentException(
						"Customize Database Dialect class qualified name is required.");
			}
			String dbType = key.substring(dialectPrefix.length()).trim();
			if (dbType.isEmpty()) {
				throw new IllegalArgumentException(
						"The dbtype `xxx` of <property name=\"dialect#xxx\" /> is required.");
			}
			try {
				// newInstance needs an accessible no-argument constructor. A missing class, a
				// failed construction or a failed cast is rethrown as a RuntimeException.
				Class<?> customizeDialectClazz = Class.forName(dialectVal);
				Dialect customizeDialect = (Dialect) customizeDialectClazz
						.newInstance();
				Dialect.registerDialect(dbType, customizeDialect);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

	}
}
