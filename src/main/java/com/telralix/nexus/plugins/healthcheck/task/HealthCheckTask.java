/*
 * Runs one scheduled job per repository that alternates between uploading a scan of a supported
 * proxy repository and downloading a report bundle, asking InsightService when each step is due.
 * The state field moves from INIT to PUT_SCAN or GET_REPORT. The next upload and download times
 * are set from JSON deltas in updateTimesFromResult, and at the end of each run updateSchedule
 * reschedules the task through taskManager for the time that fits the current state. An
 * AtomicBoolean makes an overlapping run return at once. If the repository is gone or unsupported,
 * the task disables its config and stops itself.
 */
package com.telralix.nexus.plugins.healthcheck.task;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;
import com.telralix.nexus.plugins.healthcheck.service.ConfigService;
import com.telralix.nexus.plugins.healthcheck.service.HealthCheckTaskManager;
import com.telralix.nexus.plugins.healthcheck.service.HttpResult;
import com.telralix.nexus.plugins.healthcheck.service.InsightService;
import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.apache.commons.io.FileUtils;
import org.sonatype.nexus.proxy.NoSuchRepositoryException;
import org.sonatype.nexus.proxy.RepositoryNotAvailableException;
import org.sonatype.nexus.proxy.ResourceStoreRequest;
import org.sonatype.nexus.proxy.maven.MavenRepository;
import org.sonatype.nexus.proxy.maven.RepositoryPolicy;
import org.sonatype.nexus.proxy.registry.RepositoryRegistry;
import org.sonatype.nexus.proxy.repository.ProxyRepository;
import org.sonatype.nexus.proxy.repository.Repository;
import org.sonatype.nexus.proxy.walker.DefaultWalkerContext;
import org.sonatype.nexus.proxy.walker.FixedRateWalkerThrottleController;
import org.sonatype.nexus.proxy.walker.Walker;
import org.sonatype.nexus.proxy.walker.WalkerContext;
import org.sonatype.nexus.proxy.walker.WalkerException;
import org.sonatype.nexus.proxy.walker.WalkerThrottleController;
import org.sonatype.nexus.scheduling.AbstractNexusTask;
import org.sonatype.nexus.util.LinearNumberSequence;
import org.sonatype.scheduling.TaskInterruptedException;
import org.sonatype.scheduling.TaskUtil;
import org.sonatype.scheduling.schedules.HourlySchedule;

/**
 * Health check management task.
 */
