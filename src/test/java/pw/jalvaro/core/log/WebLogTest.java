/*
 * Drives the two web interceptors and the method log aspect from the spring/web-log.xml context,
 * and checks their log lines. logged() captures System.err for the length of one action, and
 * request() builds one mock request that passes through both interceptors in handler-chain order.
 * One test loads TimeConsumeUtils through a class loader of its own, so the class reads
 * timeConsume.xml from a folder whose path has a space in it.
 */
package pw.jalvaro.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import pw.jalvaro.core.utils.MethodLogAble;
import pw.jalvaro.core.utils.TimeConsumeUtils;

/**
 * Access logging, slow request warnings from timeConsume.xml and the method log aspect, read from
 * the log output (slf4j-simple writes to System.err).
 */
public class WebLogTest
{
    /**
     * Built once for the class; the interceptors and LoggedService are taken from it.
     */
    private static ClassPathXmlApplicationContext context;
    
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    
    /**
     * Must be a bean of the context so the aspect wraps its annotated methods; calls on a plain
     * instance would not be logged.
     */
    public static class LoggedService
    {
        @MethodLogAble(newLogId = true)
        public String greet(String name)
        {
            return "hello " + name;
        }
        
        /**
         * isPrintArgs = false must keep the argument out of the log, and the assertions check
         * exactly that.
         */
        @MethodLogAble(value = Level.ERROR, isPrintArgs = false)
        public void store(String secret)
        {
            throw new IllegalStateException("disk full");
        }
        
        @MethodLogAble
        public void read() throws IOException
        {
            throw new IOException("disk gone");
        }
    }
    
    @BeforeClass
    public static void start()
    {
        context = new ClassPathXmlApplicationContext("spring/web-log.xml");
    }
    
    @AfterClass
    public static void stop()
    {
        context.close();
    }
    
    private static String logged(ThrowingRunnable action) throws Throwable
    {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush writes each line to the buffer at once; System.err is restored in finally even
        // when the action throws.
        System.setErr(new PrintStream(out, true, "UTF-8"));
        try
        {
            action.run();
        }
        finally
        {
            System.setErr(err);
        }
        // Reached only if the action returned, so a failing action propagates its exception rather
        // than a partial log.
        return out.toString("UTF-8");
    }
    
    /** The log of one request under "/app" that takes the given time. */
    private static String request(String method, String uri, long millis) throws Throwable
    {
        LogInterceptor log = context.getBean(LogInterceptor.class);
        AfterAccessInterceptor access = context.getBean(AfterAccessInterceptor.class);
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri);
        request.setContextPath("/app");
        request.setQueryString("x=1");
        // The Authorization value must not appear in the log, while other headers such as X-Client
        // do.
        request.addHeader("Authorization", "secret-token");
        request.addHeader("X-Client", "web");
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Shows up in the completion line as "Return: 201".
        response.setStatus(201);
        return logged(() -> {
            // Both preHandle calls must return true, or the request would not be processed.
            assertTrue(log.preHandle(request, response, null) && access.preHandle(request, response, null));
            Thread.sleep(millis);
            // afterCompletion runs in reverse order of preHandle, as in a Spring handler chain, so
            // the access log ends inside the request log.
            access.afterCompletion(request, response, null, null);
            log.afterCompletion(request, response, null, null);
        });
    }
    
    @Test
    public void requestsAreLoggedAndSlowOnesWarned() throws Throwable
    {
        // 30 ms is over the 10 ms line configured for this path, so a WARN from TimeConsumeUtils
        // follows the completion line.
        String slow = request("GET", "/app/api/v2/files/42", 30);
        assertTrue(slow, slow.contains("Method: GET; RequestPath: /app/api/v2/files/42; Query: x=1; Header: {"));
        assertTrue(slow, slow.contains("X-Client: web") && !slow.contains("secret-token"));
        assertTrue(slow, slow.contains("[ Return: 201; Method: GET; RequestPath: /app/api/v2/files/42;"));
        assertTrue(slow, slow.contains("WARN pw.jalvaro.core.utils.TimeConsumeUtils - [ Return: 201; Method: GET;"));
        assertTrue(slow, slow.contains("expected in: 10 ms"));
        
        String withinLine = request("POST", "/app/api/v2/files/7", 0);
        assertTrue(withinLine, withinLine.contains("[ Return: 201; Method: POST;") && !withinLine.contains("expected in"));
        // This path has no line in timeConsume.xml, so even 30 ms gives no warning.
        String unlisted = request("GET", "/app/api/v2/users/7", 30);
        assertTrue(unlisted, unlisted.contains("[ Return: 201; Method: GET;") && !unlisted.contains("expected in"));
        // Static resources are logged by neither interceptor, so nothing is written at all.
        assertEquals("", request("GET", "/app/static/js/app.js", 0));
    }
    
    @Test
    public void timeLinesAreReadFromAFolderWithASpace() throws Exception
    {
        // The space becomes "%20" in the folder's URL, so the file is found only if the class
        // decodes its location.
        File folder = temp.newFolder("time lines");
        Files.copy(WebLogTest.class.getResourceAsStream("/timeConsume.xml"),
            new File(folder, "timeConsume.xml").toPath());
        // The folder comes first, so its copy of timeConsume.xml wins over the one on the normal
        // class path.
        List<URL> urls = new ArrayList<URL>(Collections.singletonList(folder.toURI().toURL()));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            urls.add(new File(entry).toURI().toURL());
        }
        // the file is found in the folder first, by a loader of its own, so the class reads it anew
        try (URLClassLoader loader =
            new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent()))
        {
            Method line = loader.loadClass(TimeConsumeUtils.class.getName())
                .getMethod("getPicketLine", String.class, String.class);
            // The line for this pattern and method must be found in the copied file.
            assertNotNull(line.invoke(null, "/app/api/v2/files/*", "GET"));
        }
    }
    
    @Test
    public void annotatedMethodsAreLogged() throws Throwable
    {
        LoggedService service = context.getBean(LoggedService.class);
        String greet = logged(() -> assertEquals("hello bob", service.greet("bob")));
        assertTrue(greet, greet.contains("INFO pw.jalvaro.core.log.MethodLogAspect - Begin Method: "));
        // Arguments are printed in the form "[bob, ]".
        assertTrue(greet, greet.contains("greet(..)); Args: [bob, ] ;"));
        assertTrue(greet, greet.contains("Result: Succeed; TimeConsuming: ") && greet.contains("Return: hello bob"));
        
        // The runtime exception reaches the caller unchanged, and the log still records the
        // failure at ERROR level.
        String store = logged(() -> assertEquals("disk full",
            assertThrows(IllegalStateException.class, () -> service.store("pin-1234")).getMessage()));
        assertTrue(store, store.contains("Args: [no print args]") && !store.contains("pin-1234"));
        assertTrue(store, store.contains("ERROR pw.jalvaro.core.log.MethodLogAspect - Result: Failed"));
        // a declared checked exception reaches the caller as thrown
        assertEquals("disk gone", assertThrows(IOException.class, service::read).getMessage());
    }
}
