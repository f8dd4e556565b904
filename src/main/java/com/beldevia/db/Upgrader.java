/*
 * Defines one schema migration step: the Hibernate mappings it needs, how many progress steps it
 * counts, and the upgrade itself, which returns an int.
 */
package com.beldevia.db;

import com.beldevia.util.Progress;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.cfg.Configuration;

public interface Upgrader {
  Configuration getMigrationConfiguration();

  int getMigrationStepCount(Statement st) throws SQLException;

  int upgrade(Session session, Progress progress)
      throws SQLException;
}
