/*
 * Holds an application's basic quotas, limits and feature switches, built from and flattened back
 * to SystemConfig id/value pairs under the basicconfig. prefix. buildAppBasicConfig parses each
 * known key and uses a default when the value is blank. toConfigItem writes the same eleven keys
 * back as strings. isParameterValid applies a stricter numeric check than the @Min/@Max
 * annotations: for the fields it covers, it accepts only positive whole numbers or -1.
 */
package pw.jalvaro.common.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 应用配置基本信息
 */
public class AppBasicConfig extends BasicConfig {

    public static final String BASIC_CONFIG_PREFIX = "basicconfig.";

    /**
     * Every key is BASIC_CONFIG_PREFIX plus a suffix, such as basicconfig.user.default.region.
     * buildAppBasicConfig and toConfigItem use the same constants, so changing one key changes
     * both directions.
     */
    private static final String BASIC_DEFAULT_REGION = BASIC_CONFIG_PREFIX + "user.default.region";

    private static final String BASIC_DEFAULT_SPACEQUOTA = BASIC_CONFIG_PREFIX + "user.default.spacequota";

    private static final String BASIC_FILE_MAX_VERSIONS = BASIC_CONFIG_PREFIX + "user.file.max.versions";

    private static final String BASIC_TEAMSPACE_MAX_MEMBERS = BASIC_CONFIG_PREFIX + "teamspace.max.members";

    private static final String BASIC_GROUP_MAX_MEMBERS = BASIC_CONFIG_PREFIX + "group.max.members";

    private static final String BASIC_GROUP_ENABLE_PUBLIC = BASIC_CONFIG_PREFIX + "group.enablePublic";

    private static final String BASIC_TEAMSPACE_SPACEQUOTA = BASIC_CONFIG_PREFIX + "teamspace.spacequota";

    private static final String BASIC_USER_ENABLE_TEAMSPACE = BASIC_CONFIG_PREFIX + "user.enbaleTeamspace";

    private static final String BASIC_USER_MAX_TEAMSPACES = BASIC_CONFIG_PREFIX + "user.max.teamspaces";

    private static final String BASIC_USER_UPLOAD_BANDWIDTH = BASIC_CONFIG_PREFIX + "user.upload.bandWidth";

    private static final String BASIC_USER_DOWNLOAD_BANDWIDTH = BASIC_CONFIG_PREFIX + "user.download.bandWidth";
    
    /**
     * Matches the whole text of a number that is either a positive integer without a leading zero
     * or exactly -1. For example, 5 and 1000 match, -1 matches, but 0 and -2 do not, so zero never
     * passes isValiad.
     */
    private static final Pattern PATTERN = Pattern.compile("[1-9][0-9]*|-1");


    private static final long serialVersionUID = -5202034806741480891L;
    private static final int UNLIMITED = -1;
    /** 是否开启团队空间 **/
    private boolean enableTeamSpace;
    
    /**
     * 是否开启公开群组
     */
    private boolean enablePublicGroup;

    /** 文件最大版本数 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Integer maxFileVersions;
    
    /** 团队个数 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Integer maxTeamSpaces;
    
    /** 团队成员个数 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Integer teamSpaceMaxMembers;
    
    /** 群组成员个数 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Integer groupMaxMembers;

    /**
     * Team space member count used when the setting is blank.
     */
    private static final int DEFAULT_MAX_MEMBERS = 1000;
    
    private static final int DEFAULT_GROUP_MAX_MEMBERS = 999999;
    
    /** 团队空间 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Long teamSpaceQuota;
    
    /** 用户所在地 **/
    private Integer userDefaultRegion;

    /** 用户配额空间 **/
    @Min(UNLIMITED)
    @Max(999999)
    private Long userSpaceQuota;

    /**
     * 版本配额大小
     */
    @NotNull
    @Min(UNLIMITED)
    @Max(999999)
    private Long versionFileSize = -1L;
    
    /**
     * 版本类型
     */
    private String versionFileType;
    
    /** 上传带宽 **/
    @NotNull
    @Min(UNLIMITED)
    @Max(999999)
    private Long uploadBandWidth;

