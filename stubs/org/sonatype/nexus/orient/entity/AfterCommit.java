// Stand-in for the host's posting of entity events after the commit: runs actions after the current OrientDB
// transaction commits.
package org.sonatype.nexus.orient.entity;

import com.orientechnologies.orient.core.command.OCommandExecutor;
import com.orientechnologies.orient.core.command.OCommandRequestText;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseInternal;
import com.orientechnologies.orient.core.db.ODatabaseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One listener per connection holds the actions of its open transaction: run after the commit,
 * dropped on rollback. Without an open transaction an action runs at once.
 */
class AfterCommit
    implements ODatabaseListener
{
  private final List<Runnable> actions = new ArrayList<>();

  static void run(final ODatabase<?> db, final Runnable action) {
    if (!db.getTransaction().isActive()) {
      action.run();
      return;
    }
    ODatabaseInternal<?> internal = (ODatabaseInternal<?>) db;
    AfterCommit listener = null;
    for (ODatabaseListener each : internal.getListeners()) {
      if (each instanceof AfterCommit) {
        listener = (AfterCommit) each;
      }
    }
    if (listener == null) {
      listener = new AfterCommit();
      internal.registerListener(listener);
    }
    listener.actions.add(action);
  }

  @Override
  public void onAfterTxCommit(final ODatabase db) {
    List<Runnable> committed = new ArrayList<>(actions);
    actions.clear();
    try {
      committed.forEach(Runnable::run);
    }
    finally {
      // an action may have used another connection on this thread
      db.activateOnCurrentThread();
    }
  }

  @Override
  public void onAfterTxRollback(final ODatabase db) {
    actions.clear();
  }

  @Override
  public void onCreate(final ODatabase db) {
  }

  @Override
  public void onDelete(final ODatabase db) {
  }

  @Override
  public void onOpen(final ODatabase db) {
  }

  @Override
  public void onBeforeTxBegin(final ODatabase db) {
  }

  @Override
  public void onBeforeTxRollback(final ODatabase db) {
  }

  @Override
  public void onBeforeTxCommit(final ODatabase db) {
  }

  @Override
  public void onClose(final ODatabase db) {
  }

  @Override
  public void onBeforeCommand(final OCommandRequestText command, final OCommandExecutor executor) {
  }

  @Override
  public void onAfterCommand(final OCommandRequestText command, final OCommandExecutor executor, final Object result) {
  }

  @Override
  public boolean onCorruptionRepairDatabase(final ODatabase db, final String reason, final String action) {
    return false;
  }
}
