// Stand-in for the host's transactional entry point: Transactional.operation.withDb(...).call/run(...).
package org.sonatype.nexus.transaction;

public final class Transactional
{
  public static final Operations<RuntimeException> operation = new Operations<>();

  private Transactional() {
  }
}
