/*
 * Spring context loader that keeps an error tag file at the path given by the init parameter
 * contextErrorTagFilePath. Before starting the context it deletes the file; if the delete fails it
 * returns null and does not start the context. If startup throws a RuntimeException or an Error,
 * it creates the file, logs the failure and rethrows. The file therefore exists after a failed
 * start and is absent after a start that was at least attempted.
 */
package pw.jalvaro.common.web;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

public class HWContextLoaderListener extends ContextLoaderListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger(HWContextLoaderListener.class);
    
    private static final String PARAMETER_ERROR_TAG_FILE = "contextErrorTagFilePath";
    
    @Override
    public WebApplicationContext initWebApplicationContext(ServletContext servletContext)
    {
        try
        {
            // A blank or unresolvable path throws here, inside the try. The catch then calls
            // createErrorTagFile, which throws again, and that second exception propagates
            // instead.
            if (!deleteErrorTagFile(servletContext))
            {
                LOGGER.error("delete error tag file failed.");
                return null;
            }
            return super.initWebApplicationContext(servletContext);
        }
        catch (RuntimeException ex)
        {
            LOGGER.error("Context initialization failed", ex);
            if (!createErrorTagFile(servletContext))
            {
                LOGGER.error("create error tag file failed.");
            }
            // The original exception is rethrown whether or not the tag file could be created.
            throw ex;
        }
        catch (Error err)
        {
            LOGGER.error("Context initialization failed", err);
            if (!createErrorTagFile(servletContext))
            {
                LOGGER.error("create error tag file failed.");
            }
            throw err;
        }
    }
    
    /**
     * Ignores its argument and always reports healthy.
     */
    public boolean checkHealth(ServletContext servletContext)
    {
        return true;
    }
    
    public String getErrorTagFilePath(ServletContext servletContext)
    {
        String errorTagFile = servletContext.getInitParameter(PARAMETER_ERROR_TAG_FILE);
        if (StringUtils.isBlank(errorTagFile))
        {
            throw new InvalidParameterException("init parameter of errorTagFilePath is null.");
        }
        File file = new File(errorTagFile);
        try
        {
            // Canonicalising resolves relative segments, so the same file is deleted and created.
            // A failure is wrapped as IllegalArgumentException.
            errorTagFile = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("wrong path " + errorTagFile, e);
        }
        return errorTagFile;
    }
    
    public boolean deleteErrorTagFile(ServletContext servletContext)
    {
        String errorTagFile = getErrorTagFilePath(servletContext);
        
        LOGGER.info("delete error tag file: " + errorTagFile);
        
        File file = new File(errorTagFile);
        if (file.delete())
        {
            return true;
        }
        // delete returns false when there is no file, so an absent file also counts as success; a
        // first start with no tag file goes ahead.
        return !file.exists();
    }
    
    public boolean createErrorTagFile(ServletContext servletContext)
    {
        String errorTagFile = getErrorTagFilePath(servletContext);
        
        LOGGER.info("create error tag file: " + errorTagFile);
        
        File file = new File(errorTagFile);
        try
        {
            // Returns false if the file already exists, so a repeated failed start logs "create
            // error tag file failed" even though the file is present.
            return file.createNewFile();
        }
        catch (IOException e)
        {
            LOGGER.warn("create error tag file failed", e);
            return false;
        }
    }
}
