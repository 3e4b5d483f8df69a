/*
 * Carries the text branding fields plus two flags saying whether a logo or icon file exists, in
 * place of image bytes. It has plain getters and setters and no validation, so any values,
 * including null, are accepted.
 */
package pw.jalvaro.common.domain;

import java.io.Serializable;

public class CustomizeLogoVo implements Serializable {

    /**
     * Same value as the one in CustomizeLogo.
     */
    private static final long serialVersionUID = 6715844470358523896L;

    private String title;

    private String titleEn;

    private String copyright;

    private String copyrightEn;

    private String domainName;

    /**
     * 是否存在logo文件
     */
    private boolean existLogo;

    /**
     * 是否存在icon文件
     */
    private boolean existIcon;

    /**
     * APP邮件主题
     */
    private String appEmailTitle;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public boolean isExistLogo() {
        return existLogo;
    }

    public void setExistLogo(boolean existLogo) {
        this.existLogo = existLogo;
    }

    public boolean isExistIcon() {
        return existIcon;
    }

    public void setExistIcon(boolean existIcon) {
        this.existIcon = existIcon;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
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

    public String getAppEmailTitle() {
        return appEmailTitle;
    }

    public void setAppEmailTitle(String appEmailTitle) {
        this.appEmailTitle = appEmailTitle;
    }
}
