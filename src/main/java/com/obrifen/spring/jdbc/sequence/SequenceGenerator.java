package com.obrifen.spring.jdbc.sequence;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * <p>A unique sequence number generator backed by a database-held table. Getting a sequence number needs a database
 * connection, so the generator fails when the database connection cannot be obtained.</p>
 * 
 * <p>For each sequence the generator reserves a "bank" (a block of sequence numbers) in the table, and hands out the
 * numbers of that bank without further database operations until the bank becomes empty:</p>
 * 
 * <pre>
 *   n, n+stagger, n+stagger*2, n+stagger*3, ....
 * </pre>
 * 
 * The bank size can be changed via the method setBankCapacity.<br>
 * The stagger is the step size of sequence number increment.<br>
 * A missing sequence record is inserted into the table with its start value.
 */
public final class SequenceGenerator implements InitializingBean {

	// All sequence records are cached. Each sequence record has a sequence bank.
    private final ConcurrentHashMap<String, Sequence> cachedSequenceInfos = new ConcurrentHashMap<String, Sequence>(50);

	private DataSource dataSource;
	private String tableName;
	private String nameColumn;
	private String valueColumn;

	private long startValue = 0L;
	private int stagger = 0;
	private int bankCapacity = 0;

	// configured sequence named properties. {sequenceName#propertyKey, value}, e.g. {mySeq#startValue, 10000}
	private Map<String, String> sequences;

	private Sequencer sequencer;

