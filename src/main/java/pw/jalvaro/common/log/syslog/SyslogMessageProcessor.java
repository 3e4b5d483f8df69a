/*
 * Builds the bytes of one syslog packet by putting a header in front of the message and encoding
 * the result. The header is the priority code in angle brackets, then optionally the local time
 * and the local host name, each followed by the configured separator. The host name is looked up
 * once in the constructor and reused for every packet. A blank separator falls back to a single
 * space.
 */
package pw.jalvaro.common.log.syslog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * syslog message processor
 *
 */
public class SyslogMessageProcessor implements Serializable {


    private static final long serialVersionUID = -592862464166516647L;
    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogMessageProcessor.class);
    private static final String SYSLOG_DATEFORMAT = "MMM dd HH:mm:ss";


    private static final char DEFAULT_SPLIT = ' ';


    private boolean sendLocalTimestamp = true;
    private boolean sendLocalName = true;
    private String localHostName = null;

    private static final String DEFAULT_CHARSET = "GBK";

    private String split = null;

    /**
     * <pre>
     * description:construction method for special
     * </pre>
     * @param sendLocalTimestamp
     * @param sendLocalName
     * @param split 
     */

    public SyslogMessageProcessor(boolean sendLocalTimestamp, boolean sendLocalName, String split) {
        this.sendLocalTimestamp = sendLocalTimestamp;
        this.sendLocalName = sendLocalName;

        // If the lookup fails, localHostName stays null and appendLocalName writes only the
        // separator.
        try {
            localHostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            LOGGER.error("error occur when get local host name", e);
        }

        if (StringUtils.isBlank(split)) {
            this.split = String.valueOf(DEFAULT_SPLIT);
        } else {
            this.split = split;
        }

    }

    public byte[] createPacketData(String message, int fac, int pri, String charset) throws UnsupportedEncodingException {

        String header = createHeader(fac, pri);

        message = header + message;

        // fall back to the default charset when the given one is not supported
        try {
            // A null name also throws here (IllegalArgumentException), so a null charset ends up
            // as GBK too.
            Charset.forName(charset);
        } catch (Exception e) {
            charset = DEFAULT_CHARSET;
        }
        return message.getBytes(charset);

    }

    /**
     * Facility goes in the bits above the low three and priority in the low three; e.g. facility
     * 1, priority 3 gives 8 | 3 = 11, written as "<11>".
     */
    private int computeCode(final int facility, final int priority) {
        return facility << 3 | priority;
    }

    private String createHeader(final int fac, final int pri) {
        final StringBuilder header = new StringBuilder();

        header.append('<').append(computeCode(fac, pri)).append('>');

        if (sendLocalTimestamp) {
            appendLocalTimestamp(header);
        }

        if (sendLocalName) {
            appendLocalName(header);
        }

        return header.toString();
    }

    private void appendLocalTimestamp(final StringBuilder builder) {
        // A new formatter is made on each call, so no formatter instance is shared between calls;
        // Locale.US keeps the month a three-letter English abbreviation.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(SYSLOG_DATEFORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getDefault());

        final String datePrefix = dateFormat.format(new Date());

        // position of the first day digit, a leading zero there becomes a space
        final int pos = builder.length() + 4;

        // pos is taken before appending, since the builder already holds the header; e.g. after
        // "<11>" pos is 8, and "Mar 07 12:00:00" becomes "<11>Mar  7 12:00:00".
        builder.append(datePrefix);

        if (builder.charAt(pos) == '0') {
            builder.setCharAt(pos, ' ');
        }
        builder.append(split);

    }

    private void appendLocalName(final StringBuilder builder) {
        if (localHostName != null) {
            builder.append(localHostName);
        }

        builder.append(split);
    }

}