    /** 下载带宽 **/
    @NotNull
    @Min(UNLIMITED)
    @Max(999999)
    private Long downloadBandWidth;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AppBasicConfig.class);

    /**
     * A null itemList is treated as empty, so every field takes its default: -1 for the quotas,
     * team space count, file versions, region and bandwidths, 1000 for team space members, 999999
     * for group members, team spaces on and public groups off. A repeated id keeps its last value.
     */
    public static AppBasicConfig buildAppBasicConfig(List<SystemConfig> itemList) {

        Map<String, String> map = new HashMap<String, String>(3);

        if (itemList != null) {
            for (SystemConfig configItem : itemList) {
                map.put(configItem.getId(), configItem.getValue());
            }
        }

        AppBasicConfig basicConfig = new AppBasicConfig();
        try {
            String value = map.get(BASIC_TEAMSPACE_SPACEQUOTA);
            // For example, '500' gives 500 and '' or '  ' gives -1, but 'abc' makes parseLong
            // throw NumberFormatException. That exception is logged and rethrown below, so no
            // partly filled object is returned.
            basicConfig.setTeamSpaceQuota(StringUtils.isBlank(value) ? UNLIMITED : Long.parseLong(value));

            value = map.get(BASIC_TEAMSPACE_MAX_MEMBERS);
            basicConfig.setTeamSpaceMaxMembers(StringUtils.isBlank(value) ? DEFAULT_MAX_MEMBERS : Integer.parseInt(value));
            
            value = map.get(BASIC_GROUP_MAX_MEMBERS);
            basicConfig.setGroupMaxMembers(StringUtils.isBlank(value) ? DEFAULT_GROUP_MAX_MEMBERS : Integer.parseInt(value));
            
            value = map.get(BASIC_USER_ENABLE_TEAMSPACE);
            // Blank means on. Any other text is true only if it equals 'true', ignoring case, so
            // 'yes' turns team spaces off.
            basicConfig.setEnableTeamSpace(StringUtils.isBlank(value) ? true : Boolean.parseBoolean(value));

            value = map.get(BASIC_GROUP_ENABLE_PUBLIC);
            // Blank means off here, the opposite default from team spaces.
            basicConfig.setEnablePublicGroup(StringUtils.isBlank(value) ? false : Boolean.parseBoolean(value));

            value = map.get(BASIC_USER_MAX_TEAMSPACES);
            basicConfig.setMaxTeamSpaces(StringUtils.isBlank(value) ? UNLIMITED : Integer.parseInt(value));

            value = map.get(BASIC_FILE_MAX_VERSIONS);
            basicConfig.setMaxFileVersions(StringUtils.isBlank(value) ? UNLIMITED : Integer.parseInt(value));

            value = map.get(BASIC_DEFAULT_SPACEQUOTA);
            basicConfig.setUserSpaceQuota(StringUtils.isBlank(value) ? UNLIMITED : Long.parseLong(value));

            value = map.get(BASIC_DEFAULT_REGION);
            basicConfig.setUserDefaultRegion(StringUtils.isBlank(value) ? UNLIMITED : Integer.parseInt(value));

            value = map.get(BASIC_USER_UPLOAD_BANDWIDTH);
            basicConfig.setUploadBandWidth(StringUtils.isBlank(value) ? UNLIMITED : Long.parseLong(value));

            value = map.get(BASIC_USER_DOWNLOAD_BANDWIDTH);
            basicConfig.setDownloadBandWidth(StringUtils.isBlank(value) ? UNLIMITED : Long.parseLong(value));
            
            // appId comes from a shared key outside the basicconfig. prefix, and toConfigItem does
            // not write it back.
            basicConfig.setAppId(map.get("sys.config.common.appid"));
            return basicConfig;
        }
        catch (NumberFormatException e) {
            LOGGER.error("numberFormatException",e);
            // Rethrown unchanged after logging, so callers still receive the parse failure.
            throw e;
            
        }
        
    }

    /**
     * @return 返回 uploadBandWidth
     */
    public Long getUploadBandWidth()
    {
        return uploadBandWidth;
    }

    /**
     * @param 对 uploadBandWidth 进行赋值
     */
    public void setUploadBandWidth(Long uploadBandWidth)
    {
        this.uploadBandWidth = uploadBandWidth;
    }

    /**
     * @return 返回 downloadBandWidth
     */
    public Long getDownloadBandWidth()
    {
        return downloadBandWidth;
    }

    /**
     * @param 对 downloadBandWidth 进行赋值
     */
    public void setDownloadBandWidth(Long downloadBandWidth)
    {
        this.downloadBandWidth = downloadBandWidth;
    }

    /**
     * @return 返回 maxFileVersions
     */
    public Integer getMaxFileVersions()
    {
        return maxFileVersions;
    }

    /**
     * @return 返回 maxTeamSpaces
     */
    public Integer getMaxTeamSpaces()
    {
        return maxTeamSpaces;
    }
    
    /**
     * @return 返回 teamSpaceMaxMembers
     */
    public Integer getTeamSpaceMaxMembers()
    {
        return teamSpaceMaxMembers;
    }

    /**
     * @return 返回 teamSpaceQuota
     */
    public Long getTeamSpaceQuota()
    {
        return teamSpaceQuota;
    }

    /**
     * @return 返回 userDefaultRegion
     */
    public Integer getUserDefaultRegion()
    {
        return userDefaultRegion;
    }

    /**
     * @return 返回 userSpaceQuota
     */
    public Long getUserSpaceQuota()
    {
        return userSpaceQuota;
    }


    /**
     * @return 返回 enableTeamSpace
     */
    public boolean isEnableTeamSpace()
    {
        return enableTeamSpace;
    }

    /**
     * 参数有效性校验<br/>
     * 校验在有效范围内
     * 1,当开启团队空间时，团队空间的数量<br/>
     * 2，当配置文件最大版本数时<br/>
     * 3，成员
     * @return 如果参数在有效范围内，就返回true，否则返回false<br/>
     */
    public boolean isParameterValid()
    {
        //当开启团队空间 且 团队空间数量无效时，返回false 
        if(enableTeamSpace && !isValiad(maxTeamSpaces))
        {
            // For example, with enableTeamSpace true, a maxTeamSpaces of null or 0 fails; with
            // team spaces off, maxTeamSpaces is not looked at.
            return false;
        }
        // maxFileVersions is optional: null passes, but any set value must be a positive integer
        // or -1, so 0 is rejected.
        if(null != maxFileVersions && !isValiad(maxFileVersions))
        {
            return false;
        }
        // These three are always required: a null in any of them, or a value such as 0 or -5,
        // makes the whole check false. groupMaxMembers, the region and the bandwidths are not
        // checked here, only by the annotations.
        return isValiad(teamSpaceMaxMembers,teamSpaceQuota,userSpaceQuota);
    }

    /**
     * @param 对 enableTeamSpace 进行赋值
     */
    public void setEnableTeamSpace(boolean enableTeamSpace)
    {
        this.enableTeamSpace = enableTeamSpace;
    }

    /**
     * @param 对 maxFileVersions 进行赋值
     */
    public void setMaxFileVersions(Integer maxFileVersions)
    {
        this.maxFileVersions = maxFileVersions;
    }

    /**
     * @param 对 maxTeamSpaces 进行赋值
     */
    public void setMaxTeamSpaces(Integer maxTeamSpaces)
    {
        this.maxTeamSpaces = maxTeamSpaces;
    }
    
    /**
     * @param 对 teamSpaceMaxMembers 进行赋值
     */
    public void setTeamSpaceMaxMembers(Integer teamSpaceMaxMembers)
    {
        this.teamSpaceMaxMembers = teamSpaceMaxMembers;
    }

    /**
     * @param 对 teamSpaceQuota 进行赋值
     */
    public void setTeamSpaceQuota(Long teamSpaceQuota)
    {
        this.teamSpaceQuota = teamSpaceQuota;
    }

    /**
     * @param 对 userDefaultRegion 进行赋值
     */
    public void setUserDefaultRegion(Integer userDefaultRegion)
    {
        this.userDefaultRegion = userDefaultRegion;
    }

    /**
     * @param 对 userSpaceQuota 进行赋值
     */
    public void setUserSpaceQuota(Long userSpaceQuota)
    {
        this.userSpaceQuota = userSpaceQuota;
    }


    /**
     * Writes eleven entries under the keys buildAppBasicConfig reads, each owned by getAppId().
     * Fields passed straight to String.valueOf are written as the text null when they are null.
     */
    public List<SystemConfig> toConfigItem() {

        List<SystemConfig> list = new ArrayList<SystemConfig>(4);

        list.add(new SystemConfig(getAppId(), BASIC_TEAMSPACE_SPACEQUOTA, String.valueOf(teamSpaceQuota)));

        list.add(new SystemConfig(getAppId(), BASIC_TEAMSPACE_MAX_MEMBERS, String.valueOf(teamSpaceMaxMembers)));

        list.add(new SystemConfig(getAppId(), BASIC_GROUP_MAX_MEMBERS, String.valueOf(groupMaxMembers)));

        list.add(new SystemConfig(getAppId(), BASIC_GROUP_ENABLE_PUBLIC, String.valueOf(enablePublicGroup)));
        
        list.add(new SystemConfig(getAppId(), BASIC_USER_ENABLE_TEAMSPACE, String.valueOf(enableTeamSpace)));

        // A null Integer is written as an empty string, which buildAppBasicConfig reads as blank.
        // For example, a null maxTeamSpaces writes '', and rebuilding from that list gives -1.
        list.add(new SystemConfig(getAppId(), BASIC_USER_MAX_TEAMSPACES, String.valueOf(maxTeamSpaces == null ? ""
                : maxTeamSpaces)));

        list.add(new SystemConfig(getAppId(), BASIC_FILE_MAX_VERSIONS, String.valueOf(maxFileVersions == null ? ""
                : maxFileVersions)));

        list.add(new SystemConfig(getAppId(), BASIC_DEFAULT_SPACEQUOTA, String.valueOf(userSpaceQuota)));

        list.add(new SystemConfig(getAppId(), BASIC_DEFAULT_REGION, String.valueOf(userDefaultRegion == null ? ""
                : userDefaultRegion)));

        list.add(new SystemConfig(getAppId(), BASIC_USER_UPLOAD_BANDWIDTH, String.valueOf(uploadBandWidth)));

        list.add(new SystemConfig(getAppId(), BASIC_USER_DOWNLOAD_BANDWIDTH, String.valueOf(downloadBandWidth)));

        return list;
    }
    
    /**
     * Returns true only when every argument is non-null and its decimal text matches PATTERN; an
     * empty argument list returns true. Integer and Long print with no leading zeros or plus sign,
     * so the check comes down to value >= 1 or value == -1; for example, 12 passes and 0 fails.
     */
    private boolean isValiad(Number... numbers)
    {
      Matcher m = null;
      for (Number number : numbers)
      {
          if(null==number)
          {
              return false;
          }
          m = PATTERN.matcher(String.valueOf(number));
          if (!m.matches())
          {
            return false;
          }
      }
      return true;
    }

    /**
     * @return 返回 groupMaxMembers
     */
    public Integer getGroupMaxMembers()
    {
        return groupMaxMembers;
    }

    /**
     * @param 对 groupMaxMembers 进行赋值
     */
    public void setGroupMaxMembers(Integer groupMaxMembers)
    {
        this.groupMaxMembers = groupMaxMembers;
    }

    /**
     * @return 返回 enablePublicGroup
     */
    public boolean isEnablePublicGroup()
    {
        return enablePublicGroup;
    }

    /**
     * @param 对 enablePublicGroup 进行赋值
     */
    public void setEnablePublicGroup(boolean enablePublicGroup)
    {
        this.enablePublicGroup = enablePublicGroup;
    }

    /**
     * @return 返回 versionFileSize
     */
    public Long getVersionFileSize()
    {
        return versionFileSize;
    }

    /**
     * @param 对 versionFileSize 进行赋值
     */
    public void setVersionFileSize(Long versionFileSize)
    {
        this.versionFileSize = versionFileSize;
    }

    /**
     * @return 返回 versionFileType
     */
    public String getVersionFileType()
    {
        return versionFileType;
    }

    /**
     * @param 对 versionFileType 进行赋值
     */
    public void setVersionFileType(String versionFileType)
    {
        this.versionFileType = versionFileType;
    }
    
    
    
    
}
