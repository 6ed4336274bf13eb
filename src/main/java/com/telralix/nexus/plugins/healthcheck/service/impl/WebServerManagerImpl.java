/*
 * Keeps at most one report web server per repository id, each rooted under the health-check work
 * directory. addWebServer creates and initializes a server and registers it only if the id is
 * free. getWebServer looks a server up, and removeWebServer drops the mapping. The concurrent map
 * lets these calls run from several threads.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.WebServerManager;
import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.configuration.application.ApplicationDirectories;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
@Singleton
public class WebServerManagerImpl
    extends ComponentSupport
    implements WebServerManager
{
    private final Provider<WebServerService> webServerProvider;
    
    private final ConcurrentMap<String, WebServerService> webServers = new ConcurrentHashMap<String, WebServerService>();
    
    private final File workDir;

    @Inject
    public WebServerManagerImpl( final Provider<WebServerService> webServerProvider, 
                                 final ApplicationDirectories applicationDirectories )
    {
        this.webServerProvider = webServerProvider;
        this.workDir = applicationDirectories.getWorkDirectory( "health-check" );
    }

    @Override
    public WebServerService addWebServer( final String repositoryId )
    {
        // The server is built and initialized before the putIfAbsent, so a race can create two.
        // Only the first one registered is kept and returned to every caller; the other is
        // discarded.
        WebServerService webServer = webServerProvider.get();
        webServer.initialize( workDir, repositoryId );

        WebServerService previous = webServers.putIfAbsent( repositoryId, webServer );
        if ( previous == null )
        {
            log.debug( "Started report server for repository {}", repositoryId );
        }
        return ( previous == null ) ? webServer : previous;
    }

    @Override
    public WebServerService getWebServer( final String repositoryId )
    {
        return webServers.get( repositoryId );
    }

    @Override
    public void removeWebServer( final String repositoryId )
    {
        // Removal only drops the map entry. A missing id does nothing except skip the log line.
        if ( webServers.remove( repositoryId ) != null )
        {
            log.debug( "Stopped report server for repository {}", repositoryId );
        }
    }

}
