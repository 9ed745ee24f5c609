package com.obrifen.spring.jdbc.sequence;

/**
 * The settings of one sequence: its name, start value, stagger and bank capacity. Unset values
 * take the defaults of SeqConstant.
 */
public class Sequence {

	private String name;
	private long startValue = SeqConstant.DEF_START_VALUE;
	private int stagger = SeqConstant.DEF_STAGGER;
	private int bankCapacity = SeqConstant.DEF_BANK_CAPACITY;

	public Sequence() {
	}

	public Sequence(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getStartValue() {
		return this.startValue;
	}

	public void setStartValue(long startValue) {
		this.startValue = startValue;
	}

	public int getStagger() {
		return this.stagger;
	}

	public void setStagger(int stagger) {
		this.stagger = stagger;
	}

	public int getBankCapacity() {
		return this.bankCapacity;
	}

	public void setBankCapacity(int bankCapacity) {
		this.bankCapacity = bankCapacity;
	}
}
