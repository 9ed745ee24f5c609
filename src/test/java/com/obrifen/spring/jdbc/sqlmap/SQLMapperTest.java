/*
 * Checks that SQLMapper turns named statements into positional ones. Each :name becomes ? with its
 * value in order, arrays and collections expand to one ? per element, and a [ ... ] block is kept
 * only when each of its own parameters has a value that is not null and not empty.
 */
package com.obrifen.spring.jdbc.sqlmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SQLMapperTest {

	/**
	 * Builds the value map from alternating names and values, then parses with the shared mapper.
	 */
	private static PreparedSQL parse(String sql, Object... keyValues) {
		Map<String, Object> values = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			values.put((String) keyValues[i], keyValues[i + 1]);
		}
		return SQLMapper.getMapper().parseSQL(sql, values);
	}

	private static void assertPrepared(String sql, Object[] values, PreparedSQL prepared) {
		assertEquals(sql, prepared.getPreparedStatementSQL());
		assertArrayEquals(values, prepared.getPreparedStatementParameterValues());
	}

	@Test
	void mainStatementBecomesPositional() {
		// The test expects main to return normally when given no arguments.
		SQLMapper.main(new String[0]);
		// With no value map each parameter still gets a ? and a null value.
		PreparedSQL ps = SQLMapper.getMapper().parseSQL("SELECT * FROM user WHERE status !=:status AND role = :roleid", null);
		assertPrepared("SELECT * FROM user WHERE status !=? AND role = ?", new Object[] { null, null }, ps);
		assertArrayEquals(new String[] { "status", "roleid" }, ps.getNamedParameterNames());
	}

	@Test
	void blockIsKeptOnlyWhenAllItsParametersHaveValues() {
		String sql = "SELECT * FROM t WHERE x = :x[ AND a = :a][ AND b = :b AND c = :c] ORDER BY id";
		// c is null, so the second block goes, while a keeps the first block.
		assertPrepared("SELECT * FROM t WHERE x = ? AND a = ? ORDER BY id", new Object[] { 0, 1 },
				parse(sql, "x", 0, "a", 1, "b", 2, "c", null));
		// a is an empty array, so the first block goes.
		assertPrepared("SELECT * FROM t WHERE x = ? AND b = ? AND c = ? ORDER BY id", new Object[] { 0, 2, 3 },
				parse(sql, "x", 0, "a", new int[0], "b", 2, "c", 3));
	}

	@Test
	void nestedBlocks() {
		String sql = "SELECT * FROM t WHERE 1=1[ AND a = :a[ AND b = :b] AND c IN (:c)] AND d = :d";
		// A three-element list for c gives three ? and three copies of 3 in the values.
		assertPrepared("SELECT * FROM t WHERE 1=1 AND a = ? AND b = ? AND c IN (?,?,?) AND d = ?", new Object[] { 1, 2, 3, 3, 3, 4 },
				parse(sql, "a", 1, "b", 2, "c", List.of(3, 3, 3), "d", 4));
		// Without b only the inner block is dropped.
		assertPrepared("SELECT * FROM t WHERE 1=1 AND a = ? AND c IN (?) AND d = ?", new Object[] { 1, 3, 4 },
				parse(sql, "a", 1, "c", List.of(3), "d", 4));
		// Without a the outer block goes and takes the inner block with it, even though b has a
		// value.
		assertPrepared("SELECT * FROM t WHERE 1=1 AND d = ?", new Object[] { 4 }, parse(sql, "b", 2, "d", 4));
	}

	@Test
	void arraysAndCollectionsBecomeLists() {
		String sql = "SELECT * FROM t WHERE id IN (:ids)[ AND name IN (:names)] AND k = :k";
		// The int[] spreads into three values, one for each ?.
		assertPrepared("SELECT * FROM t WHERE id IN (?,?,?) AND name IN (?,?) AND k = ?", new Object[] { 1, 2, 3, "a", "b", 9 },
				parse(sql, "ids", new int[] { 1, 2, 3 }, "names", List.of("a", "b"), "k", 9));
	}

	@Test
	void namesMatchIgnoringCaseAndSpaces() {
		// The key " ROLEID " finds :roleId, so case and surrounding spaces do not matter.
		assertPrepared("SELECT * FROM t WHERE role = ?", new Object[] { 7 }, parse("SELECT * FROM t WHERE role = :roleId", " ROLEID ", 7));
	}

	@Test
	void castsAndQuotedTextStayPlain() {
		// "::" and text inside quotes stay as written.
		assertPrepared("SELECT a::text, ':x [y]' FROM t WHERE b = ?", new Object[] { 1 },
				parse("SELECT a::text, ':x [y]' FROM t WHERE b = :b", "b", 1));
	}

	@Test
	void emptyStatementsAndUnmatchedBracketsThrow() {
		assertThrows(DynamicSQLSyntaxException.class, () -> parse(""));
		// The block's only parameter is missing; this is expected to throw, just as the empty
		// statement does.
		assertThrows(DynamicSQLSyntaxException.class, () -> parse("[ a = :a ]", "b", 1));
		assertThrows(DynamicSQLSyntaxException.class, () -> parse("SELECT * FROM t WHERE [a = :a"));
		assertThrows(DynamicSQLSyntaxException.class, () -> parse("SELECT * FROM t WHERE a = :a]"));
	}
}
