/*
 * Serves a repository's health check report from files unpacked on disk under rootDir. initialize
 * sets rootDir to the work directory plus the repository id, and it must run before any other
 * call. extractBundle unpacks a zip through extract, then prunes every file that the new bundle
 * did not contain. getContentItem maps request paths to files with a guessed MIME type.
 * bundleExists and getBundleProperties read the report.properties metadata through getContentItem.
 */
package com.telralix.nexus.plugins.healthcheck.service.impl;

import com.telralix.nexus.plugins.healthcheck.service.WebServerService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.sonatype.nexus.mime.MimeSupport;
import org.sonatype.nexus.util.file.DirSupport;
import org.sonatype.sisu.goodies.common.ComponentSupport;

@Named
public class WebServerServiceImpl
    extends ComponentSupport
    implements WebServerService
{
    /**
     * The file that holds the report metadata.
     */
    private static final String REPORT_PROPS = "report.properties";
    
    private final MimeSupport mimeSupport;
    
    private File rootDir;
    
    @Inject
    public WebServerServiceImpl( final MimeSupport mimeSupport )
    {
        this.mimeSupport = mimeSupport;
    }

    @Override
    public void initialize( final File rootDir, final String repositoryId )
    {
        this.rootDir = new File( rootDir, repositoryId ).getAbsoluteFile();
    }

    @Override
    public void extractBundle( final InputStream inputStream ) 
        throws IOException
    {
        Set<String> reportFiles = new HashSet<String>();
        ZipInputStream zis = null;
        try
        {
            zis = new ZipInputStream( new BufferedInputStream( inputStream ) );
            ZipEntry entry;
            while ( ( entry = zis.getNextEntry() ) != null )
            {
                if ( entry.isDirectory() )
                {
                    continue;
                }

                // Backslashes become slashes so that the recorded names match the relative paths
                // that delete builds, which it always joins with '/'.
                String path = entry.getName().replace( '\\', '/' );
                reportFiles.add( path );
                extract( path, zis );
            }
        }
        finally
        {
            IOUtils.closeQuietly( zis );
        }

        // Pruning runs only after every entry has been written, so files from the previous bundle
        // stay in place while the new one unpacks. An entry that throws stops the method before
        // this line, which leaves the old files untouched.
        delete( rootDir, "", reportFiles );
    }

    @Override
    public void extract( final String path, final InputStream is )
        throws IOException
    {
        File file = new File( rootDir, path );
        // Canonical paths are compared, so an entry that resolves beside rootDir, such as
        // ../other.txt, is refused. So is an entry that names rootDir itself.
        if ( !isInsideRoot( file ) )
        {
            throw new IOException( "Report path outside of report directory: " + path );
        }
        File dir = file.getParentFile();

        for ( int i = 0; i < 10 && !dir.exists(); i++ )
        {
            DirSupport.mkdir( dir.toPath() );
        }

        // Content goes to a temp file in the target directory first and is moved into place
        // afterwards. The finally block deletes the temp file whether the move or the copy
        // succeeded or not.
        File tmp = File.createTempFile( "rhc", ".tmp", dir );
        try
        {
            OutputStream os = openOutput( tmp );
            try
            {
                IOUtils.copy( is, os );
            }
            finally
            {
                IOUtils.closeQuietly( os );
            }

            // fall back to copying when the temp file cannot be renamed
            if ( !tmp.renameTo( file ) )
            {
                IOException error = null;
                // Copying is tried up to three times and retried only on FileNotFoundException. If
                // all three tries fail, the first such error is rethrown; any other IOException
                // escapes at once.
                for ( int i = 0; i < 3; i++ )
                {
                    try
                    {
                        FileUtils.copyFile( tmp, file, false );
                        error = null;
                        break;
                    }
                    catch ( FileNotFoundException e )
                    {
                        if ( error == null )
                        {
                            error = e;
                        }
                    }
                }
                if ( error != null )
                {
                    throw error;
                }
            }
        }
        finally
        {
            tmp.delete();
        }
    }

    private boolean isInsideRoot( final File file )
        throws IOException
    {
        File base = rootDir.getCanonicalFile();
        File target = file.getCanonicalFile();
        return !target.equals( base ) && target.toPath().startsWith( base.toPath() );
    }

    private OutputStream openOutput( final File dst )
                    throws IOException
    {
        IOException error = null;
        // Opening is tried three times, with a 100 ms wait before the second try and a 150 ms wait
        // before the third. The first FileNotFoundException is kept and thrown if no try succeeds.
        for ( int i = 0; i < 3; i++ )
        {
            if ( i > 0 )
            {
                try
                {
                    Thread.sleep( 50 * ( i + 1 ) );
                }
                catch ( InterruptedException e )
                {
                    // ignored, retry right away
                }
            }

            try
            {
                return new FileOutputStream( dst );
            }
            catch ( FileNotFoundException e )
            {
                if ( error == null )
                {
                    error = e;
                }
            }
        }

        throw error;
    }

    /**
     * Returns true only when the file or directory was removed. A directory is deleted only once
     * all of its children are gone, so it survives if it still holds any bundle file. A plain file
     * is kept when its slash-joined path relative to rootDir is in excludes. When called on
     * rootDir with an empty path, an empty bundle removes the whole tree, rootDir included.
     */
    private boolean delete( File file, String path, Set<String> excludes )
    {
        String[] children = file.list();

        if ( children != null )
        {
            int childCount = children.length;
            String prefix = ( path.length() > 0 ) ? path + '/' : "";
            for ( String child : children )
            {
                String childPath = prefix + child;
                if ( delete( new File( file, child ), childPath, excludes ) )
                {
                    childCount--;
                }
            }

            if ( childCount > 0 )
            {
                return false;
            }
        }
        else
        {
            if ( excludes.contains( path ) )
            {
                return false;
            }
        }

        return file.delete();
    }

    @Override
    public ContentItem getContentItem( String path )
                    throws IOException
    {
        log.debug( "Getting path {}", path );
        path = FilenameUtils.separatorsToUnix( path );
        // Separators are turned into forward slashes before the ../ check, so a Windows-style ..\
        // is caught as well. A null path also yields null.
        if ( path == null || path.contains( "../" ) )
        {
            return null;
        }

        File file = new File( rootDir, path );

        log.debug( "Getting file {}", file.getAbsolutePath() );
        
        if ( file.isFile() )
        {
            String mimeType = mimeSupport.guessMimeTypeFromPath( file.getAbsolutePath() );
            return new ContentItem( file, mimeType );
        }

        return null;
    }

    @Override
    public boolean bundleExists()
    {
        try
        {
            ContentItem contentItem = getContentItem( REPORT_PROPS );
            if ( contentItem == null )
            {
                return false;
            }
        }
        catch ( IOException e )
        {
            return false;
        }
        
        return true;
    }

    @Override
    public Properties getBundleProperties()
    {
        Properties props = new Properties();
        
        InputStream is = null;
        try
        {
            ContentItem ci = getContentItem( REPORT_PROPS );
            if ( ci != null )
            {
                if ( ci.exists() )
                {
                    is = new FileInputStream( ci.getFile() );
                    props.load( is );
                }
                // The timestamp is the report file's last-modified time in hex, so 255 becomes ff.
                // It is set even when the file itself is not read.
                props.setProperty( "timestamp", Long.toHexString( ci.getLastModified() ) );
            }
        }
        catch ( IOException e )
        {
            // On a read error the properties loaded so far are returned instead of failing the
            // caller.
            log.error( "Unable to read report properties file from {}", new File( rootDir, REPORT_PROPS ), e );
            return props;
        }
        finally
        {
            IOUtils.closeQuietly( is );
        }
        
        return props;
    }
}
