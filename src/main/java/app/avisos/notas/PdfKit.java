/*
 * Renders PDF pages to base64 JPEG strings with Android's PdfRenderer, keeping one open document
 * in static fields. Call open() first: it decodes the base64 PDF into a temp file and returns the
 * page count. Each page() call then renders one page. close() releases everything, and every
 * open() calls it first, so a new document always replaces the old one.
 */
package app.avisos.notas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

// Renderiza un PDF a imágenes JPEG (base64) usando el motor nativo de
// Android, que no necesita librerías externas.
public class PdfKit {

    /**
     * These three fields are shared by every call, and only one document is open at a time.
     */
    private static PdfRenderer renderer;
    private static ParcelFileDescriptor pfd;
    private static File tmp;

    // Devuelve el número de páginas, o -1 si no se pudo abrir.
    public static int open(String b64){
        // The previous renderer, descriptor and temp file are released before their fields are
        // overwritten.
        close();
        try{
            tmp=File.createTempFile("lector",".pdf");
            try(FileOutputStream fos=new FileOutputStream(tmp)){
                fos.write(Base64.decode(b64,Base64.DEFAULT));
            }
            pfd=ParcelFileDescriptor.open(tmp,ParcelFileDescriptor.MODE_READ_ONLY);
            renderer=new PdfRenderer(pfd);
            return renderer.getPageCount();
        }catch(Throwable t){
            // Cleans up a half-finished open, such as a temp file written but a renderer rejecting
            // the bytes.
            close();
            return -1;
        }
    }

    // Devuelve la página renderizada a `width` px de ancho (JPEG, base64).
    public static String page(int index,int width){
        if(renderer==null) return "";
        PdfRenderer.Page p=null;
        try{
            int n=renderer.getPageCount();
            if(index<0||index>=n) return "";
            p=renderer.openPage(index);
            if(width<=0) width=1000;
            // Height keeps the page's aspect ratio. For example, a 612x792 page at width 1000
            // gives round(792000/612) = 1294.
            int h=(int)Math.max(1,Math.round((double)p.getHeight()*width/p.getWidth()));
            Bitmap bmp=Bitmap.createBitmap(width,h,Bitmap.Config.ARGB_8888);
            // A new bitmap starts fully transparent, and JPEG has no alpha channel. Filling it
            // with white makes unpainted areas come out white.
            bmp.eraseColor(Color.WHITE);
            p.render(bmp,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer lets only one page be open at a time, so the page must be closed before
            // the next page() call.
            p.close();
            ByteArrayOutputStream bo=new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG,90,bo);
            bmp.recycle();
            return Base64.encodeToString(bo.toByteArray(),Base64.NO_WRAP);
        }catch(Throwable t){
            // A page left open by a failed render would make every later openPage() fail.
            try{if(p!=null) p.close();}catch(Throwable e){}
            return "";
        }
    }

    /**
     * Each release step has its own guard, so a failure in one still lets the others run. Calling
     * close() with nothing open is harmless.
     */
    public static void close(){
        try{if(renderer!=null) renderer.close();}catch(Throwable t){}
        try{if(pfd!=null) pfd.close();}catch(Throwable t){}
        try{if(tmp!=null) tmp.delete();}catch(Throwable t){}
        renderer=null;
        pfd=null;
        tmp=null;
    }
}
