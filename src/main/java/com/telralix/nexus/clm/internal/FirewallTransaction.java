/*
 * Persistent record of one pending firewall operation: its type, the repository it belongs to, a
 * per-repository sequence number and, for component operations, a path. The factories check that
 * the type fits the kind of transaction. They leave the repository name and sequence number unset,
 * and only code in this package can set them through the setters.
 */
package com.telralix.nexus.clm.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * A firewall operation that is scheduled to be processed.
 */
public class FirewallTransaction
    extends AbstractEntity
{
  private String repositoryName;

  private long sequenceNumber;

  private FirewallTransactionType type;

  @Nullable
  private String path;

  //
  // repositoryName
  //

  public String getRepositoryName() {
    return repositoryName;
  }

  /**
   * Rejects null with a NullPointerException, as the type setter does; the path setter accepts
   * null.
   */
  void setRepositoryName(final String repositoryName) {
    this.repositoryName = Preconditions.checkNotNull(repositoryName);
  }

  //
  // sequenceNumber
  //

  public long getSequenceNumber() {
    return sequenceNumber;
  }

  void setSequenceNumber(final long sequenceNumber) {
    this.sequenceNumber = sequenceNumber;
  }

  //
  // type
  //

  public FirewallTransactionType getType() {
    return type;
  }

  void setType(final FirewallTransactionType type) {
    this.type = Preconditions.checkNotNull(type);
  }

  //
  // path
  //

  @Nullable
  public String getPath() {
    return path;
  }

  void setPath(@Nullable final String path) {
    this.path = path;
  }

  //
  // factories
  //

  public static FirewallTransaction newComponentTransaction(
      final String path, final FirewallTransactionType type)
  {
    Preconditions.checkArgument(FirewallTransactionType.isForComponent(type),
        type + " is not a valid component transaction.");
    FirewallTransaction transaction = newTransaction(type);
    // Fields are assigned directly, so the setters' checks do not run; the path is null-checked
    // here instead.
    transaction.path = Preconditions.checkNotNull(path);
    return transaction;
  }

  public static FirewallTransaction newRepositoryTransaction(final FirewallTransactionType type) {
    Preconditions.checkArgument(FirewallTransactionType.isForRepository(type),
        type + " is not a valid repository transaction.");
    return newTransaction(type);
  }

  private static FirewallTransaction newTransaction(final FirewallTransactionType type) {
    FirewallTransaction transaction = new FirewallTransaction();
    transaction.type = type;
    return transaction;
  }

  @Override
  public String toString() {
    // For example, type EVALUATE_COMPONENT with repository releases and path a/b.jar prints
    // "EVALUATE_COMPONENT releases:a/b.jar"; with no path only the type and repository appear.
    return type + " " + repositoryName + (path != null ? ":" + path : "");
  }
}
