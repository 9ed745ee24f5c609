package com.obrifen.spring.jdbc.sequence;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.Assert;

/**
 * Sequence producer.
 */
class Sequencer {

	// All sequence banks are cached. Each sequence (identified by the sequence name) has a sequence bank.
	private final ConcurrentHashMap<String, SequenceBank> cachedSequences = new ConcurrentHashMap<String, SequenceBank>(50);

	private String seqTableName;
	private String seqNameColName;
	private String seqValColName;

	/**
	 * Identifiers are concatenated into SQL, so each is reduced to letters, digits and '_', e.g.
	 * "seq-table" becomes "seqtable".
	 */
	Sequencer(String seqTableName, String seqNameColName, String seqValColName) {
		Assert.notNull(seqTableName, "The table name of Sequencer is required!");
		Assert.notNull(seqNameColName, "The sequence name column of Sequencer is required!");
		Assert.notNull(seqValColName, "The sequence value column of Sequencer is required!");

		// deal with SQL Injection for these parameters.
		this.seqTableName = cleanSQLField(seqTableName);
		this.seqNameColName = cleanSQLField(seqNameColName);
		this.seqValColName = cleanSQLField(seqValColName);
	}

	/**
	 * The stagger is read from seqInfo on every call. The start value and bank capacity are read
	 * only when the bank is first created.
	 */
	Long getNextSequenceValue(Connection conn, Sequence seqInfo) {
		SequenceBank bank = this.getBank(seqInfo);
		return bank.getNextSeqValue(conn, seqInfo.getStagger());
	}

	void forceBankRefresh(Connection conn, Sequence seqInfo) {
		SequenceBank bank = this.cachedSequences.get(seqInfo.getName());
		if (bank == null) {
			return; // nothing to refresh
		}
		bank.refresh(conn, seqInfo.getStagger());
	}

	// Get the bank with the sequence name, if the bank is not cached yet then it will be initialized and cached.
	private SequenceBank getBank(Sequence seqInfo) {
		String seqName = seqInfo.getName();
		SequenceBank bank = this.cachedSequences.get(seqName);
		if (bank == null) {
			// After this, changes to seqInfo's start value or capacity never reach the cached
			// bank.
			SequenceBank newBank = new SequenceBank(seqName, seqInfo.getStartValue(), seqInfo.getBankCapacity());
			bank = this.cachedSequences.putIfAbsent(seqName, newBank);
			if (bank == null) {
				bank = newBank;
			}
		}
		return bank;
	}

