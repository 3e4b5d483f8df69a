/*
 * Holds four access address settings plus an app id, and converts them to and from a flat list of
 * SystemConfig id/value pairs. buildAccessAddressConfig reads the pairs by fixed keys under the
 * accessAddress. prefix. toConfigItem writes the same four keys back, so the two methods mirror
 * each other for the address fields.
 */
package pw.jalvaro.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * 接入地址
 */
public class AccessAddressConfig extends BasicConfig
{

    private static final long serialVersionUID = 2571292379992175687L;

    /**
     * The prefix is referenced by class name because it is declared further down. Being a
     * compile-time constant, it is still folded in, giving keys such as accessAddress.uam.inner.
     */
    private static final String ACCESS_ADDRESS_UAM_INNER = AccessAddressConfig.ACCESS_ADDRESS_CONFIG_PREFIX
            + "uam.inner";

    private static final String ACCESS_ADDRESS_UAM_OUTER = AccessAddressConfig.ACCESS_ADDRESS_CONFIG_PREFIX
            + "uam.outer";

    private static final String ACCESS_ADDRESS_UFM_OUTER = AccessAddressConfig.ACCESS_ADDRESS_CONFIG_PREFIX
            + "ufm.outer";
    
    private static final String ACCESS_ADDRESS_UFM_INNER = AccessAddressConfig.ACCESS_ADDRESS_CONFIG_PREFIX
            + "ufm.inner";

    public static final String ACCESS_ADDRESS_CONFIG_PREFIX = "accessAddress.";

    /** Uam内网地址 **/
    @NotBlank
    @Size(min = 1, max = 255)
    private String uamInnerAddress;

    /** Uam外网地址 **/
    @NotBlank
    @Size(min = 1, max = 255)
    private String uamOuterAddress;

    /** Ufm外网地址 **/
    @NotBlank
    @Size(min = 1, max = 255)
    private String ufmOuterAddress;

    /** Ufm内网地址 **/
    @NotBlank
    @Size(min = 1, max = 255)
    private String ufmInnerAddress;

    public static AccessAddressConfig buildAccessAddressConfig(List<SystemConfig> itemList) {

        // 3 is only the initial capacity; the map grows as needed.
        Map<String, String> map = new HashMap<String, String>(3);

        for (SystemConfig configItem : itemList) {
            map.put(configItem.getId(), configItem.getValue());
        }

        AccessAddressConfig accessConfig = new AccessAddressConfig();

        accessConfig.setUamOuterAddress(map.get(ACCESS_ADDRESS_UAM_OUTER));
        accessConfig.setUamInnerAddress(map.get(ACCESS_ADDRESS_UAM_INNER));
        accessConfig.setUfmOuterAddress(map.get(ACCESS_ADDRESS_UFM_OUTER));
        accessConfig.setUfmInnerAddress(map.get(ACCESS_ADDRESS_UFM_INNER));
        // appId comes from a shared key outside the accessAddress. prefix, and toConfigItem does
        // not write it back.
        accessConfig.setAppId(map.get("sys.config.common.appid"));

        return accessConfig;
    }

    /**
     * @return 返回 uamInnerAddress
     */
    public String getUamInnerAddress()
    {
        return uamInnerAddress;
    }

    /**
     * @return 返回 uamOuterAddress
     */
    public String getUamOuterAddress()
    {
        return uamOuterAddress;
    }

    /**
     * @param 对
     *            uamOuterAddress 进行赋值
     */
    public void setUamOuterAddress(String uamOuterAddress)
    {
        this.uamOuterAddress = uamOuterAddress;
    }

    /**
     * @return 返回 ufmOuterAddress
     */
    public String getUfmOuterAddress()
    {
        return ufmOuterAddress;
    }

    /**
     * @param 对
     *            uamInnerAddress 进行赋值
     */
    public void setUamInnerAddress(String uamInnerAddress)
    {
        this.uamInnerAddress = uamInnerAddress;
    }

    /**
     * @param 对
     *            ufmOuterAddress 进行赋值
     */
    public void setUfmOuterAddress(String ufmOuterAddress)
    {
        this.ufmOuterAddress = ufmOuterAddress;
    }

    /**
     * @return 返回 ufmInnerAddress
     */
    public String getUfmInnerAddress()
    {
        return ufmInnerAddress;
    }

    /**
     * @param 对
     *            ufmInnerAddress 进行赋值
     */
    public void setUfmInnerAddress(String ufmInnerAddress)
    {
        this.ufmInnerAddress = ufmInnerAddress;
    }

    /**
     * Each entry carries getAppId(), the full prefixed key and the current field value, which may
     * be null.
     */
    public List<SystemConfig> toConfigItem() {

        List<SystemConfig> list = new ArrayList<SystemConfig>(4);

        // uam外网
        list.add(new SystemConfig(getAppId(), ACCESS_ADDRESS_UAM_OUTER, this.uamOuterAddress));

        // uam内网
        list.add(new SystemConfig(getAppId(), ACCESS_ADDRESS_UAM_INNER, this.uamInnerAddress));

        // ufm 外网
        list.add(new SystemConfig(getAppId(), ACCESS_ADDRESS_UFM_OUTER, this.ufmOuterAddress));

        // ufm 内网
        list.add(new SystemConfig(getAppId(), ACCESS_ADDRESS_UFM_INNER, this.ufmInnerAddress));               

        return list;
    }
}
