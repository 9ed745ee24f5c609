package com.obrifen.spring.jdbc.sequence;

/**
 * DEF_BANK_CAPACITY also multiplies the stagger in fillBank, and MAX_BANK_CAPACITY caps the
 * result.
 */
class SeqConstant {

	/** default sequence start value */
	static final int DEF_START_VALUE = 1;

	/** default sequence stagger */
	static final int DEF_STAGGER = 1;

	/** default sequence bank size */
	static final int DEF_BANK_CAPACITY = 100;

	/** max bank capacity */
	static final int MAX_BANK_CAPACITY = 5000;
}
