/*
 * Stand-in for the maker's file-service client (cn.jm.file), which is not served by any registry:
 * written from UploadController's calls. The upload token and its user settings.
 */
package cn.jm.file.bean;

public class UploadBean {

    private String token;
    private String language;
    private String domain;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}
