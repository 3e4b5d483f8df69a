/*
 * Checks that a ServiceNode survives a round trip through its JSON form, and that EDToolsEnhance's
 * encoded password decodes back.
 */
package pw.jalvaro.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

import pw.jalvaro.common.monitor.domain.ServiceNode;

public class JsonAndCryptTest
{
    @Test
    public void serviceNodeJsonReadsBack()
    {
        ServiceNode node = new ServiceNode();
        node.setClusterType(ServiceNode.CLUSTER_TYPE_UFM);
        node.setManagerIp("127.0.0.1");
        node.setManagerPort("8080");
        node.setRunStatus(ServiceNode.STATUS_OFFLINE);
        node.setRunStatusUpdateTime(42L);
        
        // toJsonStr also writes key and clusterKey, which have no setters.
        ServiceNode back = ServiceNode.getObjectFromStr(ServiceNode.toJsonStr(node));
        // key has no setter and is computed from the node's fields, so equal keys show those
        // fields came back.
        assertEquals(node.getKey(), back.getKey());
        assertEquals("8080", back.getManagerPort());
        assertEquals(ServiceNode.STATUS_OFFLINE, back.getRunStatus());
        assertEquals(Long.valueOf(42L), back.getRunStatusUpdateTime());
        assertEquals("127.0.0.1", JsonUtils.stringToMap(JsonUtils.toJson(node)).get("managerIp"));
    }
    
    @Test
    public void encodedPasswordDecodes()
    {
        Map<String, String> encoded = EDToolsEnhance.encode("secret-password");
        // The encrypted content must not contain the plain text, while decode with the matching
        // key restores it exactly.
        assertFalse(encoded.get("encryptedContent").contains("secret-password"));
        assertEquals("secret-password",
            EDToolsEnhance.decode(encoded.get("encryptedContent"), encoded.get("encryptedKey")));
    }
}