@Named( "HealthCheckTask" )
public class HealthCheckTask
    extends AbstractNexusTask<Object>
{
  static final String TASK_TYPE = "HealthCheckTask";

  /**
   * Key of the task parameter that holds the repository id, read by getRepositoryId.
   */
  public static final String REPO_ID_KEY = "repoId";

  /**
   * INIT holds only until the first run that gets past the repository check; after that the task
   * stays in PUT_SCAN or GET_REPORT, which updateSchedule maps to the upload or download time.
   */
  enum State
  {
    INIT, PUT_SCAN, GET_REPORT
  }

  /**
   * Unknown fields are ignored, so extra fields in a timing response do not make parsing into
   * HealthCheckTiming fail.
   */
  private static final ObjectMapper JSON =
      new ObjectMapper().configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );

  /**
   * Set for the whole of doRunSafe, so a second call to doRun while one is in progress logs and
   * returns null.
   */
  private final AtomicBoolean running;

  private State state = State.INIT;

  /**
   * Time of the current run; updateTimesFromResult resets it after each successful timing
   * response, so later comparisons use the time the deltas were based on.
   */
  private Date now;

  /**
   * Absolute times computed from the server's second deltas; nextDownloadTime is null until a
   * delta is received, and is cleared when an upload response gives none.
   */
  private Date nextUploadTime;

  private Date nextDownloadTime;

  /**
   * Set by forceDeltaCheck() and cleared on the next run after it is used.
   */
  private boolean forceDeltaCheck;

  private final WebServerManager webServerManager;

  /**
   * Created lazily on the first run for this repository and kept for later runs.
   */
  private WebServerService webServer;

  private final InsightService insight;

  private final HealthCheckTaskManager taskManager;

  private final ConfigService config;

  private final Walker walker;

  private final RepositoryRegistry repoRegistry;

  /**
   * A new processor is taken for each scan, so no processor state carries over between scans.
   */
  private final Provider<HealthCheckProcessor> rhcProcessorProvider;

  private final ScanWriterFactory scanWriterFactory;

  @Inject
  public HealthCheckTask( final WebServerManager webServerManager, final InsightService insight,
                          final HealthCheckTaskManager taskManager, final ConfigService config, final Walker walker,
                          final RepositoryRegistry reg, final Provider<HealthCheckProcessor> rhcProcessorProvider,
                          final ScanWriterFactory scanWriterFactory )
  {
    this.webServerManager = webServerManager;
    this.insight = insight;
    this.taskManager = taskManager;
    this.config = config;
    this.walker = walker;
    this.repoRegistry = reg;
    this.rhcProcessorProvider = rhcProcessorProvider;
    this.scanWriterFactory = scanWriterFactory;
    this.running = new AtomicBoolean();
  }

  public boolean isExposed()
  {
    return true;
  }

  @Override
  protected Object doRun()
      throws Exception
  {
    // Only the caller that flips false to true runs the check.
    if ( running.compareAndSet( false, true ) )
    {
      try
      {
        return doRunSafe();
      }
      finally
      {
        // Reset in finally so a failed run does not block every later run.
        running.set( false );
      }
    }
    else
    {
      logger.debug( "Health check for repository {} already running", getRepositoryId() );
      return null;
    }
  }

  private Object doRunSafe()
      throws Exception
  {
    String repoId = getRepositoryId();
    Repository repo = getRepository( repoId );
    // getRepository returns null both for an unknown id and for an unsupported repository.
    if ( repo == null )
    {
      logger.debug( "Stopping task on deleted/unsupported repository {}", repoId );
      config.setEnabled( repoId, false );
      taskManager.stopTask( repoId );
      return null;
    }

    now = new Date();
    logger.debug( "state = {}, forceDeltaCheck = {}, next report = {}, next scan = {}", //
        new Object[] { state, forceDeltaCheck, nextDownloadTime, nextUploadTime } );

    if ( webServer == null )
    {
      webServer = webServerManager.addWebServer( repoId );
    }

    boolean deltasChecked = false;
    // On the first run, deltas are fetched, then GET_REPORT is chosen only if no bundle is present
    // and a download is due before the next upload. For example, with download in 60 s, upload in
    // 3600 s and no bundle, the state becomes GET_REPORT. nextUploadTime is non-null here because
    // updateTimesFromResult throws when it is missing.
    if ( State.INIT.equals( state ) )
    {
      doDeltaCheck( repoId );

      if ( !webServer.bundleExists() && nextDownloadTime != null && nextDownloadTime.before( nextUploadTime ) )
      {
        state = State.GET_REPORT;
      }
      else
      {
        state = State.PUT_SCAN;
      }

      deltasChecked = true;
    }
    else if ( forceDeltaCheck )
    {
      doDeltaCheck( repoId );
      deltasChecked = true;
    }
    // Cleared on every run that gets this far, whether or not a delta check was done.
    forceDeltaCheck = false;

    switch ( state )
    {
      case PUT_SCAN:
        // Before the due time, the deltas are refreshed unless this run already fetched them, so a
        // changed interval on the server is picked up.
        if ( now.before( nextUploadTime ) && !deltasChecked )
        {
          doDeltaCheck( repoId );
        }

        // When the upload is due, scan and upload. The state stays PUT_SCAN if the response gave
        // no download time, so the upload is retried at the next upload time.
        if ( !now.before( nextUploadTime ) )
        {
          if ( doUpload( repo, doScan( repo ) ) )
          {
            state = State.GET_REPORT;
          }
          break;
        }
        else if ( !webServer.bundleExists() )
        {
          doDownload( repoId );
        }
        break;

      case GET_REPORT:
        if ( now.before( nextDownloadTime ) && !deltasChecked )
        {
          doDeltaCheck( repoId );
        }

        if ( !now.before( nextDownloadTime ) )
        {
          // Milliseconds past the download time, used for the 15-minute grace period below.
          final long overdue = now.getTime() - nextDownloadTime.getTime();

          if ( doDownload( repoId ) )
          {
            state = State.PUT_SCAN;

            // A bundle may carry an errorMessage property instead of a report; it is only logged,
            // and the state moves to PUT_SCAN either way.
            final String error = webServer.getBundleProperties().getProperty( "errorMessage", "" );
            if ( error.length() > 0 )
            {
              logger.warn( "Received no health check report for repository {}: {}", repoId, error );
            }
            else
            {
              logger.info( "Received health check report for repository {}", repoId );
            }
          }
          else if ( overdue >= 15 * 60 * 1000L )
          {
            if ( now.before( nextUploadTime ) )
            {
              throw new IOException( "Failed to download health check report for repository " + repoId + ", "
                  + ( overdue / 1000 / 60 ) + " minutes overdue" );
            }
            else
            {
              state = State.PUT_SCAN;
              logger.debug( "Received no health check report for repository {}, retrying with another scan", repoId );
            }
          }
        }
        break;

      default:
        throw new IllegalStateException( "illegal task state " + state );
    }

    // Not reached when an earlier step throws, so the schedule is then left as it was.
    updateSchedule();

    return null;
  }

  /**
   * Walks the whole repository with a HealthCheckProcessor that writes entries through a
   * ScanWriter into a temp gzip file, keeps a copy next to it, and returns the temp file. The
   * caller owns the file; doUpload deletes it.
   */
  private File doScan( final Repository repo )
      throws Exception
  {
    final long start = System.currentTimeMillis();

    final int scanRate = config.getScanRate();
    final ResourceStoreRequest request = new ResourceStoreRequest( "/", true, false );
    // A rate of zero or less leaves the walk unthrottled.
    if ( scanRate > 0 )
    {
      final WalkerThrottleController controller = new FixedRateWalkerThrottleController( scanRate,
          new LinearNumberSequence( 0, 1, 1, 0 ) );

      request.getRequestContext().put( WalkerThrottleController.CONTEXT_KEY, controller );
    }

    final WalkerContext wc = new DefaultWalkerContext( repo, request );
    final HealthCheckProcessor rhcProcessor = rhcProcessorProvider.get();
    wc.getProcessors().add( rhcProcessor );

    final File tmpFile = File.createTempFile( "healthcheck", ".xml.gz" );
    try
    {
      final ScanWriter writer = scanWriterFactory.newWriter( tmpFile );
      try
      {
        wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_WRITER,
            writer );
        wc.getContext().put( HealthCheckProcessor.CONTEXT_SCAN_RATE, scanRate );

        walker.walk( wc );

        // A processor that never started means the walk did nothing, which is reported as an
        // interruption caused by an unavailable repository.
        if ( !rhcProcessor.isStarted() )
        {
          throw new TaskInterruptedException( new RepositoryNotAvailableException( repo ) );
        }

        // A stop cause recorded by the walker is rethrown with its own type; a Throwable that is
        // neither an Exception nor an Error is wrapped.
        final Throwable t = wc.getStopCause();
        if ( t instanceof Exception )
        {
          throw (Exception) t;
        }
        else if ( t instanceof Error )
        {
          throw (Error) t;
        }
        else
        {
          if ( t != null )
          {
            throw new IllegalStateException( t );
          }
        }
      }
      catch ( final WalkerException e )
      {
        if ( e.getCause() instanceof RepositoryNotAvailableException )
        {
          throw new TaskInterruptedException( e.getCause() );
        }
        throw e;
      }
      finally
      {
        // Closed before the copy below, so the backup holds the complete stream.
        writer.close();
      }

      // Named per repository in the temp directory, so each scan overwrites the previous backup; a
      // copy failure is only logged.
      final File permFile = new File( tmpFile.getParent(), "healthcheck-" + repo.getId() + ".xml.gz" );
      try
      {
        FileUtils.copyFile( tmpFile, permFile );
      }
      catch ( final IOException e )
      {
        logger.warn( "Could not backup health check scan to {}", permFile, e );
      }
    }
    catch ( final Exception e )
    {
      tmpFile.delete();
      throw e;
    }

    final long time = System.currentTimeMillis() - start;
    logger.debug( "Scanned repository {} in {} ms", repo.getId(), time );

    return tmpFile;
  }

  /**
   * Deletes scanFile in every case. It throws on a non-success status and returns true only when
   * the response gave a download time.
   */
  private boolean doUpload( final Repository repo, final File scanFile )
      throws IOException
  {
    try
    {
      final HttpResult result = insight.uploadScan( repo.getId(), scanFile );
      try
      {
        if ( !result.isSuccess() )
        {
          throw new IOException( "Failed to upload health check scan for repository " + repo.getId()
              + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
        }

        updateTimesFromResult( result, true );
      }
      finally
      {
        result.close();
      }
    }
    finally
    {
      scanFile.delete();
    }
    return nextDownloadTime != null;
  }

  /**
   * Fetches the timing deltas and updates only the times, never the state; a non-success status
   * throws.
   */
  private void doDeltaCheck( final String repositoryId )
      throws IOException
  {
    final HttpResult result = insight.getNextRunDeltas( repositoryId );
    try
    {
      if ( !result.isSuccess() )
      {
        throw new IOException( "Failed to determine health check interval for repository " + repositoryId
            + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
      }

      updateTimesFromResult( result, false );
    }
    finally
    {
      result.close();
    }
  }

  /**
   * Deltas are in seconds from the current time, for example nextScanUpload 3600 gives now +
   * 3,600,000 ms. A missing download delta clears nextDownloadTime only after an upload, and keeps
   * the previous value after a delta check.
   */
  private void updateTimesFromResult( final HttpResult result, final boolean expectDownloadTime )
      throws IOException
  {
    final long now = System.currentTimeMillis();
    this.now = new Date( now );

    HealthCheckTiming timing;
    try
    {
      timing = JSON.readValue( result.getInputStream(), HealthCheckTiming.class );
    }
    catch ( final RuntimeException e )
    {
      throw new IOException( "Invalid response from Sonatype server: " + e.getMessage(), e );
    }

    // A missing upload time is fatal, because both the INIT decision and the schedule depend on
    // it.
    if ( timing.getNextScanUpload() == null )
    {
      throw new IOException( "Invalid response from Sonatype server: Next upload time missing" );
    }

    nextUploadTime = new Date( now + timing.getNextScanUpload() * 1000 );

    if ( timing.getNextReportDownload() != null )
    {
      nextDownloadTime = new Date( now + timing.getNextReportDownload() * 1000 );
    }
    else if ( expectDownloadTime )
    {
      nextDownloadTime = null;
      logger.warn( "Health check scan was uploaded prematurely, retrying later" );
    }
  }

  /**
   * A 404 means the report is not ready and returns false; any other non-success status throws; on
   * success the bundle stream is handed to the web server.
   */
  private boolean doDownload( final String repositoryId )
      throws IOException
  {
    final HttpResult result = insight.getHealthCheckBundle( repositoryId );
    try
    {
      if ( result.getStatusCode() == 404 )
      {
        return false;
      }

      if ( !result.isSuccess() )
      {
        throw new IOException( "Failed to download health check report for repository " + repositoryId
            + ", status code " + result.getStatusCode() + " " + result.getStatusText() );
      }

      webServer.extractBundle( result.getInputStream() );
    }
    finally
    {
      result.close();
    }

    return true;
  }

  private void updateSchedule()
  {
    TaskUtil.checkInterruption();

    final Date nextTime;

    // Picks the time that matters for the state the run ended in.
    switch ( state )
    {
      case PUT_SCAN:
        nextTime = nextUploadTime;
        break;

      case GET_REPORT:
        nextTime = nextDownloadTime;
        break;

      default:
        throw new IllegalStateException( "illegal task state " + state );
    }

    final long now = System.currentTimeMillis();

    Date runTime = nextTime;
    if ( runTime == null )
    {
      // With no known time, for example no download time yet, the task runs again in 5 minutes.
      runTime = new Date( now + 5 * 60 * 1000L );
    }
    // The run time is always at least 5 seconds ahead; a time 10 minutes in the past becomes now +
    // 5 s.
    runTime = new Date( Math.max( runTime.getTime(), System.currentTimeMillis() + 5000L ) );
    logger.debug( "state = {}, next run = {}, next report = {}, next scan = {}", //
        new Object[] { state, runTime, nextDownloadTime, nextUploadTime } );

    // Rescheduled as an HourlySchedule whose start is the computed run time.
    taskManager.updateTaskSchedule( getRepositoryId(), new HourlySchedule( runTime, null ), false );
  }

  @Override
  protected String getAction()
  {
    return "Health Check Management for Repository " + getRepositoryId();
  }

  @Override
  protected String getMessage()
  {
    return "Health Check Management for Repository " + getRepositoryId();
  }

  public String getRepositoryId()
  {
    return getParameter( REPO_ID_KEY );
  }

  private Repository getRepository( final String repositoryId )
  {
    try
    {
      // An unknown id throws NoSuchRepositoryException, which is treated the same as an
      // unsupported repository.
      final Repository repo = repoRegistry.getRepository( repositoryId );
      if ( isSupported( repo ) )
      {
        return repo;
      }
    }
    catch ( final NoSuchRepositoryException e )
    {
      // ignore
    }
    return null;
  }

  public void forceDeltaCheck()
  {
    // Makes the next run fetch the deltas even when the state is no longer INIT.
    this.forceDeltaCheck = true;
  }

  // -----------------------------------------------------------------
  // helper methods
  // -----------------------------------------------------------------

  State getState()
  {
    // Package-private accessors for the state and times.
    return state;
  }

  void setState( final State state )
  {
    this.state = state;
  }

  void setNextUploadTime( final Date nextUploadTime )
  {
    this.nextUploadTime = nextUploadTime;
  }

  Date getNextUploadTime()
  {
    return nextUploadTime;
  }

  void setNextDownloadTime( final Date nextDownloadTime )
  {
    this.nextDownloadTime = nextDownloadTime;
  }

  Date getNextDownloadTime()
  {
    return nextDownloadTime;
  }

  // -----------------------------------------------------------------
  // static methods
  // -----------------------------------------------------------------

  public static boolean isSupported( final Repository repo )
  {
    // Only proxy repositories qualify; Maven ones must also have a release policy, while non-Maven
    // proxies are accepted.
    if ( !repo.getRepositoryKind().isFacetAvailable( ProxyRepository.class ) )
    {
      return false;
    }

    final MavenRepository mavenRepo = repo.adaptToFacet( MavenRepository.class );
    if ( mavenRepo != null )
    {
      return RepositoryPolicy.RELEASE.equals( mavenRepo.getRepositoryPolicy() );
    }

    return true;
  }
}
