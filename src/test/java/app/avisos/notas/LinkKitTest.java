/*
 * Checks LinkKit.meta against a local HTTP server. Each test fetches one canned page by URL and
 * compares the returned JSON string, which holds title, image and site with null for what the page
 * lacks, or is {} when the fetch fails.
 */
package app.avisos.notas;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LinkKitTest {

    HttpServer server;

    // Each path answers its own page; /missing answers 404.
    @Before
    public void serve() throws Exception{
        // Port 0 lets the system pick a free port, and url() reads back the one actually bound.
        server=HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
        page("/og","<head><meta property=\"og:title\" content=\"Say &quot;hi&quot; \\ \"><title>Otro</title>"
            +"<meta property=\"og:image\" content=\"http://x/a.png\"><meta property=\"og:site_name\" content='Sitio'></head>");
        page("/tw","<meta name=\"twitter:title\" content=\"Tw\"><meta name=\"twitter:image\" content=\"http://x/t.png\">");
        page("/title","<meta property=\"og:title\" content=\" \"><TITLE>Solo\ttítulo</TITLE>");
        server.createContext("/missing",x->{x.sendResponseHeaders(404,-1);x.close();});
        server.start();
    }

    void page(String path,String html){
        // The length sent counts UTF-8 bytes, not chars, so the í in the /title page counts as
        // two.
        byte[] b=html.getBytes(StandardCharsets.UTF_8);
        server.createContext(path,x->{x.sendResponseHeaders(200,b.length);x.getResponseBody().write(b);x.close();});
    }

    String url(String path){
        return "http://127.0.0.1:"+server.getAddress().getPort()+path;
    }

    @After
    public void stop(){
        server.stop(0);
    }

    @Test
    public void ogTagsGiveThePreview(){
        // The og:title wins over <title>. Its &quot; entities come back undecoded, its trailing
        // space stays, and its single backslash is written as two in the JSON.
        assertEquals("{\"title\":\"Say &quot;hi&quot; \\\\ \",\"image\":\"http://x/a.png\",\"site\":\"Sitio\"}",
            LinkKit.meta(url("/og")));
    }

    @Test
    public void twitterAndTitleAreFallbacks(){
        assertEquals("{\"title\":\"Tw\",\"image\":\"http://x/t.png\",\"site\":null}",LinkKit.meta(url("/tw")));
        // A blank og:title falls through to the title element, found even in upper case, and its
        // tab comes back as the escape \t.
        assertEquals("{\"title\":\"Solo\\ttítulo\",\"image\":null,\"site\":null}",LinkKit.meta(url("/title")));
    }

    @Test
    public void failuresGiveEmptyObject(){
        // A 404, a non-HTTP scheme and an empty URL all give the same empty object.
        assertEquals("{}",LinkKit.meta(url("/missing")));
        assertEquals("{}",LinkKit.meta("ftp://127.0.0.1/x"));
        assertEquals("{}",LinkKit.meta(""));
    }
}
