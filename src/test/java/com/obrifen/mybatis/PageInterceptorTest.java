/*
 * Runs MyBatis mapper selects through a PageInterceptor over an in-memory H2 table holding 1 to 5,
 * and checks which selects come back paged. PageHelper.page sets the page for the next matching
 * select, the pageSize property gives the size used when none is given, and the pageableMatcher
 * and dialect# properties change which statement ids are paged and which dialect a database name
 * gets.
 */
package com.obrifen.mybatis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obrifen.spring.jdbc.dialect.Dialect;
import com.obrifen.spring.jdbc.dialect.H2Dialect;

import java.util.List;
import java.util.Properties;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class PageInterceptorTest {

	public interface NumberMapper {
		@Select("SELECT n FROM num ORDER BY n")
		List<Integer> listByPage();

		@Select("SELECT /*unpaged*/ n FROM num ORDER BY n")
		List<Integer> listUnpagedByPage();

		@Select("SELECT n FROM num ORDER BY n")
		List<Integer> listAll();
	}

	/**
	 * Empty subclass, so its class alone shows which dialect the registry returned.
	 */
	public static class TopDialect extends H2Dialect {
	}

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database between connections, so the table made once
	 * stays for every session.
	 */
	private static final DataSource DATA_SOURCE = new DriverManagerDataSource("jdbc:h2:mem:mybatis;DB_CLOSE_DELAY=-1");

	@BeforeAll
	static void createNumbers() {
		new JdbcTemplate(DATA_SOURCE).execute("CREATE TABLE num (n INT); INSERT INTO num VALUES (1), (2), (3), (4), (5)");
	}

	private static SqlSessionFactory factory(String... properties) {
		Properties props = new Properties();
		// Arguments are alternating key and value.
		for (int i = 0; i < properties.length; i += 2) {
			props.setProperty(properties[i], properties[i + 1]);
		}
		PageInterceptor interceptor = new PageInterceptor();
		interceptor.setProperties(props);
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), DATA_SOURCE));
		configuration.addInterceptor(interceptor);
		configuration.addMapper(NumberMapper.class);
		return new SqlSessionFactoryBuilder().build(configuration);
	}

	private static List<Integer> select(SqlSessionFactory factory, Function<NumberMapper, List<Integer>> query) {
		try (SqlSession session = factory.openSession()) {
			return query.apply(session.getMapper(NumberMapper.class));
		}
	}

	@Test
	void byPageSelectsReturnOnePage() {
		SqlSessionFactory factory = factory("pageSize", "2");
		PageHelper.page(2, 3);
		assertEquals(List.of(4, 5), select(factory, NumberMapper::listByPage));
		// No page was set for this call, so the test expects page 1 at the default size 2.
		assertEquals(List.of(1, 2), select(factory, NumberMapper::listByPage));
		PageHelper.page(3);
		// Page 3 of size 2 covers rows 5 and 6, and only 5 exists.
		assertEquals(List.of(5), select(factory, NumberMapper::listByPage));
		assertEquals(List.of(1, 2, 3, 4, 5), select(factory, NumberMapper::listUnpagedByPage));
		// The id of listAll does not match the default matcher, so it is not paged.
		assertEquals(List.of(1, 2, 3, 4, 5), select(factory, NumberMapper::listAll));
	}

	@Test
	void propertiesSetTheMatcherAndDialects() {
		// The matcher regex pages only listAll, and the dialect#mybatisdb key registers TopDialect
		// for JDBC URLs naming that database.
		SqlSessionFactory factory = factory("pageableMatcher", ".*listAll", "dialect#mybatisdb", TopDialect.class.getName());
		PageHelper.page(2, 2);
		assertEquals(List.of(3, 4), select(factory, NumberMapper::listAll));
		assertEquals(List.of(1, 2, 3, 4, 5), select(factory, NumberMapper::listByPage));
		assertEquals(TopDialect.class, Dialect.getDialect("jdbc:mybatisdb:x").getClass());
		// A dialect key with an empty name is rejected while the interceptor is being configured.
		assertThrows(IllegalArgumentException.class, () -> factory("dialect#", TopDialect.class.getName()));
	}
}
