package com.obrifen.spring.jdbc.dialect;

/**
 * Inherits Oracle's ROWNUM paging unchanged and is registered under "dm".
 */
public class DMDialect extends OracleDialect {

    //same oracle
}
