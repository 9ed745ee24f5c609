/*
 * Checks SimpleJdbcTemplate against an in-memory H2 database: named statements with #{...} text,
 * :name parameters and optional [ ... ] blocks, paged queries, rows mapped onto beans through
 * @ColumnMap aliases and nested prefixes, and streamed rows followed by a closing count call.
 */
package com.obrifen.spring.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obrifen.spring.jdbc.annotation.ColumnMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class SimpleJdbcTemplateTest {

	public enum Status { ACTIVE, LOCKED }

	public static class Address {
		String city;
		/**
		 * The prefix applies recursively: addr_zone_ fills address.zone, addr_zone_zone_ fills
		 * that zone's zone, and so on.
		 */
		@ColumnMap(aggregatePrefix = "zone_")
		Address zone;
	}

	public static class Person {
		int id;
		/**
		 * The column person_name fills this field.
		 */
		@ColumnMap(alias = "person_name")
		String name;
		Status status;
		@ColumnMap(aggregatePrefix = "addr_")
		Address address;
	}

	private static SimpleJdbcTemplate template;

	@BeforeAll
	static void createPeople() {
		// All tests share this template; person rows 1 to 5 are ACTIVE for odd ids and LOCKED for
		// even ids, with cities c1 to c5.
		template = new SimpleJdbcTemplate(new DriverManagerDataSource("jdbc:h2:mem:template;DB_CLOSE_DELAY=-1"));
		template.execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(20), status VARCHAR(10), city VARCHAR(20))");
		for (int i = 1; i <= 5; i++) {
			template.update("INSERT INTO person VALUES (?, ?, ?, ?)", i, "p" + i, i % 2 == 0 ? "LOCKED" : "ACTIVE", "c" + i);
		}
	}

	private static Map<String, Object> values(Object... keyValues) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String) keyValues[i], keyValues[i + 1]);
		}
		return values;
	}

	@Test
	void namedUpdatesAndQueries() {
		template.execute("CREATE TABLE note (id INT, body VARCHAR(20))");
		// #{table} is put into the SQL text, because a table name cannot be a bound parameter,
		// while :id and :body are bound; update returns the row count 1.
		assertEquals(1, template.update("INSERT INTO #{table} (id, body) VALUES (:id, :body)", values("table", "note", "id", 1, "body", "a")));
		template.update("INSERT INTO note (id, body) VALUES (:id, :body)", values("id", 2, "body", "b"));
		assertEquals(1, template.update("UPDATE note SET body = :body WHERE id = :id", values("id", 2, "body", "B")));

		String sql = "SELECT body FROM note WHERE 1=1[ AND id = :id] ORDER BY id";
		// With no id the block is dropped, so both rows come back.
		assertEquals(List.of("a", "B"), template.queryForList(sql, values(), String.class));
		assertEquals("B", template.queryForObject(sql, values("id", 2)));
		assertEquals(List.of("B"), template.queryForList(sql, values("id", 2), String.class));
		assertEquals("a", template.queryForMap("SELECT body FROM note WHERE id = :id", values("id", 1)).get("BODY"));
		// The trailing 2 and 1 ask for page 2 of size 1: the block is dropped, the rows are a and
		// B, and page 2 is B.
		assertEquals(List.of("B"), template.queryForList(sql, values(), String.class, 2, 1));
	}

	@Test
	void pagedQueriesUseTheConnectionsDialect() {
		// Page 2 of size 2 over ids 1 to 5 gives 3 and 4, with the dialect taken from the
		// connection's database.
		List<Map<String, Object>> page = template.queryForList("SELECT id FROM person ORDER BY id", 2, 2);
		// Row maps match keys ignoring case, so "id" and "ID" find the same column.
		assertEquals(List.of(3, 4), List.of(page.get(0).get("id"), page.get(1).get("ID")));
		// Page 3 of size 2 holds only id 5.
		assertEquals(1, template.queryForListBean("SELECT id FROM person ORDER BY id", Person.class, 3, 2).size());
	}

	@Test
	void rowsMapToBeans() {
		Person p = template.queryForBean("SELECT id, name AS person_name, status, city AS addr_city FROM person WHERE id = :id",
				values("id", 2), Person.class);
		assertEquals("p2", p.name);
		assertEquals(Status.LOCKED, p.status);
		assertEquals("c2", p.address.city);
		// When no row matches, the result is null rather than an exception.
		assertNull(template.queryForBean("SELECT id FROM person WHERE id = 9", Person.class));
		// Without any addr_ column the nested bean stays null.
		assertNull(template.queryForBean("SELECT id FROM person WHERE id = 1", Person.class).address);
		Person nested = template.queryForBean("SELECT id, city AS addr_city, 'z1' AS addr_zone_city, 'z2' AS addr_zone_zone_city"
				+ " FROM person WHERE id = 1", Person.class);
		// The chained prefixes reach three levels down to the innermost city.
		assertEquals("z2", nested.address.zone.zone.city);
		// "p1" cannot fill the int id, so mapping fails with a DataAccessException.
		assertThrows(DataAccessException.class, () -> template.queryForBean("SELECT name AS id FROM person WHERE id = 1", Person.class));

		// A single-column result maps straight onto enum constants by name.
		assertEquals(List.of(Status.ACTIVE, Status.LOCKED), template.queryForListBean("SELECT status FROM person WHERE id < 3 ORDER BY id", Status.class));
		// For a String target the first column is taken, and 1 binds the positional ?.
		assertEquals(List.of("p1"), template.queryForListBean("SELECT name, id FROM person WHERE id = ?", String.class, 1));
	}

	@Test
	void streamsNumberRowsThenReportTheCount() throws Exception {
		List<String> calls = new ArrayList<>();
		// The callback gets each row numbered from 1, then one last call with a null row, the row
		// count and last set to true.
		template.streamQuery("SELECT id, name AS person_name FROM person WHERE id <= 2 ORDER BY id", Person.class,
				(row, index, last) -> calls.add(index + ":" + (row == null ? last : row.name)), 10);
		assertEquals(List.of("1:p1", "2:p2", "2:true"), calls);

		calls.clear();
		// Map rows also match keys ignoring case, so "name" and "STATUS" both work.
		template.streamQuery("SELECT name, status FROM person WHERE id >= :from ORDER BY id", values("from", 4),
				(row, index, last) -> calls.add(index + ":" + (row == null ? last : row.get("name") + "/" + row.get("STATUS"))), 0);
		// An empty result gives only the closing call, with count 0.
		template.streamQuery("SELECT name FROM person WHERE id > 9",
				(row, index, last) -> calls.add(index + ":" + (row == null ? last : row)), 1);
		assertEquals(List.of("1:p4/LOCKED", "2:p5/ACTIVE", "2:true", "0:true"), calls);
	}
}
