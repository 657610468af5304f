// Stand-in for the host platform's type kd.bos.url.UrlService.
package kd.bos.url;

/** Addresses of this server: the setting {@code domain.contextUrl}, by default on this machine. */
public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
