/*
 * Uses the MySQL limit syntax unchanged, registered under its own type.
 */
package com.obrifen.spring.jdbc.dialect;

public class MariaDBDialect extends MySQLDialect {

    //same mysql    
}