	/**
	 * Gets a connection on every call, even when the cached bank still has numbers. An SQLException
	 * fails the call with an IllegalStateException. Returns null when the bank has no room after a
	 * refill.
	 */
	public Long getNextSequenceValue(String sequenceName) {
		Assert.notNull(sequenceName, "Argument `sequenceName` is required.");
		if (this.dataSource == null) {
			throw new IllegalArgumentException("Property `dataSource` is required.");
		}
		if (this.sequencer == null) {
			throw new IllegalStateException("`Sequencer` cannot be initialized, make sure method `afterPropertiesSet()` be invoked.");
		}

		// Find the sequence record with the sequence name.
		Sequence seqInfo = this.cachedSequenceInfos.get(sequenceName);
		if (seqInfo == null) {
			// Initial the sequence record with the sequence name if it's not cached yet.
			Sequence newSeqInfo = new Sequence(sequenceName);
			// Only positive generator-wide values override the Sequence's own settings. Zero, the
			// field default, leaves them unchanged.
			if (this.startValue > 0) {
				newSeqInfo.setStartValue(this.startValue);
			}
			if (this.stagger > 0) {
				newSeqInfo.setStagger(this.stagger);
			}
			if (this.bankCapacity > 0) {
				newSeqInfo.setBankCapacity(this.bankCapacity);
			}

			// putIfAbsent keeps a record cached by another thread instead of overriding it.
			seqInfo = this.cachedSequenceInfos.putIfAbsent(sequenceName, newSeqInfo);
			// A null result means this thread's record was stored. Otherwise the record another
			// thread cached first is used, and newSeqInfo is dropped.
			if (seqInfo == null) {
				seqInfo = newSeqInfo;
			}
		}
		Connection conn = null;
		try {
			conn = this.dataSource.getConnection();
			return this.sequencer.getNextSequenceValue(conn, seqInfo);
		}
		catch (SQLException e) {
			throw new IllegalStateException("Failed to get the next value of sequence: " + sequenceName, e);
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must run before getNextSequenceValue, which throws IllegalStateException while sequencer is
	 * null. Checks the required properties, builds the Sequencer, then registers the records
	 * described by `sequences`.
	 */
	public void afterPropertiesSet() throws Exception {
		if (this.dataSource == null) {
			throw new IllegalArgumentException("Property `dataSource` is required.");
		}
		if (!StringUtils.hasText(this.tableName)) {
			throw new IllegalArgumentException("Property `tableName` is required.");
		}
		if (!StringUtils.hasText(this.nameColumn)) {
			throw new IllegalArgumentException("Property `nameCloumn` is required.");
		}
		if (!StringUtils.hasText(this.valueColumn)) {
			throw new IllegalArgumentException("Property `valueColumn` is required.");
		}

		this.sequencer = new Sequencer(this.tableName, this.nameColumn, this.valueColumn);

		// register sequence records with custom configurations.
		if (this.sequences != null && !this.sequences.isEmpty()) {
			String[] keys = null;
			String name = null;
			String prop = null;
			String value = null;
			Sequence seqInfo = null;
			Map<String, Sequence> customizeSeqInfos = new HashMap<String, Sequence>();
			for (Map.Entry<String, String> en : this.sequences.entrySet()) {
				// Only keys that split into exactly two parts are used, e.g. "mySeq#stagger".
				// "mySeq#" splits into one part, and keys like that, or with a blank name, are
				// skipped without notice.
				keys = en.getKey().split("#");
				if (keys.length != 2) {
					continue;
				}
				name = keys[0];
				if (!StringUtils.hasText(name)) {
					continue;
				}
				seqInfo = customizeSeqInfos.get(name);
				if (seqInfo == null) {
					seqInfo = new Sequence(name);
					customizeSeqInfos.put(name, seqInfo);
				}
				prop = keys[1];
				value = en.getValue();
				// An unknown property name still creates the record, leaving the Sequence's own
				// settings in place. A non-numeric value throws NumberFormatException, and
				// initialization fails.
				if ("startValue".equals(prop)) {
					seqInfo.setStartValue(Long.parseLong(value));
				}
				else if ("stagger".equals(prop)) {
					seqInfo.setStagger(Integer.parseInt(value));
				}
				else if ("bankCapacity".equals(prop)) {
					seqInfo.setBankCapacity(Integer.parseInt(value));
				}
			}
			// These records do not receive the generator-wide startValue, stagger or bankCapacity.
			// Because registration uses putIfAbsent, a record already registered under the same
			// name is kept instead.
			for (Sequence seq : customizeSeqInfos.values()) {
				this.registerSequenceInfo(seq);
			}
		}
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getNameColumn() {
		return this.nameColumn;
	}

	public void setNameColumn(String nameColumn) {
		this.nameColumn = nameColumn;
	}

	public String getValueColumn() {
		return this.valueColumn;
	}

	public void setValueColumn(String valueColumn) {
		this.valueColumn = valueColumn;
	}

	public long getStartValue() {
		return startValue;
	}

	public void setStartValue(long startValue) {
		this.startValue = startValue;
	}

	public int getStagger() {
		return stagger;
	}

	public void setStagger(int stagger) {
		this.stagger = stagger;
	}

	public int getBankCapacity() {
		return bankCapacity;
	}

	public void setBankCapacity(int bankCapacity) {
		this.bankCapacity = bankCapacity;
	}

	public void setSequences(Map<String, String> sequences) {
		this.sequences = sequences;
	}

	/**
	 * Writes straight into the cache, so it works whether or not afterPropertiesSet has run. Null
	 * entries and blank names are skipped, and for a duplicate name the first record registered is
	 * kept.
	 */
	public final void setSequenceInfos(List<Sequence> seqInfos) {
		if (seqInfos == null || seqInfos.isEmpty()) {
			return;
		}

		for (Sequence info : seqInfos) {
			if (info == null || !StringUtils.hasText(info.getName())) {
				continue;
			}
			registerSequenceInfo(info);
		}
	}

	private void registerSequenceInfo(Sequence seqInfo) {
		if (seqInfo == null) {
			return;
		}
		// The first record under a name wins. Later registrations for that name are ignored.
		this.cachedSequenceInfos.putIfAbsent(seqInfo.getName(), seqInfo);
	}

}