	// Prevent SQL injection with unexpected characters.
	static String cleanSQLField(String field) {
		if (field == null) {
			return field;
		}
		final StringBuilder sb = new StringBuilder(field.length());
		int len = field.length();
		for (int i = 0; i < len; i++) {
			char c = field.charAt(i);
			if (Character.isLetter(c) || Character.isDigit(c) || '_' == c) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * A sequence bank that performs the role of reserving a block of sequence numbers.
	 */
	private class SequenceBank {

		private final String seqName;
		private final long startSeqVal;
		private final int bankSize;
		private final String selectSeqStatement;
		private final String updateForLockStatement;

		// current available sequence number.
		private long curSeqVal;
		// current sequence bank upper limit.
		private long maxSeqVal;

		private SequenceBank(String seqName, long startSeqVal, int bankSize) {
			// Banks are cached by the raw name, but the SQL uses the cleaned name. "a-b" and "ab"
			// therefore get separate banks that read and advance the same row.
			this.seqName = cleanSQLField(seqName);
			this.startSeqVal = startSeqVal;
			this.bankSize = bankSize;

			// Both bounds start at 0, so the first call always goes to fillBank.
			this.curSeqVal = 0; // no preallocation
			this.maxSeqVal = 0;

			//select statement
			this.selectSeqStatement =
					"SELECT " + seqValColName + " FROM " + seqTableName + " " + "WHERE " + seqNameColName + "='" + this.seqName + "'";

			// update for lock statement
			this.updateForLockStatement =
					"UPDATE " + seqTableName + " " + "SET " + seqValColName + "=" + seqValColName + " " + "WHERE " + seqNameColName + "='"
							+ this.seqName + "'";
		}

		/**
		 * A stagger below 2 is treated as 1. For example, with curSeqVal 100, maxSeqVal 200 and
		 * stagger 5, the calls return 100, 105, …, 195, because 195+5 <= 200. The next call
		 * refills.
		 */
		private Long getNextSeqValue(Connection conn, int staggerMax) {
			int stagger = 1;
			if (staggerMax > 1) {
				stagger = staggerMax;
			}
			synchronized (this) {
				// The check and the increment share the bank's monitor, so threads never receive
				// the same number from one bank.
				if (this.curSeqVal + stagger <= this.maxSeqVal) {
					long retSeqVal = this.curSeqVal;
					this.curSeqVal += stagger;
					return retSeqVal;
				}

				// fillBank must run while holding the lock
				this.fillBank(conn, stagger);

				if (this.curSeqVal + stagger <= this.maxSeqVal) {
					long retSeqVal = this.curSeqVal;
					this.curSeqVal += stagger;
					return retSeqVal;
				}
				else {
					// Happens, for example, when the bank capacity is below the stagger.
					return null;
				}
			}
		}

		/**
		 * Moving curSeqVal to maxSeqVal skips fillBank's early return for a positive stagger. The
		 * unused rest of the current range is discarded.
		 */
		private synchronized void refresh(Connection conn, int staggerMax) {
			this.curSeqVal = this.maxSeqVal; // trick getNextSeqValue to get a new bank of sequence numbers
			this.fillBank(conn, staggerMax);
		}

		// Need to synchronize when caller invoke this method.
		private void fillBank(Connection conn, int stagger) {
			// The caller holds this bank's monitor, either through getNextSeqValue's block or
			// through the synchronized refresh.
			if (conn == null) { // some error occurred getting the connection
				throw new IllegalArgumentException("The argument `Connection` is required.");
			}
			if (this.curSeqVal + stagger <= this.maxSeqVal) { // check for bank filled by some other threads
				return;
			}

			// bump up the bankSize if stagger size to large
			int bankSize = this.bankSize;
			// A stagger above 1 replaces the configured size, e.g. stagger 5 gives 5 * 100 = 500,
			// which is 100 values. The 5000 cap also applies to the configured bankSize.
			if (stagger > 1) {
				bankSize = stagger * SeqConstant.DEF_BANK_CAPACITY;
			}
			if (bankSize > SeqConstant.MAX_BANK_CAPACITY) {
				bankSize = SeqConstant.MAX_BANK_CAPACITY;
			}

			Statement stmt = null;
			ResultSet rs = null;
			try {
				stmt = conn.createStatement();
				// ensure the sequence record exists.
				String sql = null;
				// Zero rows means the row does not exist yet, so it is inserted with startSeqVal.
				// If the insert fails, for example because the row was created concurrently, the
				// update is repeated and must then touch a row.
				if (stmt.executeUpdate(this.updateForLockStatement) <= 0) {
					sql =
							"INSERT INTO " + seqTableName + "(" + seqNameColName + "," + seqValColName + ") " + "VALUES('" + this.seqName
									+ "', " + this.startSeqVal + ")";
					// insert new sequence record though may throw a exception if the sequence record has been created by other threads.
					try {
						stmt.executeUpdate(sql);
					}
					catch (SQLException e1) {
						// try update again
						if (stmt.executeUpdate(updateForLockStatement) <= 0) {
							throw new IllegalStateException("No rows changed when trying insert new sequence: " + seqName
									+ " (This should never happen).");
						}
					}
				}

				// Select the next sequence value
				rs = stmt.executeQuery(this.selectSeqStatement);

				boolean seqFound = rs.next();
				if (seqFound) {
					this.curSeqVal = rs.getLong(seqValColName);
				}

				rs.close();
				rs = null;

				// This IllegalStateException reaches the caller like the one the SQLException
				// handler below throws. The statement is still closed in finally.
				if (!seqFound) {
					throw new IllegalStateException("Failed to find the sequence record for sequence: " + seqName);
				}

				// Increment the sequence value.
				sql =
						"UPDATE " + seqTableName + " " + "SET " + seqValColName + "=" + seqValColName + " + " + bankSize + " " + "WHERE "
								+ seqNameColName + "='" + seqName + "'";
				if (stmt.executeUpdate(sql) <= 0) {
					throw new IllegalStateException("Update sequence failed, no rows changes for sequence: " + seqName);
				}

				// Calculate the next upper limit of bank.
				this.maxSeqVal = this.curSeqVal + bankSize;
				stmt.close();
				stmt = null;
			}
			catch (SQLException e) {
				throw new IllegalStateException("Failed to reserve a bank for sequence: " + seqName, e);
			}
			finally {
				try {
					if (rs != null) {
						rs.close();
						rs = null;
					}
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
