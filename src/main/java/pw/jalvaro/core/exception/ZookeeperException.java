/*
 * Declares a checked exception whose only constructor takes both a message and a cause, so the
 * failing path text and the underlying error always travel together.
 */
package pw.jalvaro.core.exception;

/**
 * Checked failure of a ZooKeeper operation, raised by ZookeeperUtil with the Curator error as its
 * cause. The constructor only delegates.
 */
public class ZookeeperException extends Exception
{
    private static final long serialVersionUID = 8406542906113720874L;
    
    public ZookeeperException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
