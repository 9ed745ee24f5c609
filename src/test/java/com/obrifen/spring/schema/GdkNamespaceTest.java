/*
 * Builds Spring contexts from XML strings that use the gdk namespace, over four in-memory H2
 * databases whose info table holds each database's own name. It checks that @TargetDataSource
 * calls reach the named database through the aspect, that an elect policy can choose from a
 * @DataSourceParam argument, that the registrar makes one data source bean per name from a
 * properties file, that the sequencer applies nested sequence settings, and that a target naming
 * no bean stops the start.
 */
package com.obrifen.spring.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obrifen.spring.jdbc.SimpleJdbcTemplate;
import com.obrifen.spring.jdbc.datasource.AbstractDataSourceTypeElectPolicy;
import com.obrifen.spring.jdbc.datasource.DataSourceParam;
import com.obrifen.spring.jdbc.datasource.DynamicDataSource;
import com.obrifen.spring.jdbc.datasource.DynamicDataSourceDialectHolder;
import com.obrifen.spring.jdbc.datasource.TargetDataSource;
import com.obrifen.spring.jdbc.datasource.UnknownDataSourceTypeException;
import com.obrifen.spring.jdbc.dialect.H2Dialect;
import com.obrifen.spring.jdbc.sequence.SequenceGenerator;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class GdkNamespaceTest {

	/**
	 * Base service: name() returns the only name stored in info, so its result shows which
	 * database the call reached.
	 */
	public static class Db {
		SimpleJdbcTemplate jdbc;

		public void setJdbc(SimpleJdbcTemplate jdbc) {
			this.jdbc = jdbc;
		}

		public String name() {
			return jdbc.queryForObject("SELECT name FROM info", String.class);
		}
	}

	/**
	 * Routing to "b" at class level; a method annotation, as on onA, takes precedence.
	 */
	@TargetDataSource("b")
	public static class ClassRouted extends Db {
		public String current() {
			return name();
		}

		@TargetDataSource("a")
		public String onA() {
			return name();
		}

		public List<Map<String, Object>> page(int page) {
			return jdbc.queryForList("SELECT n FROM nums ORDER BY n", page, 2);
		}
	}

	public static class MethodRouted extends Db {
		/**
		 * No target is named "nowhere"; the test expects the call to fall back to the default dsA.
		 */
		@TargetDataSource("nowhere")
		public String unknown() {
			return name();
		}

		@TargetDataSource("a")
		public String byRegion(@DataSourceParam String region) {
			return name();
		}
	}

	@TargetDataSource("pool")
	public static class PoolRouted extends Db {
		public String current() {
			return name();
		}
	}

	@TargetDataSource("main")
	public static class MainRouted extends Db {
		public String current() {
			return name();
		}
	}

	/**
	 * Elect policy that routes to the region argument when one is given and otherwise to the
	 * annotation's name; the test expects the key REGION to find the argument named region.
	 */
	public static class RegionPolicy extends AbstractDataSourceTypeElectPolicy {
		@Override
		protected String determineDataSourceType(TargetDataSource targetDataSource, Map<String, Object> dsParams) {
			Object region = dsParams.get("REGION");
			return region != null ? region.toString() : targetDataSource.value();
		}
	}

	/**
	 * DB_CLOSE_DELAY=-1 keeps each named in-memory database alive between connections, so the data
	 * made in createDatabases stays for every context.
	 */
	private static final String DB = "jdbc:h2:mem:%s;DB_CLOSE_DELAY=-1";

	@BeforeAll
	static void createDatabases() {
		for (String name : new String[] { "routeA", "routeB", "regMain", "regPool" }) {
			JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(String.format(DB, name)));
			// Each database gets the same three tables: its own name in info, 1 to 5 in nums, and
			// an empty seq table.
			db.execute("CREATE TABLE info (name VARCHAR(20)); CREATE TABLE nums (n INT); CREATE TABLE seq (name VARCHAR(50), val BIGINT)");
			db.update("INSERT INTO info VALUES (?)", name);
			db.execute("INSERT INTO nums VALUES (1), (2), (3), (4), (5)");
		}
	}

	private static GenericXmlApplicationContext context(String beans) {
		// Wraps the given beans in a root element that declares the beans, aop and gdk namespaces
		// and turns on auto-proxying, so annotated services are intercepted. It also adds a
		// SimpleJdbcTemplate over the bean named dataSource, which each caller must define.
		String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:aop='http://www.springframework.org/schema/aop'"
				+ " xmlns:gdk='http://www.obrifen.com/schema/gdk' xsi:schemaLocation='"
				+ "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd"
				+ " http://www.springframework.org/schema/aop http://www.springframework.org/schema/aop/spring-aop.xsd"
				+ " http://www.obrifen.com/schema/gdk http://www.obrifen.com/schema/gdk/gdk.xsd'>"
				+ "<aop:aspectj-autoproxy/>"
				+ "<bean id='jdbc' class='com.obrifen.spring.jdbc.SimpleJdbcTemplate'><constructor-arg ref='dataSource'/></bean>"
				+ beans + "</beans>";
		GenericXmlApplicationContext context = new GenericXmlApplicationContext();
		context.load(new ByteArrayResource(xml.getBytes(StandardCharsets.UTF_8)));
		// refresh creates the beans, so configuration errors surface here as a BeansException.
		context.refresh();
		return context;
	}

	private static String service(Class<?> type) {
		// The bean id is the class's simple name, and the shared template is injected as jdbc.
		return "<bean id='" + type.getSimpleName() + "' class='" + type.getName() + "'><property name='jdbc' ref='jdbc'/></bean>";
	}

	private static String dataSource(String id, String db) {
		return "<bean id='" + id + "' class='org.springframework.jdbc.datasource.DriverManagerDataSource'>"
				+ "<property name='url' value='" + String.format(DB, db) + "'/></bean>";
	}

	/**
	 * Two plain data sources and a routing dataSource that maps the names a and b to them, with
	 * dsA as the default.
	 */
	private static final String ROUTING = dataSource("dsA", "routeA") + dataSource("dsB", "routeB")
			+ "<gdk:dynamic-datasource id='dataSource' target-datasources='a=dsA,b=dsB' default-datasource='dsA'/>";

	@Test
	void annotatedCallsRunOnTheNamedDataSource() throws Exception {
		try (GenericXmlApplicationContext context = context(ROUTING
				+ "<bean id='regionPolicy' class='" + RegionPolicy.class.getName() + "'/>"
				+ "<gdk:datasource-aop datasource-elect-policy='regionPolicy'/>"
				+ service(ClassRouted.class) + service(MethodRouted.class))) {
			ClassRouted classRouted = context.getBean(ClassRouted.class);
			MethodRouted methodRouted = context.getBean(MethodRouted.class);
			SimpleJdbcTemplate jdbc = context.getBean(SimpleJdbcTemplate.class);
			// The resolved target b is the dsB bean itself.
			assertSame(context.getBean("dsB"), context.getBean(DynamicDataSource.class).getResolvedDataSources().get("b"));

			// Runs on a fresh thread outside any annotated call, so the default dsA is used; page
			// 2 of size 2 gives n = 3 and 4.
			FutureTask<List<Map<String, Object>>> unrouted = new FutureTask<>(
					() -> jdbc.queryForList("SELECT name || n AS v FROM info, nums ORDER BY n", 2, 2));
			new Thread(unrouted).start();
			assertEquals(List.of("routeA3", "routeA4"), unrouted.get().stream().map(row -> row.get("v")).toList());

			// The class annotation sends current() to b.
			assertEquals("routeB", classRouted.current());
			assertEquals("routeA", classRouted.onA());
			// The region argument "b" overrides the method's "a", and a null region falls back to
			// "a".
			assertEquals("routeB", methodRouted.byRegion("b"));
			assertEquals("routeA", methodRouted.byRegion(null));
			assertEquals("routeA", methodRouted.unknown());

			// Paging inside a routed call; afterwards the test expects the dialect holder to
			// report H2Dialect.
			assertEquals(List.of(3, 4), classRouted.page(2).stream().map(row -> row.get("n")).toList());
			assertEquals(H2Dialect.class, DynamicDataSourceDialectHolder.getCurrentDataSourceDialect().getClass());
		}
	}

	@Test
	void registrarMakesOneDataSourcePerName() {
		// datasource-aop with no elect policy given.
		String beans = "<gdk:datasource-aop/>" + service(PoolRouted.class) + service(MainRouted.class);
		// The registrar builds the data sources named in registrar.properties; the test expects
		// pool to be a Druid pool and main a DriverManagerDataSource, both reachable by
		// @TargetDataSource.
		try (GenericXmlApplicationContext context = context(beans
				+ "<gdk:dynamic-datasource-registrar id='dataSource' datasource-location='classpath:registrar.properties'/>")) {
			assertEquals("com.alibaba.druid.pool.DruidDataSource", context.getBean("pool").getClass().getName());
			assertEquals(DriverManagerDataSource.class, context.getBean("main").getClass());
			assertEquals("regPool", context.getBean(PoolRouted.class).current());
			assertEquals("regMain", context.getBean(MainRouted.class).current());
		}
		// With parent-bean set, each registered definition inherits from the abstract h2 bean,
		// taking its class and the schema PUBLIC.
		try (GenericXmlApplicationContext context = context(beans
				+ "<bean id='h2' abstract='true' class='org.springframework.jdbc.datasource.DriverManagerDataSource' p:schema='PUBLIC'"
				+ " xmlns:p='http://www.springframework.org/schema/p'/>"
				+ "<gdk:dynamic-datasource-registrar id='dataSource' datasource-location='classpath:registrar.properties' parent-bean='h2'/>")) {
			assertEquals("PUBLIC", context.getBean("pool", DriverManagerDataSource.class).getSchema());
			assertEquals("regPool", context.getBean(PoolRouted.class).current());
		}
		// A file whose default names no data source fails the start with
		// UnknownDataSourceTypeException as the root cause, and that exception carries no stack
		// trace.
		BeansException badDefault = assertThrows(BeansException.class, () -> context(
				"<gdk:dynamic-datasource-registrar id='dataSource' datasource-location='classpath:registrar-bad-default.properties'/>"));
		assertInstanceOf(UnknownDataSourceTypeException.class, badDefault.getMostSpecificCause());
		assertEquals(0, badDefault.getMostSpecificCause().getStackTrace().length);
	}

	@Test
	void sequencerTakesNestedSequenceSettings() {
		// The sequencer's stagger 2 and bank capacity 10 apply to every sequence, and nested
		// elements override them per name.
		try (GenericXmlApplicationContext context = context(ROUTING
				+ "<gdk:sequencer id='sequencer' datasource='dsA' table-name='seq' name-column='name' value-column='val'"
				+ " stagger='2' bank-capacity='10'>"
				+ "<gdk:sequence name='own' start-value='100' stagger='3'/><gdk:sequence name='inherit' start-value='50'/>"
				+ "</gdk:sequencer>")) {
			SequenceGenerator generator = context.getBean(SequenceGenerator.class);
			// own starts at 100 with stagger 3, giving 100 then 103.
			assertEquals(List.of(100L, 103L), List.of(generator.getNextSequenceValue("own"), generator.getNextSequenceValue("own")));
			// inherit keeps the sequencer's stagger 2, giving 50 then 52.
			assertEquals(List.of(50L, 52L), List.of(generator.getNextSequenceValue("inherit"), generator.getNextSequenceValue("inherit")));
			// A name not listed starts at 1 with stagger 2, giving 1 then 3.
			assertEquals(List.of(1L, 3L), List.of(generator.getNextSequenceValue("other"), generator.getNextSequenceValue("other")));
		}
	}

	@Test
	void targetThatNamesNoBeanFailsTheStart() {
		// Target b names a bean that does not exist, so the start fails with
		// NoSuchBeanDefinitionException as the root cause.
		BeansException missing = assertThrows(BeansException.class, () -> context(dataSource("dsA", "routeA")
				+ "<gdk:dynamic-datasource id='dataSource' target-datasources='a=dsA,b=missing' default-datasource='dsA'/>"));
		assertInstanceOf(NoSuchBeanDefinitionException.class, missing.getMostSpecificCause());
	}
}
