/*
 * Builds request signatures and HTTP authorization headers. getSignature trims the key and the
 * date, joins them with SEP and returns whatever HSCloudKey.sign gives for that string.
 * getAppAuthHeader formats the current time, signs it with the app secret, and returns an
 * Authorization header of the form "application,<id>,<signature>" together with a Date header
 * holding the same date string that was signed.
 */
package pw.jalvaro.common.util.signature;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pw.jalvaro.core.utils.DateUtils;

public final class SignatureUtils
{
    private static final String SEP = "_sep_";

    private SignatureUtils()
    {
        super();
    }

    public static String getSignature(String securityKey, String date)
    {
        StringBuffer buf = new StringBuffer();

        // trimToEmpty turns a null key into an empty string. For example, a key of " k " and a
        // date of "d" give "k_sep_d".
        buf.append(StringUtils.trimToEmpty(securityKey));
        buf.append(SEP);
        buf.append(StringUtils.trimToEmpty(date));

        HSCloudKey cloudKey = new HSCloudKey();
        return cloudKey.sign(buf.toString());
    }

    /**
     * 生成应用签名请求头
     * 
     * @param appSecretKey
     *            应用授权密钥
     * @param accessKeyId
     *            应用id
     * @return 签名头信息
     */
    public static Map<String, String> getAppAuthHeader(final String accessKeyId, final String appSecretKey)
    {
        Map<String, String> headers = new HashMap<String, String>(16);
        Date now = new Date();
        String dateStr = DateUtils.dataToString("EEE, dd MMM yyyy HH:mm:ss z", now, null);

        // 特定应用签名方法
        String appSignatureKey = getSignature(appSecretKey, dateStr);

        String authorization = "application," + accessKeyId + ',' + appSignatureKey;
        headers.put("Authorization", authorization);

        // The Date header carries exactly the string that went into the signature, so both values
        // come from one formatting call.
        headers.put("Date", dateStr);

        return headers;
    }

}
