/*
 * Builds a link preview by downloading the start of an http or https page and pulling a title, an
 * image and a site name out of its meta tags. Each field has its own ordered list of fallback
 * tags. The results come back as a small hand-built JSON string. Any bad input, non-2xx reply or
 * thrown error makes meta() return "{}" instead of partial data.
 */
package app.avisos.notas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Vista previa de un link: trae título/imagen/sitio de la página.
public class LinkKit {

    /**
     * Success yields {"title":…,"image":…,"site":…}, where each value is a JSON string, or null
     * when no tag matched.
     */
    public static String meta(String url){
        if(url==null||url.length()==0) return "{}";
        HttpURLConnection c=null;
        try{
            URL u=new URL(url);
            String p=u.getProtocol();
            // The scheme is checked before a connection is opened, so file:, jar: and other URL
            // handlers are never reached.
            if(!"http".equals(p)&&!"https".equals(p)) return "{}";
            c=(HttpURLConnection)u.openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(3000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent","Mozilla/5.0 (Linux; Android 13) Notas");
            c.setRequestProperty("Accept","text/html,application/xhtml+xml");
            int code=c.getResponseCode();
            // The integer division keeps the status class, so 200 or 204 pass while 301 or 404
            // return "{}". A 3xx can still land here when HttpURLConnection declines to follow the
            // hop, for example from http to https.
            if(code/100!=2) return "{}";
            InputStream in=c.getInputStream();
            ByteArrayOutputStream bo=new ByteArrayOutputStream();
            byte[] b=new byte[8192];
            int n,total=0;
            // The cap is tested after the chunk is written, so up to 200000 plus 8191 bytes can be
            // kept.
            while((n=in.read(b))>0){
                bo.write(b,0,n);
                total+=n;
                // solo las primeras ~200KB alcanzan para los metadatos
                if(total>200000) break;
            }
            in.close();
            String html=bo.toString("UTF-8");
            String title=metaContent(html,"og:title");
            // Title order is og:title, then twitter:title, then the first <title> element holding
            // 1 to 300 characters with no '<'.
            if(vacio(title)) title=metaContent(html,"twitter:title");
            if(vacio(title)){
                Matcher t=Pattern.compile("<title[^>]*>([^<]{1,300})</title>",
                    Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(html);
                if(t.find()) title=t.group(1);
            }
            // Image order is og:image, then og:image:url, then twitter:image.
            String image=metaContent(html,"og:image");
            if(vacio(image)) image=metaContent(html,"og:image:url");
            if(vacio(image)) image=metaContent(html,"twitter:image");
            String site=metaContent(html,"og:site_name");
            // JSON mínimo a mano (sin librerías)
            return "{\"title\":"+js(title)+",\"image\":"+js(image)+",\"site\":"+js(site)+"}";
        }catch(Throwable e){
            return "{}";
        }finally{
            // The finally block runs on every exit, including the early "{}" returns after the
            // connection was opened.
            if(c!=null){try{c.disconnect();}catch(Throwable ig){}}
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as missing.
     */
    private static boolean vacio(String s){
        return s==null||s.trim().length()==0;
    }

    // Busca <meta property="X" content="..."> o name=
    private static String metaContent(String html,String key){
        // Meta tags are scanned in page order. A tag qualifies when the lowercased key appears
        // anywhere in it, not only in property or name. The first qualifying tag with non-blank
        // content wins.
        Matcher m=Pattern.compile("<meta[^>]*>",Pattern.CASE_INSENSITIVE).matcher(html);
        String k=key.toLowerCase();
        while(m.find()){
            String tag=m.group();
            String low=tag.toLowerCase();
            if(low.contains(k)){
                String v=attr(tag,"content");
                if(!vacio(v)) return v;
            }
        }
        return null;
    }

    /**
     * Only quoted values are found. For content='a"b' group 3 holds a"b, and an unquoted content=x
     * gives null.
     */
    private static String attr(String tag,String name){
        Matcher a=Pattern.compile(name+"\\s*=\\s*(\"([^\"]*)\"|'([^']*)')",
            Pattern.CASE_INSENSITIVE).matcher(tag);
        if(a.find()) return a.group(2)!=null?a.group(2):a.group(3);
        return null;
    }

    /**
     * Quotes and backslashes get a backslash, and other control characters below 32 become spaces.
     * For example, the title Say "hi" becomes "Say \"hi\"".
     */
    private static String js(String s){
        if(s==null) return "null";
        StringBuilder o=new StringBuilder("\"");
        for(int i=0;i<s.length();i++){
            char ch=s.charAt(i);
            if(ch=='"'||ch=='\\') o.append('\\').append(ch);
            else if(ch=='\n') o.append("\\n");
            else if(ch=='\r') o.append("\\r");
            else if(ch=='\t') o.append("\\t");
            else if(ch<32) o.append(' ');
            else o.append(ch);
        }
        return o.append('"').toString();
    }
}
