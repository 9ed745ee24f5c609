/*
 * Checks SequenceGenerator over an H2 table of names and next free values. Numbers are handed out
 * from banks reserved by moving the stored value forward, so generators sharing the table get
 * disjoint ranges. Per-sequence settings, required properties and database failures are covered
 * too.
 */
package com.obrifen.spring.jdbc.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class SequenceGeneratorTest {

	private static final DataSource DATA_SOURCE = new DriverManagerDataSource("jdbc:h2:mem:sequence;DB_CLOSE_DELAY=-1");
	private static final JdbcTemplate DB = new JdbcTemplate(DATA_SOURCE);

	@BeforeAll
	static void createTable() {
		DB.execute("CREATE TABLE seq (name VARCHAR(50) PRIMARY KEY, val BIGINT NOT NULL)");
	}

	/**
	 * afterPropertiesSet must run before any value is taken.
	 */
	private static SequenceGenerator generator(int bankCapacity, Map<String, String> sequences) throws Exception {
		SequenceGenerator generator = new SequenceGenerator();
		generator.setDataSource(DATA_SOURCE);
		generator.setTableName("seq");
		generator.setNameColumn("name");
		generator.setValueColumn("val");
		generator.setBankCapacity(bankCapacity);
		generator.setSequences(sequences);
		generator.afterPropertiesSet();
		return generator;
	}

	private static List<Long> next(SequenceGenerator generator, String name, int count) {
		List<Long> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			values.add(generator.getNextSequenceValue(name));
		}
		return values;
	}

	private static long stored(String name) {
		return DB.queryForObject("SELECT val FROM seq WHERE name = ?", Long.class, name);
	}

	@Test
	void numbersComeFromBanksReservedInTheTable() throws Exception {
		SequenceGenerator generator = generator(0, null);
		assertEquals(List.of(1L, 2L, 3L), next(generator, "plain", 3));
		// Capacity 0 gives a bank of 100 here: starting at 1, the bank is 1 to 100, so the table's
		// next free value is 101.
		assertEquals(101, stored("plain"));

		SequenceGenerator small = generator(3, null);
		assertEquals(List.of(1L, 2L, 3L, 4L), next(small, "small", 4));
		// With banks of 3, values 1 to 3 use the first bank and value 4 reserves 4 to 6, leaving 7
		// stored.
		assertEquals(7, stored("small"));
		// a second generator on the same table takes the next free bank
		assertEquals(List.of(7L), next(generator(3, null), "small", 1));
		// The small generator still has 5 and 6 in its bank, then reserves 10 to 12, because 7 to
		// 9 went to the other generator.
		assertEquals(List.of(5L, 6L, 10L), next(small, "small", 3));
	}

	@Test
	void perSequenceSettings() throws Exception {
		// Keys have the form name#property; "bad#" has no property and is expected not to fail the
		// setup.
		SequenceGenerator generator = generator(0, Map.of("order#startValue", "1000", "step#stagger", "5", "bad#", "1"));
		assertEquals(List.of(1000L, 1001L), next(generator, "order", 2));
		assertEquals(List.of(1L, 6L, 11L), next(generator, "step", 3));
		// With stagger 5 a bank of 100 values spans 500, so after starting at 1 the stored value
		// is 501.
		assertEquals(501, stored("step"));
	}

	@Test
	void settingsAreRequired() throws Exception {
		SequenceGenerator generator = new SequenceGenerator();
		generator.setDataSource(DATA_SOURCE);
		// Taking a value before afterPropertiesSet fails with IllegalStateException, and
		// afterPropertiesSet fails when no table settings are given.
		assertThrows(IllegalStateException.class, () -> generator.getNextSequenceValue("x"));
		assertThrows(IllegalArgumentException.class, generator::afterPropertiesSet);
	}

	@Test
	void databaseErrorsFail() throws Exception {
		SequenceGenerator generator = generator(0, null);
		// The data source is swapped after setup; a database with no seq table, or a URL with no
		// driver, makes the reservation of a new bank fail with IllegalStateException.
		generator.setDataSource(new DriverManagerDataSource("jdbc:h2:mem:noSequenceTable"));
		assertThrows(IllegalStateException.class, () -> generator.getNextSequenceValue("lost"));
		generator.setDataSource(new DriverManagerDataSource("jdbc:nodriver:x"));
		assertThrows(IllegalStateException.class, () -> generator.getNextSequenceValue("lost"));
	}
}
