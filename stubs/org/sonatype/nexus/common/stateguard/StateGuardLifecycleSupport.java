// Stand-in for the host's lifecycle base class: start/stop move through the states and call doStart/doStop.
package org.sonatype.nexus.common.stateguard;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class StateGuardLifecycleSupport
    extends ComponentSupport
{
  public enum State
  {
    NEW, STARTED, STOPPED, FAILED
  }

  private State state = State.NEW;

  public synchronized void start() throws Exception {
    if (state != State.NEW && state != State.STOPPED) {
      throw new IllegalStateException("Cannot start " + getClass().getSimpleName() + " in state " + state);
    }
    try {
      doStart();
      state = State.STARTED;
    }
    catch (Exception | Error e) {
      state = State.FAILED;
      throw e;
    }
  }

  public synchronized void stop() throws Exception {
    if (state != State.STARTED) {
      throw new IllegalStateException("Cannot stop " + getClass().getSimpleName() + " in state " + state);
    }
    try {
      doStop();
      state = State.STOPPED;
    }
    catch (Exception | Error e) {
      state = State.FAILED;
      throw e;
    }
  }

  protected void doStart() throws Exception {
    // nop
  }

  protected void doStop() throws Exception {
    // nop
  }
}
