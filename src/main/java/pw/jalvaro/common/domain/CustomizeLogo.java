package pw.jalvaro.common.domain;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 系统自定义Logo等配置
 */
public class CustomizeLogo implements Serializable {

    /**
     * Same value as the one in CustomizeLogoVo.
     */
    private static final long serialVersionUID = 6715844470358523896L;
    private Integer id;
    
    /**
     * 域名
     */
    @NotNull
    @Size(min = 1, max = 150)
    private String domainName;
    
    /**
     * 标题(自定义修改的内容)
     */
    @NotNull
    @Size(min = 1, max = 120)
    private String title;

    /**
     * English counterpart of title, with the same required 1 to 120 character bounds.
     */
    @NotNull
    @Size(min = 1, max = 120)
    private String titleEn;

    /**
     * APP邮件主题
     */
    @Size(max = 255)
    private String appEmailTitle;

    /**
     * logo(登录界面大logo)
     */
    private byte[] logo;

    /**
     * 小图标
     */
    private byte[] icon;

    /**
     * 版权信息
     */
    private String copyright;

    private String copyrightEn;

    /**
     * logo content type
     */
    private String logoContentType;
    
    /**
     * logo格式
     */
    private String logoFormatName;
    
    /**
     * icon content type
     */
    private String iconContentType;

    /**
     * 小图标格式  比如ICO
     */
    private String iconFormatName;

    /**
     * True on every new instance, so it reads true until setNeedRefreshIcon(false) is called.
     */
    private boolean needRefreshIcon = true;

    /**
     * Plain text with no validation; it is not tied to any other field here.
     */
    private String appId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * An unset logo gives the shared empty array rather than null; otherwise callers get a fresh
     * copy, so changing it does not alter this object.
     */
    public byte[] getLogo() {
        if (logo == null) {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        return logo.clone();
    }

    /**
     * Null is stored as the empty array, which keeps the field non-null after any call; other
     * input is copied so later edits to the caller's array have no effect.
     */
    public void setLogo(byte[] logo) {
        if (logo == null) {
            this.logo = ArrayUtils.EMPTY_BYTE_ARRAY;
            return;
        }
        this.logo = logo.clone();
    }

    /**
     * Same rule as getLogo: empty array when unset, else a copy.
     */
    public byte[] getIcon() {
        if (icon == null) {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
        return icon.clone();
    }

    /**
     * Same rule as setLogo: null becomes the empty array, else a copy is kept.
     */
    public void setIcon(byte[] icon) {
        if (icon == null) {
            this.icon = ArrayUtils.EMPTY_BYTE_ARRAY;
            return;
        }
        this.icon = icon.clone();
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }
    
    public String getLogoContentType() {
        return logoContentType;
    }

    public void setLogoContentType(String logoContentType) {
        this.logoContentType = logoContentType;
    }

    public String getLogoFormatName() {
        return logoFormatName;
    }

    public void setLogoFormatName(String logoFormatName) {
        this.logoFormatName = logoFormatName;
    }

    public String getIconContentType() {
        return iconContentType;
    }

    public void setIconContentType(String iconContentType) {
        this.iconContentType = iconContentType;
    }

    public String getIconFormatName() {
        return iconFormatName;
    }

    public void setIconFormatName(String iconFormatName) {
        this.iconFormatName = iconFormatName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean isNeedRefreshIcon() {
        return needRefreshIcon;
    }

    public void setNeedRefreshIcon(boolean needRefreshIcon) {
        this.needRefreshIcon = needRefreshIcon;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getCopyrightEn() {
        return copyrightEn;
    }

    public void setCopyrightEn(String copyrightEn) {
        this.copyrightEn = copyrightEn;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppEmailTitle() {
        return appEmailTitle;
    }

    public void setAppEmailTitle(String appEmailTitle) {
        this.appEmailTitle = appEmailTitle;
    }

    
}
